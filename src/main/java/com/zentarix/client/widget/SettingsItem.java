/*
 * Inflates settings_item into a RelativeLayout and configures a settings row with a title, an
 * optional subtitle, an optional icon, border variants and a status area on the right. The status
 * area shows either alternate text or a progress bar. Initial values come from the SettingsItem
 * styleable attributes, read by index. The public setters and status methods toggle child views
 * found by id in the inflated layout, so they depend on init having completed.
 */
package com.zentarix.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.ui.Typefaces;
import com.zentarix.client.utility.Logger;

import ru.obratec.camera.R;

public class SettingsItem extends RelativeLayout {
    private final Logger mLog = Logger.getLogger(SettingsItem.class);
    private TextView mAltText;
    private TextView mTxtTitle;
    private TextView mTxtSubTitle;
    private ImageView mImgIcon;
    private Drawable mIcon;
    private ProgressBar mProgress;

    public SettingsItem(Context context) {
        super(context);
        init(context, null);
    }

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Moves boldTextLayout to the end of its parent LinearLayout, since addView appends after
     * removeView. It also makes spacer2 visible and removes and re-adds it so it ends up last in
     * that layout. A later setSubText with non-empty text hides spacer2 again.
     */
    public void swapTitles() {
        LinearLayout l = (LinearLayout) findViewById(R.id.boldTextLayout);
        LinearLayout p = ((LinearLayout) l.getParent());
        p.removeView(l);
        p.addView(l);
        View spacer = findViewById(R.id.spacer2);
        spacer.setVisibility(View.VISIBLE);
        l.removeView(spacer);
        l.addView(spacer);
        p.invalidate();
        p.requestLayout();
    }

    /**
     * Attribute indices: 0 title, 1 title colour, 2 subtitle, 3 icon, 4 mid border, 5 link.
     * setIcon must run before setMidBorder because the border choice depends on mIcon.
     */
    private void init(Context context, AttributeSet attrs) {
        mLog.debug(null);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.settings_item, this, true);
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItem, 0, 0);
        try {
            String text = arr.getString(0);
            String subText = arr.getString(2);
            Drawable icon = arr.getDrawable(3);
            boolean midBorder = arr.getBoolean(4, false);
            boolean hasLink = arr.getBoolean(5, false);
            ColorStateList font = arr.getColorStateList(1);
            mTxtTitle = (TextView) findViewById(R.id.txtTitle);
            mTxtSubTitle = (TextView) findViewById(R.id.txtSubTitle);
            mImgIcon = (ImageView) findViewById(R.id.imgIcon);
            this.setIcon(icon);
            this.setMidBorder(midBorder);
            mTxtTitle.setText(text);
            mTxtTitle.setTypeface(hasLink ? Typefaces.getRobotoMedium(context) : Typefaces.getRobotoRegular(context));
            // A link title always uses the selection_blue colour, so it overrides any colour given
            // by attribute 1.
            if (hasLink) {
                mTxtTitle.setTextColor(context.getResources().getColor(R.color.selection_blue));
            } else if (font != null) {
                mTxtTitle.setTextColor(font);
            }
            setSubText(subText);
            mAltText = (TextView) findViewById(R.id.altText);
            mProgress = (ProgressBar) findViewById(R.id.progressBar);
        } finally {
            arr.recycle();
        }
    }

    /**
     * Showing text hides the progress bar, so only one status view is visible at a time.
     */
    public void setAltText(String text) {
        mAltText.setText(text);
        mAltText.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
        if (mIcon != null) {
            mImgIcon.setImageDrawable(mIcon);
            mImgIcon.setVisibility(VISIBLE);
        } else {
            mImgIcon.setVisibility(GONE);
        }
    }

    /**
     * With the mid border, border 3 is used when an icon is set and border 4 when none is; without
     * it only border 2 shows. Border 1 is hidden in both cases. This reads mIcon at call time, so
     * call it again after changing the icon.
     */
    public void setMidBorder(boolean value) {
        View loutBorder1 = findViewById(R.id.loutBorder1);
        View loutBorder2 = findViewById(R.id.loutBorder2);
        View loutBorder3 = findViewById(R.id.loutBorder3);
        View loutBorder4 = findViewById(R.id.loutBorder4);
        if (value) {
            loutBorder1.setVisibility(View.GONE);
            loutBorder2.setVisibility(View.GONE);
            loutBorder3.setVisibility((mIcon != null) ? View.VISIBLE : View.GONE);
            loutBorder4.setVisibility((mIcon != null) ? View.GONE : View.VISIBLE);
        } else {
            loutBorder1.setVisibility(View.GONE);
            loutBorder2.setVisibility(View.VISIBLE);
            loutBorder3.setVisibility(View.GONE);
            loutBorder4.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        mTxtTitle.setText(text);
    }

    /**
     * Null or empty text hides the subtitle and shows both spacers; any other text does the
     * reverse.
     */
    public void setSubText(String text) {
        mTxtSubTitle.setText(text);
        boolean hasText = !((text == null) || (text.equals("")));
        mTxtSubTitle.setVisibility(hasText ? View.VISIBLE : View.GONE);
        findViewById(R.id.spacer).setVisibility(hasText ? View.GONE : View.VISIBLE);
        findViewById(R.id.spacer2).setVisibility(hasText ? View.GONE : View.VISIBLE);
    }

    public String getText() {
        return mTxtTitle.getText().toString();
    }

    /**
     * Hides both status views, leaving the status area empty.
     */
    public void showNoStatus() {
        mProgress.setVisibility(View.GONE);
        mAltText.setVisibility(View.GONE);
    }

    public void showStatusWait() {
        mAltText.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the on or off string resource in the alternate text, which also hides the progress
     * bar.
     */
    public void showStatusResult(boolean isOn) {
        if (isOn) {
            this.setAltText(R.string.vSettings_txtNotifyOn);
        } else {
            this.setAltText(R.string.vSettings_txtNotifyOff);
        }
    }

    private void setAltText(int resId) {
        mAltText.setText(resId);
        mAltText.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    public void showStatusError() {
        this.setAltText(R.string.vSettings_txtNotifyNa);
    }
}
