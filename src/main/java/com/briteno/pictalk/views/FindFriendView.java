package com.briteno.pictalk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.util.WebApiUtility;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A row of a find-friends list: picture, name (and phone for a phone contact) and whether the
 * person is already a friend. A tap on the row is handled by the list.
 */
public class FindFriendView extends LinearLayout {

	private CircularImageView mAvatar;
	private TextView mName;
	private TextView mPhone;
	private TextView mState;

	public FindFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAvatar = (CircularImageView) findViewById(R.id.imgAvatar);
		mName = (TextView) findViewById(R.id.txtName);
		mPhone = (TextView) findViewById(R.id.txtPhone);
		mState = (TextView) findViewById(R.id.txtFriendState);
	}

	/**
	 * The picture is the Facebook one when fbid is given, else the app avatar of uid, else the
	 * phone contact's photo of contactId.
	 */
	public void bind(String name, String uid, String fbid, String phone, String contactId, boolean isFriend) {
		mName.setText(name != null ? name : "");
		mPhone.setText(phone);
		mPhone.setVisibility(phone != null ? VISIBLE : GONE);
		mState.setText(isFriend ? R.string.find_friend_added : R.string.find_friend_add);

		mAvatar.setTag(fbid);
		if (fbid != null && fbid.length() > 0) {
			ImageLoader.getInstance().cancelDisplayTask(mAvatar);
			mAvatar.setImageResource(R.drawable.anonymoususer);
			final String id = fbid;
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return WebApiUtility.getFacebookProfilePicture(id, "square");
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null && id.equals(mAvatar.getTag()))
						mAvatar.setImageBitmap(result);
				}
			}.execute();
		} else {
			String image = uid != null ? uid
					: contactId != null ? ContactsContract.Contacts.CONTENT_URI + "/" + contactId : null;
			ImageLoader.getInstance().displayImage(image, mAvatar, ImApp.getInstance().avatar_thumb_options);
		}
	}
}
