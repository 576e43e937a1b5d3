/*
 * Same group header as its parent, but built from the settings_label layout and with upper-casing
 * turned off; that only matters on SDK levels below 14.
 */
package com.zentarix.client.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.obratec.camera.R;

public class SettingsLabel extends SettingsGroup {
    public SettingsLabel(Context context) {
        super(context, R.layout.settings_label);
    }

    public SettingsLabel(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.settings_label);
    }

    @Override
    protected boolean isUppercase() {
        return false;
    }
}
