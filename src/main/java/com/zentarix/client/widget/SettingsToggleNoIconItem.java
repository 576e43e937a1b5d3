/*
 * Builds a simpler settings row with a title and a Switch, without an icon or subtitle, and
 * remembers the checked state as a baseline. It inflates its own layout, reads only the title
 * attribute, and lets callers set the state with or without moving that baseline.
 */
package com.zentarix.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.utility.Logger;

import de.ankri.views.Switch;

import ru.obratec.camera.R;

public class SettingsToggleNoIconItem extends RelativeLayout{
	private Switch mToggleButton;
	private boolean mInitialValue;
	private final Logger mLog = Logger.getLogger(SettingsToggleNoIconItem.class);
	private String mText = "";
	
	public SettingsToggleNoIconItem(Context context) {
		super(context);	
		init(context, null);
	}
	
	public SettingsToggleNoIconItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// The context must be an Activity, or this cast throws.
		LayoutInflater layoutInflater = ((Activity)getContext()).getLayoutInflater();
		layoutInflater.inflate(R.layout.settings_toggle_noicon_item, this, true);
		// Reuses the SettingsToggleItem styleable, where index 0 is the title.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SettingsToggleItem, 0, 0);
		try {
			mText = a.getString(0);
			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtTitle.setText(mText);
			mToggleButton = (Switch) findViewById(R.id.switchItem);
			mInitialValue = isChecked();
		} finally {
			a.recycle();
		}
	}
	
	public boolean isChecked() {
		return mToggleButton.isChecked();
	}
	
	/**
	 * With fromListener true the Switch changes but the baseline stays, so a change made in
	 * response to a listener does not become the new starting value.
	 */
	public void setChecked(boolean checked, boolean fromListener) {
		if(!fromListener)
			mInitialValue = checked;
		mToggleButton.setChecked(checked);
	}
}
