/*
 * Edits or creates one schedule entry and hands it back to the calling activity as a result. A
 * Schedule in the SCHEDULE_KEY extra means edit mode; otherwise a new one holding today with the
 * default interval is built. The screen shows the first day's start and end, the selected days and
 * an all-day switch. Picked times are written to every day, and days come back from
 * ScheduleDaysSpinner through onActivityResult. Saving returns the schedule with RESULT_OK, delete
 * returns RESULT_DELETE and back returns RESULT_CANCELED; isChanged compares the current view
 * against a snapshot taken at setup.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.zentarix.client.model.Schedule.Schedule;
import com.zentarix.client.model.Schedule.ScheduleDay;
import com.zentarix.client.model.Schedule.ScheduleInterval;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.IViewChangeable;
import com.zentarix.client.widget.SettingsItem;
import com.zentarix.client.widget.SettingsToggleItem;

import java.util.Calendar;

import ru.obratec.camera.R;

public final class ScheduleController extends SafeSettingsActionBarActivity implements IViewChangeable {
    private final Logger mLog = Logger.getLogger(ScheduleController.class);

    /**
     * Request code for choosing days
     */
    protected static final int DAYS_SELECT_REQUEST = 0;

    /**
     * Result code when user pressed delete button
     */
    protected static final int RESULT_DELETE = 1;

    private Schedule mSchedule;

    /**
     * Shows start time
     */
    private SettingsItem mStartTimeItem;

    /**
     * Shows end time
     */
    private SettingsItem mEndTimeItem;

    /**
     * Shows repeat settings
     */
    private SettingsItem mRepeatSettingsItem;

    /**
     * Switch for setting "all day" flag
     */
    private SettingsToggleItem mAllDaySwitch;

    /**
     * Layout containing start and end time. Hidden if all day is selected
     */
    private View mTimeSelectLayout;

    /**
     * True when a schedule came in the intent; selects the menu, the title and whether the delete
     * row is shown.
     */
    private boolean mIsEdit;

    /**
     * Snapshot of the displayed values taken at the end of uiConfigure, compared by isChanged.
     */
    private	String mInitialStartTime;
    private String mInitialEndTime;
    private String mInitialDays;
    private boolean mInitialAllDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.debug(null);

        mIsEdit = parseIntent (getIntent());
        if(!mIsEdit) {
            mSchedule = new Schedule(); // Start from scratch, no schedule supplied
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the new schedule holds this
            // one day, so later get(0) calls have an element.
            int currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            ScheduleDay scheduleDay = new ScheduleDay(currentWeekDay, ScheduleInterval.defaultInterval());
            mSchedule.add(scheduleDay);
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        setContentView(R.layout.schedule_item);
        uiConfigure();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case DAYS_SELECT_REQUEST: {
            Schedule newSchedule = data.getParcelableExtra("SCHEDULE_KEY");
            // Only the days are taken from the result; the first interval of the current first day
            // is carried into the new schedule, so times already picked here survive the day
            // selection.
            ScheduleInterval oldInterval = (ScheduleInterval) mSchedule.get (0).intervals ().get (0);
            mSchedule = new Schedule (newSchedule.days (), oldInterval);
            updateView();
            break;
        }
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean parseIntent(Intent intent) {
        mSchedule = intent.getParcelableExtra("SCHEDULE_KEY");
        return mSchedule != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_add:
            // Add and save share one branch. saveSettings() closes the screen itself when the
            // entry is valid.
            case R.id.action_save:
                saveSettings();
                handled = true;
                break;
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Edit mode shows the save action and a new entry the add action; both lead to
        // saveSettings.
        menuInflater.inflate(mIsEdit ? R.menu.settings_menu : R.menu.add_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mIsEdit ? R.string.vSchedule_txtEditSchedule : R.string.vSchedule_txtByTimeAddButton);
        actionBar.setIcon(R.drawable.actionbar_appicon);
    }

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);

        mTimeSelectLayout = findViewById (R.id.timeSelectLayout);
        mAllDaySwitch = (SettingsToggleItem) findViewById(R.id.offAllDaySwitch);
        // The switch only hides or shows the time rows; the schedule itself is set to all day in
        // saveSettings.
        mAllDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                mTimeSelectLayout.setVisibility (isChecked ? View.GONE : View.VISIBLE);
            }
        });
        View.OnClickListener timePickClicked = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // One listener serves both time rows: the start row edits start times, any other
                // view edits end times.
                final boolean isStart = v.equals (mStartTimeItem);
                // The picker opens at the first day's current start or end, in 12- or 24-hour form
                // following the system setting.
                Pair<Integer, Integer> hhMM = ScheduleInterval.fromSeconds (isStart ? mSchedule.get (0).start () : mSchedule.get (0).end ());
                boolean is24hour = DateFormat.is24HourFormat (ScheduleController.this);
                TimePickerDialog timePickerDialog = new TimePickerDialog (ScheduleController.this, new TimePickerDialog.OnTimeSetListener () {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picked time goes to every day of the schedule, which keeps the first
                        // day, shown by updateView, representative of all.
                        mSchedule.setTimeForAllDays(isStart, hourOfDay, minute);
                        updateView();
                    }
                }, hhMM.first.intValue(), hhMM.second.intValue(), is24hour);
                timePickerDialog.show ();

            }
        };
        mStartTimeItem = (SettingsItem) findViewById(R.id.startTimeItem);
        mStartTimeItem.swapTitles();
        mStartTimeItem.setOnClickListener (timePickClicked);
        mEndTimeItem = (SettingsItem) findViewById(R.id.endTimeItem);
        mEndTimeItem.swapTitles ();
        mEndTimeItem.setOnClickListener (timePickClicked);
        mRepeatSettingsItem = (SettingsItem) findViewById(R.id.repeatSettingsItem);
        mRepeatSettingsItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The days screen gets the whole schedule and answers under DAYS_SELECT_REQUEST,
                // handled in onActivityResult.
                Intent intent = new Intent (ScheduleController.this, ScheduleDaysSpinner.class);
                intent.putExtra ("SCHEDULE_KEY", mSchedule);
                startActivityForResult (intent, DAYS_SELECT_REQUEST);
            }

        });
        findViewById(R.id.itemDelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleController.this);
                builder.setTitle (R.string.vSchedule_txtRemoveButton)
                .setMessage(R.string.vSchedule_txtRemoveConfirmText)
                .setPositiveButton(R.string.vSchedule_txtRemoveEntry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // RESULT_DELETE is 1, distinct from RESULT_OK (-1) and
                                // RESULT_CANCELED (0), so the caller can tell deletion apart.
                                setResult (RESULT_DELETE);
                                finish ();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        });
        // Deletion applies only to an existing entry, so the row is hidden for new ones.
        findViewById (R.id.deleteLayout).setVisibility (mIsEdit ? View.VISIBLE : View.GONE);
        // The switch and texts are filled before the snapshot below, so isChanged starts from what
        // the user sees.
        mAllDaySwitch.setChecked (mSchedule.get (0).isAllDay ());
        updateView ();
        
        mInitialStartTime = mStartTimeItem.getText();
        mInitialEndTime = mEndTimeItem.getText();
        mInitialDays = String.valueOf(mSchedule.daysStr(this));
        mInitialAllDay = mAllDaySwitch.isChecked();

        actionBarSetup();
    }

    private void updateView() {
        // Times are read from the first day alone, since pickers on this screen write the same
        // time to every day.
        mRepeatSettingsItem.setSubText(mSchedule.daysStr (this));
        ScheduleDay currentDaySchedule = mSchedule.get (0);
        mStartTimeItem.setText (currentDaySchedule.startStr ());
        mEndTimeItem.setText(currentDaySchedule.endStr (this));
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

    @Override
    public void moveBack() {
        // The caller receives no schedule data, so nothing it holds changes.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void saveSettings() {
        // With all day checked, every day's time is replaced by the all-day interval before
        // validation, whatever the pickers showed.
        if (mAllDaySwitch.isChecked()) {
            mSchedule.setTimeForAllDays (ScheduleInterval.allDay ());
        }
        // Validation looks only at the first interval of the first day; a zero-length one shows a
        // message and returns without setting a result.
        final ScheduleInterval interval = (ScheduleInterval) mSchedule.get(0).intervals().get(0);
        if(interval.isZeroLength ()) {
            Utils.messageBox (this, R.string.vSchedule_txtZeroLengthText, R.string.vSchedule_txtZeroLengthTitle);
            return;
        } else {
            Intent intent = new Intent();
            intent.putExtra ("SCHEDULE_KEY", mSchedule);
            setResult (Activity.RESULT_OK, intent);
        }
        // finish() runs only for a valid entry. In the zero-length case the screen stays open so
        // the times can be corrected.
        finish();
    }

    @Override
    public boolean isChanged() {
        // A new entry always counts as changed. When editing, the start and end texts, the day set
        // and the all-day switch are compared.
        return !mIsEdit || !mInitialStartTime.equals (mStartTimeItem.getText()) || !mInitialEndTime.equals(mEndTimeItem.getText())
                || !mInitialDays.equals(String.valueOf(mSchedule.daysStr(this))) || mInitialAllDay != mAllDaySwitch.isChecked();
    }
}
