/*
 * Keeps only the bare user@domain part of an address, dropping any /resource through Smack's
 * StringUtils.
 */
package com.briteno.pictalk.app.im.plugin.xmpp;

import org.jivesoftware.smack.util.StringUtils;

/** An XMPP address (user@domain), without resource. */
public class XmppAddress {
	private final String mAddress;

	public XmppAddress(String address) {
		mAddress = StringUtils.parseBareAddress(address);
	}

	public String getAddress() {
		return mAddress;
	}
}
