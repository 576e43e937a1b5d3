/*
 * Stand-in for de.ankri.views.Switch (a Switch backport, not served by any registry). A small
 * CompoundButton: a click toggles it (CompoundButton does), and it draws a track with the thumb
 * at the right, in the accent colour, when checked and at the left, in grey, when not.
 */
package de.ankri.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class Switch extends CompoundButton {
    private static final int TRACK_WIDTH_DP = 48;
    private static final int TRACK_HEIGHT_DP = 24;
    private static final int COLOR_ON = 0xFF33B5E5;
    private static final int COLOR_OFF = 0xFFB0B0B0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (TRACK_WIDTH_DP * density) + getPaddingLeft() + getPaddingRight();
        int height = (int) (TRACK_HEIGHT_DP * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        boolean checked = isChecked();

        // the track: a rounded bar, lighter than the thumb
        mPaint.setColor(checked ? COLOR_ON : COLOR_OFF);
        mPaint.setAlpha(isEnabled() ? 128 : 48);
        float inset = height / 4;
        mRect.set(left, top + inset, right, bottom - inset);
        canvas.drawRoundRect(mRect, inset, inset, mPaint);

        // the thumb: a circle at the end that shows the state
        mPaint.setColor(checked ? COLOR_ON : Color.WHITE);
        mPaint.setAlpha(isEnabled() ? 255 : 96);
        float radius = height / 2;
        float cx = checked ? right - radius : left + radius;
        canvas.drawCircle(cx, top + radius, radius, mPaint);
        if (!checked) {
            mPaint.setColor(COLOR_OFF);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx, top + radius, radius - 1, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }
}
