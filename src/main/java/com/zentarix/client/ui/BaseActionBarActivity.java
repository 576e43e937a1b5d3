/*
 * Base action-bar activity that opens a Flurry session in onStart and logs "open_" plus the
 * runtime class name, then closes the session in onStop.
 */
package com.zentarix.client.ui;

import android.support.v7.app.ActionBarActivity;

import com.zentarix.client.utility.Utils;

public class BaseActionBarActivity extends ActionBarActivity {
	@Override
	protected void onStart() {
		Utils.startFlurrySession(this);
		String className = getClass().getSimpleName();
		Utils.tryLogFlurryEvent(this, "open_"+className);
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Utils.stopFlurrySession(this);
	}
}
