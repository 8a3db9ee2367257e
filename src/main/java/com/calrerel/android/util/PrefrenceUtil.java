/*
 * Stores and reads one boolean flag about shortcut availability in private shared preferences.
 */
package com.calrerel.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefrenceUtil {
	/**
	 * Used as both the preferences file name and the key inside it; as a mutable static, changing
	 * it redirects reads and writes alike.
	 */
	public static String SHORTCUT = "SHORTCUT";

	public static boolean isShortCutAvailable(Context c) {
		SharedPreferences tokenPrefs = c.getSharedPreferences(SHORTCUT, Context.MODE_PRIVATE);
		// False until the flag has been written.
		return tokenPrefs.getBoolean(SHORTCUT, false);
	}

	public static boolean setShortCutAvailable(Context c, boolean availability) {
		SharedPreferences tokenPrefs = c.getSharedPreferences(SHORTCUT, Context.MODE_PRIVATE);
		SharedPreferences.Editor tokenEditor = tokenPrefs.edit();
		tokenEditor.putBoolean(SHORTCUT, availability);
		// commit writes synchronously and returns whether the write succeeded.
		return tokenEditor.commit();
	}
}
