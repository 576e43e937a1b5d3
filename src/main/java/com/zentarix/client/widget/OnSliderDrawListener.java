/*
 * Callback interface with one method receiving an int named mediumValue.
 */
package com.zentarix.client.widget;

public interface OnSliderDrawListener {
  void onSliderDraw(int mediumValue);
}
