/*
 * Wraps a SeekBar inflated from a layout in a vertical LinearLayout and exposes its position as a
 * float from 0 to 1 instead of an integer. The SeekBar runs on 0..100 steps; setProgress scales up
 * and truncates, while getProgress and both listener callbacks divide back down. Change listeners
 * hear every progress change, while done listeners hear only the value when a touch drag ends.
 */
package com.zentarix.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.obratec.camera.R;

public class CustomSlider extends LinearLayout {

    private SeekBar mSeekBar;

    /**
     * Number of integer steps, giving progress a resolution of 0.01.
     */
    private static final float SEEK_BAR_MAX_VALUE = 100.0f;

    public interface OnSliderChangeListener {
        void onProgressChanged(float progress);
    }

    public interface OnSliderDoneListener {
        void onProgressSet(float progress);
    }

    private OnSliderChangeListener mOnSliderChangeListener = null;
    private OnSliderDoneListener mOnSliderDoneListener = null;

    public CustomSlider(Context context) {
        super(context);
        init(context);
    }

    public CustomSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public CustomSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with no root drops the layout root's own layout params; addView below gives it
        // this layout's defaults. The cast requires the layout's root to be a SeekBar.
        View seekBarLayout = inflater.inflate(R.layout.seek_bar, null);
        mSeekBar = (SeekBar) seekBarLayout;

        mSeekBar.setMax((int) SEEK_BAR_MAX_VALUE);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mOnSliderDoneListener !=null) {
                    mOnSliderDoneListener.onProgressSet(seekBar.getProgress()/ SEEK_BAR_MAX_VALUE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mOnSliderChangeListener !=null) {
                    mOnSliderChangeListener.onProgressChanged(progress/ SEEK_BAR_MAX_VALUE);
                }
            }
        });

        // Zero the thumb offset on pre-Honeycomb devices.
        if (Build.VERSION.SDK_INT < 11) {
            mSeekBar.setThumbOffset(0);
        }

        addView(seekBarLayout);

        // Starts at the midpoint; no listener is set yet, so no callback reaches outside code.
        setProgress(0.5f);
    }

    // Progress values are in the range [0, 1]
    public void setProgress(float value) {
        // Truncates toward zero, so 0.259 becomes step 25 and reads back as 0.25.
        mSeekBar.setProgress((int)(value * SEEK_BAR_MAX_VALUE));
    }

    public float getProgress() {
        return mSeekBar.getProgress()/ SEEK_BAR_MAX_VALUE;
    }

    public void setOnSliderChangeListener(OnSliderChangeListener l) {
        mOnSliderChangeListener = l;
    }

    public void setOnSliderDoneListener(OnSliderDoneListener l) {
        mOnSliderDoneListener = l;
    }
}
