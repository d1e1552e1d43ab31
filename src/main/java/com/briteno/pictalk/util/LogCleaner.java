/*
 * Static wrappers that pass tag, message and throwable unchanged to android.util.Log.
 */
package com.briteno.pictalk.util;

import android.util.Log;

public class LogCleaner {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
