/*
 * Supplies a device id that stays the same across calls, and reports whether a wifi or mobile
 * network is connected.
 */
package com.calrerel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calrerel.common.helpers.ServerHelper;

import java.util.UUID;

public class DeviceUtils {

	/**
	 * The device's ANDROID_ID, or else an id made once and kept in preferences; never null.
	 */
	public static String getDeviceId(Context context) {
		// ANDROID_ID is used whenever it is present; the stored id is read only when it is null.
		String id = ServerHelper.getDeviceId(context);
		if (id == null) {
			SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = prefs.getString("device_id", null);
			if (id == null) {
				// A random UUID is made once and committed, so later calls return the same value
				// while the preferences last.
				id = UUID.randomUUID().toString();
				prefs.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	public static boolean haveWifiConnection(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean haveMobileConnection(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(type);
		// No info for that network type counts as not connected.
		return info != null && info.isConnected();
	}
}
