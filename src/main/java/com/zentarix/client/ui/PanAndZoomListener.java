package com.zentarix.client.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Pinch-zoom and pan of the video view inside its FrameLayout. The view is resized and moved
 * through its layout params (a SurfaceView does not follow scale and translation), starting from
 * the size and place PlayerController gave it. Zoom runs from 1x to MAX_SCALE around the pinch
 * centre; one finger pans a zoomed picture, which always covers the container. A tap is passed to
 * PlayerController.clickPlayer, as a tap on the player layout would be.
 */
public class PanAndZoomListener implements View.OnTouchListener {

    private static final float MAX_SCALE = 4.0f;

    private final FrameLayout mContainer;
    private final View mView;
    private final PlayerController mPlayer;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mTapDetector;
    private final int mBaseWidth;
    private final int mBaseHeight;
    private final int[] mContainerLocation = new int[2];

    private float mScale = 1.0f;
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private float mLastX;
    private float mLastY;
    private int mPanPointerId = -1;

    public PanAndZoomListener(FrameLayout container, View view, PlayerController player) {
        mContainer = container;
        mView = view;
        mPlayer = player;
        mBaseWidth = view.getLayoutParams().width;
        mBaseHeight = view.getLayoutParams().height;

        mScaleDetector = new ScaleGestureDetector(player, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                // The content point under the pinch centre stays under it.
                float k = scale / mScale;
                mOffsetX = detector.getFocusX() - (detector.getFocusX() - mOffsetX) * k;
                mOffsetY = detector.getFocusY() - (detector.getFocusY() - mOffsetY) * k;
                mScale = scale;
                apply();
                return true;
            }
        });
        mTapDetector = new GestureDetector(player, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mPlayer.clickPlayer();
                return true;
            }
        });
    }

    /**
     * Events come in the view's own coordinates, and the view moves while it is dragged, so they
     * are shifted to the container's fixed coordinates first.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MotionEvent ev = MotionEvent.obtain(event);
        mContainer.getLocationOnScreen(mContainerLocation);
        ev.offsetLocation(event.getRawX() - event.getX() - mContainerLocation[0],
                event.getRawY() - event.getY() - mContainerLocation[1]);

        mTapDetector.onTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPan(ev, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops the pan; the pinch takes over.
                mPanPointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen continues the pan from where it is.
                if (ev.getPointerCount() == 2) {
                    startPan(ev, ev.getActionIndex() == 0 ? 1 : 0);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = mPanPointerId == -1 ? -1 : ev.findPointerIndex(mPanPointerId);
                if (index != -1 && !mScaleDetector.isInProgress()) {
                    float x = ev.getX(index);
                    float y = ev.getY(index);
                    if (mScale > 1.0f) {
                        mOffsetX += x - mLastX;
                        mOffsetY += y - mLastY;
                        apply();
                    }
                    mLastX = x;
                    mLastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPanPointerId = -1;
                break;
        }
        ev.recycle();
        return true;
    }

    private void startPan(MotionEvent ev, int index) {
        mPanPointerId = ev.getPointerId(index);
        mLastX = ev.getX(index);
        mLastY = ev.getY(index);
    }

    /**
     * Keeps the picture over the whole container: an edge never comes inside it. At 1x the view
     * goes back to where PlayerController placed it.
     */
    private static float clampOffset(float offset, int size, int containerSize) {
        if (size <= containerSize) {
            return 0;
        }
        return Math.max(containerSize - size, Math.min(0, offset));
    }

    private void apply() {
        int width = Math.round(mBaseWidth * mScale);
        int height = Math.round(mBaseHeight * mScale);
        if (mScale <= 1.0f) {
            mOffsetX = 0;
            mOffsetY = 0;
        }
        mOffsetX = clampOffset(mOffsetX, width, mContainer.getWidth());
        mOffsetY = clampOffset(mOffsetY, height, mContainer.getHeight());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = Math.round(mOffsetX);
        lp.topMargin = Math.round(mOffsetY);
        mView.setLayoutParams(lp);
    }
}
