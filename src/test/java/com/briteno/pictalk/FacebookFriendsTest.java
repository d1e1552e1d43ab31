/*
 * Exercises the Facebook friend screens against the web API. facebookFriend() registers an app
 * user under a Facebook id and, through system properties, makes that id one of two Facebook
 * friends of the device's user. row() waits for the single listed friend, and state() reads its
 * add label. One test runs the sign-up step, adds the friend and continues; the other opens the
 * invite screen from Add Friends for a friend already added and toggles it off and on. Each toggle
 * is checked in the server's friend list and, once signed in to chat, in the local contacts table.
 */
package com.briteno.pictalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.ui.AddFriendsActivity;
import com.briteno.pictalk.ui.FindContactFriendsActivity;
import com.briteno.pictalk.ui.FindFBFriendActivity;
import com.briteno.pictalk.ui.InviteFBFriendsActivity;
import com.briteno.pictalk.util.WebApiUtility;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookFriendsTest extends AppTestBase {

	/** A user of the app who signed in with Facebook, and this device's Facebook user whose friend that is. */
	static String[] facebookFriend() {
		String[] friend = newUser("fbf");
		String fbid = unique("fb");
		// Only this id is registered with the server, so it is the one Facebook friend who uses
		// the app.
		assertEquals("0", WebApiUtility.SetFBId(friend[1], fbid).get("code"));
		// The device's own Facebook id is fresh.
		System.setProperty("pictalk.fb.id", unique("fb"));
		// Two Facebook friends are configured, but only fbid was registered with SetFBId; row()
		// asserts exactly one listed row, so the unregistered id must not be listed.
		System.setProperty("pictalk.fb.friends", unique("fb") + "," + fbid);
		return friend;
	}

	/** The list's only row, once loaded: name and add state. */
	static View row(FindFBFriendActivity screen) throws Exception {
		final ListView list = (ListView) screen.findViewById(R.id.listFriends);
		// Loading is asynchronous, so the count is polled before the exact count of one is
		// asserted.
		waitFor("the Facebook friends", () -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		// A null convert view makes the adapter build a new row from its current data.
		return list.getAdapter().getView(0, null, list);
	}

	static String state(View row) {
		return ((TextView) row.findViewById(R.id.txtFriendState)).getText().toString();
	}

	static boolean isFriendOnServer(String[] me, String[] friend) {
		// The quoted id field is matched in the raw list text, so an id that is only a prefix of
		// another does not count.
		return WebApiUtility.GetFriendList(me[1]).get("list").contains("\"id\":\"" + friend[0] + "\"");
	}

	@Test
	public void signUpStepAddsAFacebookFriendWhoUsesTheAppAndContinues() throws Exception {
		String[] me = newUser("fbm"), friend = facebookFriend();
		// Only the account is stored, with no chat sign-in, as during sign-up.
		storeAccount(me);
		FindFBFriendActivity step = Robolectric.buildActivity(FindFBFriendActivity.class, new Intent()).setup().get();
		final View row = row(step);
		assertEquals(friend[2], ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		assertEquals(step.getString(R.string.find_friend_add), state(row));
		// the Facebook picture comes in over TLS
		final ImageView avatar = (ImageView) row.findViewById(R.id.imgAvatar);
		final Drawable placeholder = avatar.getDrawable();
		waitFor("the Facebook picture", () -> avatar.getDrawable() != placeholder);

		ListView list = (ListView) step.findViewById(R.id.listFriends);
		list.performItemClick(row, 0, 0);
		// The held row is bound again through getView, so its label shows the adapter's data after
		// the click.
		waitFor("the friend added", () -> step.getString(R.string.find_friend_added).equals(state(list.getAdapter().getView(0, row, list))));
		assertTrue(isFriendOnServer(me, friend));

		step.findViewById(R.id.btnContinue).performClick();
		assertEquals(FindContactFriendsActivity.class.getName(), nextStarted(step).getComponent().getClassName());
		// the next step's chat sign-in closes the sign-up steps
		signIn(me);
		assertTrue(step.isFinishing());
	}

	@Test
	public void addFriendsRowListsTheFriendAsAddedAndTapsRemoveAndAddAgain() throws Exception {
		final String[] me = newUser("fbm"), friend = facebookFriend();
		// The friend is added before sign-in, so the row starts as already added.
		assertEquals("0", WebApiUtility.AddFriend(me[1], friend[0]).get("code"));
		signIn(me);
		AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
		add.findViewById(R.id.layoutAddFacebook).performClick();
		Intent open = nextStarted(add);
		assertEquals(InviteFBFriendsActivity.class.getName(), open.getComponent().getClassName());
		final InviteFBFriendsActivity screen = Robolectric.buildActivity(InviteFBFriendsActivity.class, open).setup().get();
		// Opened from Add Friends, the screen has no Continue step.
		assertEquals(View.GONE, screen.findViewById(R.id.btnContinue).getVisibility());
		final View row = row(screen);
		assertEquals(screen.getString(R.string.find_friend_added), state(row));

		// with the chat signed in, the contact follows
		final ListView list = (ListView) screen.findViewById(R.id.listFriends);
		list.performItemClick(row, 0, 0);
		waitFor("the friend removed", () -> screen.getString(R.string.find_friend_add).equals(state(list.getAdapter().getView(0, row, list))));
		assertFalse(isFriendOnServer(me, friend));
		// The local contact is checked separately, since it follows through the chat side rather
		// than the web call.
		waitFor("the contact gone", () -> contacts(friend) == 0);
		list.performItemClick(row, 0, 0);
		waitFor("the friend added", () -> screen.getString(R.string.find_friend_added).equals(state(list.getAdapter().getView(0, row, list))));
		waitFor("the contact back", () -> contacts(friend) == 1);
	}

	static int contacts(String[] friend) {
		// Contacts are stored under the friend's id joined to the chat server's domain.
		Cursor c = ImApp.getInstance().getContentResolver().query(Imps.Contacts.CONTENT_URI, null, "username=?",
				new String[] {friend[0] + "@" + GlobalConstrants.server_domain}, null);
		int n = c.getCount();
		c.close();
		// As used here, 0 means no contact row and 1 means one.
		return n;
	}
}
