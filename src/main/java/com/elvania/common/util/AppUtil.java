/*
 * Static text helpers used across the app: a blank test and number parsers that never throw,
 * falling back to 0 instead.
 */
package com.elvania.common.util;

/**
 * Null-safe text helpers. Only null and "" are blank; the text "null" is not. The parse methods
 * give 0 for null or text that is not a number.
 */
public class AppUtil {

	public static boolean isBlank(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * Returns null for null.
	 */
	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	public static int parseInt(String str) {
		try {
			// A null str fails at trim() and an out-of-range value such as "3000000000" fails in
			// parseInt; both land in the catch below and give 0.
			return Integer.parseInt(str.trim());
		} catch(Exception e) {
			return 0;
		}
	}

	public static long parseLong(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch(Exception e) {
			return 0;
		}
	}

	public static float parseFloat(String str) {
		try {
			return Float.parseFloat(str.trim());
		} catch(Exception e) {
			return 0;
		}
	}

	public static double parseDouble(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch(Exception e) {
			return 0;
		}
	}
}
