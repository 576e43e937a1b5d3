/*
 * Runs the settings screen for one camera on one server. It reads the server, the camera and the
 * session id from the launching intent, then `uiConfigure` shows or hides each settings item based
 * on ownership, payment and online state. Most actions follow the same pattern: start a request
 * through `ServiceManager.runService`, then open `ProgressController` for a result under a request
 * code. `onActivityResult` dispatches on that code to retry, show an error, or open the matching
 * sub-screen. The inner `SensorInfo` preloads motion, sound and air-sensor settings in the
 * background. It shares the cached settings fields and retry counters with the outer activity, so
 * the background load and the tap-driven load fill the same fields.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.AirSensorsState;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.IrLedSettings;
import com.zentarix.client.model.MotionSettings;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.SoundDetectorSettings;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.services.ServiceManager.ServiceRequestType;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.SettingsGroup;
import com.zentarix.client.widget.SettingsItem;
import com.zentarix.client.widget.SettingsToggleItem;
import com.zentarix.client.widget.SettingsLabel;

import java.util.HashMap;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

import ru.obratec.camera.R;

/**
 * `mServer` and `mCamera` are package-visible because `PayOrTariffClickListener` reads them
 * directly. All other state is private and shared between the outer methods and the `SensorInfo`
 * helpers.
 */
public class CameraSettingsController extends TrackingActionBarActivity {
    private final Logger mLog = Logger.getLogger(CameraSettingsController.class);
    /**
     * The `GET_*` codes are passed to `startActivityForResult`, but `onActivityResult` switches on
     * the `TRACK_*` constants, so a result is handled only because the numbers match. For example,
     * `GET_IR_LED_SETTINGS` 5 equals `TRACK_GET_IR_LED_SETTINGS` 5. The `GET_*` values also serve
     * as the `doing` argument of `showMessage`.
     */
    private final int DELETE_CAMERA = 0;
    private final int RENAME_CAMERA = 1;
    /**
     * `onActivityResult` treats a result under this code as the output of the rename dialog and
     * reads the new name with `RenameCameraController.extractName`.
     */
    public static final int RENAME_CAMERA_DIALOG_RESULT = 9;
    private final int GET_MOTION_SETTINGS = 2;
    private final int GET_PREVIEW_AFTER_GETTING_MOTION_SETTINGS = 3;
    private final int GET_SOUND_DETECTOR_SETTINGS = 4;
    private final int GET_IR_LED_SETTINGS = 5;
    private final int GET_SHARING_AVAILABILITY = 6;
    private final int GET_PREVIEW_FOR_ROTATION_SETTINGS = 7;
    private final int GET_TEMPERATURE = 8;
    /**
     * These three codes launch the motion, sound and temperature sub-screens. Their results may
     * carry edited settings back, which then replace the cached copy in this activity.
     */
    private static final int MOTION_SETTINGS_REQUEST = 14;
    private static final int SOUND_SETTINGS_REQUEST = 15;
    private static final int TEMPERATURE_SETTINGS_REQUEST = 16;
    private final int GET_NOTIFICATIONS_SCHEDULE_LIST = 9;
    private final int GET_ONLINEMODE_SCHEDULE_LIST = 9;

    /**
     * These codes are the `onActivityResult` cases. Their values from 0 to 8 must stay equal to
     * the corresponding `GET_*` constants used when the requests are started.
     */
    private static final int TRACK_DELETE_CAMERA = 0;
    private static final int TRACK_RENAME_CAMERA = 1;
    private static final int TRACK_GET_MOTION_SETTINGS = 2;
    private static final int TRACK_GET_PREVIEW_AFTER_GETTING_MOTION_SETTINGS = 3;
    private static final int TRACK_GET_SOUND_DETECTOR_SETTINGS = 4;
    private static final int TRACK_GET_IR_LED_SETTINGS = 5;
    private static final int TRACK_GET_SHARING_AVAILABILITY = 6;
    private static final int TRACK_GET_PREVIEW_FOR_ROTATION_SETTINGS = 7;
    private static final int TRACK_GET_TEMPERATURE = 8;
    private static final int TRACK_GET_NOTIFICATIONS_SCHEDULE_LIST = 10;
    private static final int TRACK_GET_ONLINEMODE_SCHEDULE_LIST = 11;
    private static final int TRACK_PUT_ALERTS_MODE = 12;
    private static final int TRACK_PUT_ONLINE_MODE = 13;
    private static final int TRACK_ROSTER_UPDATE = 17;
    /**
     * Each foreground retry counter is set to this value before the first request and decremented
     * on every `RESULT_CANCELED`; a retry is made while the counter is still at least 0. For
     * example, 2 goes to 1 (retry), then 0 (retry), then -1 (error shown), giving three attempts
     * in all. The background loader in `SensorInfo` starts from the same value but stops when its
     * counter drops below 1, giving two attempts.
     */
    private static final int SENSOR_SETTINGS_REQUEST_MAX_TRIES = 2;

    private static final int MANUAL_INDEX = 0;
    private static final int SCHEDULE_INDEX = 1;

    /**
     * Set by `parseIntent` and required to be non-null before any UI is built.
     */
    VideoServer mServer = null;
    private boolean mServerUpdateAvailable = false;
    VideoCamera mCamera = null;
    private String mSessionId = null;
    private boolean mCameraIsLocal = false;
    private VideoQualityHelper mVideoQualityHelper;
    private SettingsLabel mOnlineModeHint;
    /**
     * `mNewName` is stored when the rename request starts and copied into `mCamera` only when the
     * request reports `RESULT_OK`. `mRenamed` then makes `onBackPressed` pass the new names back
     * to the player.
     */
    private boolean mRenamed = false;
    private String mNewName = "";
    /**
     * Preview cached for the motion and rotation screens. Once set, `requestPreview` reuses it and
     * does not fetch it again.
     */
    private CameraBinaryPreview mPreview = null;
    private int mPreviewGetRetries = 0;
    /**
     * These cached settings objects decide `SensorInfo.status()`. A non-null object counts as
     * available and skips further loading for that sensor.
     */
    private MotionSettings mMotionSettings = null;
    private int mMotionSettingsGetRetries = 0;
    private SoundDetectorSettings mSoundDetectorSettings = null;
    private int mSoundDetectorSettingsGetRetries = 0;
    private IrLedSettings mIrLedSettings = null;
    private int mIrLedSettingsGetRetries = 0;
    private int mPreviewForRotationGetRetries = 0;
    private AirSensorsState mAirSensorsState = null;
    /**
     * These hold the last mode confirmed by the server. The UI controls are reset to them when a
     * put fails or the user cancels.
     */
    private VideoCamera.OffOnAuto mCameraAlertsMode;
    private VideoCamera.OffOnAuto mCameraOnlineMode;
    /**
     * While a lock flag is true, the matching put method returns at once. The flags are raised
     * only around programmatic `setValue` calls so that updating a control does not send a
     * request.
     */
    private boolean mLockPutAlertsMode = false;
    private boolean mLockPutOnlineMode = false;
    private SettingsToggleItem mAlertsManualNotificationSwitch;
    private SettingsItem mAlertsScheduleNotificationItem;
    private MultiStateToggleButton mMultiButtonAlertsMode;
    private MultiStateToggleButton mMultiButtonOnlineMode;
    private SettingsItem mItemAlertsNotifiesSettings;
    private SettingsToggleItem mOnlineModeManualSwitch;
    private SettingsItem mOnlineModeScheduleItem;
    /**
     * Computed in `uiConfigure` and forwarded to `AlertNotificationsSettingsController`. It also
     * decides whether the temperature item is offered.
     */
    private boolean mIsSensorPluginAvaliable;
    private int mSharingAvailabilityGetRetries;

    /**
     * Maps each sensor request type to its `SensorInfo`. `onActivityResult` uses it to refresh the
     * right item, and each `uiConfigure` run replaces the entries with new ones.
     */
    HashMap<ServiceRequestType, SensorInfo> mSensorInfosMap = new HashMap<>();

    /**
     * The entry is added to the map before `init` runs. `init` may start a background load and
     * updates `mIsSensorsGroupHiden` and `mLastInSensorGroup` as a side effect.
     */
    private SensorInfo initSensorInfo(ServiceRequestType type, int settingsItemResId, boolean isAvaliable){
        final SettingsItem item = (SettingsItem) findViewById(settingsItemResId);
        final SensorInfo result = new SensorInfo(type, item);
        mSensorInfosMap.put(type, result);
        result.init(isAvaliable);
        return result;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(null);
        // Server, camera and session id must all be present. Otherwise the activity finishes
        // before any layout is set, so no view lookup happens.
        if (!parseIntent(getIntent())) {
            mLog.error("Not enough setup information supplied.");
            finish(); // should not happen -> terminate if happens
        } else {
            setContentView(R.layout.camera_settings);
            uiConfigure(); // configure the UI according to current settings
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // `mVideoQualityHelper` stays null when the server is offline, the camera is unpaid, or
        // `onCreate` finished early.
        if (null != mVideoQualityHelper) {
            mVideoQualityHelper.updateViews();
        }
        // Copies the notification flags from the application's copy of the camera each time the
        // screen returns to the foreground. This means changes made to that copy elsewhere show
        // here.
        updateCameraAlertsNotifiesSettings();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the camera is replaced; the server and session id from the first intent are kept.
        // The UI is then rebuilt for the new camera.
        final VideoCamera camera = intent.getParcelableExtra("camera");
        if (null != camera) {
            mCamera = camera;
            uiConfigure();
        }
    }

    @Override
    public void onBackPressed() {
        // `CLEAR_TOP` with `SINGLE_TOP` returns to an existing player instance if one is on the
        // stack, instead of adding another. The names are sent only after a successful rename.
        Intent i = new Intent(this, PlayerController.class);
        if (mRenamed) {
            i.putExtra("serverName", mServer.name());
            i.putExtra("cameraName", mCamera.name());
        }
        i.putExtra("camera", (Parcelable) mCamera);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ErrorDescription err = null;
        Bundle b = null;
        SensorInfo sensorInfo = null;
        switch (requestCode) {
        case TRACK_RENAME_CAMERA:
            // On cancel, `RENAME_CAMERA` is passed as the follow-up, so pressing OK in the error
            // dialog reopens the rename dialog.
            if (resultCode == RESULT_OK) {
                mRenamed = true;
                mCamera.setName(mNewName);
            } else if (resultCode == RESULT_CANCELED) {
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgRenameError),
                        RENAME_CAMERA);
            }
            break;
        case TRACK_DELETE_CAMERA:
            // After a successful delete, the camera list is brought to the front and asked to
            // reload its roster. This screen then finishes because its camera no longer exists.
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(this, CamerasListController.class);
                i.putExtra("updateRoster", true);
                i.putExtra("camera", (Parcelable) mCamera);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                boolean report = false;
                // If the result has no extras, `report` stays false and the generic delete error
                // is shown. `API_ERR_OPERATION_RESTRICTED` gets its own message box instead.
                b = data.getExtras();
                if (b != null) {
                    err = data.getParcelableExtra("reqError");
                    if (err.code() == ErrorDescription.API_ERR_OPERATION_RESTRICTED) {
                        report = true;
                        Utils.messageBox(this, R.string.errMsgUnableRemoveCamera, R.string.vSettings_txtDelete);
                    }
                }
                if (!report) {
                    showMessage(getString(R.string.errTitleUnknownError),
                            getString(R.string.vSettings_msgDeleteError),
                            DELETE_CAMERA);
                }
            }
            break;
        case TRACK_GET_NOTIFICATIONS_SCHEDULE_LIST:
            // The fetched schedule list is handed straight to `ScheduleSettingsController`
            // together with the session, server and camera.
            if (resultCode == RESULT_OK) {
                Bundle b1 = new Bundle();
                b1.putString("sessionId", mSessionId);
                b1.putParcelable("server", mServer);
                b1.putParcelable("camera", mCamera);
                b1.putParcelable(ScheduleSettingsController.BY_TIME_SCHEDULES_KEY, data.getParcelableExtra("reqResult"));
                Intent i = new Intent(this, ScheduleSettingsController.class);
                i.putExtras(b1);
                startActivity(i);
            } else if (resultCode == RESULT_CANCELED) {
                ErrorDescription error = (ErrorDescription) data.getParcelableExtra("reqError");
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetScheduleSettingsError, error.code()),
                        GET_NOTIFICATIONS_SCHEDULE_LIST);
            }
            break;
        case TRACK_GET_ONLINEMODE_SCHEDULE_LIST:
            // The online-mode schedule list is opened in the same schedule screen as the
            // notifications list. Only the request code that got here differs.
            if (resultCode == RESULT_OK) {
                Bundle b1 = new Bundle();
                b1.putString("sessionId", mSessionId);
                b1.putParcelable("server", mServer);
                b1.putParcelable("camera", mCamera);
                b1.putParcelable(ScheduleSettingsController.BY_TIME_SCHEDULES_KEY, data.getParcelableExtra("reqResult"));
                Intent i = new Intent(this, ScheduleSettingsController.class);
                i.putExtras(b1);
                startActivity(i);
            } else if (resultCode == RESULT_CANCELED) {
                ErrorDescription error = (ErrorDescription) data.getParcelableExtra("reqError");
                showMessage(getString(R.string.errTitleUnknownError), getString(R.string.vSettings_msgGetScheduleSettingsError, error.code()), GET_NOTIFICATIONS_SCHEDULE_LIST);
            }
            break;
        case TRACK_PUT_ALERTS_MODE:
            // The mode is read from the controls again, not from the request, and stored as the
            // confirmed mode. When the new mode is ON but the camera has no notification kind
            // enabled, the notification settings screen is opened next.
            if (resultCode == RESULT_OK) {
                mCameraAlertsMode = alertsModeFromUi();
                mCamera.setAlertsMode(mCameraAlertsMode);
                if (mCamera.noNotifiesEnabled() && alertsModeFromUi().equals(VideoCamera.OffOnAuto.ON)) {
                    Intent intent = new Intent(this, AlertNotificationsSettingsController.class);
                    intent.putExtra("sessionId", mSessionId);
                    intent.putExtra("server", mServer);
                    intent.putExtra("camera", mCamera);
                    intent.putExtra("cameraIsLocal", mCameraIsLocal);
                    intent.putExtra(AlertNotificationsSettingsController.IS_SENSOR_PLUGIN_AVALIABLE, mIsSensorPluginAvaliable);
                    startActivity(intent);
                }
            } else if (resultCode == RESULT_CANCELED) {
                ErrorDescription error = (ErrorDescription) data.getParcelableExtra("reqError");
                String message = getString(R.string.vSettings_msgPutAlertsModeError, error.code());
                // The dialog cannot be cancelled. "Retry" resends the mode currently shown in the
                // controls, while OK puts the controls back to the last confirmed
                // `mCameraAlertsMode`.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.errTitleUnknownError)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.vEvents_errBtnRetry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                putAlertsMode();
                            }
                        })
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                updateCameraAlertsModeUI();
                            }
                        })
                        .create().show();
            }
            break;
        case TRACK_PUT_ONLINE_MODE:
            if (resultCode == RESULT_OK) {
                // For ON or OFF, the new mode is applied locally at once. AUTO is not applied
                // locally; instead, the roster is reloaded and `TRACK_ROSTER_UPDATE` takes the
                // camera's `onlineMode` from it.
                if (VideoCamera.OffOnAuto.AUTO != onlineModeFromUiControls()) {
                    changeMode(onlineModeFromUiControls());
                } else {
                    requestRoster();
                }
            } else if (resultCode == RESULT_CANCELED) {
                ErrorDescription error = (ErrorDescription) data.getParcelableExtra("reqError");
                onPutOnlineModeFailed(error.code());
            }
            break;
        case TRACK_ROSTER_UPDATE: {
            // `success` is set only if the roster contains both this server and this camera. A
            // `RESULT_OK` that lacks either one still reports failure, with code -1.
            boolean success = false;
            int code = -1;
            if (resultCode == RESULT_OK) {
                final ObjectsRoster<VideoServer> serversRoster = data.getParcelableExtra("reqResult");
                if (null != serversRoster) {
                    final VideoServer zentarixServer = ZentaRixApplication.findServerById(mServer.id(), serversRoster);
                    if (null != zentarixServer) {
                        final VideoCamera camera = zentarixServer.findCameraById(mCamera.id());
                        if (null != camera) {
                            // The camera from the fresh roster replaces the local object, so
                            // fields other than the online mode are refreshed too.
                            mCamera = camera;
                            changeMode(mCamera.onlineMode());
                            updateOnlineModeUI();
                            success = true;
                        }
                    }
                }
            } else {
                ErrorDescription error = (ErrorDescription) data.getParcelableExtra("reqError");
                code = error.code();
            }
            if (!success) {
                onPutOnlineModeFailed(code);
            }
            break;
        }
        case TRACK_GET_MOTION_SETTINGS:
            // On cancel, the counter is decremented and the request is repeated while the counter
            // is at least 0. The early return skips the item refresh at the end of
            // `onActivityResult`.
            if(resultCode == RESULT_CANCELED) {
                mMotionSettingsGetRetries--;
                if(mMotionSettingsGetRetries >= 0) {
                    requestPluginSettings(ServiceRequestType.SERVICE_GET_MOTION_SETTINGS, TRACK_GET_MOTION_SETTINGS);
                    return;
                }
            }
            if(resultCode == RESULT_OK && data != null) {
                b = data.getExtras();
                if (b != null) {
                    mMotionSettings = (MotionSettings) b.getParcelable("reqResult");
                }
            }
            if(resultCode != RESULT_OK || b == null ||
                    mMotionSettings == null) {
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetMotionSettingsError),
                        GET_MOTION_SETTINGS);
            } else {
                // Loading the motion settings is only the first step; the preview request that
                // follows opens the motion screen. It gets its own fresh retry budget.
                mPreviewGetRetries = SENSOR_SETTINGS_REQUEST_MAX_TRIES;
                requestPreview();
            }
            // The motion item is refreshed on both success and final failure, so it shows either
            // the loaded state or an error.
            sensorInfo = mSensorInfosMap.get(ServiceRequestType.SERVICE_GET_MOTION_SETTINGS);
            break;
        case TRACK_GET_PREVIEW_AFTER_GETTING_MOTION_SETTINGS:
            // The preview retries follow the same countdown as the settings request. Once the
            // budget is used up, the cancel falls through to the error message.
            if(resultCode == RESULT_CANCELED) {
                mPreviewGetRetries--;
                if(mPreviewGetRetries >= 0) {
                    requestPreview();
                    return;
                }
            }
            if(resultCode == RESULT_OK) {
                mPreview = data.getParcelableExtra("reqResult");
                showMotionSettings();
            } else {
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetPreviewAfterGettingMotionSettingsError),
                        GET_PREVIEW_AFTER_GETTING_MOTION_SETTINGS);
            }
            break;
        case TRACK_GET_SOUND_DETECTOR_SETTINGS:
            // The sound detector follows the same countdown as the motion settings. On success it
            // opens the sound screen directly, with no preview step.
            if (resultCode == RESULT_CANCELED) {
                mSoundDetectorSettingsGetRetries--;
                if (mSoundDetectorSettingsGetRetries >= 0) {
                    requestPluginSettings(ServiceRequestType.SERVICE_GET_SOUND_DETECTOR_SETTINGS, TRACK_GET_SOUND_DETECTOR_SETTINGS);
                    return;
                }
            }
            if (resultCode == RESULT_OK && data != null) {
                b = data.getExtras();
                if (b != null) {
                    mSoundDetectorSettings = (SoundDetectorSettings) b.getParcelable("reqResult");
                }
            }
            if(resultCode != RESULT_OK || b == null ||
                    mSoundDetectorSettings == null) {
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetSoundDetectorSettingsError),
                        GET_SOUND_DETECTOR_SETTINGS);
            } else {
                mSoundDetectorSettings = data.getParcelableExtra("reqResult");
                showSoundDetectorSettings();
            }
            sensorInfo = mSensorInfosMap.get(ServiceRequestType.SERVICE_GET_SOUND_DETECTOR_SETTINGS);
            break;
        case TRACK_GET_IR_LED_SETTINGS: {
            if (resultCode == RESULT_CANCELED) {
                mIrLedSettingsGetRetries--;
                if (mIrLedSettingsGetRetries >= 0) {
                    // The retry is sent under `GET_IR_LED_SETTINGS`, which is 5 like
                    // `TRACK_GET_IR_LED_SETTINGS`, so it returns to this same case.
                    requestPluginSettings(ServiceRequestType.SERVICE_GET_IR_LED_SETTINGS, GET_IR_LED_SETTINGS);
                    return;
                }
            }
            if (resultCode == RESULT_OK && data != null) {
                b = data.getExtras();
                if (b != null) {
                    mIrLedSettings = (IrLedSettings) b.getParcelable("reqResult");
                }
            }
            // `error` is true unless the result is OK, has extras, and yields a non-null settings
            // object. Only then is the IR LED screen opened with those settings.
            boolean error = !((resultCode == RESULT_OK) && (b != null) && (mIrLedSettings != null));
            if (!error) {
                mIrLedSettings = (IrLedSettings) data.getParcelableExtra("reqResult");
                Intent i = new Intent(this, IrLedSettingsController.class);
                i.putExtra("server", mServer);
                i.putExtra("camera", mCamera);
                i.putExtra("sessionId", mSessionId);
                i.putExtra("reqIrLedSettings", mIrLedSettings);
                i.putExtra("cameraIsLocal", mCameraIsLocal);
                startActivity(i);
            } else {
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetIrLedSettingsError),
                        GET_IR_LED_SETTINGS);
            }
            break;
        }
        case TRACK_GET_SHARING_AVAILABILITY: {
            if (resultCode == RESULT_CANCELED) {
                mSharingAvailabilityGetRetries--;
                if (mSharingAvailabilityGetRetries >= 0) {
                    requestSharingAvailability();
                    return;
                }
            }
            Intent i = new Intent(this, SharingController.class);
            boolean error = true;
            // Sharing availability is passed on as an opaque `Parcelable` and is not examined
            // here. Any missing result, including a result that is not OK, is reported as
            // unavailable network rather than as a generic error.
            if (resultCode == RESULT_OK && data != null) {
                b = data.getExtras();
                if (b != null) {
                    Parcelable sharingAvailability = b.getParcelable("reqResult");
                    i.putExtra("reqSharingAvailability", sharingAvailability);
                    error = false;
                }
            }
            if (!error) {
                i.putExtra("server", mServer);
                i.putExtra("camera", mCamera);
                i.putExtra("sessionId", mSessionId);
                startActivity(i);
            } else {
                Utils.nativeMessageBox(this,
                        R.string.errNetwUnavailable,
                        R.string.errTitleNoInternet);
            }
            break;
        }
        case TRACK_GET_PREVIEW_FOR_ROTATION_SETTINGS:
            // The rotation preview uses its own retry counter, set when the rotation item is
            // tapped.
            if(resultCode == RESULT_CANCELED) {
                mPreviewForRotationGetRetries--;
                if(mPreviewForRotationGetRetries >= 0) {
                    requestPreviewForRotationSettings();
                    return;
                }
            }
            boolean errorInRotarionSettings = false;
            if(resultCode == RESULT_OK) {
                // A successful fetch overwrites `mPreview`. A later `requestPreview` for the
                // motion screen will therefore reuse this image.
                mPreview = data.getParcelableExtra("reqResult");
            } else {
                errorInRotarionSettings = true;
            }
            if(!errorInRotarionSettings) {
                Intent i1 = new Intent(this, RotationSettingsController.class);
                i1.putExtra("server", mServer);
                i1.putExtra("camera", mCamera);
                i1.putExtra("sessionId", mSessionId);
                i1.putExtra("reqResult", mPreview);
                startActivity(i1);
            } else {
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetPreviewForRotationSettingsError),
                        GET_PREVIEW_FOR_ROTATION_SETTINGS);
            }
            break;
        case TRACK_GET_TEMPERATURE:
            // The temperature request has no retry counter: a single failed attempt shows the
            // error. The temperature item is then refreshed either way.
            boolean temperatureNotReceived = false;
            if (resultCode == RESULT_OK && data != null) {
                b = data.getExtras();
                if (b != null) {
                    mAirSensorsState = (AirSensorsState) b.getParcelable("reqResult");
                }
            }
            if (resultCode != RESULT_OK || b == null || mAirSensorsState == null) {
                temperatureNotReceived = true;
            }
            if (!temperatureNotReceived) {
                showTemperatureSettings();
            } else {
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetTemperatureSettingsError),
                        GET_TEMPERATURE);
            }
            sensorInfo = mSensorInfosMap.get(ServiceRequestType.SERVICE_GET_AIR_SENSORS);
            break;
        case MOTION_SETTINGS_REQUEST: {
            // A sub-screen result replaces the cached settings only when it is OK and carries a
            // non-null settings extra. Otherwise the old cache and item status are kept.
            if (resultCode == RESULT_OK && data.hasExtra("reqMotionSettings")) {
                MotionSettings settings = data.getParcelableExtra("reqMotionSettings");
                if (null != settings) {
                    mMotionSettings = settings;
                    sensorInfo = mSensorInfosMap.get(ServiceRequestType.SERVICE_GET_MOTION_SETTINGS);
                }
            }
            break;
        }
        case SOUND_SETTINGS_REQUEST: {
            if (resultCode == RESULT_OK && data.hasExtra("reqSoundDetectorSettings")) {
                SoundDetectorSettings settings = data.getParcelableExtra("reqSoundDetectorSettings");
                if (null != settings) {
                    mSoundDetectorSettings = settings;
                    sensorInfo = mSensorInfosMap.get(ServiceRequestType.SERVICE_GET_SOUND_DETECTOR_SETTINGS);
                }
            }
            break;
        }
        case TEMPERATURE_SETTINGS_REQUEST: {
            if (resultCode == RESULT_OK && data.hasExtra("reqTemperatureSettings")) {
                AirSensorsState settings = data.getParcelableExtra("reqTemperatureSettings");
                if (null != settings) {
                    mAirSensorsState = settings;
                    sensorInfo = mSensorInfosMap.get(ServiceRequestType.SERVICE_GET_AIR_SENSORS);
                }
            }
            break;
        }
        case RENAME_CAMERA_DIALOG_RESULT:
            if (resultCode == RESULT_OK) {
                // A null or empty name is rejected before any request is sent. The message uses
                // `RENAME_CAMERA`, so OK brings the rename dialog back.
                final String name = RenameCameraController.extractName(data);
                if (name != null && name.length() != 0) {
                    renameCamera(name);
                } else {
                    showMessage("", getString(R.string.vSettings_msgEmptyName), RENAME_CAMERA);
                }
            }
            break;
        case VideoQualityHelper.VIDEO_QUALITY_REQUEST_CODE:
            // Video quality results are handled by the helper itself, which only needs the result
            // code.
            mVideoQualityHelper.onActivityResult(resultCode);
            break;
        default:
            break;
        }
        // Redraws the sensor item from the current cached settings. A missing settings object
        // shows as an error, and a present one shows its enabled state.
        if (sensorInfo != null) {
            sensorInfo.updateView();
        }
    }

    /**
     * The error dialog cannot be cancelled. "Retry" resends the mode from the current controls; OK
     * redraws the controls from the last confirmed `mCameraOnlineMode`.
     */
    private void onPutOnlineModeFailed(int errorCode) {
        String message = getString(R.string.vSettings_msgPutOnlineModeError, errorCode);
        new AlertDialog.Builder(this)
                .setTitle(R.string.errTitleUnknownError)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.vEvents_errBtnRetry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        putOnlineMode();
                    }
                })
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        updateOnlineModeUI();
                    }
                })
                .create().show();
    }

    /**
     * Updates both this screen's camera and the matching camera in the application's roster, so
     * other screens see the new mode. The UI is then rebuilt because several items depend on
     * `isOnlineAndModeNotOff`.
     */
    private void changeMode(VideoCamera.OffOnAuto mode){
        mCameraOnlineMode = mode;
        mCamera.setOnlineMode(mCameraOnlineMode);
        VideoServer vs = ZentaRixApplication.findServerById(mServer.id());
        if (vs != null) {
            VideoCamera vc = vs.findCameraById(mCamera.id());
            if (vc != null) {
                vc.setOnlineMode(mCameraOnlineMode);
            }
        }
        uiConfigure();
    }

    private void showMotionSettings() {
        // The motion screen receives both the settings and the preview, and is started for a
        // result so edited settings can come back under `MOTION_SETTINGS_REQUEST`.
        Intent i = new Intent(this, MotionSettingsController.class);
        i.putExtra("server", mServer);
        i.putExtra("camera", mCamera);
        i.putExtra("sessionId", mSessionId);
        i.putExtra("reqMotionSettings", mMotionSettings);
        i.putExtra("reqResult", mPreview);
        i.putExtra("cameraIsLocal", mCameraIsLocal);
        startActivityForResult(i, MOTION_SETTINGS_REQUEST);
    }

    private void showSoundDetectorSettings() {
        // The sound screen receives the cached settings and returns edited ones under
        // `SOUND_SETTINGS_REQUEST`.
        Intent i = new Intent(this, SoundDetectorSettingsController.class);
        i.putExtra("server", mServer);
        i.putExtra("camera", mCamera);
        i.putExtra("sessionId", mSessionId);
        i.putExtra("reqSoundDetectorSettings", mSoundDetectorSettings);
        i.putExtra("cameraIsLocal", mCameraIsLocal);
        startActivityForResult(i, SOUND_SETTINGS_REQUEST);
    }

    private void showTemperatureSettings() {
        // The temperature screen receives the cached air-sensor state and returns an edited one
        // under `TEMPERATURE_SETTINGS_REQUEST`.
        final Intent intent = new Intent(this, TemperatureSettingsController.class);
        intent.putExtra("reqTemperatureSettings", mAirSensorsState);
        intent.putExtra("server", mServer);
        intent.putExtra("camera", mCamera);
        intent.putExtra("sessionId", mSessionId);
        intent.putExtra("cameraIsLocal", mCameraIsLocal);
        startActivityForResult(intent, TEMPERATURE_SETTINGS_REQUEST);
    }

    /**
     * The cached preview is preferred, then the preview held by the camera object; a network
     * request is made only if both are null. With a preview in hand, the motion screen opens
     * immediately and the retry counter is left unused.
     */
    private void requestPreview() {
        if (mPreview == null) {
            mPreview = mCamera.preview();
        }
        if (mPreview != null) {
            showMotionSettings();
        } else {
            Bundle bb = new Bundle();
            bb.putString("sessionId", mSessionId);
            bb.putString("sid", mServer.id());
            // The preview request takes a count and an array of camera ids. Here the count is 1
            // and the array holds only this camera's id.
            bb.putInt("count", 1);
            int[] cameras = { mCamera.id() };
            bb.putIntArray("cid", cameras);
            Long trackedRequest = ServiceManager.getInstance().runService(ServiceRequestType.SERVICE_CAMERA_PREVIEW, bb, null);
            // With an invalid token, the failure is only logged. No progress screen or error
            // dialog appears, so the tap has no visible effect.
            if (trackedRequest == RequestService.TOKEN_INVALID) {
                mLog.error("invalid ServiceManager token");
            } else {
                Intent i = new Intent(this, ProgressController.class);
                i.putExtra("cancel", false);
                i.putExtra("reqId", trackedRequest);
                i.putExtra("reqMessage", getString(R.string.vEvents_msgUpdatingPreview));
                startActivityForResult(i, GET_PREVIEW_AFTER_GETTING_MOTION_SETTINGS);
            }
        }
    }

    /**
     * The preloaded settings extras are optional. When one is present, `SensorInfo.status()` sees
     * that sensor as available and skips its background load. Only server, camera and session are
     * required for a true result.
     */
    private boolean parseIntent(Intent in) {
        mServer = in.getParcelableExtra("server");
        mCamera = in.getParcelableExtra("camera");
        mSessionId = in.getStringExtra("sessionId");
        mCameraIsLocal = in.getBooleanExtra("cameraIsLocal", false);
        mServerUpdateAvailable = in.getBooleanExtra("updateAvailable", false);
        mAirSensorsState = in.getParcelableExtra("reqTemperatureSettings");
        mSoundDetectorSettings = in.getParcelableExtra("reqSoundDetectorSettings");
        mMotionSettings = in.getParcelableExtra("reqMotionSettings");
        return mServer != null && mCamera != null && mSessionId != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back_button_only_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        // The home button is enabled here and handled in `onOptionsItemSelected`, which routes it
        // to `onBackPressed`.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.vSettings_txtTitle);
        actionBar.setIcon(R.drawable.actionbar_appicon);
    }

    /**
     * These two fields are reset by `uiConfigure` and then written by each `SensorInfo.init` whose
     * sensor is available. Afterwards they tell whether any sensor item is visible and which one
     * is last.
     */
    private boolean mIsSensorsGroupHiden = true;
    private SettingsItem mLastInSensorGroup = null;

    /**
     * Runs from `onCreate`, `onNewIntent` and `changeMode`. Each run reassigns every listener and
     * recomputes every visibility from the current `mServer` and `mCamera`, so it is safe to call
     * repeatedly.
     */
    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);

        actionBarSetup();

        final SettingsItem itemDelete = (SettingsItem) findViewById(R.id.itemDelete);
        itemDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteDialog();
            }
        });
        final SettingsGroup setUpGroup = (SettingsGroup) findViewById(R.id.setUpGroup);
        final SettingsItem setUp = (SettingsItem) findViewById(R.id.setUp);
        final SettingsLabel setUpHint = (SettingsLabel) findViewById(R.id.setUpHint);
        int setUpVisibility = View.GONE;
        // The set-up group, item and hint share one visibility value. All three appear only for
        // the server owner when the camera is unpaid.
        if (!mCamera.isPaid() && mServer.isOwner()) {
            // the owner of an unpaid camera sees the set-up item; it opens the pay or tariff page
            setUp.setOnClickListener(new PayOrTariffClickListener(this));
            setUpVisibility = View.VISIBLE;
        }
        setUpGroup.setVisibility(setUpVisibility);
        setUp.setVisibility(setUpVisibility);
        setUpHint.setVisibility(setUpVisibility);
        final SettingsItem itemUpdates = (SettingsItem) findViewById(R.id.itemUpdates);
        // Software updates are offered only to the owner of a paid camera that is online with its
        // mode not off. The click passes on whether an update is available, as read from the
        // intent.
        if (mServer.isOwner() && mCamera.isPaid()&& mCamera.isOnlineAndModeNotOff()) {
            itemUpdates.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(CameraSettingsController.this, SoftwareUpdatesController.class);
                    i.putExtra("server", mServer);
                    i.putExtra("camera", mCamera);
                    i.putExtra("cameraIsLocal", mCameraIsLocal);
                    i.putExtra("updateAvailable", mServerUpdateAvailable);
                    startActivity(i);
                }
            });
            itemUpdates.setVisibility(View.VISIBLE);
        } else {
            itemUpdates.setVisibility(View.GONE);
        }
        final SettingsItem itemIrLed = (SettingsItem) findViewById(R.id.itemIrLed);
        // IR LED control also requires the server to report the IR LED plugin. Each tap resets the
        // retry budget before the first request.
        if (mServer.hasIrLedPlugin() && mServer.isOwner()
                && mCamera.isPaid() && mCamera.isOnlineAndModeNotOff()) {
            itemIrLed.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mIrLedSettingsGetRetries = SENSOR_SETTINGS_REQUEST_MAX_TRIES;
                    requestPluginSettings(ServiceRequestType.SERVICE_GET_IR_LED_SETTINGS, GET_IR_LED_SETTINGS);
                }
            });
            itemIrLed.setVisibility(View.VISIBLE);
        } else {
            itemIrLed.setVisibility(View.GONE);
        }
        final SettingsItem itemShare = (SettingsItem) findViewById(R.id.itemShare);
        // Sharing needs ownership and payment but not an online camera, because the request sent
        // only carries the session id.
        if (mServer.isOwner() && mCamera.isPaid()) {
            itemShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mSharingAvailabilityGetRetries = SENSOR_SETTINGS_REQUEST_MAX_TRIES;
                    requestSharingAvailability();
                }
            });
            itemShare.setVisibility(View.VISIBLE);
        } else {
            itemShare.setVisibility(View.GONE);
        }
        final SettingsItem itemRename = (SettingsItem) findViewById(R.id.itemRename);
        itemRename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                renameDialog();
            }
        });
        // The last visible item in the general group loses its middle border: the rotation item if
        // it is shown, otherwise the rename item.
        SettingsItem lastInGeneralGroup = itemRename;
        final SettingsItem itemRotation = (SettingsItem) findViewById(R.id.itemRotation);
        if (mServer.isOwner() && mCamera.isPaid()&& mCamera.isOnlineAndModeNotOff()) {
            itemRotation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPreviewForRotationGetRetries = SENSOR_SETTINGS_REQUEST_MAX_TRIES;
                    requestPreviewForRotationSettings();
                }
            });
            lastInGeneralGroup = itemRotation;
            itemRotation.setVisibility(View.VISIBLE);
        } else {
            itemRotation.setVisibility(View.GONE);
        }
        if(null != lastInGeneralGroup) {
            lastInGeneralGroup.setMidBorder(false);
        }

        final View bgStreamingLayout = findViewById(R.id.bgStreamingLayout);
        // Background sound streaming is hidden for one specific server build type when it lacks
        // the lullaby plugin, and also whenever the camera is offline, off or unpaid. The toggle
        // stores its value through the camera object.
        if (!(mServer.buildType().equals("philips_m120_camera") && !mServer.hasLullabyPlugin())
                && mCamera.isOnlineAndModeNotOff()
                && mCamera.isPaid()) {
            bgStreamingLayout.setVisibility(View.VISIBLE);
            final SettingsToggleItem streamInBg = (SettingsToggleItem) findViewById(R.id.itemStreamInBkg);
            streamInBg.setChecked(mCamera.isStreamSoundInBg(this));
            streamInBg.setVisibility(View.VISIBLE);
            streamInBg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mCamera.setStreamSoundInBg(CameraSettingsController.this, isChecked);
                }
            });
        } else {
            bgStreamingLayout.setVisibility(View.GONE);
        }
        // Sensor plugin availability needs the plugin, ownership, an online server and a paid
        // camera. The temperature item and the alert notification screen both use this result.
        mIsSensorPluginAvaliable = mServer.hasSensorsPlugin() && mServer.isOwner() && mServer.isOnline() && mCamera.isPaid();
        final View sensorsLayout = findViewById(R.id.sensorsLayout);

        if (mCamera.isOnlineAndModeNotOff()) {
            boolean ownerOnlinePaid = mServer.isOwner() && mServer.isOnline() && mCamera.isPaid();
            // Both fields are reset before the three `initSensorInfo` calls. For example, if
            // motion and sound are available but temperature is not, the group is shown and the
            // sound item is last, so it loses its middle border.
            mIsSensorsGroupHiden = true;
            mLastInSensorGroup = null;
            initSensorInfo(ServiceRequestType.SERVICE_GET_MOTION_SETTINGS, R.id.itemMotion, mServer.hasMotionDetectorPlugin() && ownerOnlinePaid);
            initSensorInfo(ServiceRequestType.SERVICE_GET_SOUND_DETECTOR_SETTINGS, R.id.itemSound, mServer.hasSoundDetectorPlugin() && ownerOnlinePaid);
            initSensorInfo(ServiceRequestType.SERVICE_GET_AIR_SENSORS, R.id.itemTemperature, mIsSensorPluginAvaliable);
            if (null != mLastInSensorGroup) {
                mLastInSensorGroup.setMidBorder(false);
            }

            sensorsLayout.setVisibility(mIsSensorsGroupHiden ? View.GONE : View.VISIBLE);
        } else {
            sensorsLayout.setVisibility(View.GONE);
        }

        final SettingsGroup groupArchive = (SettingsGroup) findViewById(R.id.archiveGroup);
        final SettingsItem itemArchive = (SettingsItem) findViewById(R.id.itemArchive);
        boolean isVisible = false;
        if (isVisible) {
            groupArchive.setVisibility(View.VISIBLE);
            itemArchive.setVisibility(View.VISIBLE);
        } else {
            groupArchive.setVisibility(View.GONE);
            itemArchive.setVisibility(View.GONE);
        }
        final SettingsItem videoQualityButton = (SettingsItem) findViewById(R.id.videoQuality);
        // Video quality is offered whenever the server is online and the camera is paid; ownership
        // is not required. The helper is created anew on each `uiConfigure` run.
        if (mServer.isOnline() && mCamera.isPaid()) {
            mVideoQualityHelper = new VideoQualityHelper(this, videoQualityButton);
            mVideoQualityHelper.updateViews();
        } else {
            findViewById(R.id.videoQualityGroup).setVisibility(View.GONE);
            videoQualityButton.setVisibility(View.GONE);
        }
        findViewById(R.id.onlineModeGroupLayout).setVisibility(View.GONE);
        boolean isAlertsAvaliable = false;

        findViewById(R.id.alertsGroupLayout).setVisibility(isAlertsAvaliable ? View.VISIBLE : View.GONE);
        if (isAlertsAvaliable) {
            View noNotificationsTariff = findViewById(R.id.alertsNoNotificationsTariffItem);
            final View controls = findViewById(R.id.alertsControlsLayout);
            // When the camera has no notification kinds available, a tariff hint replaces the
            // alert controls.
            if (mCamera.noNotifiesAvailable()) {
                noNotificationsTariff.setVisibility(View.VISIBLE);
                controls.setVisibility(View.GONE);
            } else {
                noNotificationsTariff.setVisibility(View.GONE);
                controls.setVisibility(View.VISIBLE);
                mAlertsManualNotificationSwitch = (SettingsToggleItem) findViewById(R.id.alertsManualNotificationSwitch);
                mAlertsManualNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        putAlertsMode();
                    }
                });
                mAlertsScheduleNotificationItem = (SettingsItem) findViewById(R.id.alertsScheduleNotificationSwitch);
                mAlertsScheduleNotificationItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestScheduleList("notifications", TRACK_GET_NOTIFICATIONS_SCHEDULE_LIST);
                    }
                });

                // The toggle's value 1 means the schedule (AUTO) and 0 means manual, where the
                // switch chooses between ON and OFF.
                mMultiButtonAlertsMode = (MultiStateToggleButton) findViewById(R.id.multiButtonAlertsMode);
                mMultiButtonAlertsMode.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
                    // The first callback is always processed, even when the value matches the
                    // camera's mode, so the controls get their initial visible state.
                    private boolean mIsFirstCall = true;

                    @Override
                    public void onValueChanged(int value) {
                        // The camera's stored mode is mapped to the toggle's scale: AUTO is 1, and
                        // ON or OFF is 0. A callback with an unchanged value after the first one
                        // is ignored.
                        int currentValue = mCamera.alertsMode() == VideoCamera.OffOnAuto.AUTO ? 1 : 0;
                        if (currentValue == value && !mIsFirstCall) {
                            return;
                        }
                        mIsFirstCall = false;
                        if (value == 0) {
                            // The lock is raised only during `updateCameraAlertsModeUI`. In that
                            // case, the switch to manual happens without the confirmation dialog,
                            // and the put inside `doOnChangeToManually` returns immediately.
                            if (!mLockPutAlertsMode) {
                                new AlertDialog.Builder(CameraSettingsController.this)
                                        .setTitle(R.string.vAlert_txtConfirmScheduleCancelTitle)
                                        .setMessage(R.string.vAlert_txtConfirmScheduleCancelMessage)
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                doOnChangeToManually();
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                updateCameraAlertsModeUI();
                                            }
                                        })
                                        .create().show();
                            } else {
                                doOnChangeToManually();
                            }
                        } else {
                            mAlertsManualNotificationSwitch.setVisibility(View.GONE);
                            mAlertsScheduleNotificationItem.setVisibility(View.VISIBLE);
                            // The subtext shows whether a time schedule is available, and the alt
                            // text shows whether alerts are currently muted.
                            mAlertsScheduleNotificationItem.setSubText(getString(mCamera.scheduleMuted().isAvailable() ? R.string.vSchedule_txtByTimeCheck : R.string.vAlert_txtAlwaysOn));
                            String alertsNotifyText = getString(mCamera.alertsMuted() ? R.string.vSettings_txtNotifyOff : R.string.vSettings_txtNotifyOn);
                            mAlertsScheduleNotificationItem.setAltText(alertsNotifyText);
                            putAlertsMode();
                        }
                    }

                    private void doOnChangeToManually() {
                        // The manual switch shows "on" when alerts are not muted, and then the new
                        // mode is sent.
                        mAlertsManualNotificationSwitch.setCheckedSilence(!mCamera.alertsMuted());
                        mAlertsManualNotificationSwitch.setVisibility(View.VISIBLE);
                        mAlertsScheduleNotificationItem.setVisibility(View.GONE);
                        putAlertsMode();
                    }
                });
                mItemAlertsNotifiesSettings = (SettingsItem) findViewById(R.id.alertsScheduleSettings);
                mItemAlertsNotifiesSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CameraSettingsController.this, AlertNotificationsSettingsController.class);
                        intent.putExtra("sessionId", mSessionId);
                        intent.putExtra("server", mServer);
                        intent.putExtra("camera", mCamera);
                        intent.putExtra("cameraIsLocal", mCameraIsLocal);
                        intent.putExtra(AlertNotificationsSettingsController.IS_SENSOR_PLUGIN_AVALIABLE, mIsSensorPluginAvaliable);
                        startActivity(intent);
                    }
                });

                // This seeds the confirmed mode from the camera before the controls are drawn from
                // it.
                mCameraAlertsMode = mCamera.alertsMode();

                updateCameraAlertsModeUI();
                updateCameraAlertsNotifiesSettings();
            }
        }
    }

    private void updateCameraAlertsNotifiesSettings(){
        // The application's roster holds the latest notification flags. They are copied into this
        // screen's camera if the server and camera are still found there, and otherwise the local
        // flags stay as they are.
        VideoServer server = ZentaRixApplication.findServerById(mServer.id());
        if (server != null) {
            VideoCamera camera = server.findCameraById(mCamera.id());
            if (camera != null) {
                mCamera.setNotifyMotion(camera.notifyMotion());
                mCamera.setNotifySound(camera.notifySound());
                mCamera.setNotifySensors(camera.notifySensors());
                mCamera.setNotifyStatus(camera.notifyStatus());
            }
        }
        // This item exists only when the alert controls were set up, so it may be null.
        if(mItemAlertsNotifiesSettings != null){
            mItemAlertsNotifiesSettings.setSubText(mCamera.notifyString(CameraSettingsController.this));
        }
    }

    private void updateCameraAlertsModeUI() {
        // The toggle is null until the alert controls are built. When it exists, it is set to the
        // confirmed mode under the lock so no request is sent.
        if (mMultiButtonAlertsMode != null) {
            mLockPutAlertsMode = true;
            mMultiButtonAlertsMode.setValue(mCameraAlertsMode == VideoCamera.OffOnAuto.AUTO ? 1 : 0);
            mLockPutAlertsMode = false;
        }
    }

    private void updateOnlineModeUI() {
        // The toggle is moved to the confirmed mode under the lock, so `putOnlineMode` triggered
        // during `setValue` does nothing.
        mLockPutOnlineMode = true;
        mMultiButtonOnlineMode.setValue(mCameraOnlineMode == VideoCamera.OffOnAuto.AUTO ? 1 : 0);
        mLockPutOnlineMode = false;

        VideoCamera.OffOnAuto om = onlineModeFromUiControls();
        int msgId;
        // The hint is chosen in priority order: disconnected first, then the schedule, then manual
        // on, and manual off otherwise.
        if (!mCamera.connected()) {
            msgId = R.string.vSettings_txtMonitorStatusDescriptionDisconnected;
        } else if (VideoCamera.OffOnAuto.AUTO == om) {
            msgId = R.string.vSettings_txtMonitorStatusDescriptionBySchedule;
        } else if (VideoCamera.OffOnAuto.ON == om) {
            msgId = R.string.vSettings_txtMonitorStatusDescriptionManuallyOn;
        } else {
            msgId = R.string.vSettings_txtMonitorStatusDescriptionManuallyOff;
        }
        mOnlineModeHint.setText(msgId);
    }

    /**
     * Toggle value 1 gives AUTO regardless of the switch. Otherwise the manual switch gives ON
     * when checked and OFF when not.
     */
    private VideoCamera.OffOnAuto alertsModeFromUi() {
        return (mMultiButtonAlertsMode.getValue() == 1)
                ? VideoCamera.OffOnAuto.AUTO
                : mAlertsManualNotificationSwitch.isChecked()
                ? VideoCamera.OffOnAuto.ON
                : VideoCamera.OffOnAuto.OFF;
    }

    private void putAlertsMode() {
        // Returns without a request while the controls are being set programmatically.
        if (mLockPutAlertsMode) return;
        Bundle b = new Bundle();
        b.putString("session", mSessionId);
        b.putString("server", mServer.id());
        b.putInt("camera", mCamera.id());
        // The mode is sent as a `Serializable` enum computed from the controls at call time, so a
        // retry sends whatever the controls show then.
        b.putSerializable("mode_key", alertsModeFromUi());
        Long trackedRequest = ServiceManager.getInstance().runService(
                ServiceRequestType.SERVICE_PUT_ALERTS_MODE, b, null);
        // An invalid token is only logged; the controls are not reset to the confirmed mode.
        if (trackedRequest == RequestService.TOKEN_INVALID) {
            mLog.error("invalid ServiceManager token");
        } else {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vAlert_txtApplyingSettings));
            startActivityForResult(i, TRACK_PUT_ALERTS_MODE);
        }
    }


    /**
     * Same mapping as `alertsModeFromUi`, applied to the online-mode toggle and switch.
     */
    private VideoCamera.OffOnAuto onlineModeFromUiControls() {
        return (mMultiButtonOnlineMode.getValue() == 1)
                ? VideoCamera.OffOnAuto.AUTO
                : mOnlineModeManualSwitch.isChecked()
                ? VideoCamera.OffOnAuto.ON
                : VideoCamera.OffOnAuto.OFF;
    }

    private void putOnlineMode() {
        // Skipped while `updateOnlineModeUI` is setting the toggle.
        if (mLockPutOnlineMode) return;
        Bundle b = new Bundle();
        b.putString("session", mSessionId);
        b.putString("server", mServer.id());
        b.putInt("camera", mCamera.id());
        b.putSerializable("mode_key", onlineModeFromUiControls());
        Long trackedRequest = ServiceManager.getInstance().runService(
                ServiceRequestType.SERVICE_PUT_ONLINE_MODE, b, null);
        if (trackedRequest == RequestService.TOKEN_INVALID) {
            mLog.error("invalid ServiceManager token");
        } else {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vAlert_txtApplyingSettings));
            // The outcome arrives under `TRACK_PUT_ONLINE_MODE`, where ON or OFF is applied
            // locally and AUTO triggers a roster reload.
            startActivityForResult(i, TRACK_PUT_ONLINE_MODE);
        }
    }

    private void deleteDialog() {
        // The question shows the camera's full name as built together with its server. Only the
        // delete button proceeds; "No" just closes the dialog.
        String q = String.format(getString(R.string.vSettings_txtQuestionDelete),
                mCamera.fullName(mServer));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(q).setCancelable(false)
                .setPositiveButton(getString(R.string.vSettings_btnDelete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                deleteCamera();
                            }
                        })
                .setNegativeButton(getString(R.string.vSettings_btnNo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void deleteCamera() {
        Bundle b = new Bundle();
        // This request uses the application-wide session id, not the one received in the intent.
        b.putString("sessionId", ZentaRixApplication.sessionId());
        b.putString("serverId", mServer.id());
        b.putInt("cameraId", mCamera.id());
        // When the server holds at most one object, for example `objectCount` 1, the server is
        // deleted together with its last camera.
        b.putBoolean("deleteServer", (mServer.objectCount() <= 1));
        Long trackedRequest = ServiceManager.getInstance().runService(
                ServiceRequestType.SERVICE_DELETE_CAMERA, b, null);
        // With an invalid token, nothing is shown or logged and the camera stays.
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vSettings_msgDeleting));
            startActivityForResult(i, TRACK_DELETE_CAMERA);
        }
    }

    private void renameDialog() {
        // The result comes back under `RENAME_CAMERA_DIALOG_RESULT` in `onActivityResult`.
        RenameCameraController.startForResult(this, mCamera.name());
    }

    private void renameCamera(String newName) {
        // The name is kept so it can be applied to `mCamera` once the server confirms. The server
        // itself is never renamed here.
        mNewName = newName;
        Bundle b = new Bundle();
        b.putString("sessionId", ZentaRixApplication.sessionId());
        b.putString("serverId", mServer.id());
        b.putInt("cameraId", mCamera.id());
        b.putString("name", newName);
        b.putBoolean("renameServer", false);
        Long trackedRequest = ServiceManager.getInstance().runService(
                ServiceRequestType.SERVICE_RENAME_CAMERA, b, null);
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vSettings_msgRenaming));
            startActivityForResult(i, TRACK_RENAME_CAMERA);
        }
    }

    /**
     * The dialog has a single OK button. Only `RENAME_CAMERA` triggers a follow-up, which reopens
     * the rename dialog; every other code just closes it.
     */
    private void showMessage(String title, String message, final int doing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(false)
                .setNegativeButton(
                        getString(R.string.vError_btnOk),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                switch (doing) {
                                case RENAME_CAMERA:
                                    renameDialog();
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void requestPluginSettings(ServiceRequestType serviceRequestType, int trackingId) {
        // The foreground load always uses the generic loading message, and its result arrives
        // under `trackingId`.
        requestPluginSettings(this, mSessionId, mServer, mCamera.id(), mCameraIsLocal, serviceRequestType, trackingId, R.string.vEvents_msgLoading);
    }

    /**
     * The id is reserved first, and the request context and listener are stored under it before
     * the request is run. When the request finishes, the tracker can then find its listener. It
     * returns `TOKEN_INVALID` without running anything if no id was issued.
     */
    private Long requestPluginSettingsAsync(ServiceRequestType serviceRequestType, IRequestsTracker.InternalRequestFinishListener requestFinishListener) {
        Bundle b = paramsForRequestPluginSettings(mSessionId, mServer, mCamera.id(), mCameraIsLocal);
        Long trackedRequest = ServiceManager.getInstance().getNextId();
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            storeRequestContext(trackedRequest, b, requestFinishListener);
            ServiceManager.getInstance().runService(trackedRequest, serviceRequestType, b, this);
        }
        return trackedRequest;
    }

    /**
     * Every plugin-settings request carries both the remote identifiers and the server's local
     * address, port and password, with a flag saying whether the camera is reached locally.
     */
    private static Bundle paramsForRequestPluginSettings(String sessionId, VideoServer server, int cameraId, boolean isCameraLocal){
        Bundle b = new Bundle();
        b.putString("sessionId", sessionId);
        b.putString("server", server.id());
        b.putInt("camera", cameraId);
        b.putBoolean("cameraIsLocal", isCameraLocal);
        b.putString("localCameraIp", server.localIp());
        b.putInt("localCameraPort", server.localViewPort());
        b.putString("localCameraPassword", server.localViewPassword());
        return b;
    }

    /**
     * This method is static and takes the calling activity, so any activity can start a
     * plugin-settings load. The result is delivered to that activity's `onActivityResult` under
     * `trackingId`. An invalid token gives no progress screen and no result.
     */
    public static void requestPluginSettings(Activity activity, String sessionId, VideoServer server, int cameraId, boolean isCameraLocal, ServiceRequestType serviceRequestType, int trackingId, int message) {
        Bundle b = paramsForRequestPluginSettings(sessionId, server, cameraId, isCameraLocal);
        Long trackedRequest = ServiceManager.getInstance().runService(serviceRequestType, b, null);
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            Intent i = new Intent(activity, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", activity.getString(message));
            activity.startActivityForResult(i, trackingId);
        }
    }

    private void requestSharingAvailability() {
        // Sharing availability depends only on the session; no server or camera id is sent.
        Bundle b = new Bundle();
        b.putString("sessionId", mSessionId);
        Long trackedRequest = ServiceManager.getInstance().runService(ServiceRequestType.SERVICE_SHARING_AVAILABILITY, b, null);
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
            startActivityForResult(i, GET_SHARING_AVAILABILITY);
        }
    }

    /**
     * Unlike `requestPreview`, this method always fetches a fresh preview, even when one is
     * cached.
     */
    private void requestPreviewForRotationSettings() {
        Bundle b = new Bundle();
        b.putString("sessionId", mSessionId);
        b.putString("sid", mServer.id());
        b.putInt("count", 1);
        int[] cameras = { mCamera.id() };
        b.putIntArray("cid", cameras);
        Long trackedRequest = ServiceManager.getInstance().runService(ServiceRequestType.SERVICE_CAMERA_PREVIEW, b, null);
        if (trackedRequest == RequestService.TOKEN_INVALID) {
            mLog.error("invalid ServiceManager token");
        } else {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vEvents_msgUpdatingPreview));
            startActivityForResult(i, GET_PREVIEW_FOR_ROTATION_SETTINGS);
        }
    }

    private void requestScheduleList(String scheduleType, int trackingId) {
        Bundle b = new Bundle();
        b.putString("session", mSessionId);
        b.putString("server", mServer.id());
        b.putInt("camera", mCamera.id());
        // `scheduleType` names which schedule list to fetch, for example "notifications".
        // `trackingId` decides which `onActivityResult` case receives it.
        b.putString("key_schedule_name", scheduleType);
        Long trackedRequest = ServiceManager.getInstance().runService(
                ServiceRequestType.SERVICE_GET_SCHEDULE_LIST, b, null);
        if (trackedRequest == RequestService.TOKEN_INVALID) {
            mLog.error("invalid ServiceManager token");
        } else {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
            startActivityForResult(i, trackingId);
        }
    }

    private void requestRoster() {
        // The full camera list is requested with only the session id. `TRACK_ROSTER_UPDATE` then
        // searches it for this server and camera.
        final Bundle requestParams = new Bundle();
        requestParams.putString("sessionId", mSessionId);
        Long trackedRequest = ServiceManager.getInstance().runService(
                ServiceRequestType.SERVICE_CAMERAS_LIST, requestParams, null);
        if (trackedRequest == RequestService.TOKEN_INVALID) {
            mLog.error("invalid ServiceManager token");
        } else {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
            startActivityForResult(i, TRACK_ROSTER_UPDATE);
        }
    }

    /**
     * Links one sensor type to its settings item and to the matching cached settings field of the
     * activity. It preloads the settings in the background and decides what a tap does: either
     * open the sensor screen or wait for the load.
     */
    class SensorInfo {
        private final ServiceRequestType type;
        private final SettingsItem item;
        /**
         * `mIsSettingsLoading` is true while the background load runs. `mShowSettingsAfterLoad`
         * records that the user tapped during it and is waiting for the screen.
         */
        private boolean mIsSettingsLoading = false;
        private boolean mShowSettingsAfterLoad = false;
        /**
         * This progress display is created only when the user taps during a background load, and
         * is dismissed when the load succeeds or fails.
         */
        private ProgressController.FakeProgressController mProgress;
        /**
         * The background request id is handed to the progress display so it can follow that
         * request.
         */
        private Long mTrackRequestId;

        SensorInfo(ServiceRequestType type, SettingsItem item) {
            this.type = type;
            this.item = item;
        }

        public void init(boolean isAvaliable) {
            // For an available sensor, the click handler is installed, loading starts, the item is
            // shown, and the group-level fields are updated. Otherwise the item is simply hidden.
            if (isAvaliable) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap during the load does not start a second request. It sets the wait
                        // flag and shows progress tied to the running request.
                        if (mIsSettingsLoading) {
                            mShowSettingsAfterLoad = true;
                            mProgress = new ProgressController.FakeProgressController(requestCode(), mTrackRequestId, CameraSettingsController.this, true, R.string.vEvents_msgLoading);
                        } else {
                            tryShowSettings();
                        }
                    }
                });

                tryRequestAndApplyPluginSettingsAsync();

                mIsSensorsGroupHiden = false;
                mLastInSensorGroup = item;
                item.setVisibility(View.VISIBLE);
            } else {
                item.setVisibility(View.GONE);
            }
        }

        /**
         * Clears the wait flag first. When the settings are already cached, the screen opens;
         * motion still needs a preview before that. Otherwise a foreground load with progress
         * starts, and its result arrives in `onActivityResult`.
         */
        public void tryShowSettings() {
            mShowSettingsAfterLoad = false;

            switch (type) {
            case SERVICE_GET_MOTION_SETTINGS:
                if (status().isAvailable()) {
                    mPreviewGetRetries = SENSOR_SETTINGS_REQUEST_MAX_TRIES;
                    requestPreview();
                } else {
                    mMotionSettingsGetRetries = SENSOR_SETTINGS_REQUEST_MAX_TRIES;
                    requestPluginSettings(type, TRACK_GET_MOTION_SETTINGS);
                }
                break;
            case SERVICE_GET_SOUND_DETECTOR_SETTINGS:
                if (status().isAvailable()) {
                    showSoundDetectorSettings();
                } else {
                    mSoundDetectorSettingsGetRetries = SENSOR_SETTINGS_REQUEST_MAX_TRIES;
                    requestPluginSettings(type, TRACK_GET_SOUND_DETECTOR_SETTINGS);
                }
                break;
            case SERVICE_GET_AIR_SENSORS:
                if (status().isAvailable()) {
                    showTemperatureSettings();
                } else {
                    // The air-sensor load has no retry counter because `TRACK_GET_TEMPERATURE`
                    // never retries.
                    requestPluginSettings(type, TRACK_GET_TEMPERATURE);
                }
                break;
            default:
                mLog.error("unknown type: " + type);
            }
        }

        /**
         * Gives the `onActivityResult` code for this sensor's foreground load, or -1 for an
         * unknown type.
         */
        int requestCode() {
            int result = -1;

            switch (type) {
            case SERVICE_GET_MOTION_SETTINGS:
                result = TRACK_GET_MOTION_SETTINGS;
                break;
            case SERVICE_GET_SOUND_DETECTOR_SETTINGS:
                result = TRACK_GET_SOUND_DETECTOR_SETTINGS;
                break;
            case SERVICE_GET_AIR_SENSORS:
                result = TRACK_GET_TEMPERATURE;
                break;
            default:
                mLog.error("unknown type: " + type);
            }
            return result;
        }

        /**
         * Gives `NotAvailable` until the cached settings object exists. After that, it gives `On`
         * or `Off` from the object's enabled flag.
         */
        VideoCamera.NaOffOn status() {
            VideoCamera.NaOffOn result = VideoCamera.NaOffOn.NotAvailable;

            switch (type) {
            case SERVICE_GET_MOTION_SETTINGS:
                if (mMotionSettings != null) {
                    result = VideoCamera.NaOffOn.valueOf(mMotionSettings.enabled());
                }
                break;
            case SERVICE_GET_SOUND_DETECTOR_SETTINGS:
                if (mSoundDetectorSettings != null) {
                    result = VideoCamera.NaOffOn.valueOf(mSoundDetectorSettings.enabled());
                }
                break;
            case SERVICE_GET_AIR_SENSORS:
                if (mAirSensorsState != null) {
                    result = VideoCamera.NaOffOn.valueOf(mAirSensorsState.alertsEnabled());
                }
                break;
            default:
                mLog.error("unknown type: " + type);
            }
            return result;
        }

        /**
         * Stores the loaded object into the matching outer field and returns its enabled flag. The
         * caller must pass an object of the type this sensor expects.
         */
        boolean assignSettings(Parcelable value) {
            boolean result;

            switch (type) {
            case SERVICE_GET_MOTION_SETTINGS:
                mMotionSettings = (MotionSettings) value;
                result = mMotionSettings.enabled();
                break;
            case SERVICE_GET_SOUND_DETECTOR_SETTINGS:
                mSoundDetectorSettings = (SoundDetectorSettings) value;
                result = mSoundDetectorSettings.enabled();
                break;
            case SERVICE_GET_AIR_SENSORS:
                mAirSensorsState = (AirSensorsState) value;
                result = mAirSensorsState.alertsEnabled();
                break;
            default:
                result = false;
                mLog.error("unknown type: " + type);
            }
            return result;
        }

        private void tryRequestAndApplyPluginSettingsAsync() {
            // When settings are already cached, for example preloaded through the intent, the item
            // shows the result immediately and no request is made.
            VideoCamera.NaOffOn settings = status();

            if (settings.isAvailable()) {
                item.showStatusResult(settings == VideoCamera.NaOffOn.On);
            } else {
                onLoadPluginSettingsStarted();
                item.showStatusWait();

                // Each load gets its own listener with `mTries` starting at 2. The first failure
                // sends one more background request; the second failure, at 0, marks the load as
                // failed.
                IRequestsTracker.InternalRequestFinishListener listener = new IRequestsTracker.InternalRequestFinishListener() {
                    int mTries = SENSOR_SETTINGS_REQUEST_MAX_TRIES;

                    @Override
                    public void finishRequestHandling(Long who, boolean success, Bundle result) {
                        Parcelable parcel = null;
                        Boolean enabled = null;
                        // The stored request context is removed before the result is inspected,
                        // whatever the outcome.
                        removeContextInfo(who);
                        if (null != result) {
                            parcel = result.getParcelable("reqResult");
                        }
                        if (null != parcel) {
                            enabled = assignSettings(parcel);
                        }
                        // Success requires both a successful request and a `reqResult` parcel,
                        // which also fills the cached field.
                        if (success && null != enabled) {
                            onLoadPluginSettingsSuccess(enabled);
                        } else {
                            mLog.debug("motion state getting result: " + success + "; enabled: " + enabled);
                            // If the user is waiting, a failure switches to the foreground load
                            // with a progress screen instead of retrying in the background.
                            if (mShowSettingsAfterLoad) {
                                tryShowSettings();
                            } else {
                                mTries--;
                                if (mTries < 1) {
                                    onLoadPluginSettingsFailed();
                                } else {
                                    requestPluginSettingsAsync(type, this);
                                }
                            }
                        }
                    }
                };
                // The id is kept for the progress display shown when the user taps during the
                // load. It may be `TOKEN_INVALID`, in which case no request runs.
                mTrackRequestId = requestPluginSettingsAsync(type, listener);
            }
        }

        /**
         * Ends the loading state, shows the error status through `runOnUiThread` so the view is
         * changed on the UI thread, and closes any progress shown for a tap.
         */
        private void onLoadPluginSettingsFailed() {
            mLog.debug("onLoadPluginSettingsFailed, type: " + type);
            mIsSettingsLoading = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    item.showStatusError();
                }
            });
            if (null != mProgress) {
                mProgress.dismiss();
            }
            // The error dialog appears only if the user tapped during the load; otherwise the
            // error status on the item is the only sign.
            if (mShowSettingsAfterLoad) {
                showLoadError();
            }
        }

        private void showLoadError() {
            switch (type) {
            case SERVICE_GET_MOTION_SETTINGS:
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetMotionSettingsError),
                        GET_MOTION_SETTINGS);
                break;
            case SERVICE_GET_SOUND_DETECTOR_SETTINGS:
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetSoundDetectorSettingsError),
                        GET_SOUND_DETECTOR_SETTINGS);
                break;
            case SERVICE_GET_AIR_SENSORS:
                showMessage(getString(R.string.errTitleUnknownError),
                        getString(R.string.vSettings_msgGetTemperatureSettingsError),
                        GET_TEMPERATURE);
                break;
            default:
                mLog.error("unknown type: " + type);
            }
        }

        /**
         * Ends the loading state and shows the enabled state on the item. It does not open the
         * screen, even when a tap is pending.
         */
        private void onLoadPluginSettingsSuccess(final boolean enabled) {
            mLog.debug("onLoadPluginSettingsSuccess: " + enabled + "; type: " + type);
            mIsSettingsLoading = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    item.showStatusResult(enabled);
                }
            });
            if (mProgress != null) {
                mProgress.dismiss();
            }
        }

        private void onLoadPluginSettingsStarted() {
            mIsSettingsLoading = true;
        }

        /**
         * Redraws the item from the cached settings, so a missing object shows an error and a
         * present one shows its enabled state. It also dismisses any pending progress.
         */
        public void updateView() {
            final VideoCamera.NaOffOn status = status();

            if (status.isAvailable()) {
                onLoadPluginSettingsSuccess(status.value());
            } else {
                onLoadPluginSettingsFailed();
            }
        }
    }
}
