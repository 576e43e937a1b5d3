/*
 * Receives a clicked schedule and changes of an enabled switch.
 */
package com.zentarix.client.ui;

import com.zentarix.client.model.Schedule.Schedule;

public interface IScheduleListener {
    public void onScheduleClicked(Schedule schedule);
    public void onEnableChanged(boolean checked);
}
