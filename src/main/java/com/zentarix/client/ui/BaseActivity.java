/*
 * Plain activity base: opens a Flurry session and logs "open_" plus the runtime class name on
 * start, then closes it on stop.
 */
package com.zentarix.client.ui;

import android.app.Activity;

import com.zentarix.client.utility.Utils;

public class BaseActivity extends Activity {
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
