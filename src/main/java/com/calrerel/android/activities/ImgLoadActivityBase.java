package com.calrerel.android.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Base of the welcome-screen sequences shown while the first content loads. A subclass sends one
 * message per screen to the view-switcher handler, which sets screenShown once it has shown it.
 */
public abstract class ImgLoadActivityBase {
	/** Messages carry START and FINISH (and WELCOME9) as their ordinal, other screens as a drawable. */
	public enum WelcomeScreen {
		START, WELCOME2, WELCOME3, WELCOME4, WELCOME5, WELCOME6, WELCOME7, WELCOME7_5, WELCOME8, WELCOME8_5, WELCOME9,
		WELCOMEFULL, FINISH
	}

	protected static final int CURRENT_API_VERSION = Build.VERSION.SDK_INT;

	protected Activity mainActivity;
	protected Handler viewSwitcherHandler;
	protected ImageView loadImgView;
	/** Screen ordinal to drawable id. */
	protected final HashMap<Integer, Integer> screenMap = new HashMap<Integer, Integer>();
	public volatile boolean screenShown;
	/** Time the sequence has taken, in milliseconds. */
	protected volatile int loadMillisec;

	public void setMainActivity(Activity activity) {
		mainActivity = activity;
	}

	public void setViewSwitcherHandler(Handler handler) {
		viewSwitcherHandler = handler;
	}

	protected abstract void startWelcomeScreens(Activity myActivity, Handler myViewSwitcherHandler, ImageView welcomeView);
}
