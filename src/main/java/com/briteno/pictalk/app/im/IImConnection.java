package com.briteno.pictalk.app.im;

import com.briteno.pictalk.app.im.app.adapter.ConnectionListenerAdapter;

/** A signed-in (or signing-in) chat connection of one provider and account. */
public interface IImConnection {
	int DISCONNECTED = 0;
	int LOGGING_IN = 1;
	int LOGGED_IN = 2;

	IContactListManager getContactListManager();

	IChatSessionManager getChatSessionManager();

	void registerConnectionListener(ConnectionListenerAdapter listener);

	void unregisterConnectionListener(ConnectionListenerAdapter listener);
}
