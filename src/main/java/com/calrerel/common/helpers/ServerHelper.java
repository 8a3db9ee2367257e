package com.calrerel.common.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.calrerel.common.session.Session;
import com.calrerel.common.util.ServerTask;

/**
 * Runs server tasks on the session's thread pools, and answers questions about the device.
 */
public class ServerHelper {
	private final Session session;

	public ServerHelper(Session session) {
		this.session = session;
	}

	/** Queues the task behind the others. */
	public void execute(ServerTask task) {
		session.getThreadPoolExecutor().execute(task);
	}

	/** Starts the task at once. */
	public void execute_now(ServerTask task) {
		session.getNowThreadPoolExecutor().execute(task);
	}

	public static boolean isInstalledPackage(String packageName, Context context) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** The device's ANDROID_ID; may be null. */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The last known network location; may be null. */
	public static Location getLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
}
