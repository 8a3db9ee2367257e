package com.calrerel.common.util;

import android.content.Context;
import android.util.Log;

import com.calrerel.common.model.AppContentResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The app's content (stored in preferences per app type, with a default in assets) and the JSON
 * files kept in the app's private files.
 */
public class ContentUtil {
	private static final String TAG = "ContentUtil";
	private static final String PREFS = "mobile_content";
	/** The content in assets, used until a server response has been stored. */
	private static final String DEFAULT_CONTENT = "mobile_content.json";
	private static final ObjectMapper mapper = new ObjectMapper();

	public enum AppType {
		TOPTEN, FAN
	}

	public static AppContentResponse getMobileContent(Context context, AppType type) {
		String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(type.name(), null);
		if (stored != null) {
			try {
				return mapper.readValue(stored, AppContentResponse.class);
			} catch (Exception e) {
				Log.e(TAG, "Stored content unreadable, using the default", e);
			}
		}
		try {
			return mapper.readValue(read(context.getAssets().open(DEFAULT_CONTENT)), AppContentResponse.class);
		} catch (Exception e) {
			throw new IllegalStateException("No default content in assets/" + DEFAULT_CONTENT, e);
		}
	}

	public static void putMobileContent(Context context, AppType type, String response) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(type.name(), response).commit();
	}

	public static void saveToFile(Context context, String name, String content) {
		try {
			OutputStream os = context.openFileOutput(name, Context.MODE_PRIVATE);
			os.write(content.getBytes("UTF-8"));
			os.close();
		} catch (Exception e) {
			Log.e(TAG, "Could not save " + name, e);
		}
	}

	/** The file's text, or null when it is missing or unreadable. */
	public static String getStringFromFile(Context context, String name) {
		try {
			return read(context.openFileInput(name));
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean doesFileExist(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	/** The file parsed as type, or null when it is missing or does not parse. */
	public static <T> T getFromFile(Context context, String name, Class<T> type) {
		String content = getStringFromFile(context, name);
		try {
			return content == null ? null : mapper.readValue(content, type);
		} catch (Exception e) {
			Log.d(TAG, "Could not read " + name + " as " + type.getSimpleName(), e);
			return null;
		}
	}

	private static String read(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		CacheUtil.CopyStream(is, os);
		is.close();
		return os.toString("UTF-8");
	}
}
