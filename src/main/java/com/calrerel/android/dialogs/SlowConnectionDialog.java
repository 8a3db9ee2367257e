/*
 * Shows a popup telling the user the connection is slow, in a phone or tablet layout picked by the
 * session's device layout, and offers a reload. The reload button closes the popup and asks the
 * hosting activity to refresh its data through a new ServerHelper built on the application
 * session. Each call logs an analytics event, builds a fresh dialog and overwrites the shared
 * static dialog field.
 */
package com.calrerel.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.activities.TopTenActivityBase;
import com.calrerel.common.AnalyticsLogger;
import com.calrerel.common.helpers.ServerHelper;

import java.util.HashMap;

public class SlowConnectionDialog {
	public static Dialog dialog;
	private static HashMap layoutMap;
    /**
     * Both maps use the same keys, so the rest of the code looks up layout and view ids by key
     * without branching on the device type again.
     */
    private static final HashMap<String, Integer> phoneMap = new HashMap();
    private static final HashMap<String, Integer> originalMap;

	static {
        phoneMap.put("slowconnection", R.layout.slow_connection_phone);
        phoneMap.put("reload_button", R.id.reload_app_button_phone);

        originalMap = new HashMap();
        originalMap.put("slowconnection", R.layout.slow_connection);
        originalMap.put("reload_button", R.id.reload_app_button);
	}

	public static void showDialog (final Activity activity) {
        AnalyticsLogger.otherEvents("slow_connection_popup" , Top10Session.getAppPackageName());
		
		// Layout 0 is the phone layout
		layoutMap = (Top10Session.getDevice_layout() == 0 ? phoneMap : originalMap);
		dialog = new Dialog(activity, R.style.popup);

		dialog.setContentView((Integer)layoutMap.get("slowconnection"));
		Button reloadButton = (Button)dialog.findViewById((Integer)layoutMap.get("reload_button"));
		reloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The application context must be a Top10Session for this cast to succeed.
				Top10Session session = (Top10Session)activity.getApplicationContext();
				ServerHelper serverHelper = new ServerHelper(session);

                // The caller must pass a TopTenActivityBase, or this click throws
                // ClassCastException.
                TopTenActivityBase theActivity = (TopTenActivityBase) activity;
                Context theContext = activity.getApplicationContext();

				theActivity.refreshData(theContext, serverHelper, false);
			}
		});

		dialog.show();
	}
}
