/*
 * Drives the settings screen through Robolectric, using direct web API calls and the app's
 * messages provider. One test unblocks a friend from the blocked list and checks that the friend
 * is back among the friends. Another empties the chat history after a message arrives from a
 * second connection. A third shows the failure toast when the stored account's key is unknown.
 * confirm() must follow a click that opens a dialog, since it presses the positive button of the
 * most recently shown alert.
 */
package com.briteno.pictalk;

import static com.briteno.pictalk.MapTest.listed;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;

import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.ui.MyFriendsActivity;
import com.briteno.pictalk.ui.SettingsActivity;
import com.briteno.pictalk.util.WebApiUtility;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	static SettingsActivity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void blockedFriendIsUnblockedFromSettingsAndBackInMyFriends() throws Exception {
		String[] me = newUser("eve"), friend = newUser("fay");
		assertEquals("0", WebApiUtility.AddFriend(me[1], friend[0]).get("code"));
		assertEquals("0", WebApiUtility.BlockFriend(me[1], friend[0]).get("code"));
		signIn(me);
		// Before unblocking, the blocked friend must not show on the friends screen.
		listed(Robolectric.buildActivity(MyFriendsActivity.class).setup().get(), 0);

		SettingsActivity settings = settings();
		listed(settings, 1);
		ListView blocked = (ListView) settings.findViewById(R.id.filteredList);
		// performItemClick needs a row view, so the adapter builds one for the first and only
		// blocked entry.
		blocked.performItemClick(blocked.getAdapter().getView(0, null, blocked), 0, 0);
		confirm();
		listed(settings, 0);
		listed(Robolectric.buildActivity(MyFriendsActivity.class).setup().get(), 1);
	}

	static int messages() {
		// Counts every row of the messages table across all chats, so the waits below can compare
		// it against 1 and then 0.
		Cursor c = ImApp.getInstance().getContentResolver().query(Imps.Messages.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void clearAllHistoryEmptiesTheChats() throws Exception {
		String[] me = newUser("gus"), friend = newUser("hal");
		assertEquals("0", WebApiUtility.AddFriend(me[1], friend[0]).get("code"));
		signIn(me);
		XMPPConnection theirs = otherDevice(friend);
		try {
			// Addressed to the signed-in user's id at the server domain, so it arrives as an
			// ordinary chat message.
			Message m = new Message(me[0] + "@" + GlobalConstrants.server_domain, Message.Type.chat);
			m.setBody("hello gus");
			theirs.sendPacket(m);
			waitFor("the message", () -> messages() == 1);
		} finally {
			// Disconnecting in finally ends the second connection even when the wait for the
			// message fails.
			theirs.disconnect();
		}
		settings().findViewById(R.id.layout_clear_history).performClick();
		confirm();
		waitFor("the chats emptied", () -> messages() == 0);
	}

	@Test
	public void failingCallShowsTheFailureToast() throws Exception {
		// An account whose key the server does not know makes the clear-history call fail, which
		// the screen reports with the generic failure toast.
		storeAccount(new String[] {"0", "no-such-key", "nobody"});
		final SettingsActivity settings = settings();
		settings.findViewById(R.id.layout_clear_history).performClick();
		confirm();
		waitFor("the toast", () -> settings.getString(R.string.alert_operation_failed).equals(ShadowToast.getTextOfLatestToast()));
	}
}
