package com.briteno.pictalk.app.im;

import com.briteno.pictalk.app.im.engine.Contact;

/**
 * The roster and the contacts rows. Addresses are user@domain. Results: 0 done, -202
 * (ImErrorInfo.CANT_CONNECT_TO_SERVER) not signed in, -1 refused by the server.
 */
public interface IContactListManager {
	/** Subscribes to the contact on the roster; the contacts row is the caller's (DatabaseUtils.insertPicFriend). */
	void addContact(Contact contact);

	int removeContact(String address);

	int blockContact(String address);

	int unBlockContact(String address);

	int unHideContact(String address);

	int setContactName(String address, String name);

	void clearHistoryMessages(String address);
}
