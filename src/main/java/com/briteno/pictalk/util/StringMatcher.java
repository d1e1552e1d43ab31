package com.briteno.pictalk.util;

import java.util.Locale;

public class StringMatcher {
	/** True when value starts with keyword, ignoring case. */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null)
			return false;
		return value.toLowerCase(Locale.ENGLISH).startsWith(keyword.toLowerCase(Locale.ENGLISH));
	}
}
