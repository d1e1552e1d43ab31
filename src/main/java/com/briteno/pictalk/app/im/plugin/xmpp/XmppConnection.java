/*
 * Each object is built from its provider's settings and account row, and login then connects,
 * registers the message listener and publishes mConnection. The roster, block and send methods
 * read mConnection each time and need it signed in. Chats live in mSessions, keyed by bare
 * address. A session's contact row id also serves as its chat row id and as the thread_id of its
 * messages, which ties Contacts, Chats and Messages together. State changes fan out to every
 * registered ConnectionListenerAdapter, each of which hands them to its own handler's thread.
 */
package com.briteno.pictalk.app.im.plugin.xmpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.im.IChatSession;
import com.briteno.pictalk.app.im.IChatSessionManager;
import com.briteno.pictalk.app.im.IContactListManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.app.adapter.ConnectionListenerAdapter;
import com.briteno.pictalk.app.im.engine.Contact;
import com.briteno.pictalk.app.im.engine.ImErrorInfo;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.ui.ChatListActivity;
import com.briteno.pictalk.ui.ChatRoomActivity;
import com.briteno.pictalk.util.LogCleaner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The chat connection of one provider and account over XMPP (Smack), built from the provider
 * settings. Contacts, chats and messages are kept in the Imps provider. Subscription requests are
 * answered with "subscribed" by Smack's roster (its default mode, accept_all); blocking uses the
 * server's block list (XEP-0191). A received message is shown as an Android notification unless its
 * chat's alarm is off.
 */
public class XmppConnection implements IImConnection, IContactListManager, IChatSessionManager {
	private static final String TAG = "XmppConnection";
	private static final String CHANNEL_ID = "messages";

	private final Context mContext;
	private final ContentResolver mResolver;
	private final long mProviderId, mAccountId;
	private final String mDomain, mServer, mUser;
	private final int mPort;
	private final boolean mRequireTls, mTlsCertVerify, mAllowPlainAuth;
	private String mPassword;
	/**
	 * Written by login and logout on other threads and read without the lock. Readers copy it to a
	 * local first, so a concurrent logout can't turn it null between their check and their use.
	 */
	private volatile XMPPConnection mConnection;
	/**
	 * Copy-on-write lets setState iterate while listeners register or unregister from other
	 * threads.
	 */
	private final List<ConnectionListenerAdapter> mListeners = new CopyOnWriteArrayList<ConnectionListenerAdapter>();
	/**
	 * Locked on itself, because Smack's packet thread and callers' threads both create and remove
	 * sessions.
	 */
	private final HashMap<String, ChatSession> mSessions = new HashMap<String, ChatSession>();

	public XmppConnection(Context context, long providerId, long accountId) {
		mContext = context;
		mResolver = context.getContentResolver();
		mProviderId = providerId;
		mAccountId = accountId;
		Cursor c = mResolver.query(Imps.ProviderSettings.CONTENT_URI, new String[] { "name", "value" }, "provider=?",
				new String[] { String.valueOf(providerId) }, null);
		// Settings are read once here, so a later change takes effect only through a new
		// XmppConnection, for example after ImApp.resetProviderSettings.
		Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(c, mResolver, providerId, false, null);
		mDomain = settings.getDomain();
		mServer = settings.getServer();
		mPort = settings.getPort();
		mRequireTls = settings.getRequireTls();
		mTlsCertVerify = settings.getTlsCertVerify();
		mAllowPlainAuth = settings.getAllowPlainAuth();
		c.close();
		c = mResolver.query(ContentUris.withAppendedId(Imps.Account.CONTENT_URI, accountId), new String[] { "username",
				"pw" }, null, null, null);
		// With no account row, the user is null and the sign-in fails at login.
		mUser = c.moveToFirst() ? c.getString(0) : null;
		// The cursor is already on its first row when it has one, so the count check is enough to
		// read the password.
		mPassword = c.getCount() > 0 ? c.getString(1) : null;
		c.close();
	}

	/** Connects and signs in, with the account's password when password is null. Blocks: not on the main thread. */
	public synchronized boolean login(String password) {
		// synchronized keeps two logins of one object from running at once. A given password also
		// replaces the stored one for later logins of this object.
		if (password != null)
			mPassword = password;
		// Listeners hear LOGGING_IN before any network work begins.
		setState(LOGGING_IN, null);
		XMPPConnection conn = null;
		try {
			// no DNS SRV lookup: the server setting, else the domain; port 5222 when unset
			ConnectionConfiguration config = new ConnectionConfiguration(mServer == null || mServer.length() == 0 ? mDomain
					: mServer, mPort > 0 ? mPort : 5222, mDomain);
			// required refuses a server without TLS; enabled uses TLS whenever the server offers
			// it.
			config.setSecurityMode(mRequireTls ? ConnectionConfiguration.SecurityMode.required
					: ConnectionConfiguration.SecurityMode.enabled);
			// A trust store named in the system properties is used, with defaults for its type and
			// password; without one, Smack keeps its own default.
			String trustStore = System.getProperty("javax.net.ssl.trustStore");
			if (trustStore != null) {
				config.setTruststorePath(trustStore);
				config.setTruststoreType(System.getProperty("javax.net.ssl.trustStoreType", "jks"));
				config.setTruststorePassword(System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
			}
			// The single setting turns chain, root CA and host-name checks on or off together.
			config.setVerifyChainEnabled(mTlsCertVerify);
			config.setVerifyRootCAEnabled(mTlsCertVerify);
			config.setNotMatchingDomainCheckEnabled(mTlsCertVerify);
			conn = new XMPPConnection(config);
			conn.connect();
			// a failed STARTTLS leaves the connection plain: then the password is not sent
			if (!conn.isUsingTLS() && (mRequireTls || !mAllowPlainAuth))
				throw new XMPPException("no TLS with " + mDomain);
			// Registered before login, so no message that arrives once signed in is missed.
			conn.addPacketListener(new PacketListener() {
				public void processPacket(Packet packet) {
					Message msg = (Message) packet;
					// Messages without a body and error replies are skipped.
					if (msg.getBody() != null && msg.getType() != Message.Type.error) {
						// The sender's resource is dropped. A sender with no open chat gets a
						// session, and, when it has no contact row, a hidden one.
						ChatSession session = session(StringUtils.parseBareAddress(msg.getFrom()), true);
						session.store(msg.getBody(), 1);
						notifyMessage(session.mContactId, msg.getBody());
					}
				}
			}, new PacketTypeFilter(Message.class));
			// XMPP_RESOURCE is the resource this client signs in with.
			conn.login(mUser, mPassword, GlobalConstrants.XMPP_RESOURCE);
			// Published only after authentication, so other methods see either no connection or a
			// signed-in one, unless the server drops it later.
			mConnection = conn;
			setState(LOGGED_IN, null);
			return true;
		} catch (Exception e) {
			LogCleaner.error(TAG, "sign-in of " + mUser + "@" + mDomain + " failed", e);
			// On failure mConnection keeps its earlier value; only the half-made connection is
			// closed.
			if (conn != null)
				conn.disconnect();
			// Every failure, a refused password included, is reported as CANT_CONNECT_TO_SERVER
			// with the exception's message.
			setState(DISCONNECTED, new ImErrorInfo(ImErrorInfo.CANT_CONNECT_TO_SERVER, e.getMessage()));
			return false;
		}
	}

	public boolean isLoggedIn() {
		XMPPConnection conn = mConnection;
		// False before login, after logout and once the server has dropped the session.
		return conn != null && conn.isAuthenticated();
	}

	/** Disconnects in the background. */
	public void logout() {
		final XMPPConnection conn = mConnection;
		// Cleared at once, so that callers stop using the connection before the disconnect
		// finishes.
		mConnection = null;
		if (conn != null) {
			// Disconnect can wait on the network, so it runs off the caller's thread.
			new Thread() {
				public void run() {
					conn.disconnect();
				}
			}.start();
			// DISCONNECTED is reported only when there was a connection to close.
			setState(DISCONNECTED, null);
		}
	}

	private void setState(int state, ImErrorInfo error) {
		for (ConnectionListenerAdapter listener : mListeners)
			listener.connectionStateChanged(this, state, error);
	}

	public IContactListManager getContactListManager() {
		// This one object serves as the connection, the contact list manager and the chat session
		// manager alike.
		return this;
	}

	public IChatSessionManager getChatSessionManager() {
		return this;
	}

	public void registerConnectionListener(ConnectionListenerAdapter listener) {
		mListeners.add(listener);
	}

	public void unregisterConnectionListener(ConnectionListenerAdapter listener) {
		mListeners.remove(listener);
	}

	private Roster roster() {
		XMPPConnection conn = mConnection;
		// Null covers both no connection and one that is not authenticated; callers treat null as
		// not signed in.
		return conn != null && conn.isAuthenticated() ? conn.getRoster() : null;
	}

	public void addContact(Contact contact) {
		Roster roster = roster();
		if (roster == null)
			throw new IllegalStateException("not signed in");
		String address = contact.getAddress().getAddress();
		RosterEntry entry = roster.getEntry(address);
		// A contact already subscribed to (type to or both) needs nothing. A missing entry, or one
		// of type from or none, goes to createEntry, which asks for a subscription.
		if (entry != null && (entry.getType() == RosterPacket.ItemType.to || entry.getType() == RosterPacket.ItemType.both))
			return;
		try {
			roster.createEntry(address, contact.getName(), null);
		} catch (XMPPException e) {
			// Wrapped unchecked, because the interface method declares no exception.
			throw new IllegalStateException(e);
		}
	}

	public int removeContact(String address) {
		Roster roster = roster();
		if (roster == null)
			return ImErrorInfo.CANT_CONNECT_TO_SERVER;
		try {
			RosterEntry entry = roster.getEntry(address);
			if (entry != null)
				roster.removeEntry(entry);
		} catch (XMPPException e) {
			LogCleaner.error(TAG, "remove " + address, e);
			return ImErrorInfo.UNKNOWN_ERROR;
		}
		// The session and the contact row go only after the server accepted the removal; on a
		// refusal both stay.
		synchronized (mSessions) {
			mSessions.remove(address);
		}
		mResolver.delete(Imps.Contacts.CONTENT_URI, "username=?", new String[] { address });
		return 0;
	}

	public int blockContact(String address) {
		// Type 3 marks a blocked contact, the same value DatabaseUtils.insertPicFriend stores; 0
		// is a normal one.
		return block("block", address, 3);
	}

	public int unBlockContact(String address) {
		return block("unblock", address, 0);
	}

	/** Sends the block list command and sets the contact's type. */
	private int block(String command, String address, int type) {
		XMPPConnection conn = mConnection;
		if (conn == null || !conn.isAuthenticated())
			return ImErrorInfo.CANT_CONNECT_TO_SERVER;
		// The address is escaped, so a quote or angle bracket in it can't break out of the jid
		// attribute.
		final String xml = "<" + command + " xmlns='urn:xmpp:blocking'><item jid='" + StringUtils.escapeForXML(address)
				+ "'/></" + command + ">";
		IQ iq = new IQ() {
			public String getChildElementXML() {
				return xml;
			}
		};
		iq.setType(IQ.Type.SET);
		// The collector exists before the packet is sent, so a fast reply can't arrive unseen.
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		conn.sendPacket(iq);
		// Waits up to Smack's reply timeout and gets null when nothing comes.
		IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelling removes the collector from the connection, which would otherwise keep it.
		collector.cancel();
		// An error reply or a timeout leaves the contact row's type unchanged.
		if (reply == null || reply.getType() != IQ.Type.RESULT)
			return ImErrorInfo.UNKNOWN_ERROR;
		setType(address, type);
		return 0;
	}

	private void setType(String address, int type) {
		ContentValues values = new ContentValues(1);
		values.put("type", type);
		mResolver.update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] { address });
	}

	public int unHideContact(String address) {
		// Only the local row changes, so this works offline. It turns a hidden type 4 row, as
		// contactId makes for strangers, into a normal one.
		setType(address, 0);
		return 0;
	}

	public int setContactName(String address, String name) {
		Roster roster = roster();
		if (roster == null)
			return ImErrorInfo.CANT_CONNECT_TO_SERVER;
		RosterEntry entry = roster.getEntry(address);
		// A contact not on the roster gets only the local nickname. For one on the roster, Smack
		// sends the new name to the server as well.
		if (entry != null)
			entry.setName(name);
		ContentValues values = new ContentValues(1);
		values.put("nickname", name);
		mResolver.update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] { address });
		return 0;
	}

	public void clearHistoryMessages(String address) {
		// Message rows are addressed by the contact's row id, the same id ChatSession stores as
		// thread_id.
		mResolver.delete(ContentUris.withAppendedId(Imps.Messages.CONTENT_URI, contactId(address, false)), null, null);
	}

	/** The contact's row id; without a row -1, or with create a new hidden (type 4) row, as for a stranger's message. */
	private long contactId(String address, boolean create) {
		Cursor c = mResolver.query(Imps.Contacts.CONTENT_URI, new String[] { "_id" }, "username=?",
				new String[] { address }, null);
		try {
			// An existing row is returned whatever its type, hidden or blocked ones included.
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		if (!create)
			return -1;
		Roster roster = roster();
		RosterEntry entry = roster == null ? null : roster.getEntry(address);
		ContentValues values = new ContentValues(5);
		values.put("username", address);
		// The roster name is used when there is one; otherwise the local part is, so "42@domain"
		// gets the nickname "42".
		values.put("nickname", entry != null && entry.getName() != null ? entry.getName() : StringUtils.parseName(address));
		values.put("provider", mProviderId);
		values.put("account", mAccountId);
		// Type 4 keeps a stranger's row hidden until unHideContact sets it to 0.
		values.put("type", 4);
		return ContentUris.parseId(mResolver.insert(Imps.Contacts.CONTENT_URI, values));
	}

	/** Posts a notification naming the sender and showing the text (or that the chat is locked by a pin, as its room
	 * shows it; opening the chat list), unless the chat's notification flag is 1 (its alarm turned off). */
	private void notifyMessage(long contactId, String body) {
		Cursor c = mResolver.query(ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, contactId), new String[] {
				"nickname", "notification", "location" }, null, null, null);
		try {
			// No notification when the row is missing or its flag is 1.
			if (!c.moveToFirst() || c.getInt(1) == 1)
				return;
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that already exists does not reset it, so doing it for each
			// message is harmless.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.notification_channel),
					NotificationManager.IMPORTANCE_DEFAULT));
			Intent open = new Intent(mContext, ChatListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String text = ChatRoomActivity.isLocked(c.getString(2)) ? mContext.getString(R.string.chat_locked) : body;
			// The id is the contact's row id, so a new message from the same contact replaces that
			// contact's earlier notification.
			nm.notify((int) contactId, new Notification.Builder(mContext, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(c.getString(0)).setContentText(text).setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(mContext, 0, open, PendingIntent.FLAG_IMMUTABLE)).build());
		} finally {
			c.close();
		}
	}

	public IChatSession getChatSession(String address) {
		return session(address, false);
	}

	public IChatSession createChatSession(String address) {
		return session(address, true);
	}

	private ChatSession session(String address, boolean create) {
		// The lock is held across the database inserts, so two threads creating a session for one
		// address end up with a single session.
		synchronized (mSessions) {
			ChatSession session = mSessions.get(address);
			if (session == null && create) {
				// The contact row id doubles as the chat's id below.
				session = new ChatSession(address, contactId(address, true));
				ContentValues values = new ContentValues(1);
				values.put("_id", session.mContactId);
				// The chat row's _id equals the contact's id, which is the key leave deletes by.
				mResolver.insert(Imps.Chats.CONTENT_URI, values);
				mSessions.put(address, session);
			}
			return session;
		}
	}

	private class ChatSession implements IChatSession {
		final String mAddress;
		final long mContactId;

		ChatSession(String address, long contactId) {
			mAddress = address;
			mContactId = contactId;
		}

		public void sendMessage(String text, String subject, String thread) {
			XMPPConnection conn = mConnection;
			// Unlike the contact methods, this throws instead of returning an error code.
			if (conn == null || !conn.isAuthenticated())
				throw new IllegalStateException("not signed in");
			Message msg = new Message(mAddress, Message.Type.chat);
			msg.setBody(text);
			if (subject != null)
				msg.setSubject(subject);
			msg.setThread(thread);
			conn.sendPacket(msg);
			// Stored as sent (type 0) only after sendPacket returned without throwing.
			store(text, 0);
		}

		/** type 0 sent, 1 received */
		void store(String body, int type) {
			ContentValues values = new ContentValues(4);
			values.put("thread_id", mContactId);
			values.put("body", body);
			// The timestamp comes from the device clock when the row is stored.
			values.put("date", System.currentTimeMillis());
			values.put("type", type);
			mResolver.insert(Imps.Messages.CONTENT_URI, values);
		}

		public int leave() {
			synchronized (mSessions) {
				// Removed from the map first, so a message that arrives later opens a new session
				// and chat row.
				mSessions.remove(mAddress);
			}
			// The chat row and its messages go; the contact row stays.
			mResolver.delete(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, mContactId), null, null);
			mResolver.delete(ContentUris.withAppendedId(Imps.Messages.CONTENT_URI, mContactId), null, null);
			return 0;
		}
	}
}
