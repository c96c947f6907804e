/*
 * Activity that shows the help layout without a title bar.
 */
package com.tortaro.opencv.speeddraw;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows the help screen.
 */
public class HelpActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
	}
}
