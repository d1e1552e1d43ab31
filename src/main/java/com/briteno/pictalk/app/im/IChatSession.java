package com.briteno.pictalk.app.im;

/** A chat with one contact; its messages are stored under the chat (Imps.Messages). */
public interface IChatSession {
	/** Sends and stores the message; subject and thread may be null. */
	void sendMessage(String text, String subject, String thread);

	/** Closes the chat and deletes it with its messages; 0 when done. */
	int leave();
}
