package com.calrerel.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The packages the user was sent to install, kept as keys of a preferences file.
 */
public class AppList {
	private static final String PREFS = "watch_list";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static Set<String> getWatchList(Context context) {
		return new HashSet<String>(prefs(context).getAll().keySet());
	}

	public static void addApp(Context context, String packageName) {
		prefs(context).edit().putBoolean(packageName, true).commit();
	}

	/** Returns true when the package was on the watch list. */
	public static synchronized boolean removeApp(Context context, String packageName) {
		if (!prefs(context).contains(packageName)) {
			return false;
		}
		return prefs(context).edit().remove(packageName).commit();
	}
}
