/*
 * Serves the IM data stored in ImpsDatabaseHelper's SQLite database through the ContentProvider
 * API. Each call first turns its URI into a match code. That code indexes TABLES to pick the
 * table, and where adds an _id or thread_id filter for id URIs. Queries on contacts read database
 * views instead of the tables. Every write that changes rows notifies the written URI plus both
 * contact URIs, so contact lists reload along with the changed data.
 */
package com.briteno.pictalk.app.im.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The IM provider over ImpsDatabaseHelper; see Imps for its URIs. */
public class ImpsProvider extends ContentProvider {

	/**
	 * These codes are indexes into TABLES, so the two must stay in the same order. Numbering
	 * starts at 1, which leaves index 0 unused.
	 */
	private static final int PROVIDERS = 1, PROVIDER_SETTINGS = 2, ACCOUNTS = 3, ACCOUNT = 4, CONTACTS = 5,
			CONTACT = 6, CHAT_CONTACTS = 7, CHATS = 8, CHAT = 9, MESSAGES = 10, CHAT_MESSAGES = 11;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(Imps.AUTHORITY, "providers", PROVIDERS);
		sMatcher.addURI(Imps.AUTHORITY, "providerSettings", PROVIDER_SETTINGS);
		sMatcher.addURI(Imps.AUTHORITY, "accounts", ACCOUNTS);
		sMatcher.addURI(Imps.AUTHORITY, "accounts/#", ACCOUNT);
		sMatcher.addURI(Imps.AUTHORITY, "contacts", CONTACTS);
		sMatcher.addURI(Imps.AUTHORITY, "contacts/chatting", CHAT_CONTACTS);
		sMatcher.addURI(Imps.AUTHORITY, "contacts/#", CONTACT);
		sMatcher.addURI(Imps.AUTHORITY, "chats", CHATS);
		sMatcher.addURI(Imps.AUTHORITY, "chats/#", CHAT);
		sMatcher.addURI(Imps.AUTHORITY, "messages", MESSAGES);
		sMatcher.addURI(Imps.AUTHORITY, "messages/#", CHAT_MESSAGES);
	}
	/**
	 * Indexed by match code. For example, CHAT_MESSAGES (11) gives "messages" and ACCOUNT (4)
	 * gives "accounts". The null at index 0 fills the slot below the first code.
	 */
	private static final String[] TABLES = { null, "providers", "providerSettings", "accounts", "accounts",
			"contacts", "contacts", "contacts", "chats", "chats", "messages", "messages" };

	private ImpsDatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new ImpsDatabaseHelper(getContext());
		return true;
	}

	private int match(Uri uri) {
		// UriMatcher returns NO_MATCH (-1) for an unknown path. Throwing here keeps -1 from
		// indexing TABLES.
		int match = sMatcher.match(uri);
		if (match < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	/** The selection of the URI (its id, if any) and-ed with the caller's. */
	private String where(int match, Uri uri, String selection) {
		// For example, messages/42 with selection "type=1" becomes "thread_id=42 AND (type=1)".
		// The parentheses keep an OR in the caller's selection from widening the id filter.
		// Collection URIs pass the selection through unchanged.
		String column = match == CHAT_MESSAGES ? "thread_id"
				: match == ACCOUNT || match == CONTACT || match == CHAT ? "_id" : null;
		if (column == null)
			return selection;
		String byId = column + "=" + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		// The contact views show each chat's latest message, so any chat or message write also
		// refreshes observers of both contact lists.
		getContext().getContentResolver().notifyChange(Imps.Contacts.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(Imps.Contacts.CONTENT_URI_CHAT_CONTACTS, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		// Both contact paths read contactsView, and contacts/chatting reads chatContactsView.
		// Every other code reads its base table from TABLES.
		String table = match == CONTACTS || match == CONTACT ? "contactsView"
				: match == CHAT_CONTACTS ? "chatContactsView" : TABLES[match];
		Cursor c = mHelper.getReadableDatabase().query(table, projection, where(match, uri, selection), selectionArgs,
				null, null, sortOrder);
		// Ties the cursor to the queried URI, so a CursorLoader on it reloads when notifyChange
		// reaches that URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		int match = match(uri);
		// For example, accounts/5 gives vnd.android.cursor.item/imps-accounts, and messages/5
		// gives vnd.android.cursor.dir/imps-messages.
		return (match == ACCOUNT || match == CONTACT || match == CHAT ? "vnd.android.cursor.item/imps-"
				: "vnd.android.cursor.dir/imps-") + TABLES[match];
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		// Only chat inserts use CONFLICT_IGNORE, so a conflicting chat row is skipped rather than
		// raising an error. A negative id returns null and sends no notification.
		long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLES[match], null, values,
				match == CHATS ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_NONE);
		if (id < 0)
			return null;
		Uri result = ContentUris.withAppendedId(uri, id);
		// A message insert notifies messages/<thread_id>, the URI a chat screen's loader queries,
		// instead of messages/<new row id>. Such an insert is therefore expected to carry
		// thread_id.
		notifyChange(match == MESSAGES ? ContentUris.withAppendedId(uri, values.getAsLong("thread_id")) : result);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = mHelper.getWritableDatabase().update(TABLES[match], values, where(match, uri, selection),
				selectionArgs);
		// Notifies only when at least one row changed.
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = db.delete(TABLES[match], where(match, uri, selection), selectionArgs);
		// a chat without its history shows no last message
		if (match == CHAT_MESSAGES)
			db.execSQL("UPDATE chats SET last_unread_message = NULL WHERE _id = ?",
					new Object[] { ContentUris.parseId(uri) });
		// The count covers only the deleted rows, not the chats update above.
		if (count > 0)
			notifyChange(uri);
		return count;
	}
}
