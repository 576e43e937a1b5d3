/*
 * Stand-in for org.honorato.multistatetogglebutton.ToggleButton (not served by any registry): the
 * base of MultiStateToggleButton. It keeps the selected value and tells the listener about every
 * value set, by code or by a click.
 */
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ToggleButton extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener mListener;
    private int mValue = -1;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    public void setValue(int value) {
        mValue = value;
        showValue(value);
        if (mListener != null) {
            mListener.onValueChanged(value);
        }
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Shows the value as selected.
     */
    protected abstract void showValue(int value);
}
