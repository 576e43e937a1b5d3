/*
 * Builds a settings row with a title, an optional subtitle, an optional icon and one two-state
 * control. The control is either a Switch or, in standard mode, a CheckBox that the whole row
 * toggles on click. The mode is fixed at construction, and it picks both the inflated layout and
 * the control that every later call reads or writes. The checked state at construction, or at the
 * last setChecked call, is kept as a baseline so isChanged can report edits made since then.
 * setCheckedSilence and toggleSilence change the state while bracketing it with mute calls on a
 * listener of type OnCheckedChangeListenerWithMute.
 */
package com.zentarix.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import de.ankri.views.Switch;

import ru.obratec.camera.R;

public class SettingsToggleItem extends RelativeLayout implements IViewChangeable {
	private TextView mTitleTextView;
	private TextView mSubtitleTextView;
	private Switch mToggleButton;
	private CheckBox mStandardCheck;
	/**
	 * Must be set before init runs, because init reads it to pick the layout and the control; only
	 * the boolean constructor sets it.
	 */
	private boolean mIsStandardCheck = false;
	/**
	 * Baseline for isChanged; only init and setChecked update it, not toggle or the silent
	 * setters.
	 */
	private boolean mInitialValue;
	private CompoundButton.OnCheckedChangeListener mListener;
	private final Logger mLog = Logger.getLogger(SettingsToggleItem.class);
	private String mTitleString = "";
	private String mSubtitleString; 
	private Drawable mIcon = null;
	
	public SettingsToggleItem(Context context) {
		this(context, false);
	}
	
	public SettingsToggleItem(Context context, boolean standardCheckBoxMode) {
		super(context);
		
		this.mIsStandardCheck = standardCheckBoxMode;
		init(context, null);
	}
	
	public SettingsToggleItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// The context must be an Activity, otherwise this cast throws.
		LayoutInflater layoutInflater = ((Activity)getContext()).getLayoutInflater();
		layoutInflater.inflate(
				mIsStandardCheck ? R.layout.settings_toggle_item_std : R.layout.settings_toggle_item, 
				this, 
				true
		);

		// With attrs null, as from the code-built constructors, no attributes resolve, so the
		// title becomes "" and the subtitle and icon are hidden.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SettingsToggleItem, 0, 0);

		try {
			mTitleTextView = (TextView) findViewById(R.id.txtTitle);
			mSubtitleTextView = (TextView) findViewById(R.id.txtSubTitle);
			// Indices follow the SettingsToggleItem styleable order: 0 is the title, 1 the icon
			// and 2 the subtitle.
			setTitle(a.getString(0));
			setSubtitle(a.getString(2));

			ImageView imgIcon = (ImageView) findViewById(R.id.imgIcon);
			mIcon = a.getDrawable(1);
			if (mIcon != null) {
				imgIcon.setImageDrawable(mIcon);
			} else {
				imgIcon.setVisibility(View.GONE);
			}
			
			if (mIsStandardCheck) {
				mStandardCheck = (CheckBox) findViewById(R.id.checkItem);
				// In standard mode the row itself is the click target, so a tap anywhere on it
				// flips the CheckBox through toggle.
				setClickable(true);
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						toggle();
					}
				});
			} else {
				mToggleButton = (Switch) findViewById(R.id.switchItem);
			}
			
			// Must run after the control lookup above, since isChecked reads that control.
			mInitialValue = isChecked();
		} finally {
			// Recycled in finally so the TypedArray is released even if a lookup throws.
			a.recycle();
		}
	}
	
	/**
	 * Goes through doSetCheck, so the baseline stays and isChanged becomes true; for example,
	 * after setChecked(true), toggle leaves isChecked false and isChanged true.
	 */
	public void toggle() {
		doSetCheck(!isChecked());
	}
	
	public void setTitle(String title) {
		mTitleString = title != null ? title : ""; 
		Utils.smartHtmlText(mTitleTextView, mTitleString);
	}
	
	public boolean isChecked() {
		boolean ret = false;
		if (mIsStandardCheck)
			ret = mStandardCheck.isChecked();
		else 
			ret = mToggleButton.isChecked();
		
		return ret;
	}
	
	public void setChecked(boolean checked) {
		mInitialValue = checked;
		doSetCheck(checked);
	}
	
	/**
	 * Writes only the active control, and any listener on it fires as usual.
	 */
	private void doSetCheck(boolean checked) {
		if (mIsStandardCheck) {
			mStandardCheck.setChecked(checked);
			mStandardCheck.invalidate();
		} else {
			mToggleButton.setChecked(checked);
			mToggleButton.invalidate();
		}
	}
	
	/**
	 * If the listener is an OnCheckedChangeListenerWithMute, it is muted for the change and
	 * unmuted afterwards; any other listener receives the change like a normal set. The baseline
	 * is not touched.
	 */
	public void setCheckedSilence(boolean checked) {
		if (mListener instanceof OnCheckedChangeListenerWithMute) {
			OnCheckedChangeListenerWithMute l = (OnCheckedChangeListenerWithMute) mListener;
			
			l.setMute(true);
			doSetCheck(checked);
			l.setMute(false);
		} else {
			doSetCheck(checked);
		}
	}
	
	/**
	 * Null and the empty string both count as unset.
	 */
	private boolean isSubtitleSet() {
		return mSubtitleString != null && !mSubtitleString.equals("");
	}
	private void setSubtitle() {
		if (isSubtitleSet()) {
			mSubtitleTextView.setText(mSubtitleString);
			mSubtitleTextView.setVisibility(View.VISIBLE);
		} else {
			mSubtitleTextView.setVisibility(View.GONE);
		}
	}
	
	public void setSubtitle(String subtitle) {
		mSubtitleString = subtitle;
		setSubtitle();
	}
	
	public String toString() {
		// For example, title "Sound" with subtitle "On" gives "Sound: On"; with no subtitle it
		// gives just "Sound".
		return mTitleString + (isSubtitleSet() ? ": " + mSubtitleString : "");
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		// The listener goes on the active control only, and is kept in mListener so
		// setCheckedSilence can find it.
		CompoundButton button = mIsStandardCheck ? mStandardCheck : mToggleButton;
		mListener = listener;
		button.setOnCheckedChangeListener(listener);
	}

	@Override
	public boolean isChanged() {
		return mInitialValue != isChecked();
	}

	public void setMidBorder(boolean isMidBorder) {
		View loutBorder1 = findViewById(R.id.loutBorder1);
		View loutBorder2 = findViewById(R.id.loutBorder2);
		View loutBorder3 = findViewById(R.id.loutBorder3);
		View loutBorder4 = findViewById(R.id.loutBorder4);
		
		// Of the four border views, mid mode shows one: loutBorder3 when an icon is set, otherwise
		// loutBorder4; in the other mode only loutBorder2 shows.
		if (isMidBorder) {
			loutBorder1.setVisibility(View.GONE);
			loutBorder2.setVisibility(View.GONE);
			loutBorder3.setVisibility(mIcon != null ? View.VISIBLE : View.GONE);
			loutBorder4.setVisibility(mIcon != null ? View.GONE : View.VISIBLE);
		} else {
			loutBorder1.setVisibility(View.GONE);
			loutBorder2.setVisibility(View.VISIBLE);
			loutBorder3.setVisibility(View.GONE);
			loutBorder4.setVisibility(View.GONE);
		}
	}

	public void toggleSilence() {
		setCheckedSilence(!isChecked());
	}

	/**
	 * True only when buttonView is this row's active control, for example the button passed to a
	 * shared listener.
	 */
	public boolean switchEquals(CompoundButton buttonView) {
		return mIsStandardCheck ? mStandardCheck.equals(buttonView) : mToggleButton.equals(buttonView);
	}
}
