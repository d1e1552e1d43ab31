/*
 * Displays one chat's messages from the IM provider and sends new ones through the chat
 * connection. onCreate reads the chat id, provider id and contact name from the intent. Unless
 * isLocked holds, it starts a CursorLoader on messages/<chat id>, whose rows MessageAdapter shows
 * as left (incoming) or right bubbles. Sending goes to the connection's chat session. The list
 * changes only when the loader delivers a new cursor.
 */
package com.briteno.pictalk.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.IChatSession;
import com.briteno.pictalk.app.im.IChatSessionManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The messages of one chat, newest last, and a field to send one. A picture message
 * ("1pic_<file>_pid_<pid>", see ChooseFriendsActivity.sendPicture) shows its thumbnail and opens the picture.
 * The chat with a friend pinned far away (extra location) shows only that it is locked, as its chat list row does.
 */
public class ChatRoomActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	static final int MESSAGE_LOADER_ID = 4480;
	/**
	 * The column order is fixed: body is read by index 1 and type by index 3 in the adapter and
	 * click handler, so reordering breaks both.
	 */
	static final String[] MESSAGE_PROJECTION = { "_id", "body", "date", "type" };
	static final int TYPE_INCOMING = 1;
	/**
	 * "1pic_abc.jpg_pid_77" gives group 1 "abc.jpg" and group 3 "77". "0pic_abc.jpg" gives group 3
	 * null. The lazy group 1 ends at the first "_pid_".
	 */
	static final Pattern PICTURE_MESSAGE = Pattern.compile("^[01]pic_(.+?)(_pid_(.+))?$");

	long chatContactId, providerId;
	String contactName;
	EditText etMessage;
	MessageAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_room);
		Intent intent = getIntent();
		// Missing extras default to -1. chatContactId also serves as the chat's thread id in the
		// messages URI.
		chatContactId = intent.getLongExtra("chatContactId", -1);
		providerId = intent.getLongExtra("providerId", -1);
		contactName = intent.getStringExtra("contactName");
		String nickname = intent.getStringExtra("nickname");

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		// Without a nickname the title is the contact name, and a missing name shows as "null".
		setActionBarTitle(nickname != null ? nickname : String.valueOf(contactName));

		etMessage = (EditText) findViewById(R.id.et_message);
		findViewById(R.id.btn_send).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.messageList);
		mAdapter = new MessageAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) mAdapter.getItem(position);
				// String.valueOf turns a null body into "null", which does not match the picture
				// pattern, so the tap does nothing.
				Matcher m = PICTURE_MESSAGE.matcher(String.valueOf(c.getString(1)));
				if (m.matches()) {
					Intent i = new Intent(ChatRoomActivity.this, ImageViewActivity.class);
					i.putExtra("filePath", m.group(1));
					i.putExtra("photoId", m.group(3));
					// The picture's owner: for an incoming message, the user part of the contact's
					// address (parseName takes the part before the @); for an outgoing one, the
					// user_id from shared preferences.
					i.putExtra("uid", c.getInt(3) == TYPE_INCOMING ? StringUtils.parseName(contactName)
							: ImApp.getInstance().getSharedPrefValueString("user_id"));
					startActivity(i);
				}
			}
		});
		// A locked chat hides the list and never starts the loader, so its messages are not read.
		if (isLocked(intent.getStringExtra("location"))) {
			listView.setVisibility(View.GONE);
			findViewById(R.id.txtLocked).setVisibility(View.VISIBLE);
		} else
			getSupportLoaderManager().initLoader(MESSAGE_LOADER_ID, null, this);
	}

	/** Pinned (any stored location but 0,0), and the device location unknown or farther than LOCK_DISTANCE. */
	public static boolean isLocked(String location) {
		// Both values start at 0, so a missing or unparsable location counts as unpinned. For
		// example, "10,20" with no last known device location is locked.
		double latitude = 0, longitude = 0;
		try {
			latitude = GlobalFunc.getLatitude(location);
			longitude = GlobalFunc.getLongitude(location);
		} catch (Exception e) {
			// no pin
		}
		if (latitude == 0 && longitude == 0)
			return false;
		Location here = ImApp.getInstance().getLastLocation();
		// Locked when the device location is unknown or more than LOCK_DISTANCE metres away.
		return here == null || GlobalFunc.calculateLocationDistance(here.getLatitude(), here.getLongitude(),
				latitude, longitude) > GlobalConstrants.LOCK_DISTANCE;
	}

	@Override
	public void onClick(View v) {
		String text = etMessage.getText().toString().trim();
		// Text that is empty after trimming sends nothing.
		if (text.length() == 0)
			return;
		try {
			IImConnection conn = mApp.getConnection(providerId);
			IChatSessionManager manager = conn.getChatSessionManager();
			IChatSession session = manager.getChatSession(contactName);
			// Reuses the contact's open session and creates one only when none exists.
			if (session == null)
				session = manager.createChatSession(contactName);
			session.sendMessage(text, null, null);
			// The field is cleared only after sendMessage returns without an exception, so a
			// failed send keeps the text for another try.
			etMessage.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Sorting by date ascending puts the newest message at the bottom.
		return new CursorLoader(this, ContentUris.withAppendedId(Imps.Messages.CONTENT_URI, chatContactId),
				MESSAGE_PROJECTION, null, null, "date ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves the old cursor open, because the loader owns and closes its cursors.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	private class MessageAdapter extends ResourceCursorAdapter {

		public MessageAdapter(Context context) {
			// Starts with no cursor, and flags 0 turns off the adapter's own requery. New data
			// arrives only through onLoadFinished.
			super(context, R.layout.chat_room_item, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rows are recycled, so both views' visibility is set on every bind rather than only
			// when it changes.
			String body = cursor.getString(1);
			((LinearLayout) view).setGravity(cursor.getInt(3) == TYPE_INCOMING ? Gravity.LEFT : Gravity.RIGHT);
			TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
			ImageView imgPicture = (ImageView) view.findViewById(R.id.imgPicture);
			Matcher m = PICTURE_MESSAGE.matcher(String.valueOf(body));
			if (m.matches()) {
				txtMessage.setVisibility(View.GONE);
				imgPicture.setVisibility(View.VISIBLE);
				// The thumbnail is read from the picture path plus "_thumb". For example,
				// "1pic_abc.jpg" loads "abc.jpg_thumb".
				ImageLoader.getInstance().displayImage(m.group(1) + "_thumb", imgPicture, ImApp.getInstance().image_options);
			} else {
				imgPicture.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				txtMessage.setText(body);
			}
		}
	}
}
