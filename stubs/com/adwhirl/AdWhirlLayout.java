/*
 * Stand-in for the AdWhirl ad SDK, which cannot be had here: the ad slot shows a plain "Ad" text.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class AdWhirlLayout extends TextView {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		setText("Ad");
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
	}
}
