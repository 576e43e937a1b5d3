/*
 * Checked-change listener that forwards events to onCheckedChangedWithMute only while the mute
 * flag is off, so checked changes made while muted never reach the handler.
 */
package com.zentarix.client.widget;

import android.widget.CompoundButton;

public abstract class OnCheckedChangeListenerWithMute implements CompoundButton.OnCheckedChangeListener {

  boolean mMute = false;

  public void setMute(boolean mute) {
    mMute = mute;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (!mMute) {
      onCheckedChangedWithMute(buttonView, isChecked);
    }
  }

  public abstract void onCheckedChangedWithMute(CompoundButton buttonView, boolean isChecked);

}
