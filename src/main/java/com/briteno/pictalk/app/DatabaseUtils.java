package com.briteno.pictalk.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.util.datamodel.PicFriendItem;

/** The friends' rows in the IM provider's contacts; a friend's address is its user id @ the chat domain. */
public class DatabaseUtils {

	/** Adds the friend's row (type 3 when blocked, else 0), or updates it when it exists; false if neither worked. */
	public static boolean insertPicFriend(PicFriendItem item, long providerId, long accountId) {
		ContentResolver cr = ImApp.getInstance().getContentResolver();
		String username = item.id + "@" + GlobalConstrants.server_domain;
		ContentValues values = new ContentValues();
		values.put("provider", providerId);
		values.put("account", accountId);
		values.put("type", "1".equals(item.isblocked) ? 3 : 0);
		if (item.username != null)
			values.put("nickname", item.username);
		if (item.location != null)
			values.put("location", item.location);
		if (item.fbid != null)
			values.put("facebookid", item.fbid);
		if (cr.update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] { username }) > 0)
			return true;
		values.put("username", username);
		return cr.insert(Imps.Contacts.CONTENT_URI, values) != null;
	}

	/** The friend's pinned location ("lat,lng"), or null. */
	public static String getPinLocation(String address) {
		Cursor c = ImApp.getInstance().getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "location" },
				"username=?", new String[] { address }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public static void setFriendNickName(String uid, String nickname) {
		ContentValues values = new ContentValues(1);
		values.put("nickname", nickname);
		ImApp.getInstance().getContentResolver().update(Imps.Contacts.CONTENT_URI, values, "username=?",
				new String[] { uid + "@" + GlobalConstrants.server_domain });
	}
}
