/*
 * Holds the content URIs of the IM provider, one per table or view, each built under the same
 * authority. ImpsProvider registers the same paths in its UriMatcher to choose a table, so a path
 * changed here must also change there. ProviderSettings.QueryMap reads one provider's settings
 * from a cursor as a map keyed by setting name, and writes changes back by inserting rows through
 * a ContentResolver.
 */
package com.briteno.pictalk.app.im.provider;

import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * The URIs of the IM provider (ImpsProvider). Contacts of type 0 are friends, 1 rooms, 3 blocked and 4
 * hidden; a chat has the id of its contact and the messages of a chat are Messages.CONTENT_URI/<chat id>.
 */
public class Imps {
	public static final String AUTHORITY = "com.briteno.pictalk.provider.Imps";
	/**
	 * Every CONTENT_URI below is derived from this base, and ImpsProvider matches against the same
	 * AUTHORITY, so changing the authority moves all URIs together.
	 */
	static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	public static final class Provider {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "providers");
	}

	public static final class Account {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "accounts");
	}

	public static final class Contacts {
		/**
		 * Appending a row id gives contacts/<id>. ImpsProvider answers queries on contacts and
		 * contacts/<id> from contactsView rather than the contacts table.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "contacts");
		/** The contacts that have a chat, with the chat's last message and its date. */
		public static final Uri CONTENT_URI_CHAT_CONTACTS = Uri.withAppendedPath(CONTENT_URI, "chatting");
	}

	public static final class Chats {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "chats");
	}

	public static final class Messages {
		/**
		 * Appending a chat id gives messages/<chat id>, which ImpsProvider turns into the filter
		 * thread_id=<chat id>.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "messages");
	}

	public static final class ProviderSettings {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "providerSettings");

		/** The name/value settings of one provider; setters write through to the provider. */
		public static class QueryMap extends ContentQueryMap {
			private final ContentResolver mResolver;
			/**
			 * Written into every setting row that set inserts, so that row belongs to this
			 * provider.
			 */
			private final long mProviderId;

			public QueryMap(Cursor cursor, ContentResolver resolver, long providerId, boolean keepUpdated,
					Handler handlerForUpdateNotifications) {
				// Each cursor row is keyed by its "name" column. With keepUpdated, the map
				// re-reads the cursor on change notifications delivered through the handler.
				super(cursor, "name", keepUpdated, handlerForUpdateNotifications);
				mResolver = resolver;
				mProviderId = providerId;
			}

			private String get(String name) {
				ContentValues values = getValues(name);
				// Returns null when no row with that name is in the map. Callers below turn that
				// into 0 or false.
				return values == null ? null : values.getAsString("value");
			}

			private void set(String name, Object value) {
				// Inserts a new row rather than updating one. String.valueOf stores true as "true"
				// and 8080 as "8080", which the getters parse back. A null domain or server is
				// stored as the text "null".
				ContentValues values = new ContentValues(3);
				values.put("provider", mProviderId);
				values.put("name", name);
				values.put("value", String.valueOf(value));
				mResolver.insert(CONTENT_URI, values);
			}

			public String getDomain() {
				return get("domain");
			}

			public void setDomain(String domain) {
				set("domain", domain);
			}

			public int getPort() {
				String port = get("port");
				// A missing port reads as 0. "5222" reads as 5222. Non-numeric text throws
				// NumberFormatException.
				return port == null ? 0 : Integer.parseInt(port);
			}

			public void setPort(int port) {
				set("port", port);
			}

			public String getServer() {
				return get("server");
			}

			public void setServer(String server) {
				set("server", server);
			}

			public boolean getUseTor() {
				// Boolean.parseBoolean(null) is false, so a missing setting reads as false. Only
				// "true", in any letter case, reads as true.
				return Boolean.parseBoolean(get("use_tor"));
			}

			public void setDoDnsSrv(boolean doDnsSrv) {
				set("do_dns_srv", doDnsSrv);
			}

			public boolean getRequireTls() {
				return Boolean.parseBoolean(get("require_tls"));
			}

			public void setRequireTls(boolean requireTls) {
				set("require_tls", requireTls);
			}

			public boolean getTlsCertVerify() {
				return Boolean.parseBoolean(get("tls_cert_verify"));
			}

			public void setTlsCertVerify(boolean verify) {
				set("tls_cert_verify", verify);
			}

			public boolean getAllowPlainAuth() {
				return Boolean.parseBoolean(get("allow_plain_auth"));
			}

			public void setAllowPlainAuth(boolean allow) {
				set("allow_plain_auth", allow);
			}
		}
	}
}
