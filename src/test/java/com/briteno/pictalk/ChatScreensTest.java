/*
 * Tests drive the chat screens end to end. The app's user signs in through AppTestBase, and the
 * friend talks from a separate connection made by otherDevice. Checks read freshly built row
 * views, the provider's Chats or Contacts rows, or the shadowed NotificationManager. Messages
 * travel both ways: from the app's send button to a PacketCollector on the friend's side, and
 * through say() from the friend into the app's room and chat list. Rooms are built from the Intent
 * that the previous screen started, so each test also checks what that Intent carries.
 */
package com.briteno.pictalk;

import static com.briteno.pictalk.ChatLayerTest.befriend;
import static com.briteno.pictalk.ChatLayerTest.clickRow;
import static com.briteno.pictalk.ChatLayerTest.contact;
import static com.briteno.pictalk.ChatLayerTest.jid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.ui.ChatListActivity;
import com.briteno.pictalk.ui.ChatRoomActivity;
import com.briteno.pictalk.ui.ChooseFriendsActivity;
import com.briteno.pictalk.ui.ImageViewActivity;
import com.briteno.pictalk.ui.MyFriendsActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The chat screens: the room opened from My Friends and from the chat list's plus item, and the chat list's rows and options. */
public class ChatScreensTest extends AppTestBase {

	static void say(XMPPConnection from, String[] to, String text) {
		// Type chat, addressed to the recipient's bare jid, as a friend's device would send it.
		Message m = new Message(jid(to), Message.Type.chat);
		m.setBody(text);
		from.sendPacket(m);
	}

	static ChatRoomActivity room(Intent intent) {
		// Fails early if the Intent leads anywhere but the room, then builds the room from that
		// same Intent so its extras reach onCreate.
		assertEquals(ChatRoomActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void chatStartedFromMyFriendsSendsAMessage() throws Exception {
		String[] me = newUser("ivy"), bob = newUser("bob");
		befriend(me, bob);
		signIn(me);
		MyFriendsActivity friends = ChatLayerTest.myFriends();
		ListView list = (ListView) friends.findViewById(R.id.filteredList);
		// Count 2 for one friend, because the list's adapter holds one row more than the friends.
		waitFor("bob listed", () -> list.getAdapter().getCount() == 2);
		clickRow(list, 0);
		// Item 0 of the friend's option dialog starts a chat.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ChatRoomActivity room = room(nextStarted(friends));
		assertEquals(bob[2], room.getSupportActionBar().getTitle().toString());

		XMPPConnection theirs = otherDevice(bob);
		try {
			// The collector is made before sending, so the message cannot arrive unseen.
			PacketCollector inbox = theirs.createPacketCollector(new PacketTypeFilter(Message.class));
			((EditText) room.findViewById(R.id.et_message)).setText("hello bob");
			room.findViewById(R.id.btn_send).performClick();
			ListView messages = messages(room);
			waitFor("the message in the room", () -> messages.getAdapter().getCount() == 1);
			assertEquals("hello bob", text(messages.getAdapter().getView(0, null, messages), R.id.txtMessage));
			// Sending must also clear the input field.
			assertEquals("", ((EditText) room.findViewById(R.id.et_message)).getText().toString());
			// Waits up to 10 s for the message on bob's side.
			assertEquals("hello bob", ((Message) inbox.nextResult(10000)).getBody());
		} finally {
			theirs.disconnect();
		}
	}

	@Test
	public void chatStartedFromThePlusItemReadsTextAndPictureMessages() throws Exception {
		String[] me = newUser("joy"), ned = newUser("ned");
		befriend(me, ned);
		signIn(me);
		ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		// With no chats, the empty view itself opens the friend chooser; the plus item is then
		// checked separately for its one_chat extra.
		chats.findViewById(R.id.empty).performClick();
		assertEquals(ChooseFriendsActivity.class.getName(), nextStarted(chats).getComponent().getClassName());
		clickMenu(chats, R.id.action_plus_option);
		Intent choose = nextStarted(chats);
		assertEquals("one_chat", choose.getStringExtra("call_from"));
		ChooseFriendsActivity chooser = Robolectric.buildActivity(ChooseFriendsActivity.class, choose).setup().get();
		ListView friends = (ListView) chooser.findViewById(R.id.listView);
		waitFor("ned to choose", () -> friends.getAdapter().getCount() == 1);
		clickRow(friends, 0);
		ChatRoomActivity room = room(nextStarted(chooser));
		// Choosing a friend opens the room and closes the chooser.
		assertTrue(chooser.isFinishing());

		ListView messages = messages(room);
		XMPPConnection theirs = otherDevice(ned);
		try {
			say(theirs, me, "hi joy");
			// A body in the app's picture-message form; the assertions below expect the room to
			// show it as an image and to open beach.jpg with photo id 42.
			say(theirs, me, "1pic_beach.jpg_pid_42");
			waitFor("both messages in the room", () -> messages.getAdapter().getCount() == 2);
		} finally {
			theirs.disconnect();
		}
		assertEquals("hi joy", text(messages.getAdapter().getView(0, null, messages), R.id.txtMessage));
		View picture = messages.getAdapter().getView(1, null, messages);
		assertEquals(View.VISIBLE, picture.findViewById(R.id.imgPicture).getVisibility());
		assertEquals(View.GONE, picture.findViewById(R.id.txtMessage).getVisibility());
		// Tapping the picture row opens the image viewer with the file, the photo id and the
		// sender's user id.
		clickRow(messages, 1);
		Intent open = nextStarted(room);
		assertEquals(ImageViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("beach.jpg", open.getStringExtra("filePath"));
		assertEquals("42", open.getStringExtra("photoId"));
		assertEquals(ned[0], open.getStringExtra("uid"));
	}

	static ListView messages(ChatRoomActivity room) {
		return (ListView) room.findViewById(R.id.messageList);
	}

	/** Long-presses the chat list's row and returns its option dialog. */
	static Dialog options(ListView list, int position) {
		// The listener is called directly with a null view, so the handler must need only the
		// position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		return ShadowDialog.getLatestDialog();
	}

	static int notification(long chat) {
		Cursor c = ImApp.getInstance().getContentResolver().query(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chat),
				new String[] { "notification" }, null, null, null);
		try {
			// Gives -1 when no chat row exists, which shows that a chat was left.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/** The text of the one notification posted (the alert of a message), once there is one. */
	static String alert(String title) throws Exception {
		NotificationManager nm = (NotificationManager) ImApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must be up; cancelAll afterwards lets the next call wait for a
		// new one.
		waitFor("an alert", () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		nm.cancelAll();
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void chatListRowsAndTheirOptions() throws Exception {
		String[] me = newUser("una"), pat = newUser("pat");
		befriend(me, pat);
		signIn(me);
		XMPPConnection theirs = otherDevice(pat);
		say(theirs, me, "see you");
		// last_message_date on the contact row shows that the chat layer stored the message.
		waitFor("pat's chat", () -> contact(pat, "last_message_date") != null);
		assertEquals("see you", alert(pat[2]));
		ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		ListView list = (ListView) chats.findViewById(R.id.filteredList);
		waitFor("pat's row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(pat[2], text(row, R.id.txtName));
		assertEquals("see you", text(row, R.id.txtLastMessage));
		// Only a digit is required, so the check does not depend on the time format or the locale.
		assertTrue(text(row, R.id.timestamp).matches(".*\\d.*"));
		long chat = Long.parseLong(contact(pat, "_id"));
		clickRow(list, 0);
		assertEquals(chat, room(nextStarted(chats)).getIntent().getLongExtra("chatContactId", -1));

		Dialog dlg = options(list, 0);
		assertEquals(chats.getString(R.string.turn_off_alarm), text(dlg.findViewById(R.id.layout1), R.id.text1));
		dlg.findViewById(R.id.layout1).performClick();
		// Turning the alarm off stores 1 in the chat's notification column.
		assertEquals(1, notification(chat));
		say(theirs, me, "quiet");
		waitFor("the quiet message", () -> "quiet".equals(contact(pat, "last_unread_message")));
		// No condition can show that a notification did not come, so the test sleeps before
		// checking that none was posted.
		Thread.sleep(500);
		assertEquals(0, shadowOf((NotificationManager) chats.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		dlg = options(list, 0);
		assertEquals(chats.getString(R.string.turn_on_alarm), text(dlg.findViewById(R.id.layout1), R.id.text1));
		dlg.findViewById(R.id.layout1).performClick();
		say(theirs, me, "loud");
		assertEquals("loud", alert(pat[2]));
		theirs.disconnect();

		options(list, 0).findViewById(R.id.layout2).performClick();
		assertEquals("3", contact(pat, "type"));
		// Column 5 of the row's cursor reaching 3 shows that the list reloaded with the blocked
		// type; the reload happens asynchronously after the provider change.
		waitFor("the row reloaded as blocked", () -> ((Cursor) list.getItemAtPosition(0)).getInt(5) == 3);
		assertEquals(chats.getString(R.string.unblock), text(options(list, 0).findViewById(R.id.layout2), R.id.text2));

		options(list, 0).findViewById(R.id.layout3).performClick();
		// Leaving deletes the chat, so notification reads -1, but pat stays a contact.
		waitFor("the chat left", () -> list.getAdapter().getCount() == 0);
		assertEquals(-1, notification(chat));
		assertNotNull(contact(pat, "_id"));
	}

	/** Pinned 8.9 km west of the device in London (a negative longitude): the row, the room and the alert are locked. */
	@Test
	public void aChatWithAFriendPinnedFarAwayShowsLocked() throws Exception {
		String[] me = newUser("vic"), wes = newUser("wes");
		befriend(me, wes);
		// The device is placed before sign-in, so its position is already set when the message
		// arrives.
		MapTest.setLocation(51.50070, -0.12460);
		signIn(me);
		ContentValues pin = new ContentValues();
		// Same latitude, longitude 0.12875 degrees further west: 0.12875 × 111.3 km × cos(51.5°) ≈
		// 0.12875 × 111.3 × 0.622 ≈ 8.9 km.
		pin.put("location", "51.50070,-0.25335");
		// Written directly into the provider as the friend's pinned place.
		ImApp.getInstance().getContentResolver().update(Imps.Contacts.CONTENT_URI, pin, "username=?", new String[] { jid(wes) });
		XMPPConnection theirs = otherDevice(wes);
		say(theirs, me, "secret");
		waitFor("wes's chat", () -> contact(wes, "last_message_date") != null);
		// A locked chat's alert hides the body and shows the locked text instead.
		assertEquals(ImApp.getInstance().getString(R.string.chat_locked), alert(wes[2]));
		ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		ListView list = (ListView) chats.findViewById(R.id.filteredList);
		waitFor("wes's row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(chats.getString(R.string.chat_locked), text(row, R.id.txtLastMessage));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgLock).getVisibility());
		clickRow(list, 0);
		Intent open = nextStarted(chats);
		ChatRoomActivity room = room(open);
		assertEquals(View.VISIBLE, room.findViewById(R.id.txtLocked).getVisibility());
		// The locked room hides the message list and shows the lock notice.
		assertEquals(View.GONE, messages(room).getVisibility());

		// at the pinned place the room shows the messages
		MapTest.setLocation(51.50070, -0.25335);
		// A new room built from the same Intent reads the new location when it is created and
		// shows the stored message.
		ListView messages = messages(room(open));
		waitFor("the message in the room", () -> messages.getAdapter().getCount() == 1);
		say(theirs, me, "here now");
		// Once the device is at the pin, messages alert with their own text.
		assertEquals("here now", alert(wes[2]));
		theirs.disconnect();
	}
}
