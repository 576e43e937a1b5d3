/*
 * Lets the user edit a camera's temperature alerts with an on/off toggle, a range slider and a
 * temperature scale switch. The launching intent must carry the server, camera, session id and
 * current AirSensorsState, or the activity finishes without a layout. uiConfigure fills the
 * widgets from that state. saveSettings stores the scale in app settings, copies the toggle and
 * slider into the state, and done() pushes it through ServiceManager while ProgressController runs
 * for a result. onActivityResult then either hands the edited state back to the caller or shows an
 * error dialog.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zentarix.client.model.AirSensorsState;
import com.zentarix.client.model.AppSettings;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.RangeSeekBar;
import com.zentarix.client.widget.SettingsGroup;
import com.zentarix.client.widget.SettingsToggleItem;
import com.zentarix.client.widget.SettingsLabel;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

import ru.obratec.camera.R;

public final class TemperatureSettingsController extends SafeSettingsActionBarActivity {
	// Data
	private VideoServer mServer;
	private VideoCamera mCamera;
	private String mSessionId;
	/**
	 * The state passed in by the caller; saveSettings changes it in place, and onActivityResult
	 * returns this same object as the result.
	 */
	private AirSensorsState mAirSensorsState;
	private boolean mCameraIsLocal;

	// Local internal stuff.
	private final Logger mLog;
	private final int TRACK_SAVE_TEMPERATURE;
	/**
	 * Request code for the progress screen started in done(); its value 0 is the case that
	 * onActivityResult handles.
	 */
	private final int SAVE_TEMPERATURE;

	// UI
	private SettingsToggleItem mItemOnOff;
	private MultiStateToggleButton mTemperatureScale;
	private SettingsLabel mCurrentRangeText;
	RangeSeekBar mRangeSeekBar;
	private OverlayTutorialHelper mOverlayTutorialHelper;

	/**
	 * Everything here is a placeholder; the real values come from parseIntent in onCreate.
	 */
	public TemperatureSettingsController() {
		mLog = Logger.getLogger(TemperatureSettingsController.class);
		TRACK_SAVE_TEMPERATURE = 0;
		SAVE_TEMPERATURE = 0;

		mAirSensorsState = null;
		mServer = null;
		mCamera = null;
		mSessionId = null;
		mCameraIsLocal = false;
	}

	@Override
	protected void onPause() {
		// Passes true to the tutorial helper's lock while the activity is paused; onResume passes
		// false again.
		mOverlayTutorialHelper.lock(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		mOverlayTutorialHelper.lock(false);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0, the one done() uses, is handled; results for any other code are
		// ignored.
		switch(requestCode) {
		case 0: {
			// On RESULT_OK the edited state goes back under the same extra key it arrived with,
			// and the screen closes; any other result shows an error and leaves the screen open.
			if(resultCode == Activity.RESULT_OK) {
				Intent result = new Intent();
				result.putExtra("reqTemperatureSettings", mAirSensorsState);
				setResult(Activity.RESULT_OK, result);
				moveBack();
			} else {
				showMessage(getString(R.string.errTitleUnknownError), getString(R.string.vSettings_msgPushTemperatureSettingsError), 0);
			}
			break;
		}
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled by touching outside or pressing back, so only its
	 * single OK button closes it.
	 */
	private void showMessage(String title, String msg, final int doing) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setMessage(msg)
		.setCancelable(false)
				.setNegativeButton(getString(R.string.vError_btnOk),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						switch(doing) {
						default:
							break;
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug(null);

		mOverlayTutorialHelper = new OverlayTutorialHelper(this);

		// The layout is loaded and wired only when every required extra is present; otherwise the
		// error is logged and the activity finishes.
		if(parseIntent(this.getIntent())) {
			// Load UI.
			setContentView(R.layout.temperature_settings);
			uiConfigure();
		} else {
			mLog.error("Not enough setup information supplied.");
			finish();
		}
	}

	/**
	 * All five extras are read before any check; cameraIsLocal defaults to false when absent, and
	 * the method returns false if any of the four object extras is null.
	 */
	private boolean parseIntent(Intent i) {

		mServer = i.getParcelableExtra("server");
		mCamera = i.getParcelableExtra("camera");
		mSessionId = i.getStringExtra("sessionId");
		mAirSensorsState = i.getParcelableExtra("reqTemperatureSettings");
		mCameraIsLocal = i.getBooleanExtra("cameraIsLocal", false);

		boolean retVal = true;
		if(mServer == null || mCamera == null || mSessionId == null || mAirSensorsState == null) {
			mLog.error("null object in intent's extra data");
			retVal = false;
		}
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Returns true for the home and save items it handles; every other item goes to the
		// superclass and its result is returned.
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_save:
			saveSettings();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The settings_menu resource supplies the action_save item handled in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	private void actionBarSetup() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.vTemperatureSettings_txtTitle);
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}

	/**
	 * Must run after setContentView, because every widget here is found by id in that layout.
	 */
	private void uiConfigure() {

		Utils.forceLandscapeOrientationForTV(this);

		// Action bar setup.
		actionBarSetup();

		mItemOnOff = (SettingsToggleItem) findViewById(R.id.itemOnOff);

		// The initial state is set before the listener is attached, so this call cannot reach the
		// listener below.
		mItemOnOff.setChecked(mAirSensorsState.alertsEnabled());
		mItemOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switching on shows the range controls and asks the tutorial helper for the
				// temperature overlay; switching off only hides them.
				changeSettingsVisibility(isChecked);
				if (isChecked) {
					mOverlayTutorialHelper.show("TEMPERATURE_SHOW_KEY");
				}
			}
		});

		// Range slider.
		mCurrentRangeText = (SettingsLabel)findViewById(R.id.txtSafeTemperatureDescription);

		// Retrieve the application settings for the temperature scale.
		final boolean isFahrenheit = AppSettings.isTemperatureScaleFahrenheit(this);
		// The slider is built in code with the stored scale and replaces whatever loutRange held
		// in the layout.
		mRangeSeekBar = new RangeSeekBar(this, isFahrenheit);
		final RangeSeekBar.OnRangeChangeListener listener = new RangeSeekBar.OnRangeChangeListener() {
			@Override
			public void onRangeChange(int iMin, int iMax) {
				updateRangeText();
			};
		};
		mRangeSeekBar.setOnRangeChangeListener(listener);
		LinearLayout layoutRange = (LinearLayout)findViewById(R.id.loutRange); 

		layoutRange.removeAllViews();
		layoutRange.addView(mRangeSeekBar);
		// Restore the current settings.
		int iInitialMin = mRangeSeekBar.normalize(mAirSensorsState.alertsLower());
		mRangeSeekBar.setMinProgress(iInitialMin);
		int iInitialMax = mRangeSeekBar.normalize(mAirSensorsState.alertsUpper());
		mRangeSeekBar.setMaxProgress(iInitialMax);
		mTemperatureScale = (MultiStateToggleButton)findViewById(R.id.multiButtonTempearatureScale);
		// Index 0 means Fahrenheit and any other index does not; the bar is redrawn and relaid
		// out, and the label refreshed. The choice is stored in app settings only when
		// saveSettings runs.
		mTemperatureScale.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
			@Override
			public void onValueChanged(int iIndexSelected) {
				mRangeSeekBar.setTemperatureScaleFahrenheit(iIndexSelected == 0);
				mRangeSeekBar.invalidate();
				mRangeSeekBar.requestLayout();
				updateRangeText();
			}
		});
		// Mirrors the stored app setting: index 0 for Fahrenheit, 1 otherwise.
		int iInitialIndex = isFahrenheit ? 0 : 1;
		mTemperatureScale.setValue(iInitialIndex);
		// Update the current range text manually.
		listener.onRangeChange(iInitialMin, iInitialMax);

		// Show or hide the other stuff depending on the current settings.
		changeSettingsVisibility(mAirSensorsState.alertsEnabled());
		// Show the corresponding tutorial overlay if the range is enabled.
		if (mItemOnOff.isChecked())
			mOverlayTutorialHelper.show("TEMPERATURE_SHOW_KEY");

		// Invalidate and request layout on the toggle, the range container and the bar after all
		// the changes made above.
		mItemOnOff.invalidate();
		layoutRange.invalidate();
		mRangeSeekBar.invalidate();

		mItemOnOff.requestLayout();
		layoutRange.requestLayout();
		mRangeSeekBar.requestLayout();
	}

	/**
	 * Fills the localized template with the bar's current minimum and maximum raw values; it runs
	 * on every range change, on every scale change and once from uiConfigure.
	 */
	private void updateRangeText() {
		String template = getString(R.string.vTemperatureSettings_txtCurrentRange);
		String text = String.format(template, mRangeSeekBar.getMinRawValue(), mRangeSeekBar.getMaxRawValue());
		mCurrentRangeText.setText(text);
	}

	/**
	 * The camera object's alert flag is set before the request starts, whether or not the request
	 * is accepted. The local connection fields are added on every call, whatever cameraIsLocal
	 * holds.
	 */
	private void done(boolean enable, int iMinValue, int iMaxValue) {
		Bundle sendTempReq = new Bundle();

		sendTempReq.putString("sessionId", mSessionId);

		// Payload for the request
		sendTempReq.putString("server", mServer.id());
		sendTempReq.putInt("camera", mCamera.id());
		mCamera.setTemperatureAlertEnabled(enable);
		sendTempReq.putBoolean("enabled", enable);
		sendTempReq.putInt("lower", iMinValue);
		sendTempReq.putInt("upper", iMaxValue);
		// Local connection parameters
		sendTempReq.putBoolean("cameraIsLocal", mCameraIsLocal);
		sendTempReq.putString("localCameraIp", mServer.localIp());
		sendTempReq.putInt("localCameraPort", mServer.localViewPort());
		sendTempReq.putString("localCameraPassword", mServer.localViewPassword());

		Long tempReqId = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_PUSH_AIR_SENSORS, sendTempReq, null);
		// Only a valid token opens the progress screen, with the request id and cancel set to
		// false; its result comes back to onActivityResult under request code 0.
		if(tempReqId != RequestService.TOKEN_INVALID) {
			Intent modalActivity = new Intent(this, ProgressController.class);
			modalActivity.putExtra("cancel", false);
			modalActivity.putExtra("reqId", tempReqId);
			modalActivity.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
			startActivityForResult(modalActivity, SAVE_TEMPERATURE);
		}
	}

	/**
	 * Looks the title and range container up again on each call and switches all three views
	 * together; GONE also removes them from the layout, not just from sight.
	 */
	private void changeSettingsVisibility(boolean show) {
		SettingsGroup titleRange = (SettingsGroup) findViewById(R.id.titleRange);
		LinearLayout layoutRange = (LinearLayout) findViewById(R.id.loutRange);
		if (show) {
			titleRange.setVisibility(View.VISIBLE);
			layoutRange.setVisibility(View.VISIBLE);
			mCurrentRangeText.setVisibility(View.VISIBLE);
		} else {
			titleRange.setVisibility(View.GONE);
			layoutRange.setVisibility(View.GONE);
			mCurrentRangeText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLog.debug(null);
	}

	@Override
	protected void onStop() {
		mLog.debug(null);

		// Calls finishAll on the tutorial helper each time the activity stops.
		mOverlayTutorialHelper.finishAll();

		super.onStop();
	}

	/**
	 * Only closes this screen; onActivityResult calls it after setting RESULT_OK.
	 */
	@Override public void moveBack() {
		finish();
	}

	/**
	 * The scale is written to app settings first, so it stays saved even if the push then fails.
	 * Then the slider positions become the new limits and are sent unchanged; for example, a
	 * slider at 18 and 26 is stored as limits 18 and 26 and sent as lower 18 and upper 26.
	 */
	@Override
	public void saveSettings() {

		// Save the selected temperature scale to app settings.
		AppSettings.setTemperatureScaleFahrenheit(this, mTemperatureScale.getValue() == 0);

		// Selected range.
		int iMinValue = mRangeSeekBar.getMinProgress();
		int iMaxValue = mRangeSeekBar.getMaxProgress();

		// Update the current state from the UI.
		mAirSensorsState.setAlertsEnabled(mItemOnOff.isChecked());
		mAirSensorsState.setAlertsLimits(iMinValue, iMaxValue);

		// Save the state.
		done(mItemOnOff.isChecked(), iMinValue, iMaxValue);
	}
}
