package com.briteno.pictalk;

import android.preference.PreferenceManager;

import com.briteno.pictalk.app.ImApp;

public class PrefUtil {

	/** Long values kept in the app's default shared preferences (the same file as ImApp's values). */
	public static class mPref {
		public static long getLong(String key, long defValue) {
			return PreferenceManager.getDefaultSharedPreferences(ImApp.getInstance()).getLong(key, defValue);
		}

		public static void putLong(String key, long value) {
			PreferenceManager.getDefaultSharedPreferences(ImApp.getInstance()).edit().putLong(key, value).commit();
		}
	}
}
