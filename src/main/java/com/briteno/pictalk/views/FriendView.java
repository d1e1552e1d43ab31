package com.briteno.pictalk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.util.datamodel.FriendItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

/**
 * A row of a friend list: an optional letter header, avatar, name, an optional check box and a
 * separator line. A tap on the row is handled by the list.
 */
public class FriendView extends LinearLayout {

	/** FriendListFilterView reads username at 2, nickname at 3, location at 4. */
	public static final String[] CONTACT_PROJECTION = { "_id", "provider", "username", "nickname", "location" };

	private TextView mHeader;
	private CircularImageView mAvatar;
	private TextView mName;
	private CheckBox mCheck;
	private View mSeparator;

	public FriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHeader = (TextView) findViewById(R.id.txtHeader);
		mAvatar = (CircularImageView) findViewById(R.id.imgAvatar);
		mName = (TextView) findViewById(R.id.txtName);
		mCheck = (CheckBox) findViewById(R.id.checkFriend);
		mSeparator = findViewById(R.id.separator);
	}

	public void bind(boolean checkable, boolean checked, FriendItem item, boolean showSeparator) {
		mHeader.setVisibility(item.showItemHeader ? VISIBLE : GONE);
		mHeader.setText(String.valueOf(item.firstChar).toUpperCase(Locale.ENGLISH));
		mName.setText(item.nickName != null ? item.nickName : item.userName);
		mCheck.setVisibility(checkable ? VISIBLE : GONE);
		mCheck.setChecked(checked);
		mSeparator.setVisibility(showSeparator ? VISIBLE : INVISIBLE);
		ImageLoader.getInstance().displayImage(item.userName, mAvatar, ImApp.getInstance().avatar_thumb_options);
	}
}
