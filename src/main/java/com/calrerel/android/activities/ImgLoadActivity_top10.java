package com.calrerel.android.activities;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;

/**
 * Runs the welcome-screen sequence on a background thread and sends one message per step to the
 * view-switcher handler, ending with FINISH.
 */
public class ImgLoadActivity_top10 extends ImgLoadActivityBase {
	private static final String TAG = "welcome_top10";

	@Override
	protected void startWelcomeScreens(Activity myActivity, Handler myViewSwitcherHandler, ImageView welcomeView) {
		// These fields are set before the thread starts, because the thread reads them.
		mainActivity = myActivity;
		viewSwitcherHandler = myViewSwitcherHandler;
		loadImgView = welcomeView;

		// start droid screen first
		Message message = Message.obtain();
		message.arg1 = WelcomeScreen.START.ordinal();
		viewSwitcherHandler.sendMessage(message);

		// setup Welcome Screen Sequence:

		screenMap.put(WelcomeScreen.WELCOME2.ordinal(), R.drawable.welcome2);
		screenMap.put(WelcomeScreen.WELCOME3.ordinal(), R.drawable.welcome3);

		screenMap.put(WelcomeScreen.WELCOME4.ordinal(), R.drawable.welcome4);
		screenMap.put(WelcomeScreen.WELCOME5.ordinal(), R.drawable.welcome5);

		screenMap.put(WelcomeScreen.WELCOME6.ordinal(), R.drawable.welcome6);
		screenMap.put(WelcomeScreen.WELCOME7.ordinal(), R.drawable.welcome7);
		screenMap.put(WelcomeScreen.WELCOME7_5.ordinal(), R.drawable.welcome7_5);

		screenMap.put(WelcomeScreen.WELCOME8.ordinal(), R.drawable.welcome8);

		screenMap.put(WelcomeScreen.WELCOME8_5.ordinal(), R.drawable.welcome8_5);

		screenMap.put(WelcomeScreen.WELCOME9.ordinal(), R.drawable.welcome9);

		screenMap.put(WelcomeScreen.WELCOMEFULL.ordinal(), R.drawable.welcome_full);

		// Thread rotating the welcome screens
		new Thread(new Runnable() {

			// Shows one mapped screen, waits for the receiver to acknowledge it, then holds it for
			// millisec - 100 ms more. millisec must be at least 100, because Thread.sleep rejects a
			// negative time.
			public void rotateScreen(int screen, int millisec) {
				if (viewSwitcherHandler != null) {
					// Reset before sending, so that only an acknowledgement for this screen ends
					// the wait below.
					screenShown = false;
					if (CURRENT_API_VERSION == 8 && (screen > 2 && screen < 8)) {
						// on API 8, screens with ordinals 3 to 7 are skipped
					} else {
						Message message = Message.obtain();
						message.arg1 = screenMap.get(screen);
						viewSwitcherHandler.sendMessage(message);

						// the receiver sends back a message to let us know that it's
						// finished. If it doesn't send that message to us within 15 secs
						// then give up and continue.
						while (screenShown == false && loadMillisec < 15 * 1000) {
							try {
								Thread.sleep(100);
								loadMillisec += 100;
							} catch (InterruptedException ie) {
							}
						}

						// Keep the image displayed a while longer
						try {
							// For example, millisec = 600 holds the screen 500 ms more and
							// millisec = 200 holds it 100 ms more.
							Thread.sleep(millisec - 100);
							loadMillisec += (millisec - 100);
						} catch (InterruptedException ie) {
						}

					}

				}
			}

			@Override
			public void run() {
				// display next until All information is fetched or 15 seconds have passed.

				try {
					// The initial pause also counts against the 15-second budget.
					Thread.sleep(600);

					loadMillisec += 600;
				} catch (InterruptedException ie) {
				}

				// show every screen before WELCOME8, shorter if the images are already loaded
				for (WelcomeScreen welcomeScreen : WelcomeScreen.values()) {
					// This relies on the enum's declaration order: only screens declared before
					// WELCOME8 are shown here.
					if (welcomeScreen.ordinal() == WelcomeScreen.WELCOME8.ordinal()) {
						break;
					}
					if (screenMap.containsKey(welcomeScreen.ordinal()) == true) {
						rotateScreen(welcomeScreen.ordinal(), Top10Session.isImage_load_complete() ? 200 : 600);
					}
				}

				if (Top10Session.isImage_load_complete() == false) {
					for (WelcomeScreen welcomeScreen : WelcomeScreen.values()) {
						if (welcomeScreen.ordinal() == WelcomeScreen.WELCOME8.ordinal()
								|| welcomeScreen.ordinal() == WelcomeScreen.WELCOME8_5.ordinal()
								|| welcomeScreen.ordinal() == WelcomeScreen.WELCOMEFULL.ordinal()) {

							// Each of these screens is shown for 2.5 s, in enum order.
							rotateScreen(welcomeScreen.ordinal(), 2500);
						} else if (welcomeScreen.ordinal() == WelcomeScreen.WELCOME9.ordinal()) {

							Message message = Message.obtain();
							// Unlike rotateScreen, this arg1 is the ordinal itself, as with START
							// and FINISH.
							message.arg1 = WelcomeScreen.WELCOME9.ordinal();
							if (viewSwitcherHandler != null) {
								viewSwitcherHandler.sendMessage(message);
							}

							// wait until the images are loaded, giving up after 15 secs in total

							while (Top10Session.isImage_load_complete() == false && loadMillisec < 15 * 1000) {
								try {
									Thread.sleep(500);
									loadMillisec += 500;
								} catch (InterruptedException ie) {
								}
							}
						}
					}
				}

				Message message = Message.obtain();
				message.arg1 = WelcomeScreen.FINISH.ordinal();
				if (viewSwitcherHandler != null) {
					viewSwitcherHandler.sendMessage(message);
				}

			}
		}).start();

	}
}
