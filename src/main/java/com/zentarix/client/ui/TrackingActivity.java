/*
 * Base activity without an action bar that hands request tracking to its own RequestsTracker. The
 * tracker gets the activity on resume and pause, after the superclass call. Context storage,
 * removal and Observable updates are passed straight through.
 */
package com.zentarix.client.ui;

import android.os.Bundle;

import java.util.Observable;

abstract class TrackingActivity extends BaseActivity  implements IRequestsTracker  {

	RequestsTracker requestsTracker;

	public TrackingActivity() {
		requestsTracker = new RequestsTracker();
	}

	protected void onResume() {
		super.onResume();
		requestsTracker.resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		requestsTracker.pause(this);
	}

	public void storeRequestContext(Long reqId, Bundle context, InternalRequestFinishListener handler) {
		requestsTracker.storeRequestContext(reqId, context, handler);
	}

	public Bundle removeContextInfo(Long who) {
		return requestsTracker.removeContextInfo(who);
	}

	@Override
	public void update(Observable obj, Object data) {
		requestsTracker.update(obj, data);
	}

}
