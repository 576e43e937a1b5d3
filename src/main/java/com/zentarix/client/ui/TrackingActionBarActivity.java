/*
 * Base action-bar activity that hands all request tracking to the RequestsTracker created with
 * each instance. resume and pause pass the activity to the tracker after the superclass call.
 * Storing and removing context, and Observable updates, go straight to the tracker.
 */
package com.zentarix.client.ui;

import android.os.Bundle;

import java.util.Observable;

public abstract class TrackingActionBarActivity extends BaseActionBarActivity implements IRequestsTracker {
	public TrackingActionBarActivity() {
		requestsTracker = new RequestsTracker();
	}
	RequestsTracker requestsTracker;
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
