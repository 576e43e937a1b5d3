package com.zentarix.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.zentarix.client.model.TemperatureScale;
import com.zentarix.client.ui.Typefaces;

import ru.obratec.camera.R;

/**
 * Two-thumb temperature range slider built in code. Progress values are whole degrees Celsius in
 * MIN_VALUE..MAX_VALUE, the limits the server accepts; the raw values are the same limits in the
 * scale shown, which is what the labels above the thumbs display. Dragging a thumb never lets it
 * pass the other one. The listener fires only on touch changes, not on the setters.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangeListener {
        void onRangeChange(int min, int max);
    }

    private static final int MIN_VALUE = 10;
    private static final int MAX_VALUE = 30;

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor;
    private final float mThumbRadius;
    private final float mTrackHeight;
    private final float mLabelGap;

    private boolean mIsFahrenheit;
    private int mMinProgress = MIN_VALUE;
    private int mMaxProgress = MAX_VALUE;
    private int mDraggedThumb = THUMB_NONE;
    private OnRangeChangeListener mListener;

    public RangeSeekBar(Context context, boolean isFahrenheit) {
        super(context);
        mIsFahrenheit = isFahrenheit;
        mColor = getResources().getColor(R.color.selection_blue);
        mThumbRadius = dp(12);
        mTrackHeight = dp(4);
        mLabelGap = dp(6);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mTextPaint.setTypeface(Typefaces.getRobotoRegular(context));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(0xFF555555);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        mListener = listener;
    }

    /**
     * Clamps a Celsius value into the range the slider can show.
     */
    public int normalize(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    /**
     * The max thumb is pushed up if the new min passes it.
     */
    public void setMinProgress(int value) {
        mMinProgress = normalize(value);
        if (mMaxProgress < mMinProgress) {
            mMaxProgress = mMinProgress;
        }
        invalidate();
    }

    /**
     * The min thumb is pushed down if the new max passes it.
     */
    public void setMaxProgress(int value) {
        mMaxProgress = normalize(value);
        if (mMinProgress > mMaxProgress) {
            mMinProgress = mMaxProgress;
        }
        invalidate();
    }

    public int getMinProgress() {
        return mMinProgress;
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public int getMinRawValue() {
        return toScale(mMinProgress);
    }

    public int getMaxRawValue() {
        return toScale(mMaxProgress);
    }

    public void setTemperatureScaleFahrenheit(boolean isFahrenheit) {
        mIsFahrenheit = isFahrenheit;
        invalidate();
    }

    private int toScale(int celsius) {
        return mIsFahrenheit ? TemperatureScale.celsiusToFahrenheit(celsius) : celsius;
    }

    /**
     * Room is kept at both ends for half a label, so the end labels are not cut off.
     */
    private float trackInset() {
        String widest = TemperatureScale.getTemperatureString(getResources(), toScale(MAX_VALUE), mIsFahrenheit);
        return Math.max(mThumbRadius, mTextPaint.measureText(widest) / 2) + dp(4);
    }

    private float valueToX(int value) {
        float left = getPaddingLeft() + trackInset();
        float width = getWidth() - getPaddingRight() - trackInset() - left;
        return left + width * (value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE);
    }

    private int xToValue(float x) {
        float left = getPaddingLeft() + trackInset();
        float width = getWidth() - getPaddingRight() - trackInset() - left;
        if (width <= 0) {
            return MIN_VALUE;
        }
        return normalize(MIN_VALUE + Math.round((x - left) / width * (MAX_VALUE - MIN_VALUE)));
    }

    private float thumbCenterY() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return getPaddingTop() + (fm.descent - fm.ascent) + mLabelGap + mThumbRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(dp(240)) : MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(thumbCenterY() + mThumbRadius + dp(8)) + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = thumbCenterY();
        float xMin = valueToX(mMinProgress);
        float xMax = valueToX(mMaxProgress);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFCCCCCC);
        canvas.drawRect(valueToX(MIN_VALUE), cy - mTrackHeight / 2, valueToX(MAX_VALUE), cy + mTrackHeight / 2, mPaint);
        mPaint.setColor(mColor);
        canvas.drawRect(xMin, cy - mTrackHeight / 2, xMax, cy + mTrackHeight / 2, mPaint);

        canvas.drawCircle(xMin, cy, mDraggedThumb == THUMB_MIN ? mThumbRadius : mThumbRadius * 0.8f, mPaint);
        canvas.drawCircle(xMax, cy, mDraggedThumb == THUMB_MAX ? mThumbRadius : mThumbRadius * 0.8f, mPaint);

        // Each label sits over its thumb. Labels that would overlap are pushed apart around the
        // middle of the two thumbs, staying inside the view.
        String minLabel = TemperatureScale.getTemperatureString(getResources(), toScale(mMinProgress), mIsFahrenheit);
        String maxLabel = TemperatureScale.getTemperatureString(getResources(), toScale(mMaxProgress), mIsFahrenheit);
        float wMin = mTextPaint.measureText(minLabel);
        float wMax = mTextPaint.measureText(maxLabel);
        float gap = dp(4);
        float lMin = xMin;
        float lMax = xMax;
        if (xMin + wMin / 2 + gap > xMax - wMax / 2) {
            float mid = (xMin + xMax) / 2;
            mid = Math.max(getPaddingLeft() + wMin + gap / 2, Math.min(getWidth() - getPaddingRight() - wMax - gap / 2, mid));
            lMin = mid - gap / 2 - wMin / 2;
            lMax = mid + gap / 2 + wMax / 2;
        }
        float baseline = getPaddingTop() - mTextPaint.getFontMetrics().ascent;
        canvas.drawText(minLabel, lMin, baseline, mTextPaint);
        canvas.drawText(maxLabel, lMax, baseline, mTextPaint);
    }

    /**
     * A touch takes the nearer thumb and moves it to the finger. When both thumbs sit on one value,
     * the side of the touch decides, and a touch right on them takes whichever can still move.
     */
    private int pickThumb(float x) {
        float dMin = Math.abs(x - valueToX(mMinProgress));
        float dMax = Math.abs(x - valueToX(mMaxProgress));
        if (dMin < dMax) {
            return THUMB_MIN;
        }
        if (dMax < dMin) {
            return THUMB_MAX;
        }
        float thumbX = valueToX(mMaxProgress);
        if (x < thumbX) {
            return THUMB_MIN;
        }
        if (x > thumbX) {
            return THUMB_MAX;
        }
        return mMaxProgress < MAX_VALUE ? THUMB_MAX : THUMB_MIN;
    }

    private void moveThumb(float x) {
        int value = xToValue(x);
        int oldMin = mMinProgress;
        int oldMax = mMaxProgress;
        if (mDraggedThumb == THUMB_MIN) {
            mMinProgress = Math.min(value, mMaxProgress);
        } else if (mDraggedThumb == THUMB_MAX) {
            mMaxProgress = Math.max(value, mMinProgress);
        }
        invalidate();
        if ((oldMin != mMinProgress || oldMax != mMaxProgress) && mListener != null) {
            mListener.onRangeChange(mMinProgress, mMaxProgress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDraggedThumb = pickThumb(event.getX());
                setPressed(true);
                // Keeps a scrolling parent from taking the drag over.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (mDraggedThumb != THUMB_NONE) {
                    moveThumb(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDraggedThumb = THUMB_NONE;
                setPressed(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
