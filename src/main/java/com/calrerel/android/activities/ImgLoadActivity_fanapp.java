package com.calrerel.android.activities;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.calrerel.android.R;

/**
 * Registers the two welcome images and rotates through them on a background thread.
 */
@SuppressWarnings("unused")
public class ImgLoadActivity_fanapp extends ImgLoadActivityBase {
	
	private static final String TAG = "welcome_fan";
	
    @Override
	protected void startWelcomeScreens(Activity myActivity, Handler myViewSwitcherHandler, ImageView welcomeView) {
		
		mainActivity = myActivity;
		viewSwitcherHandler = myViewSwitcherHandler;
		loadImgView = welcomeView;				
		
		// Set the first screen to show
		Message msg = Message.obtain();
		// START is sent before the thread begins, so the brand screen comes first.
		msg.arg1 = WelcomeScreen.START.ordinal();
		viewSwitcherHandler.sendMessage(msg);		
				
		// Only screens with an entry here are shown, in enum order.
		screenMap.put(WelcomeScreen.WELCOME2.ordinal(), R.drawable.welcome_fanapp2);		
		screenMap.put(WelcomeScreen.WELCOME3.ordinal(), R.drawable.welcome_fanapp3);

		// rotate through the welcome screens on a background thread
		new Thread(new Runnable(){

			public void rotateScreen(int screen, int millisec){
				if (viewSwitcherHandler != null) {				
					screenShown = false;
					Message msg = Message.obtain();
					msg.arg1 = screenMap.get(screen);
					viewSwitcherHandler.sendMessage(msg);
					
					// Wait while screen is loading (screenShown set to true).
					while (!screenShown && loadMillisec < 15000) {
					    try {
					    	Thread.sleep(100);
							loadMillisec += 100;							
					    } catch(InterruptedException ex) {}
					}	
					
		    		// Wait a set amount of time before rotating to next screen
					try {						
						// With millisec = 2000, each screen stays about 1900 ms after it is shown.
						Thread.sleep(millisec - 100);
						loadMillisec += millisec - 100;
					} catch(InterruptedException ex) {}
				}
			}
			
			public void run() {
				// Keep initial startup image with brand being displayed before transitioning to next screen				
				try {
					Thread.sleep(2000);
					loadMillisec += 2000;
				} catch(InterruptedException ex) {}
				
				// display the welcome screens
				for (WelcomeScreen screen : WelcomeScreen.values()) {
					if (screenMap.containsKey(screen.ordinal())) {
						rotateScreen(screen.ordinal(), 2000);
					}
				}
								
				// finish...
				Message msg = Message.obtain();
				msg.arg1 = WelcomeScreen.FINISH.ordinal();
				
				if (viewSwitcherHandler != null) {			
					viewSwitcherHandler.sendMessage(msg);
				}		
			}
		}).start();
	}
}
