/*
 * Tests drive the real activities under Robolectric against the web API and chat server. Users
 * come from newUser, and friendships are added on the web API before signIn so that the sign-in
 * loads them. Results are read from the app's Imps.Contacts rows and from rosters seen over
 * separate connections made by otherDevice. Every check that depends on a list load, a roster push
 * or a provider write goes through waitFor, because these finish asynchronously. Its static
 * helpers are also used by ChatScreensTest.
 */
package com.briteno.pictalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.android.internal.view.menu.ActionMenuItemView;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.ui.AddbyUsernameActivity;
import com.briteno.pictalk.ui.AddedMeActivity;
import com.briteno.pictalk.ui.FindContactFriendsActivity;
import com.briteno.pictalk.ui.MapActivity;
import com.briteno.pictalk.ui.MyFriendsActivity;
import com.briteno.pictalk.util.WebApiUtility;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The chat layer through the screens: sign-in, friends on both rosters, My Friends. */
public class ChatLayerTest extends AppTestBase {

	/**
	 * The bare chat address that the provider stores as username and that rosters key on: the user
	 * id (user[0]) at the server domain.
	 */
	static String jid(String[] user) {
		return user[0] + "@" + GlobalConstrants.server_domain;
	}

	/** me adds each friend on the web API (before signing in, so the sign-in loads them). */
	static void befriend(String[] me, String[]... friends) {
		// Each add must answer code "0", so a failed add stops the test here rather than showing
		// up later as a missing contact row.
		for (String[] f : friends)
			assertEquals("0", WebApiUtility.AddFriend(me[1], f[0]).get("code"));
	}

	/** A column of the friend's contacts row, or null without a row. */
	static String contact(String[] friend, String column) {
		// Matches on username with the jid and reads only the first row; getString returns any
		// column as text, so type comes back as a string such as "0".
		Cursor c = ImApp.getInstance().getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { column },
				"username=?", new String[] { jid(friend) }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The views of the type under root (the search field, the action bar's items), in order. */
	static <T> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth-first, with root before its children, so get(0) is the first match in layout
		// order.
		if (type.isInstance(root))
			found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	static void clickRow(ListView list, int position) {
		// Builds a fresh row view and passes the position as both position and id, which fires the
		// list's item-click listener as a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Both users' rosters, seen from their other devices, show the approved subscription of me to friend. */
	static void assertOnBothRosters(String[] me, String[] friend) throws Exception {
		// Fresh connections rather than the app's own, so the check sees what the server pushed to
		// each account.
		XMPPConnection mine = otherDevice(me), theirs = otherDevice(friend);
		try {
			Roster myRoster = mine.getRoster(), theirRoster = theirs.getRoster();
			waitFor("the friend's approval on both rosters", () -> {
				RosterEntry to = myRoster.getEntry(jid(friend)), from = theirRoster.getEntry(jid(me));
				// A type other than none means that each side holds a subscription in at least one
				// direction.
				return to != null && from != null && to.getType() != RosterPacket.ItemType.none
						&& from.getType() != RosterPacket.ItemType.none;
			});
		} finally {
			// Released even when the wait times out.
			mine.disconnect();
			theirs.disconnect();
		}
	}

	@Test
	public void skipSignsInLoadsFriendsAndOpensTheMap() throws Exception {
		String[] me = newUser("ann"), bob = newUser("bob");
		befriend(me, bob);
		// signIn returns the step after it has finished; the map is the activity that the step
		// started.
		Intent next = nextStarted(signIn(me));
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("pictureList", next.getStringExtra("callFrom"));
		assertTrue(ImApp.getInstance().isServerLogined());
		// Sign-in put bob into the contacts table with his username as nickname and type 0.
		assertEquals(bob[2], contact(bob, "nickname"));
		assertEquals("0", contact(bob, "type"));
		assertEquals(1, ImApp.getInstance().getSharedPrefValueInt(GlobalConstrants.SAVE_STEP_KEY));
	}

	@Test
	public void refusedSignInStaysOnTheStep() throws Exception {
		String[] me = newUser("ola");
		// Appending a character spoils the API key, which is also the chat password (see
		// otherDevice), so the chat login is refused.
		me[1] += "0";
		storeAccount(me);
		FindContactFriendsActivity step = Robolectric.buildActivity(FindContactFriendsActivity.class).setup().get();
		clickMenu(step, R.id.action_skip);
		// The toast is the only sign of the refusal; the step must stay open and the app must stay
		// signed out.
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(step.getString(R.string.alert_operation_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(step.isFinishing());
		assertFalse(ImApp.getInstance().isServerLogined());
	}

	@Test
	public void keptAccountSignsInAgainWhenTheAppStarts() throws Exception {
		signIn(newUser("pia"));
		ImApp app = ImApp.getInstance();
		// The test relies on the stored account surviving this reset, so onCreate can sign in
		// again without the sign-in screen.
		app.resetProviderSettings();
		assertFalse(app.isServerLogined());
		app.onCreate();
		waitFor("the kept sign-in", app::isServerLogined);
	}

	@Test
	public void addingFromAddedMePutsTheFriendOnBothRosters() throws Exception {
		String[] me = newUser("amy"), eve = newUser("eve");
		// eve adds me, not the reverse, so me finds eve under Added Me without having her as a
		// contact yet.
		befriend(eve, me);
		signIn(me);
		AddedMeActivity added = Robolectric.buildActivity(AddedMeActivity.class).setup().get();
		ListView list = (ListView) added.findViewById(R.id.lvFriends);
		waitFor("eve in Added Me", () -> list.getAdapter().getCount() == 1);
		clickRow(list, 0);
		// The contact row appears only once the add has gone through the chat layer, hence the
		// wait.
		waitFor("eve's contact row", () -> contact(eve, "_id") != null);
		assertEquals(eve[2], contact(eve, "nickname"));
		assertOnBothRosters(me, eve);
	}

	@Test
	public void addingByUsernamePutsTheFriendOnBothRosters() throws Exception {
		String[] me = newUser("abe"), dan = newUser("dan");
		signIn(me);
		AddbyUsernameActivity add = Robolectric.buildActivity(AddbyUsernameActivity.class).setup().get();
		// submit=true runs the search as pressing enter would.
		views(add.getWindow().getDecorView(), SearchView.class).get(0).setQuery(dan[2], true);
		ListView list = (ListView) add.findViewById(R.id.listView);
		waitFor("dan found", () -> list.getAdapter().getCount() == 1);
		clickRow(list, 0);
		waitFor("dan's contact row", () -> contact(dan, "_id") != null);
		assertOnBothRosters(me, dan);
	}

	/** My Friends after its 60 s loader throttle, with its list. */
	static MyFriendsActivity myFriends() throws Exception {
		MyFriendsActivity friends = Robolectric.buildActivity(MyFriendsActivity.class).setup().get();
		// One second past the throttle window, so the throttled load is no longer pending when the
		// test reads the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		return friends;
	}

	static String rowText(ListView list, int position, int id) {
		TextView t = list.getAdapter().getView(position, null, list).findViewById(id);
		// A hidden view, such as the header of a row that is not first in its letter group, reads
		// as null, so assertNull can check that it is absent.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void myFriendsListsAToZWithHeadersAndFilters() throws Exception {
		String[] me = newUser("max"), zoe = newUser("zoe"), bea = newUser("bea"), bo = newUser("bo");
		befriend(me, zoe, bea, bo);
		signIn(me);
		MyFriendsActivity friends = myFriends();
		ListView list = (ListView) friends.findViewById(R.id.filteredList);
		// The adapter count is one more than the friends shown: three friends give 4, and zoe
		// alone after filtering gives 2.
		waitFor("three friends", () -> list.getAdapter().getCount() == 4);
		assertEquals(bea[2], rowText(list, 0, R.id.txtName));
		// Names start with their newUser prefix, so bea and bo share B and only bea's row shows
		// the header; zoe at position 2 starts Z.
		assertEquals("B", rowText(list, 0, R.id.txtHeader));
		assertEquals(bo[2], rowText(list, 1, R.id.txtName));
		assertNull(rowText(list, 1, R.id.txtHeader));
		assertEquals("Z", rowText(list, 2, R.id.txtHeader));
		assertEquals("3 " + friends.getString(R.string.friends), ((TextView) friends.findViewById(R.id.txtFooter)).getText().toString());
		// The first action-bar item is clicked before the search view is looked up.
		views(friends.getWindow().getDecorView(), ActionMenuItemView.class).get(0).performClick();
		// An upper-cased query must still find zoe, so the filter ignores case; submit=false
		// filters as the user types.
		views(friends.getWindow().getDecorView(), SearchView.class).get(0).setQuery(zoe[2].toUpperCase(), false);
		waitFor("only zoe", () -> list.getAdapter().getCount() == 2);
		assertEquals(zoe[2], rowText(list, 0, R.id.txtName));
	}

	@Test
	public void myFriendsRenamesBlocksAndRemoves() throws Exception {
		String[] me = newUser("kim"), ray = newUser("ray"), sam = newUser("sam");
		befriend(me, ray, sam);
		signIn(me);
		MyFriendsActivity friends = myFriends();
		ListView list = (ListView) friends.findViewById(R.id.filteredList);
		waitFor("two friends", () -> list.getAdapter().getCount() == 3);

		clickRow(list, 0);
		// Item 1 of the row's option dialog opens the rename dialog; item 3 is block and item 4 is
		// remove.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Raymond");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("renamed", () -> "Raymond".equals(contact(ray, "nickname")));
		assertEquals("Raymond", rowText(list, 0, R.id.txtName));

		clickRow(list, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The test treats type "3" as blocked; after that the list hides ray.
		waitFor("blocked", () -> "3".equals(contact(ray, "type")));
		waitFor("ray gone from the list", () -> list.getAdapter().getCount() == 2);

		clickRow(list, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Removal deletes the contact row, and the roster entry is checked from a separate
		// connection.
		waitFor("sam removed", () -> contact(sam, "_id") == null);
		XMPPConnection mine = otherDevice(me);
		assertNull(mine.getRoster().getEntry(jid(sam)));
		mine.disconnect();

		// the next sign-in keeps the name given
		signIn(me);
		// A new sign-in reloads friends from the web API, yet the name given by rename is kept.
		assertEquals("Raymond", contact(ray, "nickname"));
	}
}
