/*
 * Shows a popup that either opens the publisher's search listing in the market or is dismissed. It
 * logs an analytics event when the popup appears and when either button is pressed. Layout and
 * button ids come from one of two maps, chosen by device layout: 0 picks the phone map, any other
 * value the other map. Both maps must therefore hold the same three keys.
 */
package com.calrerel.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.common.AnalyticsLogger;

import java.util.HashMap;

/**
 * Popup from a notification that offers the publisher's other apps in the market.
 */
public class SeeMoreApps {
	/**
	 * Replaced at every showDialog call, so it holds only the latest popup.
	 */
	public static Dialog dialog;
	/**
	 * A raw map set in showDialog, hence the casts to Integer when ids are read from it.
	 */
	private static HashMap layoutMap;

	private final static HashMap<String, Integer> phoneMap = new HashMap<String, Integer>();
	static {
		phoneMap.put("seemoreapps", R.layout.seemoreapps_phone);
		phoneMap.put("see_more_apps_button", R.id.see_more_apps_button_phone);
		phoneMap.put("see_more_no_thanks_button", R.id.see_more_no_thanks_button_phone);
	}

	private final static HashMap<String, Integer> originalMap = new HashMap<String, Integer>();
	static {
		originalMap.put("seemoreapps", R.layout.seemoreapps);
		originalMap.put("see_more_apps_button", R.id.see_more_apps_button);
		originalMap.put("see_more_no_thanks_button", R.id.see_more_no_thanks_button);
	}

	public static void showDialog(final Activity activity) {
		// The application context is cast to the session, which builds the publisher url when the
		// button is clicked.
		final Top10Session session = (Top10Session) activity.getApplicationContext();

		layoutMap = (Top10Session.getDevice_layout() == 0 ? phoneMap : originalMap);

		final Dialog dialog = new Dialog(activity, R.style.popup);
		SeeMoreApps.dialog = dialog;
		dialog.setContentView((Integer) layoutMap.get("seemoreapps"));

		AnalyticsLogger.otherEvents("see_more_apps_from_notification", Top10Session.getAppPackageName());

		Button buttonSee = (Button) dialog.findViewById((Integer) layoutMap.get("see_more_apps_button"));
		buttonSee.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				AnalyticsLogger.otherEvents("open_publisher_from_see_more_apps_notification", Top10Session.getAppPackageName());

				// open up the publisher's listing in the market
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The url is built at click time from whatever content has been set by then.
				intent.setData(Uri.parse(session.getPublisherSearchUrl()));
				activity.startActivity(intent);
			}
		});

		Button buttonCancel = (Button) dialog.findViewById((Integer) layoutMap.get("see_more_no_thanks_button"));
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AnalyticsLogger.otherEvents("dismiss_see_more_apps_notification", Top10Session.getAppPackageName());
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
