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
import com.calrerel.common.util.DataUtil;

import java.util.HashMap;

/**
 * Asks the user to rate the app. The "DisplayedRateMessage" preference is set only by the rate
 * button, so "later" leaves the prompt to reappear.
 */
public class RateDialog {
	private static HashMap layoutMap;
	
	private final static HashMap<String, Integer> phoneMap = new HashMap<String, Integer>();
	static {
		phoneMap.put("rateapp", R.layout.rateapp_phone);
		phoneMap.put("rate_app_button", R.id.rate_app_button_phone);
		phoneMap.put("rate_later_button", R.id.rate_later_button_phone);
	}
	
	private final static HashMap<String, Integer> originalMap = new HashMap<String, Integer>();
	static {
		originalMap.put("rateapp", R.layout.rateapp);
		originalMap.put("rate_app_button", R.id.rate_app_button);
		originalMap.put("rate_later_button", R.id.rate_later_button);
	}

	/**
	 * With finishActivity, the activity finishes after either button, or at once if already rated.
	 * Callers can run this as an exit step.
	 */
	public static void showDialog(final Activity activity, final boolean finishActivity) {
		// if the user already tapped to rate this app, then do not ask again
		if (wasAppRated(activity)) {
			if (finishActivity) activity.finish();
		} else {
	        // log an analytics event that we were asked to rate this app
	        AnalyticsLogger.otherEvents("rate_app_pop_up", Top10Session.getAppPackageName());

	        // show dialog asking them to rate the app
	        layoutMap = (Top10Session.getDevice_layout() == 0 ? phoneMap : originalMap);
	        
	        // A local final dialog, so each listener closes the instance it was attached to.
	        final Dialog dialog = new Dialog(activity, R.style.popup);
	        dialog.setContentView((Integer) layoutMap.get("rateapp"));
	        
	        Button buttonReport = (Button) dialog.findViewById((Integer) layoutMap.get("rate_app_button"));
	        buttonReport.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // log rate app button press event
	                AnalyticsLogger.otherEvents("tap_to_rate_app_from_pop_up", Top10Session.getAppPackageName());
	
					// mark in preferences that we have rated this, so that we do not ask again
					DataUtil.putBoolean(activity, "DisplayedRateMessage", true);
	
					// open up the app's marketplace url
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(Top10Session.getMarketUrl()));
					activity.startActivity(intent);
					// The store is opened before dismissing and finishing the activity.
					dialog.dismiss();
					if (finishActivity) activity.finish();
	            }
	        });
	
	        Button buttonCancel = (Button) dialog.findViewById((Integer) layoutMap.get("rate_later_button"));
	        buttonCancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					// dismiss and continue without rating
					AnalyticsLogger.otherEvents("dismiss_rate_app_pop_up", Top10Session.getAppPackageName());
	            	dialog.dismiss();
					if (finishActivity) activity.finish();
	            }
	        });
	        
			dialog.show();
		}
	}
	
	/**
	 * Reads the flag written by the rate button.
	 */
	public static boolean wasAppRated(Activity activity) {
		return DataUtil.getBoolean(activity, "DisplayedRateMessage");
	}
}
