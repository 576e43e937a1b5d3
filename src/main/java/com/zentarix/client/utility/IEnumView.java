/*
 * Callback that receives one View and returns a boolean result.
 */
package com.zentarix.client.utility;

import android.view.View;

public interface IEnumView {
	boolean onView(View view);
}
