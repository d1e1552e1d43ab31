/*
 * Fills one chat list row from a contacts cursor. The name is the nickname, or the username when
 * the nickname is blank, with the first match of the search string in bold. The avatar is loaded
 * through ImageLoader using the username as its URI. A locked user gets a lock icon and
 * placeholder text, and picture messages show a label. The time shows as a short time for today
 * and dd/MM/yy otherwise. The hosting context must be a ChatListActivity, because bind reads its
 * lockedUsers.
 */
package com.briteno.pictalk.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.ui.ChatListActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A row of the chat list: avatar, name, last message and its time. A row whose user is in
 * ChatListActivity.lockedUsers (too far from its pinned place) shows locked, without the message.
 */
public class ChatListItemView extends LinearLayout {

	/** ChatListFilterView reads username at 3 and location at 9. */
	public static final String[] CONTACT_PROJECTION = { "_id", "provider", "account", "username", "nickname",
			"type", "mode", "last_message_date", "last_unread_message", "location" };

	/**
	 * These indexes must match the order of CONTACT_PROJECTION: username 3, nickname 4, last
	 * message date 7, last message 8.
	 */
	static final int COLUMN_CONTACT_USERNAME = 3;
	static final int COLUMN_CONTACT_NICKNAME = 4;
	static final int COLUMN_LAST_MESSAGE_DATE = 7;
	static final int COLUMN_LAST_MESSAGE = 8;

	private CircularImageView mAvatar;
	private TextView mName;
	private TextView mMessage;
	private TextView mTime;
	private ImageView mLock;

	public ChatListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views are found after inflation; bind needs them, so it only works on a row
		// inflated from the layout.
		mAvatar = (CircularImageView) findViewById(R.id.imgAvatar);
		mName = (TextView) findViewById(R.id.txtName);
		mMessage = (TextView) findViewById(R.id.txtLastMessage);
		mTime = (TextView) findViewById(R.id.timestamp);
		mLock = (ImageView) findViewById(R.id.imgLock);
	}

	/** The part of the name matching searchString is shown bold. */
	public void bind(Cursor cursor, String searchString, boolean scrolling) {
		String username = cursor.getString(COLUMN_CONTACT_USERNAME);
		String nickname = cursor.getString(COLUMN_CONTACT_NICKNAME);
		String name = nickname != null && nickname.trim().length() > 0 ? nickname : username;
		SpannableString text = new SpannableString(name);
		// The match is case-insensitive and can start anywhere. For example, name "Anna" with
		// search "nn" gives start 1, so characters 1 to 2 are bold.
		int start = searchString == null || searchString.length() == 0 ? -1
				: name.toLowerCase(Locale.ENGLISH).indexOf(searchString.toLowerCase(Locale.ENGLISH));
		if (start >= 0)
			text.setSpan(new StyleSpan(Typeface.BOLD), start, start + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mName.setText(text);

		ImageLoader.getInstance().displayImage(username, mAvatar, ImApp.getInstance().avatar_thumb_options);

		// The cast fails unless the row is shown inside a ChatListActivity.
		boolean locked = ((ChatListActivity) getContext()).lockedUsers.containsKey(username);
		mLock.setVisibility(locked ? VISIBLE : GONE);
		String message = cursor.getString(COLUMN_LAST_MESSAGE);
		if (locked)
			mMessage.setText(R.string.chat_locked);
		else if (message != null && message.matches("^[01]?pic_.*"))
			mMessage.setText(R.string.chat_picture_message);
		else
			mMessage.setText(message);

		long date = cursor.getLong(COLUMN_LAST_MESSAGE_DATE);
		// A date of 0 or less, such as a chat with no messages yet, leaves the time blank.
		if (date <= 0)
			mTime.setText("");
		else if (DateUtils.isToday(date))
			mTime.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(date)));
		else
			mTime.setText(new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(new Date(date)));
	}
}
