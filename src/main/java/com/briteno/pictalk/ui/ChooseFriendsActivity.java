/*
 * Lists the user's contacts from the Imps contacts provider and, depending on the "call_from"
 * intent extra, either opens a one-to-one chat with the tapped friend or lets the user pick
 * recipients for a picture. onCreate wires the list and reads the intent. showFriendList then
 * starts a CursorLoader whose onLoadFinished copies rows into FriendsAdapter, dropping friends
 * pinned to a place that is out of range. In send-picture mode, taps toggle entries in
 * selectedList, and the send button runs uploadPicture, then sendPicture, which posts to the web
 * API and messages each selected friend's chat session. In other modes the action bar search view
 * filters the adapter by nickname.
 */
package com.briteno.pictalk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.briteno.pictalk.PrefUtil.mPref;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.NotificationCenter;
import com.briteno.pictalk.app.im.IChatSession;
import com.briteno.pictalk.app.im.IChatSessionManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.dialog.MainProgress;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.LogCleaner;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.util.datamodel.FriendItem;
import com.briteno.pictalk.views.FriendView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The mode is picked by the "call_from" extra, whose values are the CALL_FROM constants below.
 * Only CALL_FROM_ONE_CHAT and CALL_FROM_SEND_PICTURE are tested in this class; any other value
 * shows the list with no tap action and no send button.
 */
@SuppressLint("DefaultLocale")
public class ChooseFriendsActivity extends BaseActivity implements View.OnClickListener,
													 SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
	public static String CALL_FROM_GROUP_CHAT = "group_chat";
	public static String CALL_FROM_GROUP_CHAT_INVITE = "group_chat_invite";
	public static String CALL_FROM_ONE_CHAT = "one_chat";
	public static String CALL_FROM_SEND_PICTURE = "send_picture";
	public static String CALL_FROM_FILE_SHARE = "file_share";
	ListView listView;
	TextView mEmptyView;
	MainProgress mProgressDlg;
	FriendsAdapter mFriendsAdapter;
	ShowFriendListAsyncTask mAsyncTask;
	ProgressDialog mProgressDialog;
	SearchView searchView;
	MenuItem mSearchMenuItem;
	MenuItem selectAllMenu;
	TextView btnSend;
	
	/**
	 * The two paths come from the intent in send-picture mode. The file name and both storage keys
	 * are built by uploadPicture and then read by its upload task and by sendPicture.
	 */
	String sendPictureFilePath;
	String sendPictureThumbFilePath;
	String sendPictureFileName;
	String sendPictureFileKey;
	String sendPictureThumbFileKey;
	
	/**
	 * onCreate finishes the activity when this is null. The value is later passed to
	 * WebApiUtility.PostImage.
	 */
	String apiKey;
	/**
	 * Captured by uploadPicture and reused by sendPicture for the coordinates and the geocoder
	 * lookup, so sendPicture only runs after uploadPicture has set it.
	 */
	Location location;
	Geocoder coder;
	
	/**
	 * The order of these columns must match the COLUMN_CONTACT_* indexes below, which read the
	 * cursor by position.
	 */
	final String[] CONTACT_PROJECTION = { "_id", // 0
			"provider", // 1
			"username", // 2
			"nickname", // 3
			"mode", // 4
			"statusMessage", // 5
			"location" // 6
	};
	final int COLUMN_CONTACT_ID = 0;
	final int COLUMN_CONTACT_PROVIDER = 1;
	final int COLUMN_CONTACT_USERNAME = 2;
	final int COLUMN_CONTACT_NICKNAME = 3;
	final int COLUMN_CONTACT_PRESENCE_STATUS = 4;
	final int COLUMN_CONTACT_STATUS = 5;
	final int COLUMN_CONTACT_LOCATION = 6;

	final int CONFIRM_GROUP_CHAT_DELETE = 0;
	final int ERROR_SELECT_CONTACT = 0;
	
	/**
	 * Both ids come from preferences in onCreate; -1 means none is stored, and no connection is
	 * created then.
	 */
	long mProviderId = -1;
	long mAccountId = -1;
	/**
	 * Starts as "" but becomes null when the intent has no "call_from" extra, which is why every
	 * mode test checks for null first.
	 */
	String mCallFrom = "";
	private MyLoaderCallbacks mLoaderCallbacks;
	
	private LoaderManager mLoaderManager;
	private int mLoaderId;
	/**
	 * Keyed by userName, so tapping the same friend twice removes them again. An empty map makes
	 * sendPicture post in "all" mode.
	 */
	private HashMap<String, FriendItem> selectedList = new HashMap<String, FriendItem>();
	String lastFilterString;
	/**
	 * Flipped by doSelectAll; the list click handler presets it to the opposite of the wanted
	 * result before calling doSelectAll.
	 */
	boolean isSelectedAll = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.SBT_App_Theme);
		setContentView(R.layout.friend_list_choose);
		
		// Without an api key the activity closes before any view or listener is set up.
		apiKey = ImApp.getInstance().getSharedPrefValueString("api_key");
		if (apiKey == null)
			finish();
		else {
		
			actionbar.setHomeButtonEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			
			setActionBarTitle(r
					.getString(R.string.choose_friends));
			
			listView = (ListView) findViewById(R.id.listView);
			mEmptyView = (TextView) findViewById(R.id.emptyView);
			listView.setEmptyView(mEmptyView);
			mEmptyView.setText(r.getString(R.string.No_friends));
			
			btnSend = (TextView) findViewById(R.id.btnSend);
			btnSend.setOnClickListener(this);
	
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					FriendItem item = mFriendsAdapter.getItem(position);
					// One-chat mode: the contact row is looked up by username. The columns are
					// read by their position in this projection: 0 provider, 1 nickname, 2 _id.
					if (mCallFrom != null && mCallFrom.equals(ChooseFriendsActivity.CALL_FROM_ONE_CHAT)) {
						try {
							Cursor cursor = cr.query(Imps.Contacts.CONTENT_URI,
									new String[] { "provider",
											"nickname",
											"_id",
											"account" }, "username=?",
									new String[] { item.userName }, null);
	
							long providerId = -1;
							long contactId = -1;
							String nickName = "";
	
							if (cursor != null && cursor.moveToFirst()) {
								providerId = cursor.getLong(0);
								nickName = cursor.getString(1);
								contactId = cursor.getLong(2);
							}
	
							if (cursor != null) {
								cursor.close();
							}
	
							// Only a found row with a positive provider id leads anywhere;
							// otherwise the tap does nothing.
							if (providerId > 0) {
								IImConnection conn = ImApp.getInstance().getConnection(
										providerId);
	
								if (conn != null) {
									try {
										IChatSession mChatSession = null;
										IChatSessionManager manager = conn
												.getChatSessionManager();
										if (manager != null) {
											mChatSession = manager
													.getChatSession(item.userName);
										}
	
										// An existing session for the user is reused, and a new
										// one is created only when none exists.
										if (mChatSession == null) {
											mChatSession = manager
													.createChatSession(item.userName);
										}
	
										// showChat opens the chat screen and finishes this
										// activity.
										if (mChatSession != null)
											showChat(contactId, item.userName, providerId, nickName);
										
									} catch (Exception e) {
										LogCleaner.debug("GB.ImApp",
												"remote exception starting chat");
									}
								} else
									GlobalFunc.showToast(ChooseFriendsActivity.this,
											R.string.service_error, false);
							}
						} catch (Exception ex) {
						}
					} else if (mCallFrom != null && mCallFrom.equals(ChooseFriendsActivity.CALL_FROM_SEND_PICTURE)) {
						// Send-picture mode: the tap toggles the friend in or out of the
						// selection.
						if (selectedList.containsKey(item.userName))
							selectedList.remove(item.userName);
						else
							selectedList.put(item.userName, item);
						
						// Presetting the flag steers doSelectAll so the menu title matches the
						// selection. For example, with 3 friends and 2 already selected, tapping
						// the third makes size 3 equal the count, so the flag is set to false and
						// the title becomes Deselect All. Emptying the selection sets it to true,
						// so doSelectAll clears and shows Select All.
						if (selectedList.size() == 0) {
							isSelectedAll = true;
							doSelectAll();
						} else if (selectedList.size() == mFriendsAdapter.getCount()) {
							isSelectedAll = false;
							doSelectAll();
						} else
							mFriendsAdapter.notifyDataSetChanged();
					}
				}
			});
	
			Intent intent = getIntent();
			if (intent != null) {
				mCallFrom = intent.getStringExtra("call_from");
			}
		
			// Picture sending needs a geocoder later for the place snippet and the file paths
			// handed in by the caller.
			if (mCallFrom != null && mCallFrom.equals(ChooseFriendsActivity.CALL_FROM_SEND_PICTURE)) {
				setActionBarTitle(r.getString(R.string.Send_To));
				coder = new Geocoder(this);
				sendPictureFilePath = intent.getStringExtra("filePath");
				sendPictureThumbFilePath = intent.getStringExtra("thumbFilePath");
			}
	
			// create the connection if none exists yet
			mProviderId = mPref.getLong("PicaProviderID", -1);
			mAccountId = mPref.getLong("PicaAccountID", -1);
			IImConnection conn = mApp.getConnection(mProviderId);
	
			// A connection is created only when none exists and both stored ids are positive.
			if (conn == null && mAccountId > 0 && mProviderId > 0) {
				try {
					mApp.createConnection(mProviderId, mAccountId);
	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The same id is used by initLoader, restartLoader and destroyLoader, so all three act
			// on one loader.
			mLoaderId = 4567;
			mLoaderManager = getSupportLoaderManager();
			// The resolver must be set before any tap can run the one-chat contact lookup.
			cr = getContentResolver();
			
			// Passing "" rather than null makes onCreateLoader take the LIKE branch, with the
			// pattern '%%', which matches every nickname that is not null.
			showFriendList("");
			
			// One dialog is shared by the upload and send tasks. It cannot be cancelled, so the
			// user cannot dismiss it mid-upload.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Send-picture mode gets the inflated menu with a select-all item; every other mode gets a
		// search view instead.
		if (mCallFrom != null && mCallFrom.equals(ChooseFriendsActivity.CALL_FROM_SEND_PICTURE)) {
			getSupportMenuInflater().inflate(R.menu.choose_friend_menu, menu);
		
			selectAllMenu =menu.findItem(R.id.action_selectAll);
		
			// Returning false does not consume the click, so onOptionsItemSelected still runs; it
			// acts only on the home item.
			selectAllMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					doSelectAll();
					
					return false;
				}
			});
			
			// The title is wrapped in a span so its text is drawn in white; doSelectAll reapplies
			// the same span whenever it changes the title.
			CharSequence menuTitle =selectAllMenu.getTitle();
			SpannableString styledMenuTitle = new SpannableString(menuTitle);
		    styledMenuTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 
		    		0, menuTitle.length(), 0);
		    selectAllMenu.setTitle(styledMenuTitle);
		} else {
	        searchView = new SearchView(getSupportActionBar().getThemedContext());
	        searchView.setQueryHint(getString(R.string.search));
	        searchView.setOnQueryTextListener(this);
	        searchView.setOnSuggestionListener(this);
	        
	        // These are ActionBarSherlock's own view ids inside its SearchView, used to recolour
	        // the query text and its background.
	        AutoCompleteTextView searchText = (AutoCompleteTextView)searchView.findViewById(R.id.abs__search_src_text);
	        searchText.setHintTextColor(getResources().getColor(R.color.white));
	        searchText.setTextColor(getResources().getColor(R.color.white));
	        View searchPlate = searchView.findViewById(R.id.abs__search_plate);
	        if (searchPlate!=null) {
	        	searchPlate.setBackgroundResource(R.drawable.actionbar_searchview_bg);
			}
	
			mSearchMenuItem = menu.add(R.string.action_search);
			mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
			// The search view collapses into the menu item and expands when the item is tapped.
			mSearchMenuItem.setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			
			mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Without the home view or its parent there is nothing to restyle, and
					// expansion still proceeds.
					View v = ChooseFriendsActivity.this.findViewById(android.R.id.home);
					if (v == null) {
						return true;
					}
					ViewGroup parent = (ViewGroup) v.getParent();
					if (parent == null) {
						return true;
					}
					
					final ViewGroup actionBarView = parent;
					// Posted so the swap runs after the action bar has laid out its expanded
					// state.
					actionBarView.post(new Runnable() {
						public void run() {
							try {
								// replace the up indicator with the back icon while searching
								int upId = getResources().getIdentifier("android:id/up", null, null);
								View up = actionBarView.findViewById(upId);
								ViewParent ancestor = (ViewParent) up.getParent();
								if (ancestor != null) {
									ancestor = (ViewParent) ancestor.getParent();
									if (ancestor != null && ancestor instanceof ViewGroup) {
										ViewGroup ancestorGroup = (ViewGroup) ancestor;
										int cc = ancestorGroup.getChildCount();
										// Each sibling group of the up view's grandparent is
										// searched, and any ImageView with the up id gets the back
										// icon.
										for (int k = 0; k < cc; k ++) {
											View child = ancestorGroup.getChildAt(k);
											if (child instanceof ViewGroup) {
												ViewGroup mChildView = (ViewGroup)child;
												View mGroupHomeView = mChildView.findViewById(upId);
												if (mGroupHomeView != null) {
													if (mGroupHomeView instanceof ImageView) {
														((ImageView)mGroupHomeView).setImageResource(R.drawable.action_bar_back_icon);
													}
												}
											}
										}      
									}
								}
							} catch(Exception ex) {
								Log.e("SearchMenuItem Expanded", "error="+ ex.toString());
							}
						}
					});
					
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Returning true lets the search view collapse.
					return true;
				}
			});
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filters only the items already loaded into the adapter; the loader is not rerun.
		mFriendsAdapter.getFilter().filter(newText);
		return false;
	}
    
    @Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}
	
	@Override
	public boolean onSuggestionClick(int position) {
		return true;
	}

	/**
	 * Loader for database queries.
	 */
	class MyLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Builds a one-shot contacts query from lastFilterString; onLoadFinished turns the rows
		 * into adapter items and then destroys the loader.
		 */
		CursorLoader loader = null;

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			StringBuilder buf = new StringBuilder();

			Uri uri = Imps.Contacts.CONTENT_URI;
			// For example, a filter of "an" gives: nickname LIKE '%an%' And type=0 And username
			// LIKE '%<server_domain>%'. appendValueToSql quotes and escapes the value. A null
			// filter instead keeps only rows whose trimmed nickname is not empty.
			if (lastFilterString != null) {
				buf.append("nickname");
				buf.append(" LIKE ");
				DatabaseUtils.appendValueToSql(buf,
							"%" + lastFilterString + "%");
			} else {
				buf.append(" trim(nickname) != '' ");
			}
			
			buf.append(" And type=0");
			buf.append(" And username LIKE '%" + GlobalConstrants.server_domain + "%'");
	
			loader = new CursorLoader(ChooseFriendsActivity.this, uri,
					CONTACT_PROJECTION, buf == null ? null : buf.toString(), null,
					"nickname COLLATE NOCASE");
			// The loader delivers new results at most once every 2000 ms.
			loader.setUpdateThrottle(2000);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
			if(mAsyncTask!= null && !mAsyncTask.isCancelled()){
				mAsyncTask.cancel(true);
			}
			
			// Each load rebuilds the list from scratch.
			mFriendsAdapter.removeAll();

			if (newCursor != null) {
				while (newCursor.moveToNext()) {
					final FriendItem item = new FriendItem();
					
					item.userName = newCursor.getString(COLUMN_CONTACT_USERNAME);
					item.nickName = newCursor.getString(COLUMN_CONTACT_NICKNAME);
					item.location = newCursor.getString(COLUMN_CONTACT_LOCATION);
					// A location of 0,0 means none; it stays that way when the stored string is
					// null or fails to parse.
					Double latitude = 0.0;
					Double longitude = 0.0;
					
					if (item.location != null) {
						try {
							latitude = GlobalFunc.getLatitude(item.location);
							longitude = GlobalFunc.getLongitude(item.location);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					
					// Friends pinned to a place (any stored coordinates but 0,0) are kept only if the
					// device has a last location within 1000 of theirs, as measured by
					// calculateLocationDistance. Without a device location they are skipped.
					// Friends with no location, or a location that cannot be parsed, are always
					// kept.
					if (latitude != 0 || longitude != 0) {
						Location curLocation = ImApp.getInstance().getLastLocation();
						if (curLocation != null) {
							if (GlobalFunc.calculateLocationDistance(curLocation.getLatitude(),
														curLocation.getLongitude(), latitude, longitude) > GlobalConstrants.LOCK_DISTANCE) {
								continue;
							}
						}
						else
							continue;
					}
					
					mFriendsAdapter.addItem(item);
				}
			}
			
			// The send button appears only in send-picture mode and only when at least one friend
			// is listed.
			if (mCallFrom != null && mCallFrom.equals(ChooseFriendsActivity.CALL_FROM_SEND_PICTURE)) {
				if (mFriendsAdapter.getCount() > 0)
					btnSend.setVisibility(View.VISIBLE);
				else
					btnSend.setVisibility(View.GONE);
			} else
				btnSend.setVisibility(View.GONE);
			
			// The loader is destroyed after one delivery, so later changes to the contacts do not
			// refresh the list; a later showFriendList call starts a new one.
			mLoaderManager.destroyLoader(mLoaderId);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	/**
	 * Keeps its own lists instead of ArrayAdapter's storage, so getCount, getItem and getItemId
	 * are overridden to read m_items.
	 */
	public class FriendsAdapter extends ArrayAdapter<FriendItem> {
		/**
		 * m_items is the list on screen. mData is the source that filtering searches; it is taken
		 * from m_items on the first filter call.
		 */
		private List<FriendItem> mData = new ArrayList<FriendItem>();
		private List<FriendItem> m_items = new ArrayList<FriendItem>();

		public FriendsAdapter(Activity context) {
			super(context, 0);
		}

		public void addItem(FriendItem item) {
			// Each added item refreshes the list at once.
			m_items.add(item);
			
			notifyDataSetChanged();
		}
		
		public void removeAll() {
			m_items.clear();
		}

		public int getCount() {
			return m_items != null ? m_items.size() : 0;
		}

		public FriendItem getItem(int position) {
			return m_items != null ? m_items.get(position) : null;
		}

		/**
		 * The item id is the FriendItem's hash code, not a database id.
		 */
		public long getItemId(int position) {
			return m_items != null ? m_items.get(position).hashCode() : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				// The inflated layout is cast to FriendView below, so R.layout.friend_view must
				// have a FriendView as its root.
				view = (View) getLayoutInflater().inflate(R.layout.friend_view, null);
			} else {
				view = convertView;
			}

			FriendItem mItem = null;
			try {
				mItem = m_items.get(position);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			if (mItem != null) {
				boolean mEnableCheckListener = false;
				boolean mEnableChecked = false;
					
				// Checkboxes are active only in send-picture mode, and an item is shown checked
				// when its userName is in selectedList.
				if (mCallFrom != null && mCallFrom.equals(ChooseFriendsActivity.CALL_FROM_SEND_PICTURE)) {
					mEnableCheckListener = true;
					if (selectedList.containsKey(mItem.userName))
						mEnableChecked = true;
				}
				
				((FriendView) view).bind(mEnableCheckListener, mEnableChecked, mItem, false);
			}

			return view;
		}

		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public Filter getFilter() {
			// A new Filter is built on every call.
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					Filter.FilterResults oReturn = new Filter.FilterResults();
					
					 // The first filtering captures the current m_items as the full source for
					 // later searches.
					 if (mData.size() == 0) {
			             mData = m_items;
			         }
			         
			         // An empty or null query returns the whole source.
			         if (constraint == null || constraint.length() == 0) {
			            oReturn.count = mData.size();
			            oReturn.values = mData;
			         } else {
			             ArrayList<FriendItem> results = new ArrayList<FriendItem>();
			             
			             if (mData != null && mData.size() > 0) {
			            	 for (FriendItem item : mData) {
			            		 // Case-insensitive substring match on the nickname: "AN" matches
			            		 // "Daniel".
			            		 if (item.nickName.toLowerCase().contains(constraint.toString().toLowerCase())) {
			            			 results.add(item);
			            		 }
			            	 }
			             }
			             
			             oReturn.values = results;
			         }
			         
					return oReturn;
				}
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					ArrayList<FriendItem> values = (ArrayList<FriendItem>)results.values;
					// The filter result replaces the list on screen.
					m_items = values;
					
					notifyDataSetChanged();
				}
			};
		}
	}

	/**
	 * Turns cursor rows into FriendItems on a background thread with the same location rule as
	 * onLoadFinished. Each accepted item goes through onProgressUpdate to the adapter on the UI
	 * thread.
	 */
	private class ShowFriendListAsyncTask extends
			AsyncTask<Cursor, FriendItem, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Cursor... params) {
			IImConnection conn = mApp
					.getConnection(mProviderId);

			// With no connection for the stored provider, the progress dialog is dismissed and no
			// rows are read.
			if (conn == null) {
				mProgressDlg.dismiss();
				
				return null;
			}
			
			Cursor cursor = params[0];
			while (cursor.moveToNext()) {				
				final FriendItem item = new FriendItem();
				
				item.userName = cursor.getString(COLUMN_CONTACT_USERNAME);
				item.nickName = cursor.getString(COLUMN_CONTACT_NICKNAME);
				item.location = cursor.getString(COLUMN_CONTACT_LOCATION);
				Double latitude = 0.0;
				Double longitude = 0.0;
				
				if (item.location != null) {
					try {
						latitude = GlobalFunc.getLatitude(item.location);
						longitude = GlobalFunc.getLongitude(item.location);
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				
				if (latitude != 0 || longitude != 0) {
					Location curLocation = ImApp.getInstance().getLastLocation();
					if (curLocation != null) {
						if (GlobalFunc.calculateLocationDistance(curLocation.getLatitude(),
													curLocation.getLongitude(), latitude, longitude) > GlobalConstrants.LOCK_DISTANCE) {
							continue;
						}
					}
					else
						continue;
				}
				// Hands the item to onProgressUpdate, which runs on the UI thread where the
				// adapter may be changed.
				publishProgress(item);
			}

			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	
		@Override
		protected void onProgressUpdate(final FriendItem... item) {
			mFriendsAdapter.addItem(item[0]);
	
			super.onProgressUpdate(item);
		}
	}

	/**
	 * The first call creates the adapter and starts the loader; later calls restart it so
	 * onCreateLoader rebuilds the query.
	 */
	public void showFriendList(String filterString) {
		// Must be stored before the loader starts, because onCreateLoader reads it.
		lastFilterString = filterString;
		
		if(mFriendsAdapter == null) {
			mFriendsAdapter = new FriendsAdapter(this);		
			listView.setAdapter(mFriendsAdapter);
			
			mLoaderCallbacks = new MyLoaderCallbacks();
			mLoaderManager.initLoader(mLoaderId, null, mLoaderCallbacks);
		} else {
			mLoaderManager.restartLoader(mLoaderId, null, mLoaderCallbacks);
		}
	}

	/**
	 * Passes the contact id, nickname, username and provider id to ChatRoomActivity and closes
	 * this screen; the return value is always false.
	 */
	public boolean showChat(long requestedChatId,
				String userName,
				long requestedProviderId, String nickName) {
		Intent i = new Intent(ChooseFriendsActivity.this, ChatRoomActivity.class);
		i.putExtra("chatContactId", requestedChatId);	
		i.putExtra("nickname", nickName);
		i.putExtra("contactName", userName);
		i.putExtra("providerId", requestedProviderId);
		startActivity(i);
		finish();
		
		return false;		
	}

	/**
	 * A device location is required. Without one the user is asked to enable location and nothing
	 * is uploaded.
	 */
	private void uploadPicture() {
		if (sendPictureFilePath != null) {
			location = ImApp.getInstance().getLastLocation();
		    if (location == null) {
				GlobalFunc.enableLocation(mApp, ChooseFriendsActivity.this);
			} else {
					
				mProgressDialog.setMessage(getString(R.string.Wait_for_uploading_picture));
				mProgressDialog.show();
				
				String userId = ImApp.getInstance().
						getSharedPrefValueString("user_id");
				
				// Builds a unique name. For user id "42", the name is "42_<current millis>.jpg",
				// with keys "images/image/42_<millis>.jpg" and "thumbnails/image/42_<millis>.jpg".
				// With no user id, the prefix and underscore are left out.
				if (userId == null)
					userId = "";
				else
					userId += "_";
				
				String fileName = userId + String.valueOf(System.currentTimeMillis()) 
						+ ".jpg";
				sendPictureFileKey = "images/image/" + fileName;
				sendPictureFileName = fileName;
				sendPictureThumbFileKey = "thumbnails/image/" + fileName;
				
				new AsyncTask<Void, Void, Integer>() {
					protected void onPreExecute() {
						if (mProgressDialog != null && !ChooseFriendsActivity.this.isFinishing()) {
							mProgressDialog.setMessage(getString(R.string.Wait_for_uploading_picture));
							mProgressDialog.show();
						}
					}
		
					@Override
					protected Integer doInBackground(Void... params) {
						int res = ImApp.getInstance().uploadFileToS3Bucket(ChooseFriendsActivity.this, 
									sendPictureFileKey, sendPictureFilePath);
		            	// The thumbnail is uploaded only after the full image returns 0. The first
		            	// nonzero result becomes the task result.
		            	if (res == 0) {
		            		res = ImApp.getInstance().uploadFileToS3Bucket(ChooseFriendsActivity.this, 
		            						sendPictureThumbFileKey, sendPictureThumbFilePath);
		            	}
		            	
		            	return res;
		            }
		
					@Override
					protected void onPostExecute(Integer result) {						
						if (mProgressDialog != null && !ChooseFriendsActivity.this.isFinishing()) {
							mProgressDialog.hide();
						}
		
						// Any nonzero or missing result shows a failure toast; only 0 goes on to
						// sendPicture.
						if (result == null || result.intValue() != 0) {
							GlobalFunc.showToast(ChooseFriendsActivity.this, R.string.alert_operation_failed, false);
						} else
							sendPicture();
					}
				}.execute();
			}
		}
	}
	
	private void sendPicture() {
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			protected void onPreExecute() {
				if (mProgressDialog != null && !ChooseFriendsActivity.this.isFinishing()) {
					mProgressDialog.setMessage(getString(R.string.Wait_for_sending_picture));
					mProgressDialog.show();
				}
			}

			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				// Joins the local part of each selected username with commas, so "ann@host" and
				// "bob@host" give "ann,bob". The order follows HashMap iteration.
				String uidlist = "";
				int i = 0;
				
				Collection<FriendItem> selectedListCollection = selectedList.values();
				if (selectedListCollection != null) {
					for (FriendItem item : selectedListCollection) {
						if (i == 0)
							uidlist = StringUtils.parseName(item.userName);
						else
							uidlist = uidlist + "," + StringUtils.parseName(item.userName);
						i++;
					}
				}
				
				// Stays "Unknown" if the lookup throws, for example when the address list is empty
				// and get(0) fails. Otherwise it becomes "feature, admin area, country" from the
				// first address.
				String snippet = "Unknown";
				try {
					List<Address> list = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 3);
					if (list != null) {
						String country = list.get(0).getCountryName();
						String feature = list.get(0).getFeatureName();
						String locality = list.get(0).getAdminArea();
						snippet = feature + ", " + locality + ", " + country;
					}
				} catch (Exception ex) {
		            ex.printStackTrace();
				}
				
				// An empty selection posts in "all" mode with an empty uid list; otherwise it
				// posts in "select" mode.
				return WebApiUtility.PostImage(apiKey, selectedList.size() == 0 ? "all" : "select", uidlist, 
						String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
						snippet, sendPictureFileName);
		    }

			@Override
			protected void onPostExecute(HashMap<String, String> res) {
				if (mProgressDialog != null && !ChooseFriendsActivity.this.isFinishing()) {
					mProgressDialog.hide();
				}
				
				if (res == null)
					GlobalFunc.showToast(ChooseFriendsActivity.this, R.string.alert_operation_failed, false);
				else {
					String resCode = res.get("code");
					int nResCode = -1;
					try {
						// A missing or non-numeric code leaves -1, which shows the generic failure
						// toast.
						nResCode = Integer.valueOf(resCode);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					// A code of -800 gets its own network-error toast; any other nonzero code is a
					// general failure.
					if (nResCode == -800)
						GlobalFunc.showToast(ChooseFriendsActivity.this, R.string.network_error, false);
					else if (nResCode != 0) {
						GlobalFunc.showToast(ChooseFriendsActivity.this, R.string.alert_operation_failed, false);
					} else {
						String pid = res.get("pid");
						
						Collection<FriendItem> selectedListCollection = selectedList.values();
						if (selectedListCollection != null) {
							// Chat messages go only to friends in selectedList, so an "all" post
							// with an empty selection sends none.
							for (FriendItem item : selectedListCollection) {
								final IChatSession mChatSession = getChatSession(item.userName);
								
								String msg;
								if (pid != null) {
									msg = "pic_" + sendPictureFileName + "_pid_" + pid;
								} else {
									msg = "pic_" + sendPictureFileName;
								}
								
								boolean isLocked = true;
								
								if (mChatSession != null) {
									try {
										mChatSession.sendMessage(isLocked ? "1" + msg : "0" + msg, null, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					
						// On success the caller gets RESULT_OK, the screen closes and notification
						// 80001 is posted.
						if (!ChooseFriendsActivity.this.isFinishing()) {
				 			Intent intent = new Intent();
							ChooseFriendsActivity.this.setResult(RESULT_OK, intent);
							ChooseFriendsActivity.this.finish();
							
							NotificationCenter.getInstance().postNotificationName(80001, 0);
						}
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Reads the provider id from preferences again rather than using the field. It returns the
	 * user's existing session or a new one, and null when there is no connection or session
	 * manager, or when any call throws.
	 */
	public IChatSession getChatSession(String userName) {
		try {
			long mProviderId = mPref.getLong("PicaProviderID", -1);
    		IImConnection mConn = ImApp.getInstance().getConnection(mProviderId);
					
			if (mConn != null) {
				IChatSessionManager sessionMgr = mConn
						.getChatSessionManager();
				if (sessionMgr != null) {
					IChatSession chatSession = null;
					chatSession = sessionMgr.getChatSession(userName);
					if (chatSession == null) {
						chatSession = sessionMgr.createChatSession(userName);
					}
					
					return chatSession;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the send button is handled; it starts the upload, which leads to the send.
		case R.id.btnSend:
			uploadPicture();
			break;
		}
	}
	
	/**
	 * Toggles between selecting every item the adapter holds and clearing the selection, and
	 * updates the menu title to match. The final notify redraws the checkboxes.
	 */
	private void doSelectAll() {
		if (!isSelectedAll) {
			isSelectedAll = true;
			
			int nCount = mFriendsAdapter.getCount();
			for (int i = 0 ; i < nCount ; i ++) {
				FriendItem item = mFriendsAdapter.getItem(i);
				if (!selectedList.containsKey(item.userName))
					selectedList.put(item.userName, item);
			}
			
			CharSequence menuTitle = getString(R.string.Deselect_All);
			SpannableString styledMenuTitle = new SpannableString(menuTitle);
		    styledMenuTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 
		    		0, menuTitle.length(), 0);
		    selectAllMenu.setTitle(styledMenuTitle);
		} else {
			isSelectedAll = false;
			selectedList.clear();
			
			CharSequence menuTitle = getString(R.string.Select_All);
			SpannableString styledMenuTitle = new SpannableString(menuTitle);
		    styledMenuTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 
		    		0, menuTitle.length(), 0);
		    selectAllMenu.setTitle(styledMenuTitle);
		}
		
		mFriendsAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch(id){
			// The up button just closes the screen.
			case android.R.id.home:
				finish();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Recursively detaches background drawables from their views. It removes child views from
	 * every group except AdapterViews, which do not support removeAllViews.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	      for (int i=0; i<((ViewGroup) view).getChildCount(); i++) {
	        unbindDrawables(((ViewGroup) view).getChildAt(i));
	      }
	      if (!(view instanceof android.widget.AdapterView)) {
	        ((ViewGroup) view).removeAllViews();
	      }
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a send, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		
		try {
			// Any exception during teardown is only logged, for example when the layout has no
			// view with the rootView id.
			unbindDrawables(findViewById(R.id.rootView));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
