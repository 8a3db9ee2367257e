package com.calrerel.rules;

import android.content.Context;

import com.calrerel.common.helpers.AppList;
import com.calrerel.common.helpers.MessageQueue;

import java.util.Map;

/**
 * Rules run on app events: an app the user was sent to install is watched, and once it is
 * installed the rate message is queued.
 */
public class Events {
	public enum Event {
		APP_INSTALLED, INTENT_INSTALL_APP
	}

	/** Key of the package name in an event's data. */
	public static final String DATA_APP_NAME = "appname";

	public static void processevent(Context context, Event event, Map<String, String> data) {
		if (event == Event.INTENT_INSTALL_APP) {
			AppList.addApp(context, data.get(DATA_APP_NAME));
		} else if (event == Event.APP_INSTALLED) {
			MessageQueue.pushMessage(context, "ShowRateMessage");
		}
	}
}
