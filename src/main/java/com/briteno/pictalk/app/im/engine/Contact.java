package com.briteno.pictalk.app.im.engine;

import com.briteno.pictalk.app.im.plugin.xmpp.XmppAddress;

/** A roster contact: its address and the name shown for it. */
public class Contact {
	private final XmppAddress mAddress;
	private final String mName;

	public Contact(XmppAddress address, String name) {
		mAddress = address;
		mName = name;
	}

	public XmppAddress getAddress() {
		return mAddress;
	}

	public String getName() {
		return mName;
	}
}
