/*
 * Shows a popup offering to open the store page for this app. The layout and button ids come from
 * the phone or tablet map. Opening the popup, tapping the open button and tapping the decline
 * button each log their own analytics event. Either button dismisses the popup, and only the first
 * one starts the store view.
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

public class InstallMoreApps {
	/**
	 * Each call replaces this field. Both listeners dismiss the dialog they belong to.
	 */
	public static Dialog dialog;
	/**
	 * Set on each call to phoneMap or originalMap according to the device layout.
	 */
	private static HashMap layoutMap;
	
	private final static HashMap<String, Integer> phoneMap = new HashMap<String, Integer>();
	static {
		phoneMap.put("installmoreapps", R.layout.installmoreapps_phone);
		phoneMap.put("install_more_apps_button", R.id.install_more_apps_button_phone);
		phoneMap.put("install_no_thanks_button", R.id.install_no_thanks_button_phone);
	}
	
	private final static HashMap<String, Integer> originalMap = new HashMap<String, Integer>();
	static {
		originalMap.put("installmoreapps", R.layout.installmoreapps);
		originalMap.put("install_more_apps_button", R.id.install_more_apps_button);
		originalMap.put("install_no_thanks_button", R.id.install_no_thanks_button);
	}
	
	public static void showDialog(final Activity activity) {
        layoutMap = (Top10Session.getDevice_layout() == 0 ? phoneMap : originalMap);
        
        // The listeners capture this local dialog, so a later call replacing the static field does
        // not change which dialog they dismiss.
        final Dialog dialog = new Dialog(activity, R.style.popup);
        InstallMoreApps.dialog = dialog;
        dialog.setContentView((Integer) layoutMap.get("installmoreapps"));
        
        // log event
        AnalyticsLogger.otherEvents("install_more_apps_from_notification", Top10Session.getAppPackageName());
        
        Button buttonReport = (Button) dialog.findViewById((Integer) layoutMap.get("install_more_apps_button"));
        buttonReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Dismisses before logging and starting the store view; the activity passed in is
            	// what starts it.
            	dialog.dismiss();

                // log open app button press event
                AnalyticsLogger.otherEvents("open_app_from_install_more_apps_notification", Top10Session.getAppPackageName());
                
				// open up the app's marketplace url
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The target is Top10Session.getMarketUrl(), not a URL built here.
				intent.setData(Uri.parse(Top10Session.getMarketUrl()));
				activity.startActivity(intent);
            }
        });

        Button buttonCancel = (Button) dialog.findViewById((Integer) layoutMap.get("install_no_thanks_button"));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// dismiss without opening the marketplace
				AnalyticsLogger.otherEvents("dismiss_open_app_from_install_more_apps_notification", Top10Session.getAppPackageName());
            	dialog.dismiss();
            }
        });
        
		dialog.show();
	}
}
