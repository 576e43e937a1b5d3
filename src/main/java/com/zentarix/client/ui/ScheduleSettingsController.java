/*
 * Lets the user view and edit one named camera schedule as a list of grouped entries, and saves
 * each change to the server. The schedule arrives as an intent extra and is drawn by a
 * ScheduleUiSet, which reports toggling and entry taps back through IScheduleListener. Adding or
 * editing an entry opens ScheduleController for a result. onActivityResult then changes the model,
 * sends the whole schedule with putScheduleList and redraws. Each server request runs through
 * ServiceManager and waits in ProgressController, whose result returns to onActivityResult under
 * the request's tracking code. On back, the camera's muted or offline flag is set from the
 * schedule's enabled state and the camera settings screen is brought back.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.Schedule.Schedule;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.SettingsToggleItem;
import com.zentarix.client.widget.SettingsLabel;

import ru.obratec.camera.R;

public final class ScheduleSettingsController extends BaseActionBarActivity implements IScheduleListener {

	/**
	 * Intent extra key under which the caller passes the schedule to show.
	 */
	public  static final String	BY_TIME_SCHEDULES_KEY	= "BY_TIME_SCHEDULES_KEY";

	/** Request code for the add schedule dialog */
    public static final int SCHEDULE_ADD_REQUEST    	= 0;

	/**
	 * All request codes here share one switch in onActivityResult, so each must stay distinct from
	 * the others: 0, 1, 2 and 10.
	 */
	protected static final int SCHEDULE_EDIT_REQUEST	= 2;

	/** tracking identifier for asynchronous service request returned back to Activity from ServiceManager */
	private static final int TRACK_PUT_SCHEDULE_LIST 	= 1;

	/** tracking identifier for asynchronous service request returned back to Activity from ServiceManager */
	private static final int TRACK_GET_SCHEDULE_LIST 	= 10;

	private final Logger	mLog 					= Logger.getLogger(ScheduleSettingsController.class);
	private VideoServer 	mServer 				= null;
	private VideoCamera 	mCamera 				= null;
	private String 			mSessionId 				= null;

	ScheduleUiSet			mByTimeScheduleUiSet;
	/**
	 * Remembers whether the last save was a deletion, so a retry after a failure shows the same
	 * progress message.
	 */
	private boolean 		mIsLastPutDeletion 		= false;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		switch ( requestCode ) {

			case SCHEDULE_EDIT_REQUEST: {
				if(resultCode == RESULT_OK) {
					// An edit replaces the entry opened in onScheduleClicked: the old entry is
					// subtracted first and the returned one merged in, so days removed in the
					// editor do not linger.
					mByTimeScheduleUiSet.getSchedule().substract(mByTimeScheduleUiSet.getCurrentEdit());
					mLog.debug("edit substract: " + mByTimeScheduleUiSet.getSchedule());

					final Schedule schedule = data.getParcelableExtra("SCHEDULE_KEY");
					mByTimeScheduleUiSet.getSchedule().merge(schedule);
					putScheduleList(false);
					mLog.debug("edit result: " + mByTimeScheduleUiSet.getSchedule());
					mByTimeScheduleUiSet.updateView();
				} else if ( resultCode == 1 ) {
					// schedule entry deleted
					mByTimeScheduleUiSet.getSchedule().substract(mByTimeScheduleUiSet.getCurrentEdit());
					// Code 1 equals Activity.RESULT_FIRST_USER; the save is marked as a deletion
					// so the progress screen shows the removal message.
					putScheduleList(true);
					mLog.debug("delete result: " + mByTimeScheduleUiSet.getSchedule());
					mByTimeScheduleUiSet.updateView();
				}
				break;
			}

			case SCHEDULE_ADD_REQUEST: {
				if(resultCode == RESULT_OK) {
					// A new entry has nothing to replace, so any edit target left from an earlier
					// edit is cleared.
					mByTimeScheduleUiSet.setCurrentEdit(null);
					final Schedule schedule = data.getParcelableExtra("SCHEDULE_KEY");
					mByTimeScheduleUiSet.getSchedule().merge(schedule);
					putScheduleList(false);
					mLog.debug("add_to result: " + mByTimeScheduleUiSet.getSchedule());
					mByTimeScheduleUiSet.updateView();
				}
				break;
			}

			case TRACK_PUT_SCHEDULE_LIST: {
				// On failure ProgressController returns the error under "reqError"; on success the
				// list is only redrawn.
				if ( resultCode == RESULT_CANCELED  ) {
					final ErrorDescription err = (ErrorDescription)data.getParcelableExtra("reqError");
					final String message = getString(R.string.vSchedule_txtPutScheduleFailedText, err.code());
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.errTitleUnknownError).setMessage(message).setCancelable(false)
							.setPositiveButton(R.string.vEvents_errBtnRetry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Retries using the deletion flag saved by the failed request.
                                    putScheduleList();
                                }
                            })
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
									// Dismissing reloads the schedule from the server, so the
									// screen shows what was stored instead of the unsaved local
									// change.
									requestScheduleList();
                                }
                            })
                            .create().show();
					break;
				}
				mByTimeScheduleUiSet.updateView();
				break;
			}

			case TRACK_GET_SCHEDULE_LIST: {
				if ( resultCode == RESULT_CANCELED  ) {
					final ErrorDescription err = (ErrorDescription)data.getParcelableExtra("reqError");
					final String message = getString(R.string.vSchedule_txtGetScheduleFailedText, err.code());
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.errTitleUnknownError).setMessage(message).setCancelable(false)
							.setPositiveButton(R.string.vEvents_errBtnRetry, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									requestScheduleList();
								}
							})
							.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// we are unable to be relevant if schedule has not been received
									finish();
								}
							})
							.create().show();
					break;
				}
				if ( resultCode == RESULT_OK  ) {
					// A successful load replaces the local schedule with the server's copy, read
					// from "reqResult".
					final Schedule schedule = data.getParcelableExtra("reqResult");
					mByTimeScheduleUiSet.setSchedule(schedule);
					mByTimeScheduleUiSet.updateView();
				}
				break;
			}
		}
	}

	private void requestScheduleList() {
		final Bundle b = new Bundle();
		b.putString("session", mSessionId);
		b.putString("server", mServer.id());
		b.putInt("camera", mCamera.id());
		b.putString("key_schedule_name", mByTimeScheduleUiSet.getSchedule().name());
		// The schedule name sent is the one of the schedule shown. If no token is issued, the error is
		// only logged and no progress screen opens.
		final Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_GET_SCHEDULE_LIST, b, null);
		if ( trackedRequest == RequestService.TOKEN_INVALID ) {
			mLog.error("invalid ServiceManager token");
			return;
		}
		// The progress screen cannot be cancelled and carries the request token, so its result
		// reaches onActivityResult under TRACK_GET_SCHEDULE_LIST.
		final Intent progressIntent = new Intent(this, ProgressController.class);
		progressIntent.putExtra("cancel", false);
		progressIntent.putExtra("reqId", (long)trackedRequest);
		progressIntent.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
		startActivityForResult(progressIntent, TRACK_GET_SCHEDULE_LIST);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		mLog.debug(null);

		/* Parse intent extras to fill server, camera and session data */
		if ( !parseIntent(getIntent()) ) {
			// Missing server, camera or session closes the screen before any layout is set, so
			// later methods never run with these fields null.
			mLog.error("Not enough setup information supplied.");
			finish();
			return;
		}

		/* Slide-in transition */
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

		setContentView(R.layout.schedule_settings);

		uiConfigure();
	}

	private boolean parseIntent( Intent in ) {
		mServer = in.getParcelableExtra("server");
		mCamera = in.getParcelableExtra("camera");
		mSessionId = in.getStringExtra("sessionId");
		if ( mServer == null  || mCamera == null || mSessionId == null ) {
			mLog.error("null object in intent's extra data");
			return false;
		}
		return true;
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
		// The name "notifications" selects the alerts title; any other name shows the offline
		// schedule title.
		bar.setTitle(mByTimeScheduleUiSet.getSchedule().name().equals("notifications") ? R.string.vSettings_alertsSchedule : R.string.vOfflineSchedule_title);
		bar.setIcon(R.drawable.actionbar_appicon);
	}

	private void putScheduleList() {
		putScheduleList(mIsLastPutDeletion);
	}

	private void putScheduleList(boolean isDelete) {
		// Stored before the request is sent, so the retry dialog can repeat the same kind of save.
		mIsLastPutDeletion = isDelete;
		final Bundle b = new Bundle();
		b.putString("session", mSessionId);
		b.putString("server", mServer.id());
		b.putInt("camera", mCamera.id());
		b.putString("key_schedule_name", mByTimeScheduleUiSet.getSchedule().name());
		// The whole schedule is sent each time, not only the changed entry.
		b.putParcelable("SCHEDULE_KEY", mByTimeScheduleUiSet.getSchedule());
		final Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_PUT_SCHEDULE_LIST, b, null);
		if ( trackedRequest == RequestService.TOKEN_INVALID ) {
			mLog.error("invalid ServiceManager token");
			return;
		}
		final Intent progressIntent = new Intent(this, ProgressController.class);
		progressIntent.putExtra("cancel", false);
		progressIntent.putExtra("reqId", (long)trackedRequest);
		progressIntent.putExtra("reqMessage", getString(isDelete ? R.string.vSchedule_txtRemoveEntry : R.string.vSchedule_txtSavingEntry));
		startActivityForResult(progressIntent, TRACK_PUT_SCHEDULE_LIST);
	}

	private void uiConfigure() {
		/* Force landscape orientation on TV devices. */
		Utils.forceLandscapeOrientationForTV(this);

		// ByTime layout
		final View addScheduleButton = findViewById(R.id.byTimeAddButton);
		addScheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Intent intent = new Intent(ScheduleSettingsController.this, ScheduleController.class);
				startActivityForResult(intent, SCHEDULE_ADD_REQUEST);
			}
		});
		final SettingsToggleItem byTimeSwitch = (SettingsToggleItem) findViewById(R.id.byTimeCheck);
		// The add button is handed to the set so the enable toggle can hide it together with the
		// list.
		mByTimeScheduleUiSet = new ScheduleUiSet(byTimeSwitch, (LinearLayout)findViewById(R.id.byTimeScheduleLayout), addScheduleButton, this);
		Schedule mSchedule = getIntent().getParcelableExtra(BY_TIME_SCHEDULES_KEY);
		// The caller must pass this extra, since later calls read its name.
		mByTimeScheduleUiSet.setSchedule(mSchedule);
		mByTimeScheduleUiSet.updateView();
		final SettingsLabel hintLabel = (SettingsLabel) findViewById(R.id.hintLabel);
		hintLabel.setText( mByTimeScheduleUiSet.getSchedule().name().equals("notifications") ? R.string.vSchedule_txtByTimeHint: R.string.vOfflineSchedule_hint);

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


	@Override
	public void onBackPressed() {
		final Schedule schedule = mByTimeScheduleUiSet.getSchedule();
		// Enabled maps to Off and disabled to NotAvailable; a schedule named neither
		// "notifications" nor "online" leaves the camera unchanged.
		final VideoCamera.NaOffOn value = schedule.enabled() ? VideoCamera.NaOffOn.Off : VideoCamera.NaOffOn.NotAvailable;
		if(schedule.name().equals("notifications")) {
			mCamera.setScheduleMuted(value);
		} else if(schedule.name().equals("online")) {
			mCamera.setScheduleOffline(value);
		}

		Intent intent = new Intent(this, CameraSettingsController.class);
		// The updated camera is passed back so the settings screen shows the new flag.
		intent.putExtra("camera", mCamera);
		// Return to the existing camera settings screen
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		super.onBackPressed();
	}

	@Override
	public void onEnableChanged(boolean enabled) {
		// Toggling the schedule on or off saves it at once; ScheduleUiSet has already set the
		// enabled flag on the model.
		putScheduleList(false);
	}

	@Override
	public void onScheduleClicked(Schedule schedule) {
		final Intent intent = new Intent(this, ScheduleController.class);
		// Remembered so the edit result can subtract this entry before merging in its replacement.
		mByTimeScheduleUiSet.setCurrentEdit(schedule);
		intent.putExtra("SCHEDULE_KEY", (Parcelable) schedule);
		startActivityForResult(intent, SCHEDULE_EDIT_REQUEST);
	}
}
