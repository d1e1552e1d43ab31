/*
 * Sends debug and error messages to Android's Log under the caller's tag.
 */
package com.briteno.pictalk.app;

import android.util.Log;

public class DebugConfig {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
