package com.briteno.pictalk.app.im;

/** The open chats of a connection, by contact address. */
public interface IChatSessionManager {
	/** The open chat with the address, or null. */
	IChatSession getChatSession(String address);

	IChatSession createChatSession(String address);
}
