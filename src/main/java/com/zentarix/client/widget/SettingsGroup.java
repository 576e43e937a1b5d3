/*
 * Inflates a given layout into a RelativeLayout and shows a titled group header whose text comes
 * from the first SettingsGroup styleable attribute or from setText. The one- and two-argument
 * constructors use the default settings_group layout, and subclasses may pass another.
 * getContext() must be an Activity, because the layout inflater is taken from it.
 */
package com.zentarix.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.ui.Typefaces;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import java.util.Locale;

import ru.obratec.camera.R;

public class SettingsGroup extends RelativeLayout {
    private final Logger mLog = Logger.getLogger(SettingsGroup.class);
    private TextView mTxtTitle;
    private Context mContext;

    public SettingsGroup(Context context, int layout) {
        super(context);
        init(context, null, layout);
    }

    public SettingsGroup(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        init(context, attrs, layout);
    }

    public SettingsGroup(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.settings_group);
    }

    public SettingsGroup(Context context) {
        this(context, null, R.layout.settings_group);
    }

    /**
     * The title is hidden by setText("") first and only shown again if the attribute supplies
     * text; the TypedArray is recycled in finally even if reading it throws.
     */
    private void init(Context context, AttributeSet attrs, int layout) {
        mContext = context;
        ((Activity) getContext()).getLayoutInflater().inflate(layout, this, true);
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsGroup, 0, 0);
        mTxtTitle = (TextView) findViewById(R.id.txtGroupName);
        mTxtTitle.setTypeface(Typefaces.getRobotoMedium(context));
        setText("");
        try {
            String text = arr.getString(0);
            if (text != null) {
                setText(text);
            }
        } finally {
            arr.recycle();
        }
        mTxtTitle.bringToFront();
    }

    protected boolean isUppercase() {
        return true;
    }

    /**
     * Empty text hides the title. Non-empty text is upper-cased in the default locale only on SDK
     * levels below 14 and only when isUppercase() returns true, then is shown and brought to the
     * front.
     */
    public void setText(CharSequence charSequence) {
        String text = charSequence.toString();
        if (text != null && !text.equals("")) {
            if (Build.VERSION.SDK_INT < 14) {
                if (isUppercase()) {
                    text = text.toUpperCase(Locale.getDefault());
                }
            }
            Utils.smartHtmlText(mTxtTitle, text);
            mTxtTitle.setVisibility(VISIBLE);
            mTxtTitle.bringToFront();
        } else {
            mTxtTitle.setVisibility(GONE);
        }
    }

    /**
     * Resolves the string through the context stored in init.
     */
    public void setText(int resId) {
        setText(mContext.getString(resId));
    }
}
