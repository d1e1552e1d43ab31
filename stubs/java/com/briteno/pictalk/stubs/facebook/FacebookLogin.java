// Stands in for Facebook sign-in (the Facebook SDK's login and friends list): the run's settings -Dpictalk.fb.id=<id> and -Dpictalk.fb.friends=<id>,<id>,… give the signed-in user and the friends' ids.
package com.briteno.pictalk.stubs.facebook;

public class FacebookLogin {

	/** The signed-in user's Facebook id; null when the run has no Facebook user (sign-in fails). */
	public static String userId() {
		String id = System.getProperty("pictalk.fb.id");
		return id == null || id.trim().length() == 0 ? null : id.trim();
	}

	/** The signed-in user's friends' Facebook ids, comma-separated ("" when none). */
	public static String friendIds() {
		return System.getProperty("pictalk.fb.friends", "");
	}
}
