/*
 * Binds a Schedule to an enable toggle, an add button and a list layout. updateView rebuilds the
 * list with one clickable row per group of days from sameIntervalGroups, and the toggle shows or
 * hides both the list and the button. Toggle changes and row taps are passed to the
 * IScheduleListener, which does the saving. The entry being edited is only stored here so the
 * listener can read it back.
 */
package com.zentarix.client.ui;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zentarix.client.model.Schedule.Schedule;
import com.zentarix.client.model.Schedule.ScheduleDay;
import com.zentarix.client.model.Schedule.ScheduleInterval;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.widget.SettingsItem;
import com.zentarix.client.widget.SettingsToggleItem;

import java.util.ArrayList;

public class ScheduleUiSet {


	private final Logger	mLog	= Logger.getLogger(ScheduleUiSet.class);

	private final SettingsToggleItem mCheck;
	private final LinearLayout mLayout;
	private Schedule mSchedule;
	private Schedule mCurrentEdit	= null;
	private IScheduleListener mListener;
	private View mAddButton;

	public ScheduleUiSet(SettingsToggleItem check, LinearLayout layout, View addScheduleButton, IScheduleListener listener) {
		mLog.debug(null);

		mCheck = check;
		mLayout = layout;
		mListener = listener;
		mAddButton = addScheduleButton;

		// Set before the listener is attached, so this initial state does not start a save.
		mCheck.setChecked(true);
		mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				mAddButton.setVisibility(checked ? View.VISIBLE : View.GONE);
				mLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
				// The model is updated before the listener runs, so a save started from
				// onEnableChanged sends the new state.
				mSchedule.setEnabled(checked);
				mListener.onEnableChanged(checked);
			}
		});
	}

	Schedule getSchedule() {
		return mSchedule;
	}

	public void updateView() {
		mLayout.removeAllViews();
		// With no schedule set, the list is only cleared.
		if ( mSchedule != null ) {
			final Context context = mLayout.getContext();
			final ArrayList<Schedule> groups = mSchedule.sameIntervalGroups();
			boolean notEmpty = groups.size() > 0;
			mCheck.setChecked(mSchedule.enabled());
			// The toggle gets a lower border only when rows follow it.
			mCheck.setMidBorder(notEmpty);
			mCheck.invalidate();
			mCheck.requestLayout();

			int index = 0;
			for(Schedule group : groups) {
				final SettingsItem si = new SettingsItem(context);
				si.setText(group.daysStr(context));
				// Uses the first interval of the group's first day as the subtitle, so each group
				// must hold at least one day with at least one interval.
				si.setSubText(((ScheduleInterval) ((ScheduleDay) group.days().get(0)).intervals().get(0)).toString(context));
				si.setTag(group);
				// Every row except the last gets a middle border; with three groups, rows 0 and 1
				// get one and row 2 does not.
				si.setMidBorder(index++ != groups.size() - 1);
				si.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mListener.onScheduleClicked((Schedule)view.getTag());
					}
				});
				mLayout.addView(si);
			}
		}
		mLayout.invalidate();
		mLayout.requestLayout();
	}

	/**
	 * Set schedule object model.
	 * @param schedule schedule object
	 */
	public void setSchedule(Schedule schedule) {
		mSchedule = schedule;
	}

	public void setCurrentEdit(Schedule schedule) {
		mCurrentEdit = schedule;
	}

	public Schedule getCurrentEdit() {
		return mCurrentEdit;
	}
}
