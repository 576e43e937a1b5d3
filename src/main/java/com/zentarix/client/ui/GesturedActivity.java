package com.zentarix.client.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tracking activity that turns flings anywhere on its window into swipe callbacks. Every touch is
 * seen here before the views get it, so views with their own click listeners do not hide a swipe.
 * A fling counts only if it is long and fast enough; the longer axis picks the direction.
 */
public abstract class GesturedActivity extends TrackingActivity {

	private static final int SWIPE_MIN_DISTANCE_DP = 50;

	private GestureDetector mGestureDetector;
	private float mSwipeMinDistance;
	private float mSwipeMinVelocity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSwipeMinDistance = SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density;
		mSwipeMinVelocity = ViewConfiguration.get(this).getScaledMinimumFlingVelocity();
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The down event can be missing when the gesture started before the window saw it.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				if (Math.abs(dx) > Math.abs(dy)) {
					if (Math.abs(dx) > mSwipeMinDistance && Math.abs(velocityX) > mSwipeMinVelocity) {
						if (dx > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
						return true;
					}
				} else if (Math.abs(dy) > mSwipeMinDistance && Math.abs(velocityY) > mSwipeMinVelocity) {
					if (dy > 0) {
						onSwipeBottom();
					} else {
						onSwipeTop();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public abstract void onSwipeRight();

	public abstract void onSwipeLeft();

	public abstract void onSwipeTop();

	public abstract void onSwipeBottom();
}
