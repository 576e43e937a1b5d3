/*
 * Draws a square round button whose look is chosen in onDraw from the state, the pressed flag and
 * the progress flag. setState, showProgress and hideProgress only store a value and request a
 * redraw. While progress is on, each draw schedules the next one about 16 ms later, so the arc
 * keeps turning until hideProgress clears the flag and onDraw stops posting.
 */
package com.zentarix.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import ru.obratec.camera.R;

/**
 * Round play button. State 0 draws an outlined circle with a play mark, state 1 a filled circle
 * with a stop mark. While progress is shown, an arc turns around the circle until hideProgress().
 */
public class CircleButton extends View {

    /**
     * One full turn of the progress arc takes this many milliseconds.
     */
    private static final int PROGRESS_TURN_MS = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMark = new Path();
    private final RectF mArcRect = new RectF();
    private final int mColor;
    private final float mStroke;
    private int mState = 0;
    private boolean mProgress = false;

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = getResources().getColor(R.color.selection_blue);
        mStroke = 2 * getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    /**
     * 0 is stopped, 1 is playing.
     */
    public void setState(int state) {
        mState = state;
        invalidate();
    }

    public void showProgress() {
        mProgress = true;
        invalidate();
    }

    public void hideProgress() {
        mProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers 56 dp, and the smaller side wins so the view is square; at density 2 the
        // preferred size is 112 px, and a width of exactly 200 with a height of at most 300 gives
        // 112 × 112.
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        int w = resolveSize(size, widthMeasureSpec);
        int h = resolveSize(size, heightMeasureSpec);
        int side = Math.min(w, h);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // onDraw dims the button while it is pressed, so a pressed-state change needs a redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Two strokes are left free because the progress arc sits 1.5 strokes out and reaches half
        // a stroke further, ending just at the view's edge.
        float r = Math.min(cx, cy) - mStroke * 2;
        if (r <= 0) {
            return;
        }

        mPaint.setColor(mColor);
        mPaint.setAlpha(isPressed() ? 160 : 255);
        mPaint.setStrokeWidth(mStroke);
        mPaint.setStyle(mState == 1 ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, mPaint);

        // The mark is white on the filled circle and in the button colour on the outline.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mState == 1 ? 0xFFFFFFFF : mColor);
        // The stop square's side is 0.64 r; the play triangle's tip lies further right than its
        // base does left, roughly centring its area.
        float m = r * 0.4f;
        if (mState == 1) {
            canvas.drawRect(cx - m * 0.8f, cy - m * 0.8f, cx + m * 0.8f, cy + m * 0.8f, mPaint);
        } else {
            mMark.reset();
            mMark.moveTo(cx - m * 0.6f, cy - m);
            mMark.lineTo(cx + m, cy);
            mMark.lineTo(cx - m * 0.6f, cy + m);
            mMark.close();
            canvas.drawPath(mMark, mPaint);
        }

        if (mProgress) {
            float pr = r + mStroke * 1.5f;
            mArcRect.set(cx - pr, cy - pr, cx + pr, cy + pr);
            // Follows the uptime clock, so at 12,250 ms the remainder is 250 and the arc starts at
            // 90 degrees.
            float angle = (SystemClock.uptimeMillis() % PROGRESS_TURN_MS) * 360f / PROGRESS_TURN_MS;
            mPaint.setColor(mColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(mArcRect, angle, 90, false, mPaint);
            postInvalidateDelayed(16);
        }
    }
}
