package com.zentarix.client.ui;

import android.app.Activity;
import android.view.View;

import com.zentarix.client.utility.IEnumView;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.IViewChangeable;

/**
 * Asks an activity and every view on it whether the user changed something. The activity itself
 * is asked first; the view walk stops at the first changed view.
 */
public final class EnumViewChangeable {

	private EnumViewChangeable() {
	}

	public static boolean isActivityChanged(Activity activity) {
		if (activity instanceof IViewChangeable && ((IViewChangeable) activity).isChanged()) {
			return true;
		}

		final boolean[] changed = { false };
		Utils.enumView(activity, new IEnumView() {
			@Override
			public boolean onView(View view) {
				// Returning false stops the walk.
				if (view instanceof IViewChangeable && ((IViewChangeable) view).isChanged()) {
					changed[0] = true;
					return false;
				}
				return true;
			}
		});
		return changed[0];
	}
}
