/*
 * Shows one toggle row per day of the week for choosing which days a schedule repeats on. The
 * starting state comes from the schedule passed under "SCHEDULE_KEY". A shared change listener
 * turns a toggle back on whenever turning it off would leave no day checked, so after any toggle
 * at least one day stays selected. Leaving by back or the home button collects the checked days
 * through enumChecks into a new Schedule and returns it to the caller with RESULT_OK under the
 * same key.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zentarix.client.model.Schedule.Schedule;
import com.zentarix.client.model.Schedule.ScheduleDay;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.SettingsToggleItem;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ru.obratec.camera.R;

public final class ScheduleDaysSpinner extends BaseActionBarActivity {

	private final Logger			mLog 		= Logger.getLogger(ScheduleDaysSpinner.class);
	private LinearLayout			mLayout;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		mLog.debug(null);

		setContentView(R.layout.schedule_days_list);

		uiConfigure();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result;
		switch ( item.getItemId() ) {

			case android.R.id.home:
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void actionBarSetup() {
		/* ActionBar */
		final ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.vSchedule_txtRepeatSettingsItem);
		bar.setIcon(R.drawable.actionbar_appicon);
	}

	private void uiConfigure() {
		/* Force landscape orientation on TV devices. */
		Utils.forceLandscapeOrientationForTV(this);

		mLayout = (LinearLayout) findViewById(R.id.daysMultiSelectorLayout);

		// The caller must supply this extra; a day starts checked when the schedule returns a
		// non-null entry for that day's name.
		Schedule mSchedule = getIntent().getParcelableExtra("SCHEDULE_KEY");

		// add days
		final ArrayList<ScheduleDay> week = ScheduleDay.createWeek();
		int i = 0;
		// One listener is shared by all toggles and runs after the state change, so isAllUnchecked
		// already sees the new state and the toggle just cleared is set back on.
		final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ( isAllUnchecked() ) {
					buttonView.setChecked(true);
				}
			}
		};
		for(ScheduleDay day : week) {
			final SettingsToggleItem si = new SettingsToggleItem(mLayout.getContext(), true);
			si.setTitle(day.localizedDay(false));
			// The tag carries the day so enumChecks can read it back from the view.
			si.setTag(day);
			// Every row except the last gets a middle border: with seven days, indexes 0 to 5 get
			// one and index 6 does not.
			si.setMidBorder(i++ != week.size() - 1);
			si.setChecked(mSchedule.get(day.name()) != null);
			si.setOnCheckedChangeListener(listener);
			mLayout.addView(si);
		}
		mLayout.invalidate();
		mLayout.requestLayout();

		actionBarSetup();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLog.debug(null);
	}

	@Override
	protected void onStop() {
		mLog.debug(null);
		super.onStop();
	}

	interface IOnCheckListener {
		void onCheck( ScheduleDay day, boolean checked );
	}

	/**
	 * Checks if no item is checked.
	 * @return <b>true</b> if no item is checked.
	 */
	boolean isAllUnchecked() {
		// The AtomicInteger works as a mutable counter that the anonymous listener can update,
		// since captured locals must be final.
		final AtomicInteger checkedCount = new AtomicInteger();
		final IOnCheckListener listener = new IOnCheckListener() {
			@Override
			public void onCheck(ScheduleDay day, boolean checked) {
				if ( checked ) {
					checkedCount.set(checkedCount.get() + 1);
				}
			}
		};
		enumChecks(listener);
		return checkedCount.get() == 0;
	}

	/**
	 * Enumerates every day from week schedule and defines every day state.
	 * @param listener  for iterative processing
	 */
	void enumChecks( final IOnCheckListener listener ) {
		// Casts every child of the layout, so the layout must hold only the day toggles added in
		// uiConfigure.
		for ( int  i = 0; i < mLayout.getChildCount(); ++i ) {
			final SettingsToggleItem si = (SettingsToggleItem)mLayout.getChildAt(i);
			final ScheduleDay day = (ScheduleDay)si.getTag();
			final boolean isChecked = si.isChecked();
			listener.onCheck(day,isChecked);
		}
	}


	@Override
	public void onBackPressed() {
		// Built only from checked days, in layout order, so days unchecked here are left out
		// rather than kept from the incoming schedule.
		final Schedule schedule = new Schedule();
		enumChecks(new IOnCheckListener() {
			@Override
			public void onCheck(ScheduleDay day, boolean checked) {
				if(checked) {
					schedule.add(day);
				}
			}
		});

		Intent data = new Intent();
		data.putExtra("SCHEDULE_KEY", (Parcelable) schedule);
		this.setResult(RESULT_OK, data);

		this.finish();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

		super.onBackPressed();
	}
}
