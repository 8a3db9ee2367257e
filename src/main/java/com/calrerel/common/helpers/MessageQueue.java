package com.calrerel.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrerel.common.session.Session;

/**
 * First-in, first-out queue of message names, kept in preferences as one line per message.
 */
public class MessageQueue {
	private static final String PREFS = "message_queue";
	private static final String KEY = "messages";

	public static synchronized void pushMessage(Context context, String message) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String queue = prefs.getString(KEY, "");
		prefs.edit().putString(KEY, queue + message + "\n").commit();
	}

	/** Removes and returns the oldest message, or null when the queue is empty. */
	public static synchronized String pullMessage(Session session) {
		SharedPreferences prefs = session.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String queue = prefs.getString(KEY, "");
		if (queue.length() == 0) {
			return null;
		}
		int end = queue.indexOf('\n');
		prefs.edit().putString(KEY, queue.substring(end + 1)).commit();
		return queue.substring(0, end);
	}
}
