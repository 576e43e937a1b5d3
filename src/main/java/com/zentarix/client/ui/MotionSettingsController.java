/*
 * Edits a camera's motion-detector settings (on/off, sensitivity, detection area) and pushes them
 * to the server through ServiceManager requests, each tracked by a ProgressController screen
 * launched for a result. onCreate reads the server, camera, session and settings from the intent,
 * then uiConfigure binds the views and either shows the supplied preview or requests one. Choosing
 * an area opens MotionAreaController, and its result updates mMotionSettings and is pushed at once
 * as an area-only save that keeps the initial on/off and sensitivity. The save menu action pushes
 * everything, and onActivityResult retries cancelled pushes and closes the screen after a full
 * save succeeds.
 */
package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.MotionSettings;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.MotionAreaSelection;
import com.zentarix.client.widget.SettingsGroup;
import com.zentarix.client.widget.SettingsToggleItem;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

import ru.obratec.camera.R;

public final class MotionSettingsController extends SafeSettingsActionBarActivity {
	private static final int TRACK_MOTION_AREA_SETTINGS = 1;
	private static final int TRACK_SAVE_MOTION_SETTINGS = 0;
	private static final int TRACK_GET_PREVIEW = 2;

	private SettingsToggleItem mItemOnOff;
	private ImageView mDetectionAreaPreview;
	private MultiStateToggleButton mSensitivityButton;

	private final Logger mLog = Logger.getLogger(MotionSettingsController.class);
	private final int SAVE_MOTION_SETTINGS = 0;

	/**
	 * Working copy edited by this screen; every push sends its area fields, and after a successful
	 * full save it also receives the toggle and sensitivity values.
	 */
	private MotionSettings mMotionSettings = null;
	/**
	 * Read from the same extra as mMotionSettings; area-only pushes take on/off and sensitivity
	 * from here, so toggle or sensitivity changes not yet saved are not sent along with an area
	 * change.
	 */
	private MotionSettings mInitialSettings = null;
	/**
	 * Retries left for the push in flight; set to 2 before each fresh save and decremented on
	 * every cancelled result.
	 */
	private int mMotionSettingsSaveRetries = 0;
	private VideoServer mServer = null;
	private VideoCamera mCamera = null;
	private String mSessionId = null;
	private CameraBinaryPreview mPreview = null;
	private boolean mCameraIsLocal = false;
	/**
	 * Records which kind of push is in flight, so a retry repeats the same kind and a success
	 * knows whether to leave the screen.
	 */
	private boolean mSaveOnlyArea = false;
	private OverlayTutorialHelper mOverlayTutorialHelper;
	/**
	 * Degrees applied to the preview and selection views: 0 when the server rotates the image
	 * itself, otherwise the camera's own rotation.
	 */
	private int mRotation;

	@Override
	protected void onPause() {
		// The tutorial overlay is locked while the screen is in the background and unlocked again
		// in onResume.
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
		// Handles the results of three child screens: push progress, the area picker and preview
		// progress.
		switch (requestCode) {
			case SAVE_MOTION_SETTINGS:
				// Retry scheme: saveSettings() sets 2 retries, so one save gets at most three
				// attempts (2→1, 1→0, 0→-1 then error). An area-only save sets the same
				// counter and retries as an area-only save.
				if (resultCode == RESULT_CANCELED) {
					mMotionSettingsSaveRetries--;
					if (!(mMotionSettingsSaveRetries < 0)) {
						saveMotionSettings(mSaveOnlyArea);
						break;
					}
				}
				// Reached on a success, or on a cancel once the retries are used up; any result
				// other than RESULT_OK goes to the error branch, which shows a dialog and leaves
				// the screen open.
				if (resultCode == Activity.RESULT_OK) {
					mCamera.setMotionDetectorRequestOk(true);
					// The settings go back to the caller as this screen's result under the same
					// key they arrived with.
					Intent i = new Intent();
					i.putExtra("reqMotionSettings", mMotionSettings);
					setResult(Activity.RESULT_OK, i);
					// An area-only save keeps the user here; a full save copies the toggle and
					// sensitivity into mMotionSettings and closes.
					if (!mSaveOnlyArea) {
						mMotionSettings.setEnabled(mItemOnOff.isChecked());
						mMotionSettings.setSensitivity(mSensitivityButton.getValue());
						moveBack();
					}
				}
				else {
					mCamera.setMotionDetectorRequestOk(false);
					showMessage(getString(R.string.errTitleUnknownError), getString(R.string.vSettings_msgPushMotionSettingsError), 0);
				}
				break;
			case TRACK_MOTION_AREA_SETTINGS:
				if (resultCode == Activity.RESULT_OK) {
					// Only the four area fields are taken from the picker's settings, so on/off
					// and sensitivity keep their current values.
					MotionSettings ms = (MotionSettings) data.getParcelableExtra("reqMotionSettings");
					if (ms != null) {
						mMotionSettings.setX(ms.x());
						mMotionSettings.setY(ms.y());
						mMotionSettings.setWidth(ms.width());
						mMotionSettings.setHeight(ms.height());
						updateMotionAreaPreview();
						// An area change is pushed straight away with a fresh retry budget,
						// without waiting for the save action.
						mMotionSettingsSaveRetries = 2;
						saveMotionSettings(true);
					} else {
						mLog.error("null returned as MotionSettings from MotionAreaController");
					}
				}
				break;
			case TRACK_GET_PREVIEW:
				// When the progress screen does not return OK, mPreview keeps its earlier value;
				// requestPreview runs only when that value was null, so the failure label is
				// shown.
				if (resultCode == Activity.RESULT_OK) {
					mPreview = data.getParcelableExtra("reqResult");
				}
				if (mPreview != null) {
					initPreview();
				}
				else {
					findViewById(R.id.failedLoadPreview).setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled by back or an outside tap; its OK button dismisses
	 * it.
	 */
	private void showMessage(String title, String message, final int doing) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message).setCancelable(false).setNegativeButton(getString(R.string.vError_btnOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				switch (doing) {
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

		// Without the required extras the screen finishes before any layout is set, so uiConfigure
		// never runs.
		if (!parseIntent(getIntent())) {
			mLog.error("Not enough setup information supplied.");
			finish();
			return;
		}

		setContentView(R.layout.motion_settings);

		uiConfigure();
	}

	/**
	 * Returns false when the server, camera, session id or settings extra is missing. A missing
	 * preview is taken from the camera instead; it may still be null, and uiConfigure then
	 * requests one.
	 */
	private boolean parseIntent(final Intent in) {
		mServer = in.getParcelableExtra("server");
		mCamera = in.getParcelableExtra("camera");
		mSessionId = in.getStringExtra("sessionId");
		mMotionSettings = in.getParcelableExtra("reqMotionSettings");
		mInitialSettings = in.getParcelableExtra("reqMotionSettings");
		mPreview = in.getParcelableExtra("reqResult");
		mCameraIsLocal = in.getBooleanExtra("cameraIsLocal", false);

		if (mServer == null || mCamera == null || mSessionId == null || mMotionSettings == null) {
			mLog.error("null object in intent's extra data");
			return false;
		}

		if (mPreview == null)
			mPreview = mCamera.preview();

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
    	// Home acts as back and does not save; the save item starts a full push with retries.
    	switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}
			case R.id.action_save: {
				saveSettings();
				break;
			}
	    	default: {
				handled = super.onOptionsItemSelected(item);
				break;
	    	}
    	}
    	return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}	
	
	private void actionBarSetup() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.vMotionSettings_txtTitle);
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}

	@SuppressLint("NewApi")
	private void uiConfigure() {
		// Must run after setContentView, because every view used here is looked up by id.
		Utils.forceLandscapeOrientationForTV(this);
		
		actionBarSetup();

		mItemOnOff = (SettingsToggleItem) findViewById(R.id.itemOnOff);
		mItemOnOff.setChecked(mMotionSettings.enabled());

		// Toggling shows or hides the sensitivity and area sections and, when switched on, offers
		// the motion tutorial; nothing is pushed until save.
		mItemOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				changeSettingsVisibility(value);

				if (value) {
					mOverlayTutorialHelper.show("MOTIONS_SHOW_KEY");
				}
			}
		});
		// Needed because setChecked above ran before this listener was attached, so the listener
		// did not set the first visibility.
		changeSettingsVisibility(mMotionSettings.enabled());

		mSensitivityButton = (MultiStateToggleButton) findViewById(R.id.multiButtonSensitivity);

		// Keeps the description text in step with the chosen index: 0 is low, 1 medium, 2 high,
		// and any other value is shown as low.
		mSensitivityButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {

			@Override
			public void onValueChanged(int value) {
				SettingsGroup tv = (SettingsGroup) findViewById(R.id.txtSensitivityVariantDescription);

				switch (value) {
					case 0: {
						tv.setText(getString(R.string.vMotionSettings_txtSensitivityLow));
						break;
					}
					case 1: {
						tv.setText(getString(R.string.vMotionSettings_txtSensitivityMedium));
						break;
					}
					case 2: {
						tv.setText(getString(R.string.vMotionSettings_txtSensitivityHigh));
						break;
					}
					default: {
						tv.setText(getString(R.string.vMotionSettings_txtSensitivityLow));
						break;
					}
				}
			}
		});

		int sensitivity = mMotionSettings.sensitivityIndex();
		// Normalized with the same helper that saveMotionSettings uses, so the shown index and a
		// full push agree.
		sensitivity = MotionSettings.normalizeSensitivity(sensitivity);
		// Set intermediate values before the actual one
		mSensitivityButton.setValue(0);
		mSensitivityButton.setValue(1);
		mSensitivityButton.setValue(sensitivity);

		Button btnSelectArea = (Button) findViewById(R.id.btnSelectArea);

		btnSelectArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectArea();
			}
		});

		mDetectionAreaPreview = (ImageView) findViewById(R.id.imgDetectionAreaPreview);
		mDetectionAreaPreview.setImageResource(R.drawable.preview_online);

		mRotation = 0;
        if (!mServer.rotatesItself()) {
            mRotation = mCamera.rotation();
        }
        // View.setRotation exists only from API 11 (Honeycomb), so older devices show the preview
        // unrotated; the NewApi lint check is suppressed on this method for these calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDetectionAreaPreview.setRotation(mRotation);
		}

		MotionAreaSelection mSelectionView = (MotionAreaSelection)findViewById(R.id.selectionWidget);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSelectionView.setRotation(mRotation);
		}

		// A supplied preview is shown at once; otherwise one is fetched, and the TRACK_GET_PREVIEW
		// result shows it or the failure label.
		if (mPreview != null) {
			initPreview();
		}
		else {
			requestPreview();
		}
		// The selection overlay is drawn from the stored area whether or not the image has loaded
		// yet.
		updateMotionAreaPreview();

		if (mItemOnOff.isChecked()) {
			mOverlayTutorialHelper.show("MOTIONS_SHOW_KEY");
		}
	}

	/**
	 * Launch preview loading.
	 * Uses progress dialog.
	 */
	private void requestPreview() {
		// Requests one preview (count 1, one camera id) for the current session; with an invalid
		// token only an error is logged and neither a progress screen nor the failure label
		// appears.
		Bundle args = new Bundle();
		args.putString("sessionId", mSessionId);
		args.putString("sid", mServer.id());
		args.putInt("count", 1);
		int[] ids = new int[1];
		ids[0] = mCamera.id();
		args.putIntArray("cid", ids);

		Long trackedRequestToken = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_CAMERA_PREVIEW, args, null);
		if (trackedRequestToken == RequestService.TOKEN_INVALID) {
			mLog.error("invalid ServiceManager token");
		}
		else {
			Intent i = new Intent(this, ProgressController.class);
			i.putExtra("cancel", false);
			i.putExtra("reqId", trackedRequestToken);
			i.putExtra("reqMessage", getString(R.string.vEvents_msgUpdatingPreview));
			startActivityForResult(i, TRACK_GET_PREVIEW);
		}
	}

	/**
	 * Initialize preview image.
	 */
	private void initPreview() {
		 if(mPreview != null)
			mDetectionAreaPreview.setImageBitmap(mPreview.bitmap());
		if (mPreview != null) {
			// True when the image's shape disagrees with the rotation, e.g. rotation 90 with a
			// 640x360 bitmap, or rotation 0 with a 360x640 bitmap. && binds tighter than ||, so
			// each pair is tested on its own. In that case the container's height is set to the
			// 130-dp value w.
			if ((mRotation == 90 || mRotation == 270) &&
					(mPreview.bitmap().getWidth() > mPreview.bitmap().getHeight()) ||
					(mRotation == 0 || mRotation == 180) &&
							(mPreview.bitmap().getWidth() < mPreview.bitmap().getHeight())) {
				RelativeLayout loutDetectionAreaPreview = (RelativeLayout) findViewById(R.id.loutDetectionAreaPreview);
				Resources r = this.getResources();
				// Converts dp to pixels with the display density; at density 2.0, 130 dp gives 260
				// px.
				int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());
				int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73, r.getDisplayMetrics());
				LinearLayout.LayoutParams llp = ((LinearLayout.LayoutParams)loutDetectionAreaPreview.getLayoutParams());
				llp.height = w;
				loutDetectionAreaPreview.setLayoutParams(llp);
				loutDetectionAreaPreview.invalidate();
			}
		}
	}

	private void updateMotionAreaPreview() {
		MotionAreaSelection mSelectionView = (MotionAreaSelection) findViewById(R.id.selectionWidget);

		// The widget takes corner coordinates, so x=2, y=1, width=4, height=3 becomes (2, 1, 6,
		// 4).
		mSelectionView.initWithApiCoordinates(mMotionSettings.x(), mMotionSettings.y(), mMotionSettings.x() + mMotionSettings.width(), mMotionSettings.y() + mMotionSettings.height());
		// Disabled so this copy only displays the area; editing happens in MotionAreaController.
		mSelectionView.setEnabled(false);

		TextView tv = (TextView) findViewById(R.id.txtDetectionArea);
		TextView tvdescr = (TextView) findViewById(R.id.txtDetectionAreaDescription);
		// Only a 12 by 8 area is labelled full; any other size, such as width 6 with height 8, is
		// labelled partial.
		if (mMotionSettings.width() == 12 && mMotionSettings.height() == 8) {
			tv.setText(getString(R.string.vMotionSettings_txtDetectionAreaFull));
			tvdescr.setText(getString(R.string.vMotionSettings_txtDetectionAreaFullDescr));
		} else {
			tv.setText(getString(R.string.vMotionSettings_txtDetectionAreaPartial));
			tvdescr.setText(getString(R.string.vMotionSettings_txtDetectionAreaPartialDescr));
		}
	}

	private void selectArea() {
		Intent i = new Intent(this, MotionAreaController.class);

		// The current preview, possibly null, is passed along with the settings, server and
		// camera.
		i.putExtra("reqMotionSettings", mMotionSettings);
		i.putExtra("server", mServer);
		i.putExtra("camera", mCamera);
		i.putExtra("reqResult", mPreview);

		startActivityForResult(i, TRACK_MOTION_AREA_SETTINGS);
	}
	
	private void saveMotionSettings(boolean onlyArea) {
		mSaveOnlyArea = onlyArea;
		
		SettingsToggleItem itemOnOff = (SettingsToggleItem) findViewById(R.id.itemOnOff);

		boolean isOn;
		int sensitivityIndex;

		// An area-only push sends the on/off and sensitivity the screen opened with; a full push
		// sends the current toggle and the normalized button index.
		if (onlyArea) {
			isOn = mInitialSettings.enabled();
			sensitivityIndex = mInitialSettings.sensitivityIndex();
		}
		else {
			sensitivityIndex = mSensitivityButton.getValue();
			sensitivityIndex = MotionSettings.normalizeSensitivity(sensitivityIndex);
			isOn = itemOnOff.isChecked();
		}
		
		Bundle args = new Bundle();
		args.putString("sessionId", mSessionId);
		args.putString("server", mServer.id());
		args.putInt("camera", mCamera.id());

		// The camera model's flag is updated before the server answers and is not reset by a
		// failed push.
		mCamera.setMotionDetectorEnabled(isOn);

		args.putBoolean("enabled", isOn);
		args.putInt("sensitivity", sensitivityIndex);
		args.putInt("x", mMotionSettings.x());
		args.putInt("y", mMotionSettings.y());
		args.putInt("width", mMotionSettings.width());
		args.putInt("height", mMotionSettings.height());
        args.putBoolean("cameraIsLocal", mCameraIsLocal);
        args.putString("localCameraIp", mServer.localIp());
        args.putInt("localCameraPort", mServer.localViewPort());
        args.putString("localCameraPassword", mServer.localViewPassword());

		Long trackedRequestToken = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_PUSH_MOTION_SETTINGS, args, null);

		// With an invalid token no progress screen starts, so onActivityResult never sees this
		// push and the screen stays as it is.
		if (trackedRequestToken != RequestService.TOKEN_INVALID) {
			Intent i = new Intent(this, ProgressController.class);

			i.putExtra("cancel", false);
			i.putExtra("reqId", trackedRequestToken);
			i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));

			startActivityForResult(i, SAVE_MOTION_SETTINGS);
		}
	}

	private void changeSettingsVisibility(boolean enabled) {
		SettingsGroup sensitivityTitle = (SettingsGroup) findViewById(R.id.titleSensitivity);
		LinearLayout sensitivityLayout = (LinearLayout) findViewById(R.id.loutSensitivity);

		SettingsGroup areaTitle = (SettingsGroup) findViewById(R.id.titleArea);
		LinearLayout areaLayout = (LinearLayout) findViewById(R.id.loutArea);

		View sep = findViewById(R.id.sepSelectAreaButton);
		View sep2 = findViewById(R.id.sepSelectAreaButton2);

		View btn = findViewById(R.id.btnSelectArea);

		// GONE rather than INVISIBLE, so hidden sections take no layout space.
		if (enabled) {
			sensitivityTitle.setVisibility(View.VISIBLE);
			sensitivityLayout.setVisibility(View.VISIBLE);

			areaTitle.setVisibility(View.VISIBLE);
			areaLayout.setVisibility(View.VISIBLE);

			sep.setVisibility(View.VISIBLE);
			sep2.setVisibility(View.VISIBLE);

			btn.setVisibility(View.VISIBLE);
		} else {

			sensitivityTitle.setVisibility(View.GONE);
			sensitivityLayout.setVisibility(View.GONE);

			areaTitle.setVisibility(View.GONE);
			areaLayout.setVisibility(View.GONE);

			sep.setVisibility(View.GONE);
			sep2.setVisibility(View.GONE);

			btn.setVisibility(View.GONE);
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

		// Closes any tutorial overlays whenever the screen stops.
		mOverlayTutorialHelper.finishAll();
		super.onStop();
	}

	@Override
	public void moveBack() {
		// Only finishes; the caller gets whatever result was last set, which onActivityResult sets
		// after a successful push.
		finish();
	}

	@Override
	public void saveSettings() {
		// Fresh retry budget for a full push; retries after a cancel repeat the full push.
		mMotionSettingsSaveRetries = 2;
		saveMotionSettings(false);		
	}
	
}
