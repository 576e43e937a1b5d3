/*
 * Shows a draggable selection rectangle over a view and converts it to and from a coarse grid of
 * API coordinates (twelve columns by eight rows). Touches go to a GestureDetector whose listener
 * decides between dragging the nearest corner and moving the whole selection. It then forwards
 * pixel deltas to an action handler, which updates the raw relative points (fractions of view
 * width and height, 0..1). After each change, correctSelection or snapSelectionCornerToGrid
 * derives grid-aligned rounded points from the raw ones, calculateSelectionRect turns those into
 * pixel rectangles, and onDraw paints them. The raw points keep fractional positions so that small
 * moves add up, while the getters and the drawing read only the rounded points.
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
import android.view.View;

import com.zentarix.client.utility.Logger;

import ru.obratec.camera.R;

public class MotionAreaSelection extends View {

    /**
     * Both constructors must run init before anything else touches the points, rectangles or
     * handler, because init is what creates them.
     */
    public MotionAreaSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MotionAreaSelection(Context context) {
        super(context);
        init(context);
    }

    /**
     * Only affects corner rectangles built by later calculateSelectionRect calls; set it before
     * initWithApiCoordinates or layout so the corner marks are computed.
     */
    public void setDrawCorners(boolean f) {
        mDrawCorners = f;
    }

    /**
     * Angle in degrees, used by onDraw to rotate the canvas about the view centre; no redraw is
     * requested here, so the new angle shows on the next invalidate.
     */
    public void setRotation_Manual(float angle) {
        mAngle = angle;
    }


    @Override
    public void setEnabled(boolean enabled) {
        // The stored flag is what onTouchEvent checks; while false, touches are not handled and
        // the selection cannot change.
        mEnabled = enabled;
    }

    /**
     * Converts grid units to fractions, e.g. (3,2,9,6) gives raw points (0.25,0.25) and
     * (0.75,0.75), which correctSelection keeps as rounded points 3/12..9/12 and 2/8..6/8. If
     * called before layout, the pixel rect is computed with zero size and rebuilt in
     * onSizeChanged.
     */
    public void initWithApiCoordinates(int x1, int y1, int x2, int y2) {
        mRelSelectionPoint1.x = x1 * X_API_MOD;
        mRelSelectionPoint1.y = y1 * Y_API_MOD;
        mRelSelectionPoint2.x = x2 * X_API_MOD;
        mRelSelectionPoint2.y = y2 * Y_API_MOD;
        correctSelection();
        calculateSelectionRect();
        invalidate();
    }

    /**
     * Getters read the rounded points, so they return whole grid units: rounded x 0.25 divided by
     * 1/12 gives 3. X results range 0..12 and y results 0..8.
     */
    public int getApiX1() {
        return Math.round(mRoundedRelSelectionPoint1.x / X_API_MOD);
    }

    public int getApiY1() {
        return Math.round(mRoundedRelSelectionPoint1.y / Y_API_MOD);
    }

    public int getApiX2() {
        return Math.round(mRoundedRelSelectionPoint2.x / X_API_MOD);
    }

    public int getApiY2() {
        return Math.round(mRoundedRelSelectionPoint2.y / Y_API_MOD);
    }

    // -----------------------------
    // ---- PRIVATE PART --
    // -----------------------------
    private void init(Context context) {
        // Allocates every point and rectangle once, so later updates only mutate them in place.
        initPainters();

        mRelSelectionPoint1 = new PointF();
        mRelSelectionPoint2 = new PointF();
        mRoundedRelSelectionPoint1 = new PointF();
        mRoundedRelSelectionPoint2 = new PointF();

        mAbsSelectionRect = new Rect();
        mDimLeftRect = new Rect();
        mDimRightRect = new Rect();
        mDimTopRect = new Rect();
        mDimBottomRect = new Rect();

        mCorner11Rect = new Rect();
        mCorner12Rect = new Rect();
        mCorner21Rect = new Rect();
        mCorner22Rect = new Rect();
        mCorner31Rect = new Rect();
        mCorner32Rect = new Rect();
        mCorner41Rect = new Rect();
        mCorner42Rect = new Rect();

        // Default selection is the single top-left grid cell, API (0,0)-(1,1), in both the raw and
        // rounded points.
        mRelSelectionPoint1.set(0, 0);
        mRelSelectionPoint2.set(X_API_MOD, Y_API_MOD);

        mRoundedRelSelectionPoint1.set(0, 0);
        mRoundedRelSelectionPoint2.set(X_API_MOD, Y_API_MOD);

        // The detector calls back into SwipeGestureListener, which classifies each gesture and
        // drives mActionHandler.
        mSwipeDetector = new GestureDetector(context, new SwipeGestureListener());

        // Holds the interaction mode and applies deltas to the raw points; it shares the outer
        // points and view size with the rest of the class.
        mActionHandler = new SelectionActionHandler() {
            // Bounds and steps used by the per-corner clamps: raw coordinates stay in 0..1 and
            // opposite edges stay at least one grid step apart.
            final float minX = 0;
            final float minY = 0;
            final float maxX = 1;
            final float maxY = 1;

            final float xStep = X_API_MOD;
            final float yStep = Y_API_MOD;

            // At most one mode flag is true at a time, since each start method sets one and clears
            // the others, and onInteractionFinished clears all.
            public boolean mSwiping = false;
            public boolean mScaling = false;
            public boolean mDragging = false;
            public int mDragCorner = 0;

            @Override
            public void onSwipingStart() {
                mSwiping = true;
                mScaling = false;
                mDragging = false;
            }

            @Override
            public void onScalingStart() {
                mScaling = true;
                mSwiping = false;
                mDragging = false;
            }

            @Override
            public void onDraggingStart(int corner) {
                mDragging = true;
                mScaling = false;
                mSwiping = false;
                mDragCorner = corner;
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
            public boolean isDragging() {
                return mDragging;
            }

            @Override
            public void onSwiping(final float dx, final float dy) {
                // Moves both points by the same relative delta, e.g. a 60 px swipe on a 600 px
                // wide view shifts x by 0.1, then correctSelection pushes the selection back
                // inside the view without changing its size.
                float xdiff = xAbsToRel(dx);
                float ydiff = yAbsToRel(dy);
                mRelSelectionPoint1.set(mRelSelectionPoint1.x + xdiff, mRelSelectionPoint1.y + ydiff);
                mRelSelectionPoint2.set(mRelSelectionPoint2.x + xdiff, mRelSelectionPoint2.y + ydiff);
                correctSelection();
                calculateSelectionRect();
                invalidate();
            }

            @Override
            public void onScaling(float x0, float y0, final float dx, final float dy) {
                // Grows or shrinks symmetrically: point 1 moves by minus the delta and point 2 by
                // plus the delta, so the centre stays put; x0 and y0 are not read.
                float xdiff = xAbsToRel(dx);
                float ydiff = yAbsToRel(dy);
                mRelSelectionPoint1.set(mRelSelectionPoint1.x - xdiff, mRelSelectionPoint1.y - ydiff);
                mRelSelectionPoint2.set(mRelSelectionPoint2.x + xdiff, mRelSelectionPoint2.y + ydiff);
                correctSelection();
                calculateSelectionRect();
                invalidate();
            }

            @Override
            public void onInteractionFinished() {
                mSwiping = false;
                mScaling = false;
                mDragging = false;
                invalidate();
            }

            private void correctPoint1x() {
                // Checks run in order, so the last one wins: point 1 may be at most one step short
                // of the right edge and at least one step left of point 2.
                if (mRelSelectionPoint1.x < minX) {
                    mRelSelectionPoint1.x = minX;
                }
                if (mRelSelectionPoint1.x > maxX - xStep) {
                    mRelSelectionPoint1.x = maxX - xStep;
                }
                if (mRelSelectionPoint1.x > (mRelSelectionPoint2.x - xStep)) {
                    mRelSelectionPoint1.x = mRelSelectionPoint2.x - xStep;
                }
            }

            private void correctPoint1y() {
                if (mRelSelectionPoint1.y < minY) {
                    mRelSelectionPoint1.y = minY;
                }
                if (mRelSelectionPoint1.y > maxY - yStep) {
                    mRelSelectionPoint1.y = maxY - yStep;
                }
                if (mRelSelectionPoint1.y > (mRelSelectionPoint2.y - yStep)) {
                    mRelSelectionPoint1.y = mRelSelectionPoint2.y - yStep;
                }
            }

            private void correctPoint2x() {
                // Point 2 is raised to one step first, then pushed at least one step past point 1,
                // and finally capped at the right edge.
                if (mRelSelectionPoint2.x < xStep) {
                    mRelSelectionPoint2.x = xStep;
                }
                if (mRelSelectionPoint2.x < (mRelSelectionPoint1.x + xStep)) {
                    mRelSelectionPoint2.x = mRelSelectionPoint1.x + xStep;
                }
                if (mRelSelectionPoint2.x > maxX) {
                    mRelSelectionPoint2.x = maxX;
                }
            }

            private void correctPoint2y() {
                if (mRelSelectionPoint2.y < yStep) {
                    mRelSelectionPoint2.y = yStep;
                }
                if (mRelSelectionPoint2.y < (mRelSelectionPoint1.y + yStep)) {
                    mRelSelectionPoint2.y = mRelSelectionPoint1.y + yStep;
                }
                if (mRelSelectionPoint2.y > maxY) {
                    mRelSelectionPoint2.y = maxY;
                }
            }

            @Override
            public void onDragging(float dx, float dy) {
                // Only the coordinates belonging to the dragged corner change; the opposite edges
                // stay fixed, and each touched coordinate is clamped by its correctPoint method.
                float xdiff = xAbsToRel(dx);
                float ydiff = yAbsToRel(dy);

                // Corners:
                // 	1--2
                //  |  |
                //  4--3

                switch (mDragCorner) {
                    // Top-left corner moves both coordinates of point 1.
                    case 1:
                    	mRelSelectionPoint1.set(mRelSelectionPoint1.x + xdiff, mRelSelectionPoint1.y + ydiff);
                        correctPoint1x();
                        correctPoint1y();
                        break;
                    // Top-right corner takes its y from point 1 and its x from point 2, so each is
                    // moved and clamped separately.
                    case 2:
                    	mRelSelectionPoint1.set(mRelSelectionPoint1.x, mRelSelectionPoint1.y + ydiff);
                    	mRelSelectionPoint2.set(mRelSelectionPoint2.x + xdiff, mRelSelectionPoint2.y);
                        correctPoint1y();
                        correctPoint2x();
                        break;
                    case 3:
                    	mRelSelectionPoint2.set(mRelSelectionPoint2.x + xdiff, mRelSelectionPoint2.y + ydiff);
                        correctPoint2x();
                        correctPoint2y();
                        break;
                    // Bottom-left corner takes its x from point 1 and its y from point 2.
                    case 4:
                    	mRelSelectionPoint1.set(mRelSelectionPoint1.x + xdiff, mRelSelectionPoint1.y);
                    	mRelSelectionPoint2.set(mRelSelectionPoint2.x, mRelSelectionPoint2.y + ydiff);
                        correctPoint1x();
                        correctPoint2y();
                        break;
                    default: /* mDragCorner == 0 -> no dragging at all */
                        break;
                }

                // Dragging snaps with snapSelectionCornerToGrid rather than correctSelection, so
                // the clamped raw points are only floored to the grid and not size-checked again.
                snapSelectionCornerToGrid(mDragCorner);
                calculateSelectionRect();
                invalidate();
            }
        };
    }

    final private Logger mLog = Logger.getLogger(MotionAreaSelection.class);

    private Paint mPaintRect; // selection rectangle, 2 point width; color=0xdddddd;
    private Paint mPaintFill; // fill outer area; color=0xc8323232;
    private Paint mPaintCorners;

    /**
     * Pixel size from onSizeChanged; zero until layout, which makes every pixel rectangle empty
     * until then.
     */
    private int mViewWidth;
    private int mViewHeight;

    private GestureDetector mSwipeDetector;
    private SelectionActionHandler mActionHandler;

    /**
     * Raw selection in fractions of the view, point 1 top-left and point 2 bottom-right; kept
     * unrounded so sub-step motion accumulates.
     */
    private PointF mRelSelectionPoint1;
    private PointF mRelSelectionPoint2;
    /**
     * Grid-aligned copy of the selection derived from the raw points; it is the only source for
     * drawing and for the API getters.
     */
    private PointF mRoundedRelSelectionPoint1;
    private PointF mRoundedRelSelectionPoint2;

    private Rect mAbsSelectionRect;

    /**
     * Four strips covering the area outside the selection, filled with the translucent paint.
     */
    private Rect mDimLeftRect;
    private Rect mDimRightRect;
    private Rect mDimTopRect;
    private Rect mDimBottomRect;

    /**
     * Two rectangles per corner form an L-shaped mark: first digit is the corner (1 top-left, 2
     * top-right, 3 bottom-right, 4 bottom-left).
     */
    private Rect mCorner11Rect;
    private Rect mCorner12Rect;
    private Rect mCorner21Rect;
    private Rect mCorner22Rect;
    private Rect mCorner31Rect;
    private Rect mCorner32Rect;
    private Rect mCorner41Rect;
    private Rect mCorner42Rect;
    private boolean mDrawCorners = false;

    private boolean mEnabled = false;
    private float mAngle = 0;

    /**
     * One grid step as a fraction of the view: an API unit is 1/12 of the width and 1/8 of the
     * height.
     */
    public final float X_API_MOD = 1.0F / 12.0F;
    public final float Y_API_MOD = 1.0F / 8.0F;

    /**
     * Minimum raw size is half a grid step; correctSelection widens anything smaller around point
     * 1.
     */
    private final float MinSelectionRectWidth = 1.0f/24.0f;
    private final float MinSelectionRectHeight = 1.0f/16.0f;
    private final float MaxSelectionRectWidth = 1.0f;
    private final float MaxSelectionRectHeight = 1.0f;

    private void initPainters() {
        mPaintRect = new Paint();
        mPaintRect.setColor(0xffdddddd);
        mPaintRect.setStyle(Paint.Style.STROKE);
        mPaintRect.setStrokeWidth(2);

        mPaintFill = new Paint();
        mPaintFill.setARGB(0xc8, 0x32, 0x32, 0x32);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setStrokeWidth(0);

        mPaintCorners = new Paint();
        mPaintCorners.setColor(0xffffffff);
        mPaintCorners.setStyle(Paint.Style.FILL);
        mPaintCorners.setStrokeWidth(0);
    }

    /**
     * Fraction to pixel, rounded: 0.25 of a 600 px width gives 150.
     */
    private int percentToX(float val) {
        return Math.round(mViewWidth * val);
    }

    private int percentToY(float val) {
        return Math.round(mViewHeight * val);
    }

    /**
     * Pixel distance to fraction of the width; used for both touch positions and move deltas.
     */
    private float xAbsToRel(float dx) {
        return dx / mViewWidth;
    }

    private float yAbsToRel(float dy) {
        return dy / mViewHeight;
    }

    /**
     * Contract between the gesture listener and the code that edits the selection.
     */
    private interface SelectionActionHandler {
        public void onSwipingStart();
        public void onScalingStart();
        public void onDraggingStart(int corner);
        public boolean isSwiping();
        public boolean isScaling();
        public boolean isDragging();
        public void onSwiping(float dx, float dy);
        public void onScaling(float x0, float y0, float dx, float dy);
        public void onDragging(float dx, float dy);
        public void onInteractionFinished();
    }

    /**
     * Floors each raw coordinate down to the grid, e.g. x 0.3 gives floor(3.6) = 3, so 0.25; the
     * corner argument is not read.
     */
    void snapSelectionCornerToGrid(int corner) {
        float xStep = X_API_MOD;
        float yStep = Y_API_MOD;

        float x1 = mRelSelectionPoint1.x;
        float y1 = mRelSelectionPoint1.y;
        float x2 = mRelSelectionPoint2.x;
        float y2 = mRelSelectionPoint2.y;

        x1 = (float) Math.floor(x1 / xStep) * xStep;
        y1 = (float) Math.floor(y1 / yStep) * yStep;
        x2 = (float) Math.floor(x2 / xStep) * xStep;
        y2 = (float) Math.floor(y2 / yStep) * yStep;

        mRoundedRelSelectionPoint1.x = x1;
        mRoundedRelSelectionPoint1.y = y1;
        mRoundedRelSelectionPoint2.x = x2;
        mRoundedRelSelectionPoint2.y = y2;
    }

    /**
     * Derives rounded points from the raw ones in three passes: fix the size, move the selection
     * inside the view, then snap to the grid and make sure each side spans at least one step. Only
     * the first two passes write back into the raw points.
     */
    void correctSelection() {
        float minX = 0;
        float minY = 0;
        float maxX = 1;
        float maxY = 1;
        float xStep = X_API_MOD;
        float yStep = Y_API_MOD;

        float w = mRelSelectionPoint2.x - mRelSelectionPoint1.x;
        float h = mRelSelectionPoint2.y - mRelSelectionPoint1.y;
        float x1, y1, x2, y2;
        float ww, hh;

        // correct dimensions first (if width/height < min or > max)
        if (w < MinSelectionRectWidth) {
            // A too-narrow selection becomes exactly the minimum width centred on the old point 1
            // x, e.g. x1 0.5 gives raw x 0.479..0.521.
            mRelSelectionPoint2.set(mRelSelectionPoint1.x + MinSelectionRectWidth / 2.0f, mRelSelectionPoint2.y);
            mRelSelectionPoint1.set(mRelSelectionPoint1.x - MinSelectionRectWidth / 2.0f, mRelSelectionPoint1.y);
        }
        else if (w > MaxSelectionRectWidth) {
            mRelSelectionPoint2.set(mRelSelectionPoint1.x + MaxSelectionRectWidth / 2.0f, mRelSelectionPoint2.y);
            mRelSelectionPoint1.set(mRelSelectionPoint1.x - MaxSelectionRectWidth / 2.0f, mRelSelectionPoint1.y);
        }
        if (h < MinSelectionRectHeight) {
            mRelSelectionPoint2.set(mRelSelectionPoint2.x, mRelSelectionPoint1.y + MinSelectionRectHeight / 2.0f);
            mRelSelectionPoint1.set(mRelSelectionPoint1.x, mRelSelectionPoint1.y - MinSelectionRectHeight / 2.0f);
        }
        else if (h > MaxSelectionRectHeight) {
            mRelSelectionPoint2.set(mRelSelectionPoint2.x, mRelSelectionPoint1.y + MaxSelectionRectHeight / 2.0f);
            mRelSelectionPoint1.set(mRelSelectionPoint1.x, mRelSelectionPoint1.y - MaxSelectionRectHeight / 2.0f);
        }

        // Size is measured again because the previous block may have changed it; the edge shifts
        // below keep this size.
        w = mRelSelectionPoint2.x - mRelSelectionPoint1.x;
        h = mRelSelectionPoint2.y - mRelSelectionPoint1.y;

        // now move the selection back inside the view, keeping its size
        if (mRelSelectionPoint1.x < minX) {
            mRelSelectionPoint1.set(minX, mRelSelectionPoint1.y);
            mRelSelectionPoint2.set(mRelSelectionPoint1.x + w, mRelSelectionPoint2.y);
        }
        if (mRelSelectionPoint1.y < minY) {
            mRelSelectionPoint1.set(mRelSelectionPoint1.x, minY);
            mRelSelectionPoint2.set(mRelSelectionPoint2.x, mRelSelectionPoint1.y + h);
        }
        if (mRelSelectionPoint2.x > maxX) {
            mRelSelectionPoint2.set(maxX, mRelSelectionPoint2.y);
            mRelSelectionPoint1.set(mRelSelectionPoint2.x - w, mRelSelectionPoint1.y);
        }
        if (mRelSelectionPoint2.y > maxY) {
            mRelSelectionPoint2.set(mRelSelectionPoint2.x, maxY);
            mRelSelectionPoint1.set(mRelSelectionPoint1.x, mRelSelectionPoint2.y - h);
        }

        // and finally look for equal points (x1==x2 or/and y1==y2)
        ww = (float) Math.floor((mRelSelectionPoint2.x - mRelSelectionPoint1.x + 0.00083333335F) / xStep) * xStep;
        // Width and height are floored to whole steps after a small margin is added, so a span a
        // hair under a step because of float error still counts as that step.
        hh = (float) Math.floor((mRelSelectionPoint2.y - mRelSelectionPoint1.y + 0.00125F) / yStep) * yStep;

        // Within 0.01 of the right edge, the grid width is anchored at x = 1; otherwise x1 is
        // floored to the grid and the width is added, capped at 1. A raw point 2 x of 0.995
        // becomes exactly 1.
        if (mRelSelectionPoint2.x > maxX - 0.01) {
            // near right side, so keep x2 at the screen end (x2 == maxX)
            x2 = maxX;
            x1 = x2 - ww;
            if (x1 < 0) {
                x1 = 0;
            }
        } else {
            // keep x1 at x1
            x1 = (float) Math.floor(mRelSelectionPoint1.x / xStep) * xStep;
            if (x1 < 0) {
                x1 = 0;
            }
            x2 = x1 + ww;
            if (x2 > 1) {
                x2 = 1;
            }
        }

        if (mRelSelectionPoint2.y > maxY - 0.01) {
            // near bottom side, so keep y2 at the screen end (y2 == maxY)
            y2 = maxY;
            y1 = y2 - hh;
            if (y1 < 0) {
                y1 = 0;
            }
        } else {
            // keep y1
            y1 = (float) Math.floor(mRelSelectionPoint1.y / yStep) * yStep;
            if (y1 < 0) {
                y1 = 0;
            }
            y2 = y1 + hh;
            if (y2 > 1) {
                y2 = 1;
            }
        }

        // A zero grid width, as from the minimum-width case (x1 0.479 floors to 5/12 with ww 0),
        // is widened by one step: leftwards if x1 is past the first column (giving 4/12..5/12),
        // otherwise rightwards.
        if (x1 == x2) {
            if (x1 > xStep) {
                x1 -= xStep;
            }
            else if (x2 < maxX - xStep) {
                x2 += xStep;
            }
            else {
                mLog.error("impossible");
            }
        }

        if (y1 == y2) {
            if (y1 > yStep) {
                y1 -= yStep;
            }
            else if (y2 < maxY - yStep) {
                y2 += yStep;
            }
            else {
                mLog.error("impossible");
            }
        }

        mRoundedRelSelectionPoint1.x = x1;
        mRoundedRelSelectionPoint1.y = y1;
        mRoundedRelSelectionPoint2.x = x2;
        mRoundedRelSelectionPoint2.y = y2;
    }

    void calculateSelectionRect() {
        // Builds all pixel rectangles from the rounded points only; it must run after every
        // rounded point change and whenever the view size changes.
        int top = percentToY(mRoundedRelSelectionPoint1.y);
        int left = percentToX(mRoundedRelSelectionPoint1.x);
        int right = percentToX(mRoundedRelSelectionPoint2.x);
        int bottom = percentToY(mRoundedRelSelectionPoint2.y);

        mLog.debug(String.format("mSelectionRect: left=%d, top=%d, right=%d, bottom=%d", left, top, right, bottom));

        mAbsSelectionRect.set(left, top, right, bottom);

        // Dimension resources are read on each call, and the marks sit inside the selection at
        // each corner.
        if (mDrawCorners) {
            int selectorSize = getResources().getDimensionPixelSize(R.dimen.area_selector_size);
            int selectorThick = getResources().getDimensionPixelSize(R.dimen.area_selector_thick);

            mCorner11Rect.set(left, top, left + selectorThick, top + selectorSize);
            mCorner12Rect.set(left, top, left + selectorSize, top + selectorThick);

            mCorner21Rect.set(right - selectorSize, top, right, top + selectorThick);
            mCorner22Rect.set(right - selectorThick, top, right, top + selectorSize);

            mCorner31Rect.set(right - selectorSize, bottom - selectorThick, right, bottom);
            mCorner32Rect.set(right - selectorThick, bottom - selectorSize, right, bottom);

            mCorner41Rect.set(left, bottom - selectorSize, left + selectorThick, bottom);
            mCorner42Rect.set(left, bottom - selectorThick, left + selectorSize, bottom);
        }

        // Side strips span the full height; top and bottom strips fill the gap between them, so
        // the four cover everything outside the selection except a one-pixel margin around its
        // edges.
        mDimLeftRect.set(0, 0, mAbsSelectionRect.left - 1, mViewHeight);
        mDimRightRect.set(mAbsSelectionRect.right + 1, 0, mViewWidth, mViewHeight);
        mDimTopRect.set(mAbsSelectionRect.left - 1, 0, mAbsSelectionRect.right + 1, mAbsSelectionRect.top - 1);
        mDimBottomRect.set(mAbsSelectionRect.left - 1, mAbsSelectionRect.bottom + 1, mAbsSelectionRect.right + 1, mViewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stores the new size and recomputes the pixel rectangles from the unchanged rounded
        // points, so the selection keeps its grid position when the view resizes.
        mViewWidth = w;
        mViewHeight = h;

        calculateSelectionRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotation about the view centre applies to everything drawn after it; angles within one
        // degree of zero are drawn unrotated.
        if (Math.abs(mAngle) > 1.0f) {
            canvas.rotate(mAngle, mViewWidth / 2, mViewHeight / 2);
        }

        super.onDraw(canvas);

        // The outline and corner marks are drawn first, and the dim strips lie outside the
        // selection, so the two do not overlap.
        drawRectangle(canvas);
        drawFill(canvas);
    }

    private void drawRectangle(Canvas canvas) {
        canvas.drawRect(mAbsSelectionRect, mPaintRect);

        if (mDrawCorners) {
            canvas.drawRect(mCorner11Rect, mPaintCorners);
            canvas.drawRect(mCorner12Rect, mPaintCorners);
            canvas.drawRect(mCorner21Rect, mPaintCorners);
            canvas.drawRect(mCorner22Rect, mPaintCorners);
            canvas.drawRect(mCorner31Rect, mPaintCorners);
            canvas.drawRect(mCorner32Rect, mPaintCorners);
            canvas.drawRect(mCorner41Rect, mPaintCorners);
            canvas.drawRect(mCorner42Rect, mPaintCorners);
        }
    }

    private void drawFill(Canvas canvas) {
        // fill with translucent grey everything except for the selection area
        canvas.drawRect(mDimLeftRect, mPaintFill);
        canvas.drawRect(mDimTopRect, mPaintFill);
        canvas.drawRect(mDimBottomRect, mPaintFill);
        canvas.drawRect(mDimRightRect, mPaintFill);
    }

    /**
     * Tracks its own mode and last touch position in pixels, separate from the handler's flags, to
     * compute deltas between scroll events.
     */
    private class SwipeGestureListener implements GestureDetector.OnGestureListener {

        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        private boolean mIsScroling;

        public boolean onDown(MotionEvent event) {
            // The touch point is converted to fractions so it can be compared with the raw corner
            // points.
            float x = xAbsToRel(event.getX());
            float y = yAbsToRel(event.getY());

            // check which point is near to the event (if any)
            boolean found = false;
            mDragCorner = 0;
            // The sentinel is replaced by the first corner found; later corners replace it only
            // when strictly closer, so ties keep the lower-numbered corner.
            double minDistance = 100500;

            if (isNear(x, y, mRelSelectionPoint1.x, mRelSelectionPoint1.y)) {
                minDistance = distance(x, y, mRelSelectionPoint1.x, mRelSelectionPoint1.y);
                mDragCorner = 1;
                found = true;
            }
            double dist;
            // Corner 2, top-right, combines point 2 x with point 1 y.
            if (isNear(x, y, mRelSelectionPoint2.x, mRelSelectionPoint1.y)) {
                dist = distance(x, y, mRelSelectionPoint2.x, mRelSelectionPoint1.y);
                if (!found) {
                    minDistance = dist;
                    mDragCorner  = 2;
                    found = true;
                }
                else if (dist < minDistance) {
                    minDistance = dist;
                    mDragCorner  = 2;
                }
            }
            if (isNear(x, y, mRelSelectionPoint2.x, mRelSelectionPoint2.y)) {
                dist = distance(x, y, mRelSelectionPoint2.x, mRelSelectionPoint2.y);
                if (!found) {
                    minDistance = dist;
                    mDragCorner = 3;
                    found = true;
                }
                else if (dist < minDistance) {
                    minDistance = dist;
                    mDragCorner = 3;
                }
            }
            if (isNear(x, y, mRelSelectionPoint1.x, mRelSelectionPoint2.y)) {
                dist = distance(x, y, mRelSelectionPoint1.x, mRelSelectionPoint2.y);
                if (!found) {
                    minDistance = dist;
                    mDragCorner = 4;
                    found = true;
                }
                else if (dist < minDistance) {
                    minDistance = dist;
                    mDragCorner = 4;
                }
            }

            mLog.debug("corner " + mDragCorner);
            mLog.debug("min distance to corner " + minDistance);

            // A touch near a corner starts a drag of that corner; anywhere else it starts moving
            // the whole selection.
            if (found) {
                mDragPrevX = event.getX();
                mDragPrevY = event.getY();
                mIsScroling = false;
                mIsDragging = true;
                mActionHandler.onDraggingStart(mDragCorner);
            }
            else {
                mPrevX = event.getX();
                mPrevY = event.getY();
                mIsScroling = true;
                mActionHandler.onSwipingStart();
            }

            // Returning false here does not stop later events, because onTouchEvent always returns
            // true.
            return false;
        }

        private double distance(float x0, float y0, float x1, float y1) {
            return Math.sqrt((x0-x1) * (x0-x1) + (y0-y1) * (y0-y1));
        }

        private boolean isNear(float x0, float y0, float x1, float y1) {
            // The radius applies to fractions of width and height separately, so in pixels the
            // touch area is an ellipse matching the view's shape.
            final float EPS = 0.22f; /* touch radius in relative view coordinates */
            float dist2 = (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1);
            return dist2 < (EPS * EPS);
        }

        private boolean mIsDragging;
        private float mDragPrevX;
        private float mDragPrevY;
        private int mDragCorner;

        /**
         * A fling ends the gesture the same way ACTION_UP does.
         */
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            mLog.debug(null);
            if (mIsScroling) {
                mIsScroling = false;
            }
            else if (mIsDragging) {
                mIsDragging = false;
            }
            mActionHandler.onInteractionFinished();
            return true;
        }

        public void onLongPress(MotionEvent event) {
        }

        private float mPrevX;
        private float mPrevY;

        /**
         * Deltas come from the last seen position, e.g. previous x 100 and current x 130 give dx
         * 30; the stored position is then advanced so each event applies only its own movement.
         */
        public boolean onScroll(MotionEvent event0, MotionEvent event1, float distanceX, float distanceY) {
            boolean consumed = true;
            if (mIsScroling) {
                float dx = event1.getX() - mPrevX;
                float dy = event1.getY() - mPrevY;
                mPrevX = event1.getX();
                mPrevY = event1.getY();
                mActionHandler.onSwiping(dx, dy);
            }
            else if (mIsDragging) {
                float dx = event1.getX() - mDragPrevX;
                float dy = event1.getY() - mDragPrevY;
                mDragPrevX = event1.getX();
                mDragPrevY = event1.getY();
                mActionHandler.onDragging(dx, dy);
            }
            else {
                consumed = false;
            }
            return consumed;
        }

        public void onShowPress(MotionEvent event) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, returning false lets touches fall through to views below.
        if (!mEnabled) {
            return false;
        }

        int actionCode = event.getAction();

        boolean consumed = false;

        // While the handler is in scaling mode, the detector is not fed.
        if (!mActionHandler.isScaling()) {
            consumed = mSwipeDetector.onTouchEvent(event);
        }

        if (consumed) {
            mLog.debug("consumed Swipe");
        }

        // Lifting the finger always clears the handler's mode flags and requests a redraw, even if
        // the detector reported nothing.
        if (actionCode == MotionEvent.ACTION_UP) {
            mActionHandler.onInteractionFinished();
        }

        // Always returning true keeps this view receiving the rest of the touch stream after
        // ACTION_DOWN.
        return true;
    }
}
