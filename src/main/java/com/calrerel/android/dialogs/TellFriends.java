/*
 * Shows a popup inviting the user to share the app, in a phone or tablet layout picked by the
 * session's device layout, and builds the share intent. Both buttons log an analytics event,
 * dismiss the popup and, when finishActivity is true, finish the calling activity. Only the
 * tell-now button first opens a chooser with a plain-text message carrying the app name as subject
 * and its description plus store link as body. The most recently shown dialog is kept in the
 * static dialog field.
 */
package com.calrerel.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.common.AnalyticsLogger;

import java.util.HashMap;

public class TellFriends {
	public static Dialog dialog;
	private static HashMap layoutMap;
    private static final HashMap<String, Integer> phoneMap = new HashMap();
    private static final HashMap<String, Integer> originalMap;

	static {
        phoneMap.put("tellfriends", R.layout.tellfriends_phone);
        phoneMap.put("tell_friends_now_button", R.id.tell_friends_now_button_phone);
        phoneMap.put("share_later_button", R.id.share_later_button_phone);

        originalMap = new HashMap();
        originalMap.put("tellfriends", R.layout.tellfriends);
        originalMap.put("tell_friends_now_button", R.id.tell_friends_now_button);
        originalMap.put("share_later_button", R.id.share_later_button);
	}

	public static void showDialog (final Activity activity, final boolean finishActivity) {
		// Layout 0 is the phone layout
		layoutMap = (Top10Session.getDevice_layout() == 0 ? phoneMap : originalMap);
		// The listeners capture this final local, so each one dismisses its own dialog even if a
		// later call replaces the static field.
		final Dialog dialog = new Dialog(activity, R.style.popup);
		TellFriends.dialog = dialog;

		dialog.setContentView((Integer)layoutMap.get("tellfriends"));
        AnalyticsLogger.otherEvents("tell_friends_pop_up" , Top10Session.getAppPackageName());
		
		Button tellFriendsButton = (Button)dialog.findViewById((Integer)layoutMap.get("tell_friends_now_button"));
		tellFriendsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.otherEvents("tap_to_tell_friends_from_pop_up" , Top10Session.getAppPackageName());
				dialog.dismiss();
				// Sharing is started before the activity is finished, while it can still launch
				// another activity.
				sendEmail(activity);
				// With finishActivity false the user stays on the calling activity after either
				// button.
				if (finishActivity) {
					activity.finish();
				}
			}
		});
		
		Button shareLaterButton = (Button)dialog.findViewById((Integer)layoutMap.get("share_later_button"));
		shareLaterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.otherEvents("dismiss_tell_friends_pop_up" , Top10Session.getAppPackageName());
				dialog.dismiss();
				if (finishActivity) {
					activity.finish();
				}
			}
		});
		
		dialog.show();
	}
	
	public static void sendEmail(final Activity activity) {
		// ACTION_SEND with type text/plain can be handled by any app that accepts shared text, not
		// only email apps; the chooser lists them under the given title.
		Intent i = new Intent(Intent.ACTION_SEND);
	    i.setType("text/plain");
	    i.putExtra(Intent.EXTRA_EMAIL, "");
	    i.putExtra(Intent.EXTRA_SUBJECT, Top10Session.getAppName());
	    // The body is the description, a blank line, then the store link.
	    i.putExtra(Intent.EXTRA_TEXT,  Top10Session.getAppDescription() + "\n\n" + Top10Session.getMarketUrl());
	    try {
	        activity.startActivity(Intent.createChooser(i, "Tell your friends..."));
	    } catch (ActivityNotFoundException ex) {
	        Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	    }
	}
}
