/*
 * Shows a filterable list of chat rows from a content provider and offers per-row actions through
 * a long-press dialog. The host must call setLoaderManager before doFilter: the first doFilter
 * creates the adapter and starts the loader, and later calls restart it. MyLoaderCallbacks builds
 * a nickname query from mSearchString against mUri. On each load it rebuilds the activity's
 * lockedUsers map from each row's stored location, then hands the cursor to ChatRoomListAdapter. A
 * tap goes to ContactListListener.startChat; a long press opens a dialog that toggles the chat's
 * notification column, leaves the room, or blocks or unblocks the contact.
 */
package com.briteno.pictalk.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.SimpleAlertHandler;
import com.briteno.pictalk.app.im.IChatSession;
import com.briteno.pictalk.app.im.IChatSessionManager;
import com.briteno.pictalk.app.im.IContactListManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.app.adapter.ConnectionListenerAdapter;
import com.briteno.pictalk.app.im.engine.ImErrorInfo;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.ui.ChatListActivity;
import com.briteno.pictalk.util.LogCleaner;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class ChatListFilterView extends LinearLayout {

	private final Context mContext;
	private final SimpleAlertHandler mHandler;
	/**
	 * Its lockedUsers map is cleared and refilled on every load.
	 */
	ChatListActivity mActivity;
	ImApp mApp;

	private ChatRoomListAdapter mChatRoomListAdapter;
	private AbsListView mFilterList;
	private IImConnection mConn;

	// show room filtering
	private String mSearchString;

	/**
	 * Content URI the loader queries; only the two-argument doFilter sets it.
	 */
	private Uri mUri;
	private ContactListListener mListener = null;

	private LoaderManager mLoaderManager;
	private int mLoaderId;
	private MyLoaderCallbacks mLoaderCallbacks;

	private final ConnectionListenerAdapter mConnectionListener;
	private Resources r;

	/**
	 * The context is cast to ChatListActivity and to Activity, so this view can only be inflated
	 * inside a ChatListActivity; any other host throws ClassCastException here.
	 */
	public ChatListFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (ChatListActivity) context;
		mContext = context;
		r = mContext.getResources();
		mHandler = new SimpleAlertHandler((Activity) context);
		mApp = (ImApp)mActivity.getApplication();
		// Listen for connection events
		mConnectionListener = new ConnectionListenerAdapter(mHandler) {
			@Override
			public void onConnectionStateChange(final IImConnection connection, int state,
					ImErrorInfo error) {
			}
			
			@Override
			public void onUpdateSelfPresenceError(IImConnection connection, ImErrorInfo error) {
				super.onUpdateSelfPresenceError(connection, error);
			}
			@Override
			public void onSelfPresenceUpdated(IImConnection connection) {
				super.onSelfPresenceUpdated(connection);
			}
		};
	}
	@Override
	protected void onFinishInflate() {
		mFilterList = (AbsListView) findViewById(R.id.filteredList);
		mFilterList.setTextFilterEnabled(true);
		// The universal image loader pauses while the list scrolls and while it flings, so fast
		// scrolling does not queue avatar loads.
		mFilterList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true,
				true));
		mFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item is its cursor, already moved to the tapped row, so the
				// listener reads that row's columns directly.
				Cursor c = (Cursor)mFilterList.getItemAtPosition(position);
				if(mListener != null)
					mListener.startChat(c);
			}
		});
		mFilterList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					showChatRoomOptionDialog(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
	}

	public AbsListView getListView() {
		return mFilterList;
	}


	/**
	 * Only valid after the first doFilter has created the adapter.
	 */
	public Cursor getContactAtPosition(int position) {
		return (Cursor) mChatRoomListAdapter.getItem(position);
	}

	/**
	 * Set the connection to the IM app.
	 * 
	 * @param conn
	 *            the IM app's connection.
	 */
	public void setConnection(IImConnection conn) {
		// Setting the same connection again does nothing. The old connection loses the listener
		// before the new one gets it, and passing null simply detaches.
		if (mConn != conn) {
			if (mConn != null) {
				unregisterListeners();
			}

			mConn = conn;

			if (conn != null) {
				registerListeners();
			}
		}
	}

	private void registerListeners() {
		// Remote failures are shown as an alert and logged rather than thrown, so setConnection
		// always finishes swapping mConn.
		try {
			mConn.registerConnectionListener(mConnectionListener);
		} catch (Exception ex) {
			mHandler.showServiceErrorAlert(ex.getLocalizedMessage());
			LogCleaner.error("GB.ImApp", "remote error", ex);
		}
	}

	private void unregisterListeners() {
		try {
			mConn.unregisterConnectionListener(mConnectionListener);
		} catch (Exception ex) {
			mHandler.showServiceErrorAlert(ex.getLocalizedMessage());
			LogCleaner.error("GB.ImApp", "remote error", ex);
		}
	}
	
	public void doFilter(Uri uri, String filterString) {
		
		// A null URI keeps the previous mUri, so callers can refilter without passing the URI
		// again.
		if (uri != null && !uri.equals(mUri)) {
			mUri = uri;
		}

		doFilter(filterString);
	}

	public void doFilter(String filterString) {

		// Read by onCreateLoader and bindView, so it must be stored before the loader starts or
		// restarts.
		mSearchString = filterString;

		// The first call wires the adapter and starts the loader. Later calls restart it so the
		// query is rebuilt with the new string. mFilterList must actually be a ListView for this
		// cast.
		if (mChatRoomListAdapter == null) {
			mChatRoomListAdapter = new ChatRoomListAdapter(mContext,
					R.layout.chat_list_item);
			((ListView) mFilterList).setAdapter(mChatRoomListAdapter);
			mLoaderCallbacks = new MyLoaderCallbacks();
			mLoaderManager.initLoader(mLoaderId, null, mLoaderCallbacks);
		} else {
			mLoaderManager.restartLoader(mLoaderId, null, mLoaderCallbacks);
		}
	}


	public void setListener(ContactListListener listener) {
		mListener = listener;
	}

	public interface ContactListListener {
		void startChat(Cursor aContact);
	}

	/**
	 * Flips the chat row's notification column: a state of 0 writes 1, and anything else writes 0.
	 * For example, a dialog that read 0 showed "turn off alarm", and this writes 1. An update
	 * count below 1 means no row matched, which shows a service error.
	 */
	private void setAlarm(int chatId, int notification_state) {
		Uri uri = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId);
		ContentResolver cr = mContext.getContentResolver();
		
		if (notification_state == 0) {
			
			ContentValues values = new ContentValues(1);
			values.put("notification", 1);
			int res = cr.update(uri, values, null, null); 

			if (res < 1) {
				GlobalFunc.showToast(mContext, R.string.service_error, false);
			}
			
			
		} else{

			ContentValues values = new ContentValues(1);
			values.put("notification", 0);
			int res = cr.update(uri, values, null, null); 

			if (res < 1) {
				GlobalFunc.showToast(mContext, R.string.service_error, false);
			}
		}
	}
	
	/**
	 * Reads the row's _id, username, provider and type, then either deletes the chat locally when
	 * no live session exists, or clears history and leaves the session.
	 */
	private void outRoom(int aPosition, boolean doDelete) {

		long contactId, providerId;
		int chatType;
		String address;
		Cursor cursor = null;
		try{
			// A lookup failure leaves cursor null, and the method then does nothing.
			cursor = (Cursor) mFilterList.getItemAtPosition(aPosition);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		if (cursor != null && cursor.getCount() != 0) {

			contactId = cursor.getLong(cursor
					.getColumnIndex("_id"));			
			address = cursor.getString(cursor
					.getColumnIndexOrThrow("username"));
			providerId = cursor.getLong(cursor
					.getColumnIndexOrThrow("provider"));
			chatType = cursor
					.getInt(cursor.getColumnIndexOrThrow("type"));

			IImConnection conn = ImApp.getInstance().getConnection(providerId);
			if (conn == null) {
				GlobalFunc.showToast(mActivity,
						R.string.alert_operation_failed, false);	
			} else {


				// Errors while getting the session manager or the session show the failure toast, and the
				// chat stays; a null session falls through to the local delete.
				IChatSessionManager sessionMgr = null;
				try {
					sessionMgr = conn.getChatSessionManager();

				} catch (Exception ex) { 
					GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
				}

				if (sessionMgr != null) {
					IChatSession session = null;
					try {
						session = sessionMgr.getChatSession(address);

					} catch (Exception ex) {
						GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
						return;
					}
					
					if (session == null) {

						deleteChat(contactId, chatType);

					} else {	
						// History-clearing failures are ignored so that leaving is still
						// attempted.
						try{
							conn.getContactListManager().clearHistoryMessages(address);
						} catch (Exception ex){
							ex.printStackTrace();
						}
						try {
							int res = session.leave();

							// Only a 0 result counts as success. For chat type 1 the Contacts row
							// with the same _id is then removed; any other code shows the failure
							// toast.
							if (res == 0) {
								if (chatType == 1) {

									Uri rowToDelete = ContentUris.withAppendedId(
											Imps.Contacts.CONTENT_URI, contactId);
									mActivity.getContentResolver().delete(
											rowToDelete, null, null);
								}
							} else {
								GlobalFunc.showToast(mActivity,
										R.string.alert_operation_failed, false);
							}
						} catch (Exception ex) {
							GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
						}
					}// End if (session == null) { ...

				}

			}

		}
	}
	
	/**
	 * isBlock true blocks the contact and false unblocks it; the dialog passes type != 3. Nothing
	 * happens without a server login or a connection for the row's provider.
	 */
	private void blockContact(int aPosition, boolean isBlock) {
		Cursor cursor = (Cursor) mFilterList.getItemAtPosition(aPosition);
		if (cursor != null) {
			
			if (!mApp.isServerLogined())
				GlobalFunc.showToast(mContext, R.string.network_error, false);
			else
			{
				String address = cursor.getString(cursor
						.getColumnIndexOrThrow("username"));
				long providerId = cursor.getLong(cursor
						.getColumnIndexOrThrow("provider"));
	
				ImApp mApp = (ImApp) mActivity.getApplication();
				IImConnection conn = mApp.getConnection(providerId);
				if (conn != null) {
	
					try {
	
						IContactListManager manager = conn.getContactListManager();
						// Starting at -1 means a null manager never reaches the silent success
						// branch.
						int res = -1;
						if (manager != null)
							if (isBlock)
								res = manager.blockContact(address);
							else 
								res = manager.unBlockContact(address);
	
						if (res == 0) {
	
	
	
						} else if (res == ImErrorInfo.CANT_CONNECT_TO_SERVER) {
							GlobalFunc.showToast(mContext, R.string.cant_connect_to_server, true);
						} else {
							GlobalFunc.showToast(mContext, R.string.error, true);
						}
	
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e("error block in chat list",ex.toString());
						GlobalFunc.showToast(mContext, R.string.error, true);
					}
				}
			}
		}
	}
	
	/**
	 * For a hidden contact, the contact is first unhidden and only blocked if that returns 0. The
	 * block call's own result is not checked.
	 */
	private void blockHiddenContact(int aPosition) {
		Cursor cursor = (Cursor) mFilterList.getItemAtPosition(aPosition);
		if (cursor != null) {
			
			if (!mApp.isServerLogined())
				GlobalFunc.showToast(mContext, R.string.network_error, false);
			else
			{
				int res = -1;
				String address = cursor.getString(cursor
						.getColumnIndexOrThrow("username"));
				long providerId = cursor.getLong(cursor
						.getColumnIndexOrThrow("provider"));
	
				ImApp mApp = (ImApp) mActivity.getApplication();
				IImConnection conn = mApp.getConnection(providerId);
				if (conn != null) {
	
					try {
	
						IContactListManager manager = conn.getContactListManager();
							if(manager != null)
								res = manager.unHideContact(address);
							
							 if (res == ImErrorInfo.CANT_CONNECT_TO_SERVER) {
								GlobalFunc.showToast(mContext, R.string.cant_connect_to_server, true);
							} else if (res != 0) {
								GlobalFunc.showToast(mContext, R.string.error, true);
							} else {
								if(manager != null)
									manager.blockContact(address);
							}
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e("error block in chat list",ex.toString());
						GlobalFunc.showToast(mContext, R.string.error, true);
					}
				}
			}
		}
	}
	
	/**
	 * The chat row and its messages are both addressed by the same id appended to their URIs. For
	 * chat type 1 the Contacts row with that id is deleted as well.
	 */
	private void deleteChat(long contactId, int chatType){
		Uri rowToDelete = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, contactId);
		Uri messageUri= ContentUris.withAppendedId(Imps.Messages.CONTENT_URI, contactId);
		mActivity.getContentResolver().delete(rowToDelete, null, null);
		mActivity.getContentResolver().delete(messageUri, null, null);
		if (chatType == 1) {
			Uri crowToDelete = ContentUris.withAppendedId(
					Imps.Contacts.CONTENT_URI, contactId);
			mActivity.getContentResolver()
					.delete(crowToDelete, null, null);
		}
	}
	
	/**
	 * A result of 0 is silent, a server-connection error and other codes show toasts, and
	 * exceptions show their message after an error prefix. A missing connection returns before the
	 * list is redrawn.
	 */
	protected void setChatRoomName(String aAddress, String aNickname, long aProviderId) {
		try {
			ImApp mApp = (ImApp) mActivity.getApplication();
			IImConnection conn = mApp.getConnection(aProviderId);
			if (conn == null)
				return;

			IContactListManager listManager = conn.getContactListManager();
			int result = listManager.setContactName(aAddress, aNickname);

			if (result == 0) {

			} else if (result == ImErrorInfo.CANT_CONNECT_TO_SERVER) {
				GlobalFunc.showToast(mContext, R.string.cant_connect_to_server, false);
			} else {
				GlobalFunc.showToast(mContext, R.string.error, true);
			}

		} catch (Exception ex) {
			GlobalFunc.showToast(mContext, mContext.getString(R.string.error_prefix) + ex.getMessage(), true);
		}

		mFilterList.invalidate();
	}

	/**
	 * Must be called before the first doFilter, which uses both values unchecked.
	 */
	public void setLoaderManager(LoaderManager loaderManager, int loaderId) {
		mLoaderManager = loaderManager;
		mLoaderId = loaderId;
	}

	/**
	 * Builds the long-press dialog for one row. It uses the row's username, nickname, type and
	 * _id, and reads that chat's notification state with a separate query.
	 */
	private void showChatRoomOptionDialog(final int aPosition) throws Exception {

		Cursor cursor = (Cursor) mFilterList.getItemAtPosition(aPosition);

		if (cursor != null) {
			String address = cursor.getString(cursor
					.getColumnIndexOrThrow("username"));
			String nickName = cursor.getString(cursor
					.getColumnIndexOrThrow("nickname"));
			final int type = cursor.getInt(cursor
					.getColumnIndexOrThrow("type"));
			final int chatId = cursor.getInt(cursor
					.getColumnIndexOrThrow("_id"));

			final Dialog dlg = new Dialog(mContext);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.friend_option_menu_dialog);

			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
			title.setText(nickName);

			CircularImageView profileImg  = (CircularImageView) dlg.findViewById(R.id.profileImg);
			profileImg.setBorderWidth(5);
			profileImg.setBorderColor(mContext.getResources().getColor(R.color.white));
			// The username is passed as the image URI for the avatar.
			ImageLoader.getInstance().displayImage(address, profileImg, mApp.avatar_thumb_options);

			final View btn_set_alarm = dlg.findViewById(R.id.layout1);
			final View btn_block = dlg.findViewById(R.id.layout2);
			final View btn_out_room = dlg.findViewById(R.id.layout3);
			final View btn_view_profile = dlg.findViewById(R.id.layout4);
			View divider3 = dlg.findViewById(R.id.divider3);

			// The fourth option and its divider are hidden, leaving alarm, block and leave.
			btn_view_profile.setVisibility(View.GONE);
			divider3.setVisibility(View.GONE);

			final TextView tv_set_alarm = (TextView) dlg
					.findViewById(R.id.text1);
			final TextView tv_block = (TextView) dlg
					.findViewById(R.id.text2);
			final TextView tv_out_room = (TextView) dlg
					.findViewById(R.id.text3);


			ContentResolver cr = mContext.getContentResolver();
			Uri uri = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId);
			Cursor notificationCursor = cr.query(uri, new String[] { "notification" }, null, null, null);

			// Stays 0 if the chat row is not found, so the dialog then offers to turn the alarm
			// off.
			int notification_state = 0;
			if (notificationCursor.moveToFirst()) {
				notification_state = notificationCursor.getInt(notificationCursor.getColumnIndexOrThrow("notification"));
			}
			if (notificationCursor != null) {
				notificationCursor.close();
			}

			if (notification_state == 0) 
				tv_set_alarm.setText(R.string.turn_off_alarm);
			else
				tv_set_alarm.setText(R.string.turn_on_alarm);

			// The state is captured when the dialog opens, so the click writes the opposite of
			// what the label showed even if the row changed meanwhile.
			final int state = notification_state;
			btn_set_alarm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// A failed dismiss is only logged, so the chosen action still runs.
						dlg.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					setAlarm(chatId, state);
				}
			});

			tv_out_room.setText(r.getString(R.string.str_leave));
			btn_out_room.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					outRoom(aPosition, false);

				}
			});
			
			// type 3: blocked contact
			if(type == 3)
				tv_block.setText(r.getString(R.string.unblock));
			else
				tv_block.setText(r.getString(R.string.block));

			// Type 4 goes through the unhide-then-block path, type 3 unblocks, and every other
			// type blocks.
			btn_block.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// type 4: hidden contact
					if(type == 4)
						blockHiddenContact(aPosition);
					else
						blockContact(aPosition, type != 3);
				}
			});

			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		} // End if(cursor != null){ ...
	}

	/**
	 * Starts with no cursor and flags 0, so it never requeries by itself; the loader supplies each
	 * cursor through swapCursor.
	 */
	private class ChatRoomListAdapter extends ResourceCursorAdapter {

		public ChatRoomListAdapter(Context context, int layout) {
			super(context, layout, null, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		/**
		 * The chat_list_item layout root must be a ChatListItemView for this cast to succeed.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((ChatListItemView) view).bind(cursor, mSearchString, false);
		}
	}

	class MyLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			// With a search string the filter is a substring match: "ann" becomes nickname LIKE
			// '%ann%', with the value quoted and escaped. Without one, rows whose trimmed nickname
			// is empty are excluded.
			StringBuilder buf = new StringBuilder();
			if (mSearchString != null) {
				buf.append("nickname");
				buf.append(" LIKE ");
				DatabaseUtils.appendValueToSql(buf, "%" + mSearchString + "%");
			} else {
				buf.append(" trim(nickname) != '' ");
			}

			CursorLoader loader = new CursorLoader(getContext(), mUri,
					ChatListItemView.CONTACT_PROJECTION, buf == null ? null : buf
					.toString(), null, "last_message_date DESC,nickname COLLATE UNICODE ASC");
			// Content changes reload the list at most once every 500 ms. Rows are ordered newest
			// message first, then by nickname.
			loader.setUpdateThrottle(500L);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
			// The map is rebuilt from scratch on every load, so senders no longer in the results
			// drop out. If a location fails to parse, both coordinates stay 0 and the sender is
			// not locked.
			mActivity.lockedUsers.clear();
			if(newCursor != null){
				while (newCursor.moveToNext()) {
					// column 9: location, column 3: username
					String location = newCursor.getString(9);
					String sender = newCursor.getString(ChatListItemView.COLUMN_CONTACT_USERNAME);
					Double latitude = 0.0;
					Double longitude = 0.0;
					try{
						if (location != null) {	
							latitude = GlobalFunc.getLatitude(location);
							longitude = GlobalFunc.getLongitude(location);
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
					// Any stored location but 0,0 (an unset one) is a pin.
					if((latitude != 0.0) || (longitude != 0.0)){
						Location curLocation = ImApp.getInstance().getLastLocation();
						// With no current device location, the distance cannot be measured, so
						// every sender with a stored location is locked.
						if(curLocation == null){
							if(!mActivity.lockedUsers.containsKey(sender))
								mActivity.lockedUsers.put(sender, "1");
							continue;
						}
							
						double dist = GlobalFunc.calculateLocationDistance(curLocation.getLatitude(), curLocation.getLongitude(), latitude, longitude);
						// A sender is locked when the computed distance from the device exceeds
						// LOCK_DISTANCE. Each locked sender is stored once, with the value "1".
						if(dist > GlobalConstrants.LOCK_DISTANCE && !mActivity.lockedUsers.containsKey(sender)) { // lock users that are too far away
							mActivity.lockedUsers.put(sender, "1");
						}
					}
				}
				// The loop left the cursor past its last row; it is rewound before the adapter
				// receives it.
				newCursor.moveToFirst();
			} 
			mChatRoomListAdapter.swapCursor(newCursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor so it no longer reads one the loader is about to discard.
			mChatRoomListAdapter.swapCursor(null);
		}
	}
}
