/*
 * Shows a popup whose one button closes it. The layout and button id come from the phone map when
 * Top10Session.getDevice_layout() is 0, and from the tablet map otherwise.
 */
package com.calrerel.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;

import java.util.HashMap;

/**
 * Popup with a single close button. Close dismisses the dialog it belongs to; the static field
 * holds the last one shown.
 */
public class NoConnectionDialog {
	public static Dialog dialog;

	private static HashMap layoutMap;
	
	private final static HashMap<String, Integer> phoneMap = new HashMap<String, Integer>();
	static {
		phoneMap.put("noconnection", R.layout.noconnection_phone);
		phoneMap.put("closebutton", R.id.close_button_phone);
	}
	
	private final static HashMap<String, Integer> originalMap = new HashMap<String, Integer>();
	static {
		originalMap.put("noconnection", R.layout.noconnection);
		originalMap.put("closebutton", R.id.close_button);
	}

	public static void showDialog(final Activity activity) {
        // Set again on each call, so it always matches the current device layout.
        layoutMap = (Top10Session.getDevice_layout() == 0 ? phoneMap : originalMap);
        
        // The click listener captures this local, so it dismisses its own dialog even after
        // another call replaces the static field.
        final Dialog dialog = new Dialog(activity, R.style.popup);
        NoConnectionDialog.dialog = dialog;
        dialog.setContentView((Integer) layoutMap.get("noconnection"));

        Button buttonClick = (Button) dialog.findViewById((Integer) layoutMap.get("closebutton"));
        buttonClick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
        					
		dialog.show();
	}
}
