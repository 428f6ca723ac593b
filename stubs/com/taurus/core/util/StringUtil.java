// Stand-in for the host framework's string helpers (com.taurus), which cannot be had.
package com.taurus.core.util;

public final class StringUtil {

	private StringUtil() {
	}

	/** True for null and "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Drops every character outside the Basic Multilingual Plane (emoji) and stray surrogates. */
	public static String filterEmoji(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isSurrogate(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
