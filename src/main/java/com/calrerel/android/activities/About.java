/*
 * Shows an about screen that slides in from the left, fills in the publisher text, and offers two
 * buttons: one opens the publisher's listings and one loads a license page into an embedded web
 * view. The layout and all view ids come from one of two static name-to-id maps, chosen by the
 * device layout setting, so every lookup goes through layoutMap. The back key, the back button and
 * the three filler areas each post to backHandler, which slides the main panel out. The activity
 * finishes itself from onAnimationEnd once that slide-out completes.
 */
package com.calrerel.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrerel.android.AppConstants;
import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.dialogs.AppAlertDialog;
import com.calrerel.common.AnalyticsLogger;
import com.calrerel.common.DeviceUtils;
import com.calrerel.common.util.ContentUtil;
import com.calrerel.common.util.MemoryUtil;

import java.util.HashMap;

public class About extends Activity implements Animation.AnimationListener {
	private static final String		TAG				= "About";
	/**
	 * Set in onCreate to phoneMap when the device layout is 0 and to originalMap otherwise, and
	 * cleared in onDestroy.
	 */
	private HashMap			layoutMap;
	/**
	 * Static, so it is shared by every instance; each onCreate reassigns it and onDestroy sets it
	 * to null.
	 */
	private static Top10Session		session;
	/**
	 * Lets the anonymous listeners and the handler reach this activity, and serves as the listener
	 * for the slide-out animation.
	 */
	private About			about;
	private static final int		animDuration	= AppConstants.ANIMATION_DURATION;

	/**
	 * Both maps use the same logical keys, but only phoneMap has "about_back_round", so looking
	 * that key up in originalMap yields null.
	 */
	private static final HashMap<String, Integer>	phoneMap	= new HashMap<String, Integer>();
	private static final HashMap<String, Integer>	originalMap	= new HashMap<String, Integer>();
	static {
		// PHONE
		phoneMap.put("about", R.layout.about_phone);
		phoneMap.put("about_text", R.id.about_text_phone);
		phoneMap.put("license_view", R.id.license_view_phone);
		phoneMap.put("about_see_all_apps", R.id.about_see_all_apps_phone);
		phoneMap.put("about_view_license", R.id.about_view_license_phone);
		phoneMap.put("about_back", R.id.about_back_phone);
		phoneMap.put("about_back_round", R.id.about_button_back_round_phone);
		phoneMap.put("about_top", R.id.about_top_phone);
		phoneMap.put("about_right", R.id.about_right_phone);
		phoneMap.put("about_bottom", R.id.about_bottom_phone);
		phoneMap.put("about_main", R.id.about_main_phone);

		// ORIGINAL
		originalMap.put("about", R.layout.about);
		originalMap.put("about_text", R.id.about_text);
		originalMap.put("license_view", R.id.license_view);
		originalMap.put("about_see_all_apps", R.id.about_see_all_apps);
		originalMap.put("about_view_license", R.id.about_view_license);
		originalMap.put("about_back", R.id.about_back);
		originalMap.put("about_top", R.id.about_top);
		originalMap.put("about_right", R.id.about_right);
		originalMap.put("about_bottom", R.id.about_bottom);
		originalMap.put("about_main", R.id.about_main);
	}

	/**
	 * The layout resource passed to setContentView.
	 */
	private int		aboutViewId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate: ");
		super.onCreate(savedInstanceState);
		this.about = this;
		session = (Top10Session) this.getApplicationContext();
		layoutMap = (Top10Session.getDevice_layout() == 0) ? phoneMap : originalMap;

		// setting content view
		if (Top10Session.getAppType() == ContentUtil.AppType.FAN && Top10Session.getDevice_width() > 1000) {
			// FAN apps on screens wider than 1000 get their own layout, but their views are still
			// found through the ids in layoutMap.
			aboutViewId = R.layout.about_fanapp_phone;
		} else {
			aboutViewId = (Integer) layoutMap.get("about");
		}
		setContentView(aboutViewId);

		String about_text_suffix = getString(R.string.about_text_suffix);
		// With publisher "Acme", the text is "At Acme" followed by the suffix string, with no
		// space added between them.
		String about_text = "At " + session.getAppContent().getPublisher() + about_text_suffix;
		TextView textView = (TextView) findViewById((Integer) layoutMap.get("about_text"));
		textView.setText(about_text);

		WebView licenseView = (WebView) findViewById((Integer) layoutMap.get("license_view"));
		// Stays hidden until the license button loads a page into it.
		licenseView.setVisibility(View.GONE);

		Button seeAllAppsButton = (Button) findViewById((Integer) layoutMap.get("about_see_all_apps"));
		seeAllAppsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = about.getApplicationContext();
				// The alert shows only when neither a wifi nor a mobile connection is reported.
				if (!DeviceUtils.haveWifiConnection(context) && !DeviceUtils.haveMobileConnection(context)) {
					AppAlertDialog.showAlertDialog(about, "Uh-Oh", "To use this feature you must be connected to the internet.", "Close", false);
				} else {
					AnalyticsLogger.otherEvents("tap_to_view_publisher_listings_from_about", session.getAppPackageName());

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(session.getPublisherSearchUrl()));
					// Required because the activity is started from the application context rather
					// than from an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					session.startActivity(intent);
				}
			}
		});

		Button licenseViewButton = (Button) findViewById((Integer) layoutMap.get("about_view_license"));
		licenseViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reassigns the static session from the application context before it is used
				// here.
				session = (Top10Session) about.getApplicationContext();
				Context context = about.getApplicationContext();
				if (!DeviceUtils.haveWifiConnection(context) && !DeviceUtils.haveMobileConnection(context)) {
					AppAlertDialog.showAlertDialog(about, "Uh-Oh", "To use this feature you must be connected to the internet.", "Close", false);
				} else {
					AnalyticsLogger.logLicense(session.getAppPackageName());
					String url;
					WebView licenseView = (WebView) about.findViewById((Integer) layoutMap.get("license_view"));
					url = session.getAppContent().getLicenseUrl();
					// Used when the app content supplies no license URL.
					if (url == null) {
						url = "http://www.calrerel.com/tos";
					}
					licenseView.loadUrl(url);
					licenseView.setVisibility(View.VISIBLE);
				}
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				// The message carries no data; its arrival alone starts the slide-out.
				backHandler.sendEmptyMessage(0);
			}
		};

		Button backButton;

		// check if FAN and phone layout
		if (Top10Session.getDevice_layout() == 0 && Top10Session.getAppType() == ContentUtil.AppType.FAN) {
			// The round back button is chosen only for the phone layout with a FAN app, which is
			// the case where phoneMap, the only map with this key, is in use.
			backButton = (Button) findViewById((Integer) layoutMap.get("about_back_round"));
		} else {
			backButton = (Button) findViewById((Integer) layoutMap.get("about_back"));
		}

		backButton.setHapticFeedbackEnabled(true);
		backButton.setOnClickListener(listener);

		// A tap on any filler area around the panel closes the screen the same way the back button
		// does.
		LinearLayout topFiller = (LinearLayout) findViewById((Integer) layoutMap.get("about_top"));
		topFiller.setOnClickListener(listener);

		LinearLayout rightFiller = (LinearLayout) findViewById((Integer) layoutMap.get("about_right"));
		rightFiller.setOnClickListener(listener);

		LinearLayout bottomFiller = (LinearLayout) findViewById((Integer) layoutMap.get("about_bottom"));
		bottomFiller.setOnClickListener(listener);

		// Slides the panel from one full width to its left into its own position over
		// animDuration.
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		ta.setDuration(animDuration);

		LinearLayout ll = (LinearLayout) findViewById((Integer) layoutMap.get("about_main"));
		ll.startAnimation(ta);

		// FAN on a narrow screen: show the back button without fading
		if (Top10Session.getAppType() == ContentUtil.AppType.FAN && Top10Session.getDevice_width() <= 1000) {
			// FAN app on a screen 1000 wide or narrower: the back button appears at once.
			backButton.setVisibility(Button.VISIBLE);

			// not FAN: show the back button with a fade-in
		} else if (Top10Session.getAppType() != ContentUtil.AppType.FAN || Top10Session.getDevice_width() <= 1000) {
			// Because the first branch already took FAN apps on narrow screens, only non-FAN apps
			// reach this branch. FAN apps wider than 1000 skip both branches and keep the
			// visibility the layout sets.
			backButton.setVisibility(Button.VISIBLE);

			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			// The fade runs for 1600 ms, independent of animDuration.
			animation.setDuration(1600);
			backButton.startAnimation(animation);
		}
	}

	public void onDestroy() {
		// Drawables are unbound while the view tree can still be reached, before the references
		// below are dropped.
		MemoryUtil.unbindDrawables(findViewById(android.R.id.content));
		layoutMap = null;
		about = null;
		session = null;
		super.onDestroy();
	}

	/**
	 * Every close path runs through here, so the slide-out always happens before the activity
	 * finishes.
	 */
	private final Handler	backHandler	= new Handler() {
											@Override
											public void handleMessage(Message msg) {
												// Non-FAN apps hide the back button at once; FAN
												// apps leave it as it is.
												if (Top10Session.getAppType() != ContentUtil.AppType.FAN) {
													((Button) findViewById((Integer) layoutMap.get("about_back"))).setVisibility(Button.INVISIBLE);
												}
												TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
														Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f,
														Animation.RELATIVE_TO_SELF, 0.0f);

												// The slide-out is about two thirds as long as the
												// slide-in; an animDuration of 1000 gives 670 ms.
												ta.setDuration((int) (animDuration * .67f));
												// Registering the activity as the listener means
												// onAnimationEnd below calls finish.
												ta.setAnimationListener(about);

												LinearLayout ll = (LinearLayout) findViewById((Integer) layoutMap.get("about_main"));
												ll.startAnimation(ta);
											}
										};

	/**
	 * The back key plays the slide-out animation instead of finishing the activity at once.
	 */
	public void onBackPressed() {
		backHandler.sendEmptyMessage(0);
	}

	/**
	 * Without fillAfter, the panel would be drawn back at its start position once the animation
	 * ends, so it is hidden before finish.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		((LinearLayout) findViewById((Integer) layoutMap.get("about_main"))).setVisibility(View.INVISIBLE);
		finish();
	}

	/**
	 * Only the end of the animation matters here.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Nothing needs to happen when the animation starts.
	 */
	@Override
	public void onAnimationStart(Animation animation) {

	}
}
