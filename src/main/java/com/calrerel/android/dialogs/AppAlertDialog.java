package com.calrerel.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A plain alert with one button, which dismisses it and, with finishActivity, finishes the activity.
 */
public class AppAlertDialog {
	public static void showAlertDialog(final Activity activity, String title, String message, String button,
			final boolean finishActivity) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finishActivity) {
							activity.finish();
						}
					}
				}).show();
	}
}
