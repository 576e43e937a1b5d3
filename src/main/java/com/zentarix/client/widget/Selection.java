/*
 * Draws a movable, resizable rectangle over the view and dims everything outside it: a one-finger
 * drag moves it, and a horizontal pinch or zoomIn/zoomOut grows or shrinks it. The two corners are
 * kept in mSelectionPoint1/2 as fractions of the view size. Each gesture or zoom call goes through
 * the anonymous SelectionActionHandler, which shifts the corners, clamps them in correctSelection,
 * converts them to pixel rectangles in calculateSelectionRect and invalidates. onTouchEvent hands
 * events to a GestureDetector or a ScaleGestureDetector, whose listeners pass pixel deltas to that
 * handler and switch the active mode. Conversions divide by mWidth and mHeight, so onSizeChanged
 * must run before any gesture or zoom call.
 */
package com.zentarix.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zentarix.client.utility.Logger;

/**
 * Поле с возможностью выбора прямоугольной области
 */
public class Selection extends View {
    /**
     * Size limits for the selection, as fractions of the view's width and height; correctSelection
     * enforces them by moving only the second corner.
     */
    private final float MinSelectionRectWidth = 0.07f;
    private final float MinSelectionRectHeight = 0.07f;
    private final float MaxSelectionRectWidth = 0.98f;
    private final float MaxSelectionRectHeight = 0.98f;
    private final Logger mLog = Logger.getLogger(Selection.class);
    private Paint mPaintRect;
    private Paint mPaintFill;
    /**
     * Corner 1 is meant to be top-left and corner 2 bottom-right, both as 0..1 fractions, so the
     * selection keeps its proportions when the view is resized.
     */
    private PointF mSelectionPoint1;
    private PointF mSelectionPoint2;
    private Rect mSelectionRect;
    /**
     * The four rectangles around the selection, filled with the translucent paint to dim
     * everything outside it.
     */
    private Rect mLeftRect;
    private Rect mRightRect;
    private Rect mTopRect;
    private Rect mBottomRect;
    private GestureDetector mSwipeDetector;
    private ScaleGestureDetector mScaleDetector;
    private int mWidth;
    private int mHeight;
    private SelectionActionHandler mActionHandler;

    public Selection(Context context) {
        super(context);
        init(context);
    }

    public Selection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Grows the selection by 10 px on each side horizontally, using the same fraction of the width
     * vertically; on a 500 px wide view each corner moves 0.02 outward.
     */
    public void zoomIn() {
        mActionHandler.onScaling(mWidth / 2, 10);
    }

    public void zoomOut() {
        mActionHandler.onScaling(mWidth / 2, -10);
    }

    /**
     * Corners are reported as truncated whole percentages, e.g. 0.256 gives 25.
     */
    public int x1() {
        return (int) (mSelectionPoint1.x * 100);
    }

    public int y1() {
        return (int) (mSelectionPoint1.y * 100);
    }

    public int x2() {
        return (int) (mSelectionPoint2.x * 100);
    }

    public int y2() {
        return (int) (mSelectionPoint2.y * 100);
    }

    private void init(Context context) {
        initPainters();
        /** X & Y values of selection, 0.0f - 1.0f */
        mSelectionPoint1 = new PointF();
        mSelectionPoint2 = new PointF();
        /** Selection rect for drawing */
        mSelectionRect = new Rect();
        mLeftRect = new Rect();
        mRightRect = new Rect();
        mTopRect = new Rect();
        mBottomRect = new Rect();
        // Initial selection covers the middle half of the view in both directions.
        mSelectionPoint1.set(0.25f, 0.25f);
        mSelectionPoint2.set(0.75f, 0.75f);
        mSwipeDetector = new GestureDetector(context, new SwipeGestureListener());
        try {
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        } catch (Exception exc) {
            mLog.warn(exc.getLocalizedMessage());
        }
        // Holds the swipe/scale mode flags, which exclude each other, and applies each delta as
        // shift, clamp, recompute pixel rects, redraw, in that order, so the drawn rectangles
        // always reflect the clamped corners.
        mActionHandler = new SelectionActionHandler() {
            public boolean mSwiping = false;
            public boolean mScaling = false;
            @Override
            public void onSwipingStart() {
                mSwiping = true;
                mScaling = false;
            }

            @Override
            public void onScalingStart() {
                mScaling = true;
                mSwiping = false;
            }

            @Override
            public boolean isSwiping() {
                return mSwiping;
            }

            @Override
            public boolean isScaling() {
                return mScaling;
            }

            @Override
            public void onSwiping(float dx, float dy) {
                float xdiff = xToPercent(dx);
                float ydiff = yToPercent(dy);
                mSelectionPoint1.set(mSelectionPoint1.x + xdiff, mSelectionPoint1.y + ydiff);
                mSelectionPoint2.set(mSelectionPoint2.x + xdiff, mSelectionPoint2.y + ydiff);
                correctSelection();
                calculateSelectionRect();
                invalidate();
            }

            @Override
            public void onScaling(float x0, float dx) {
                float xdiff = xToPercent(dx);
                float ydiff = xdiff;
                mSelectionPoint1.set(mSelectionPoint1.x - xdiff, mSelectionPoint1.y - ydiff);
                mSelectionPoint2.set(mSelectionPoint2.x + xdiff, mSelectionPoint2.y + ydiff);
                correctSelection();
                calculateSelectionRect();
                invalidate();
            }

            @Override
            public void onInteractionFinished() {
                mSwiping = false;
                mScaling = false;
                invalidate();
            }
        };
    }

    private void initPainters() {
        mPaintRect = new Paint();
        mPaintRect.setColor(0xFFFE9A10);
        mPaintRect.setStyle(Paint.Style.STROKE);
        mPaintRect.setStrokeWidth(2);
        mPaintFill = new Paint();
        mPaintFill.setARGB(200, 50, 50, 50);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setStrokeWidth(0);
    }

    private int percentToX(float percent) {
        return (int) (mWidth * percent);
    }

    private int percentToY(float percent) {
        return (int) (mHeight * percent);
    }

    private float xToPercent(int x) {
        return x / (float) mWidth;
    }

    private float xToPercent(float x) {
        return x / (float) mWidth;
    }

    private float yToPercent(int y) {
        return y / (float) mHeight;
    }

    private float yToPercent(float y) {
        return y / (float) mHeight;
    }

    /**
     * The bounds work out to 1 px inside each edge: on a 500 px wide view minX = 1/500 = 0.002 and
     * maxX = 499/500 = 0.998. The size is clamped first by moving corner 2, then the whole
     * rectangle is translated back inside the bounds with its clamped width and height kept.
     */
    void correctSelection() {
        float minX = xToPercent(percentToX(0.0f) + 1);
        float minY = yToPercent(percentToY(0.0f) + 1);
        float maxX = xToPercent(percentToX(1.0f) - 1);
        float maxY = yToPercent(percentToY(1.0f) - 1);
        float w = mSelectionPoint2.x - mSelectionPoint1.x;
        float h = mSelectionPoint2.y - mSelectionPoint1.y;
        // Keep the selection size within the min/max limits
        if (w < MinSelectionRectWidth) {
            mSelectionPoint2.set(mSelectionPoint1.x + MinSelectionRectWidth, mSelectionPoint2.y);
        } else if (w > MaxSelectionRectWidth) {
            mSelectionPoint2.set(mSelectionPoint1.x + MaxSelectionRectWidth, mSelectionPoint2.y);
        }
        if (h < MinSelectionRectHeight) {
            mSelectionPoint2.set(mSelectionPoint2.x, mSelectionPoint1.y + MinSelectionRectHeight);
        } else if (h > MaxSelectionRectHeight) {
            mSelectionPoint2.set(mSelectionPoint2.x, mSelectionPoint1.y + MaxSelectionRectHeight);
        }
        // Re-measured after the size clamp so the translation below keeps the corrected size.
        w = mSelectionPoint2.x - mSelectionPoint1.x;
        h = mSelectionPoint2.y - mSelectionPoint1.y;
        // Moving point 1 and 2 in parallel if it goes off screen
        if (mSelectionPoint1.x < minX) {
            mSelectionPoint1.set(minX, mSelectionPoint1.y);
            mSelectionPoint2.set(mSelectionPoint1.x + w, mSelectionPoint2.y);
        }
        if (mSelectionPoint1.y < minY) {
            mSelectionPoint1.set(mSelectionPoint1.x, minY);
            mSelectionPoint2.set(mSelectionPoint2.x, mSelectionPoint1.y + h);
        }
        if (mSelectionPoint2.x > maxX) {
            mSelectionPoint2.set(maxX, mSelectionPoint2.y);
            mSelectionPoint1.set(mSelectionPoint2.x - w, mSelectionPoint1.y);
        }
        if (mSelectionPoint2.y > maxY) {
            mSelectionPoint2.set(mSelectionPoint2.x, maxY);
            mSelectionPoint1.set(mSelectionPoint1.x, mSelectionPoint2.y - h);
        }
    }

    /**
     * Fractions are truncated to pixels: on a 400x300 view with corners 0.25 and 0.75 the
     * selection is (100,75,300,225), the left strip (0,0,99,300), the right (301,0,400,300), the
     * top (99,0,301,74) and the bottom (99,226,301,300).
     */
    void calculateSelectionRect() {
        int top = percentToY(mSelectionPoint1.y);
        int left = percentToX(mSelectionPoint1.x);
        int right = percentToX(mSelectionPoint2.x);
        int bottom = percentToY(mSelectionPoint2.y);
        mLog.debug(String.format("mSelectionRect: left=%d, top=%d, right=%d, bottom=%d", left, top, right, bottom));
        mSelectionRect.set(left, top, right, bottom);
        // The 1 px gap between the dimmed strips and the selection leaves room for the outline
        // stroke.
        mLeftRect.set(0, 0, mSelectionRect.left - 1, mHeight);
        mRightRect.set(mSelectionRect.right + 1, 0, mWidth, mHeight);
        mTopRect.set(mSelectionRect.left - 1, 0, mSelectionRect.right + 1, mSelectionRect.top - 1);
        mBottomRect.set(mSelectionRect.left - 1, mSelectionRect.bottom + 1, mSelectionRect.right + 1, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        calculateSelectionRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRectangle(canvas);
        drawFill(canvas);
    }

    private void drawRectangle(Canvas c) {
        c.drawRect(mSelectionRect, mPaintRect);
    }

    private void drawFill(Canvas c) {
        c.drawRect(mLeftRect, mPaintFill);
        c.drawRect(mTopRect, mPaintFill);
        c.drawRect(mBottomRect, mPaintFill);
        c.drawRect(mRightRect, mPaintFill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean eventConsumed = false;
        int actionCode = e.getAction();
        // The swipe listener's onDown returns false, so a down event is never consumed here and
        // always reaches the scale detector.
        if (!mActionHandler.isScaling()) {
            eventConsumed = mSwipeDetector.onTouchEvent(e); // We should have only one event consumed
        }
        if (!eventConsumed) {
            eventConsumed |= mScaleDetector.onTouchEvent(e);
            if (eventConsumed) {
                mLog.debug("consumed Scale");
            }
        } else {
            mLog.debug("consumed Swipe");
        }
        if (actionCode == MotionEvent.ACTION_UP) {
            mActionHandler.onInteractionFinished();
        }
        return eventConsumed;
    }

    private interface SelectionActionHandler {
        boolean isSwiping();

        boolean isScaling();

        void onSwiping(float dx, float dy);

        void onScaling(float x0, float dx);

        void onSwipingStart();

        void onScalingStart();

        void onInteractionFinished();
    }

    /**
     * Turns changes in the horizontal finger span into outward or inward corner movement.
     */
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float mFocusX;
        private float mSpanPrev;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpanX();
            float distance = span - mSpanPrev;
            mSpanPrev = span;
            mActionHandler.onScaling(mFocusX, distance);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mFocusX = detector.getFocusX();
            mSpanPrev = detector.getCurrentSpanX();
            mActionHandler.onScalingStart();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Moves the selection by the finger's own position changes, tracked from onDown, rather than
     * by the detector's distance arguments.
     */
    private class SwipeGestureListener implements GestureDetector.OnGestureListener {
        private float mPrevX;
        private float mPrevY;
        private boolean mIsScroling;

        @Override
        public boolean onDown(MotionEvent e) {
            mPrevX = e.getX();
            mPrevY = e.getY();
            mIsScroling = true;
            mActionHandler.onSwipingStart();
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLog.debug(null);
            mIsScroling = false;
            mActionHandler.onInteractionFinished();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mIsScroling) {
                float dx = e2.getX() - mPrevX;
                float dy = e2.getY() - mPrevY;
                mPrevX = e2.getX();
                mPrevY = e2.getY();
                mActionHandler.onSwiping(dx, dy);
                return true;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }
}
