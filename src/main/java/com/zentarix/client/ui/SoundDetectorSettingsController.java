/*
 * Lets the user switch a camera's sound detector on or off and pick its sensitivity, then pushes
 * the change to the server and returns the updated settings to the caller. onCreate reads the
 * server, camera, session id and current settings from the intent, and closes at once if any of
 * them is missing; otherwise it builds the UI from those settings. The save action sets a retry
 * budget, reads the toggle and the sensitivity button, starts the push service and opens
 * ProgressController to track it. onActivityResult repeats the push on a cancelled result while
 * the budget lasts. On success it copies the widget values into the settings, sets them as the
 * result and finishes; on failure it shows an error dialog. Sensitivity is stored 1-based, while
 * the toggle button uses 0-based indexes.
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

import com.zentarix.client.model.SoundDetectorSettings;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.SettingsGroup;
import com.zentarix.client.widget.SettingsToggleItem;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

import ru.obratec.camera.R;

public final class SoundDetectorSettingsController extends SafeSettingsActionBarActivity {

    private final Logger mLog = Logger.getLogger(SoundDetectorSettingsController.class);

    /**
     * Created in onCreate before the intent is checked, because onPause, onResume and onStop use
     * it even when the activity finishes early. It is locked while the activity is paused,
     * unlocked on resume and finished in onStop.
     */
    private OverlayTutorialHelper mOverlayTutorialHelper;

    // internal data
    private MultiStateToggleButton mSensitivityButton;

    // handled requests
    private final int TRACK_PUSH_SOUND_DETECTOR_SETTINGS = 0;

    // handled events
    private final int SAVE_SOUND_DETECTOR_SETTINGS = 0;

    // bounding data
    private SoundDetectorSettings   mSoundDetectorSettings = null;
    /**
     * Retry budget for one save. saveSettings sets it to 2, and each cancelled result takes one
     * off. The counts go 2→1 (repeat), 1→0 (repeat), then 0→-1 (error), so the push is tried at
     * most three times per save.
     */
    private int                     mSoundDetectorSettingsSaveRetries = 0;
    private VideoServer             mServer = null;
    private VideoCamera             mCamera = null;
    private String                  mSessionId = null;
    private boolean                 mCameraIsLocal = false;


    @Override
    protected void onPause() {
        // Locked before the base class pauses, so no tutorial overlay acts while the screen is not
        // in the foreground.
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
        switch (requestCode) {
            case TRACK_PUSH_SOUND_DETECTOR_SETTINGS:
                if (resultCode == RESULT_CANCELED) {
                    mSoundDetectorSettingsSaveRetries--;
                    // While the decremented budget is still 0 or more, the push is sent again and
                    // no result is reported. At -1 the result is still RESULT_CANCELED, so control
                    // falls through to the error branch below.
                    if (mSoundDetectorSettingsSaveRetries >= 0) { saveSoundDetectorSettings(); break; }
                }

                if (resultCode == Activity.RESULT_OK) {

                    mCamera.setSoundDetectorRequestOk(true);

                    // The values are read from the widgets when the result arrives, not captured
                    // when the push started. Example: button index 2 becomes sensitivity 3.
                    SettingsToggleItem itemOnOff = (SettingsToggleItem)findViewById(R.id.itemOnOff);
                    int sensitivity = mSensitivityButton.getValue()+1;

                    mSoundDetectorSettings.setEnabled(itemOnOff.isChecked());
                    mSoundDetectorSettings.setSensitivity(sensitivity);

                    // The updated settings go back under the same extra key they arrived under, so
                    // the caller can read them the same way it sent them.
                    final Intent i = new Intent();
                    i.putExtra("reqSoundDetectorSettings", mSoundDetectorSettings);
                    setResult(Activity.RESULT_OK, i);

                    moveBack();
                }
                else {
                    mCamera.setSoundDetectorRequestOk(false);
                    showMessage(this.getString(R.string.errTitleUnknownError),
                            this.getString(R.string.vSettings_msgPushSoundDetectorSettingsError),
                            SAVE_SOUND_DETECTOR_SETTINGS);
                }
                break;
        }
    }

    /**
     * Shows a non-cancelable dialog that closes only through its OK button. The doing code picks a
     * follow-up after the dialog is dismissed. For SAVE_SOUND_DETECTOR_SETTINGS the click only
     * dismisses the dialog and leaves this screen open.
     */
    private void showMessage(String title, String message, final int doing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.vError_btnOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        switch(doing) {
                            case SAVE_SOUND_DETECTOR_SETTINGS:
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
        // If parseIntent fails, the layout is never set and uiConfigure never runs, so no view
        // lookups happen on a missing layout.
        if (!parseIntent(getIntent())) {
            mLog.error("Not enough setup information supplied.");
            finish();
        } else {
            setContentView(R.layout.sound_detector_settings);
            uiConfigure();
        }
    }

    /**
     * Reads five extras. It returns false when the server, camera, session id or settings is null.
     * cameraIsLocal defaults to false and is never part of the check.
     */
    private boolean parseIntent(Intent in) {
        mServer = in.getParcelableExtra("server");
        mCamera = in.getParcelableExtra("camera");
        mSessionId = in.getStringExtra("sessionId");
        mSoundDetectorSettings = in.getParcelableExtra("reqSoundDetectorSettings");
        mCameraIsLocal = in.getBooleanExtra("cameraIsLocal", false);

        boolean isComplete = true;

        boolean reqInvalid = false;
        if (mServer == null) { reqInvalid = true;  }
        if (mCamera == null) { reqInvalid = true;  }
        if (mSessionId == null) { reqInvalid = true; }
        if (mSoundDetectorSettings == null) { reqInvalid = true; }

        if (reqInvalid) {
            mLog.error("null object in intent's extra data");
            isComplete = false;
        }

        return isComplete;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            // Up navigation behaves like Back and leaves without pushing anything.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_save:
                saveSettings();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.vSoundDetectorSettings_txtTitle);
        actionBar.setIcon(R.drawable.actionbar_appicon);
    }

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);
        actionBarSetup();

        // Turning the toggle on or off shows or hides the sensitivity controls. Turning it on also
        // shows the sound tutorial overlay.
        final SettingsToggleItem itemOnOff = (SettingsToggleItem)findViewById(R.id.itemOnOff);
        itemOnOff.setChecked(mSoundDetectorSettings.enabled());
        itemOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                changeSettingsVisibility(isChecked);
                if (isChecked)
                    mOverlayTutorialHelper.show("SOUND_SHOW_KEY");
            }
        });

        // Makes the initial visibility match the stored enabled flag, because setChecked above ran
        // before the listener was attached.
        changeSettingsVisibility(mSoundDetectorSettings.enabled());

        mSensitivityButton = (MultiStateToggleButton) findViewById(R.id.multiButtonSensitivity);
        mSensitivityButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener()
        {
            public void onValueChanged(int value)
            {
                // Maps button indexes 0..3 to the four description strings, and any other index
                // falls back to the first one. For example, stored sensitivity 3 is set as index 2
                // and shows the third description.
                SettingsGroup tv = (SettingsGroup)findViewById(R.id.txtSensitivityVariantDescription);
                switch (value) {
                    case 0: tv.setText(getString(R.string.vSoundDetectorSettings_txtSensitivity1)); break;
                    case 1: tv.setText(getString(R.string.vSoundDetectorSettings_txtSensitivity2)); break;
                    case 2: tv.setText(getString(R.string.vSoundDetectorSettings_txtSensitivity3)); break;
                    case 3: tv.setText(getString(R.string.vSoundDetectorSettings_txtSensitivity4)); break;
                    default: tv.setText(getString(R.string.vSoundDetectorSettings_txtSensitivity1));
                }
            }
        });
        mSensitivityButton.setValue(0);
        mSensitivityButton.setValue(1);
        mSensitivityButton.setValue(mSoundDetectorSettings.sensitivity()-1);

        // At startup the tutorial appears only when the detector is already enabled.
        if(itemOnOff.isChecked()) {
            mOverlayTutorialHelper.show("SOUND_SHOW_KEY");
        }
    }

    private void saveSoundDetectorSettings() {
        SettingsToggleItem itemOnOff = (SettingsToggleItem)findViewById(R.id.itemOnOff);
        int sensitivity = mSensitivityButton.getValue()+1;
        doSaveSoundDetectorSettings(itemOnOff.isChecked(), sensitivity);
    }

    /**
     * Builds the push request from the session, server id, camera id, switch state, sensitivity
     * and the server's local connection data. The camera's enabled flag is changed here, before
     * the server answers. When runService returns TOKEN_INVALID, nothing is opened and no result
     * ever reaches onActivityResult.
     */
    private void doSaveSoundDetectorSettings(boolean isOn, int sensitivity) {
        final Bundle b = new Bundle();

        b.putString("sessionId", mSessionId);
        b.putString("server", mServer.id());
        b.putInt("camera", mCamera.id());
        mCamera.setSoundDetectorEnabled(isOn);
        b.putBoolean("enabled", isOn);
        b.putInt("sensitivity", sensitivity);

        // local camera connection data
        b.putBoolean("cameraIsLocal", mCameraIsLocal);
        b.putString("localCameraIp", mServer.localIp());
        b.putInt("localCameraPort", mServer.localViewPort());
        b.putString("localCameraPassword", mServer.localViewPassword());

        final Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_PUSH_SOUND_DETECTOR_SETTINGS, b, null);
        if(trackedRequest != RequestService.TOKEN_INVALID) {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
            // The tracked request's outcome comes back to onActivityResult under
            // TRACK_PUSH_SOUND_DETECTOR_SETTINGS.
            startActivityForResult(i, TRACK_PUSH_SOUND_DETECTOR_SETTINGS);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden sensitivity title and layout also give up
     * their space.
     */
    private void changeSettingsVisibility(boolean isOn)
    {
        SettingsGroup titleSensitivity = (SettingsGroup)findViewById(R.id.titleSensitivity);
        LinearLayout  loutSensitivity = (LinearLayout)findViewById(R.id.loutSensitivity);

        if(isOn) {
            titleSensitivity.setVisibility(View.VISIBLE);
            loutSensitivity.setVisibility(View.VISIBLE);
        }
        else {
            titleSensitivity.setVisibility(View.GONE);
            loutSensitivity.setVisibility(View.GONE);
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
        mOverlayTutorialHelper.finishAll();
        super.onStop();
    }

    @Override
    public void moveBack() {
        finish();
    }

    @Override
    public void saveSettings() {
        // The budget is reset on every user save, so retries from an earlier save never carry
        // over.
        mSoundDetectorSettingsSaveRetries = 2;
        saveSoundDetectorSettings();
    }
}
