/*
 * Draws a circular countdown on a SurfaceView: a thin grey ring and a white arc that sweeps
 * clockwise from the top while a CountDownTimer runs for TIMER_LEN ms. startCountDown creates the
 * timer. On each tick the time left becomes a sweep angle in mAngle, the view is invalidated, and
 * onDraw paints the arc from that angle. The listener gets onTick each time the whole-second count
 * drops. It gets onComplete when the timer finishes or when the circle is tapped while it runs.
 * cancelCountDown stops the timer silently, and resetDrawing empties the arc.
 */
package com.zentarix.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zentarix.client.utility.Logger;

public class PushToTalkTimer extends SurfaceView implements SurfaceHolder.Callback {
    private final Logger mLog = Logger.getLogger(PushToTalkTimer.class);

    public final static int TIMER_LEN = 15 * 1000; // 15 sec
    /**
     * Tick interval: 1000 / 41 gives about 24 ticks, and so about 24 redraws, per second.
     */
    public final static int TIMER_STEP = 41; // 41 msec

    public interface TimerListener {
        void onComplete();
        /**
         * Receives the seconds left, rounded up by adding 1000 ms before dividing: 14500 ms left
         * reports 15, and 200 ms left reports 1.
         */
        void onTick(int secUntilFinished);
    }

    private Paint mRingPaint;
    private Paint mArcPaint;
    private int mXCenter;
    private int mYCenter;
    private RectF mArcsRect;
    private int mW;
    private int mH;
    /**
     * Sweep of the arc in degrees, from 0 to 360, written by update and read by onDraw.
     */
    private float mAngle;

    private TimerListener mListener;
    private CountDownTimer mTimer;
    /**
     * Set together with mTimer; both must hold before a tap or cancelCountDown will stop the
     * timer.
     */
    private boolean mTimerIsStarted;
    /**
     * Only onTouchEvent takes this lock; the timer callbacks and the other methods do not.
     */
    private Object mTouchLock;

    public PushToTalkTimer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRingPaint = new Paint();
        mArcPaint = new Paint();
        mAngle = 0;
        mTimer = null;
        mTimerIsStarted = false;
        mTouchLock = new Object();
        // SurfaceView skips onDraw by default; without this call the ring and arc would never be
        // painted.
        setWillNotDraw(false);
        initialize();
    }

    public PushToTalkTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint = new Paint();
        mArcPaint = new Paint();
        mAngle = 0;
        mTimer = null;
        mTimerIsStarted = false;
        mTouchLock = new Object();
        setWillNotDraw(false);
        initialize();
    }

    public PushToTalkTimer(Context context) {
        super(context);
        mRingPaint = new Paint();
        mArcPaint = new Paint();
        mAngle = 0;
        mTimer = null;
        mTimerIsStarted = false;
        mTouchLock = new Object();
        setWillNotDraw(false);
        initialize();
    }

    public void setListener(TimerListener listener) {
        this.mListener = listener;
    }

    private void initialize() {
        getHolder().addCallback(this);
        setFocusable(true);

        mRingPaint.setColor(Color.rgb(0x93,0x96,0x99));
        mRingPaint.setStrokeWidth(2);
        mRingPaint.setAntiAlias(true);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingPaint.setStyle(Paint.Style.STROKE);

        mArcPaint.setColor(Color.WHITE);
        mArcPaint.setStrokeWidth(4);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStyle(Paint.Style.STROKE);
    }

    public void startCountDown() {
        if (null == mTimer) {
            // A timer is created only while mTimer is null. A second call while one exists just
            // logs. cancelCountDown, a tap and the natural finish are what clear it.
            mTimer = new CountDownTimer(TIMER_LEN + TIMER_STEP, TIMER_STEP) {

                // Starts at 16000 so its second count, 16, sits one above the first one reported.
                // The first tick at about 15041 ms left gives 16041 / 1000 = 16, the same value,
                // and stays silent. The first tick under 15000 ms left gives 15 and calls
                // onTick(15).
                int counter = TIMER_LEN + 1000;

                public void onTick(long millisUntilFinished) {
                    int prevTickTimeout = counter / 1000;
                    counter = (int)millisUntilFinished + 1000;
                    int tickTimeout = counter / 1000;
                    if ((prevTickTimeout != tickTimeout) && (null != mListener)) {
                        mListener.onTick(tickTimeout);
                    }
                    // Elapsed share of TIMER_LEN as degrees: with 7500 ms left, 360 * 7500 / 15000
                    // = 180, half the circle. The product is computed in long because
                    // millisUntilFinished is long.
                    float partToDrawInDegrees = (360 * (TIMER_LEN - millisUntilFinished)) / (float)TIMER_LEN;
                    update(partToDrawInDegrees);
                    // Makes onDraw run again with the new angle.
                    invalidate();
                }

                public void onFinish() {
                    // State is cleared before the listener runs, so onComplete may call
                    // startCountDown again.
                    mTimerIsStarted = false;
                    mTimer = null;
                    if (null != mListener)
                        mListener.onComplete();
                }
            }.start();
            mTimerIsStarted = true;
            mLog.debug("timer started");
        } else {
            mLog.error("timer was already started");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        synchronized (mTouchLock) {
            float currentX = e.getX();
            float currentY = e.getY();
            int w = getWidth();
            int h = getHeight();
            // w / 2 is integer division before widening, which matches the centre onDraw uses.
            float xCenter = w / 2;
            float yCenter = h / 2;
            // Uses the size cached by the last onDraw, not the current one.
            int arcRadius = arcRadius();
            // Compares squared distance with squared radius to test whether the touch lies inside
            // the ring without a square root.
            if ( (currentX-xCenter)*(currentX-xCenter)+(currentY-yCenter)*(currentY-yCenter) <= arcRadius*arcRadius) {
                mLog.debug("circle touched with mTimer:" + mTimer + ", mTimerIsStarted:" + mTimerIsStarted + ", mListener:" + mListener);
                // A tap while running stops the timer and reports onComplete, the same callback as
                // a natural finish; a tap when idle does nothing.
                if ((null != mTimer) && mTimerIsStarted) {
                    mTimerIsStarted = false;
                    mTimer.cancel();
                    mTimer = null;
                    if (null != mListener)
                        mListener.onComplete();
                }
            }
            // Returning false leaves the event unconsumed, so after ACTION_DOWN no further events
            // of that gesture reach this view.
            return false;
        }
    }

    public void cancelCountDown() {
        mLog.debug("cancelCountDown with mTimer:" + mTimer + ", mTimerIsStarted:" + mTimerIsStarted);
        // Stops without calling the listener and leaves the arc as drawn; with no running timer
        // the call does nothing.
        if ((null != mTimer) && mTimerIsStarted) {
            mTimerIsStarted = false;
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Clears the whole surface to transparent, zeroes the angle and redraws the ring, whose arc is
     * drawn in onDraw. The surface is cleared and posted only when lockCanvas returned a canvas,
     * which it does not before the surface is created or after it is destroyed.
     */
    public void resetDrawing() {
        Canvas canvas = null;
        try {
            canvas = getHolder().lockCanvas(null);
            if (canvas != null)
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mAngle = 0;
            invalidate();
        } finally {
            if (canvas != null) {
                // отрисовка прошла нормально -> отображаем на экране
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Only stores the angle; the caller must invalidate for it to show.
     */
    public void update(float angle) {
        mAngle = angle;
    }

    private int arcRadius() {
        // Half the shorter side minus 2 px keeps the 4 px arc stroke, which is centred on the
        // radius, inside the view: a 200 x 150 view gives 75 - 2 = 73.
        return (Math.min(mW, mH) / 2) - 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Size and centre are refreshed on every draw and cached for arcRadius, which
            // onTouchEvent also uses.
            mW = getWidth();
            mH = getHeight();
            mXCenter = mW / 2;
            mYCenter = mH / 2;

            int arcRadius = arcRadius();

            mArcsRect = new RectF(mXCenter - arcRadius, mYCenter
                    - arcRadius, mXCenter + arcRadius, mYCenter
                    + arcRadius);

            canvas.drawCircle(mXCenter, mYCenter, arcRadius, mRingPaint);

            // A start angle of -90 is the top of the circle, and a positive sweep runs clockwise;
            // false draws only the arc, with no wedge lines to the centre.
            canvas.drawArc(mArcsRect, -90, (float) mAngle, false, mArcPaint);
        }
        catch (Exception e) {
            // A failed draw is logged and skipped instead of being thrown to the view system.
            mLog.error(e.toString());
        }
    }

    /**
     * The surface callbacks only log or do nothing; all painting goes through onDraw.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mLog.debug(null);
    }
}
