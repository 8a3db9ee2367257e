/*
 * Keeps boolean flags in the "data" preferences file, where each key is read and written directly.
 */
package com.calrerel.common.util;

import android.content.Context;

/** Flags kept in the app's preferences. */
public class DataUtil {
	private static final String PREFS = "data";

	public static boolean getBoolean(Context context, String key) {
		// Returns false for any key that has never been put.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// Uses commit, so the value is written before the call returns and a read right after sees
		// it.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
