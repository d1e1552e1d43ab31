/*
 * Creates the provider's SQLite database "imps.db" at schema version 1. It holds tables for
 * providers, settings, accounts, contacts, chats and messages, two views that add chat columns to
 * contacts, and two triggers that keep chats in step with messages and contacts. onUpgrade does
 * nothing, so the schema in onCreate is built only when the database file does not exist yet.
 */
package com.briteno.pictalk.app.im.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the IM provider. A chat's _id is its contact's _id and messages.thread_id points
 * at it; storing a message creates the chat and sets its last message, deleting a contact deletes
 * its chat and messages.
 */
public class ImpsDatabaseHelper extends SQLiteOpenHelper {

	public ImpsDatabaseHelper(Context context) {
		super(context, "imps.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY, name TEXT)");
		// ON CONFLICT REPLACE means inserting a name a provider already has deletes the old row
		// and stores the new one, so an insert works as an upsert.
		db.execSQL("CREATE TABLE providerSettings (_id INTEGER PRIMARY KEY, provider INTEGER, name TEXT, value TEXT,"
				+ " UNIQUE (provider, name) ON CONFLICT REPLACE)");
		db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, name TEXT, provider INTEGER, username TEXT, pw TEXT,"
				+ " active INTEGER DEFAULT 0, keep_signed_in INTEGER DEFAULT 0)");
		// Because username is UNIQUE, inserting a second contact with the same username fails
		// instead of adding a duplicate.
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, username TEXT UNIQUE, nickname TEXT, provider INTEGER,"
				+ " account INTEGER, type INTEGER DEFAULT 0, mode INTEGER DEFAULT 0, statusMessage TEXT, location TEXT,"
				+ " facebookid TEXT)");
		db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY, last_message_date INTEGER, last_unread_message TEXT,"
				+ " notification INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, thread_id INTEGER, body TEXT, date INTEGER, type INTEGER)");
		// The LEFT JOIN keeps every contact, with null chat columns when it has no chat yet; the
		// inner JOIN below lists only contacts that have a chat.
		db.execSQL("CREATE VIEW contactsView AS SELECT contacts.*, last_message_date, last_unread_message, notification"
				+ " FROM contacts LEFT JOIN chats ON chats._id = contacts._id");
		db.execSQL("CREATE VIEW chatContactsView AS SELECT contacts.*, last_message_date, last_unread_message, notification"
				+ " FROM contacts JOIN chats ON chats._id = contacts._id");
		// INSERT OR IGNORE adds the chat row only on a thread's first message; the UPDATE then
		// always overwrites the last date and body, even when the new message's date is older.
		db.execSQL("CREATE TRIGGER message_to_chat AFTER INSERT ON messages BEGIN"
				+ " INSERT OR IGNORE INTO chats (_id) VALUES (new.thread_id);"
				+ " UPDATE chats SET last_message_date = new.date, last_unread_message = new.body WHERE _id = new.thread_id; END");
		db.execSQL("CREATE TRIGGER contact_cleanup AFTER DELETE ON contacts BEGIN"
				+ " DELETE FROM chats WHERE _id = old._id; DELETE FROM messages WHERE thread_id = old._id; END");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
