package com.briteno.pictalk.app.im.engine;

/** Why an IM operation failed: a code (as the contact list manager returns them) and a description. */
public class ImErrorInfo {
	public static final int UNKNOWN_ERROR = -1;
	public static final int CANT_CONNECT_TO_SERVER = -202;

	public final int code;
	public final String description;

	public ImErrorInfo(int code, String description) {
		this.code = code;
		this.description = description;
	}
}
