/*
 * Shows a title-less activity filled by a MainView, and can hand off to another app's activity by
 * explicit component, then close itself.
 */
package com.braronia.dnasdw;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class Main extends Activity {
	MainView			mView;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mView = new MainView(this);

		setContentView(mView);
	}
	
	public void startActivity() {
		Intent intent = new Intent();
		// Explicit package and class name; if no such activity is installed, startActivity throws
		// ActivityNotFoundException.
		intent.setComponent(new ComponentName("net.pelratra.android.ccbokujou", "net.pelratra.android.ccbokujou.Main"));
		startActivity(intent);
		// Closing this activity keeps Back from returning here.
		finish();	
	}

}
