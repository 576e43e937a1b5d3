/*
 * Shows up to four notification switches for one camera (motion, sound, sensors, status), each set
 * from the camera's notify value and hidden when that value is not available. A single listener
 * records which switch changed and its new state in mLastPutRequestKey and mLastPutRequestValue,
 * the shared state that links every later step. Turning on motion, sound or sensors on a server
 * with the matching plugin first fetches the plugin settings; the result comes back through
 * onActivityResult under a TRACK_* code. If the detector is off, the switch is reverted and a
 * dialog offers its settings screen; otherwise, and for all other changes, putNotify sends the
 * save and opens a progress screen under a REQUEST_NOTIFY_* code, whose result updates the roster
 * camera or offers a retry.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.AirSensorsState;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.MotionSettings;
import com.zentarix.client.model.SoundDetectorSettings;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OnCheckedChangeListenerWithMute;
import com.zentarix.client.widget.SettingsToggleItem;

import ru.obratec.camera.R;

/**
 * This {@code Activity} responsible for setup user alert/notifications.
 */
public final class AlertNotificationsSettingsController extends NavigationDrawerActionBarActivity {

  /**
   * Request codes for save results from the progress screen; requestCode maps each notify key to
   * one of these so onActivityResult knows which switch the save was for.
   */
  private static final int REQUEST_NOTIFY_MOTION = 1;
  private static final int REQUEST_NOTIFY_SOUND = 2;
  private static final int REQUEST_NOTIFY_SENSORS = 3;
  private static final int REQUEST_NOTIFY_STATUS = 4;
  /**
   * Tracking codes for plugin-settings fetches, kept apart from the save codes so onActivityResult
   * can tell the two kinds of result apart.
   */
  private static final int TRACK_GET_MOTION_SETTINGS = 5;
  private static final int TRACK_GET_SOUND_SETTINGS = 6;
  private static final int TRACK_GET_SENSORS_SETTINGS = 7;

  private final Logger mLog = Logger.getLogger(AlertNotificationsSettingsController.class);

  private VideoServer mServer = null;
  private VideoCamera mCamera = null;
  private String mSessionId = null;
  private SettingsToggleItem mMotionCheck;
  private MotionSettings mMotionSettings;
  private SettingsToggleItem mSoundCheck;
  private SoundDetectorSettings mSoundDetectorSettings;
  private SettingsToggleItem mSensorsCheck;
  private SettingsToggleItem mStatusCheck;
  private AirSensorsState mAirSensorsState;

  /**
   * Notify key of the save in progress; it is cleared only after a successful save, so a retry can
   * resend the same key and value.
   */
  protected String mLastPutRequestKey;
  protected boolean mLastPutRequestValue;

  private boolean mHasSensor;
  /**
   * Intent extra name telling whether the sensors plugin is present; parseIntent reads it with a
   * default of true.
   */
  public static String IS_SENSOR_PLUGIN_AVALIABLE = "IS_SENSOR_PLUGIN_AVALIABLE";
  private boolean mCameraIsLocal = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLog.debug(null);

    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    // Without a server, camera and session id nothing can be shown or saved, so the activity
    // closes before any layout is set.
    if ( !parseIntent(getIntent()) ) {
      mLog.error("Not enough setup information supplied.");
      finish();
    } else {
      setContentView(R.layout.alert_notifications_settings);
      uiConfigure();
    }
  }

  /**
   * Handles a failed plugin-settings fetch by turning the switch back with toggleSilence. Retry
   * flips it again with toggle(), unlike the silent call here.
   */
  void showRetryAlert(Intent data, final SettingsToggleItem check) {
    check.toggleSilence();

    // The error detail travels in the "reqError" extra; with no data or no extra, a generic
    // unknown-error text is shown instead of a code.
    ErrorDescription err = data != null ? (ErrorDescription) data.getParcelableExtra( "reqError" ) : null;

    String message = err != null ? getString(R.string.vSettings_msgLoadSensorStateError, err.code() )
                                 : getString(R.string.errTitleUnknownError);

    new AlertDialog.Builder(this)
      .setTitle( R.string.errTitleUnknownError )
      .setMessage( message )
      .setCancelable(false)
      .setPositiveButton( R.string.vEvents_errBtnRetry, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          check.toggle();
        }
      })
      .setNeutralButton( android.R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        })
      .create()
      .show();
  }

  /**
   * Handles a failed save, leaving the switch in its new state while the dialog is open; the
   * dialog cannot be dismissed, so the user must pick Retry or OK.
   */
  void showPutRetryAlert(Intent data, final SettingsToggleItem check) {
    ErrorDescription err = data != null ? (ErrorDescription) data.getParcelableExtra( "reqError" ) : null;

    String message = err != null ? getString(R.string.vSettings_msgSaveSettingsError, err.code() )
                                 : getString(R.string.errTitleUnknownError);

    new AlertDialog.Builder(this)
      .setTitle( R.string.errTitleUnknownError )
      .setMessage( message )
      .setCancelable(false)
      .setPositiveButton( R.string.vEvents_errBtnRetry, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          // mLastPutRequestKey and mLastPutRequestValue still hold the failed request, so this
          // resends exactly the same change.
          putNotify();
        }
      })
      .setNeutralButton( android.R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            // Choosing OK gives up on the save and turns the switch back without a new save.
            check.toggleSilence();
          }
        })
      .create()
      .show();
  }

  /**
   * Looks the camera up again by server id and camera id in the application roster, returning null
   * when either is no longer there.
   */
  private VideoCamera getCameraFromRoster() {
    VideoCamera result = null;
    VideoServer server = ZentaRixApplication.findServerById( mServer.id() );
    if (server != null) {
      result = server.findCameraById( mCamera.id() );
    }
    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_NOTIFY_MOTION:
        if ( resultCode == Activity.RESULT_OK ) {
          // Clearing the key marks the save as done, so a later putNotify does nothing until a
          // switch changes again.
          mLastPutRequestKey = null;
          VideoCamera camera = getCameraFromRoster();
          if (camera != null) {
            // Updates the camera held in the roster rather than mCamera; if that camera is
            // missing, only the server side holds the new value.
            camera.setNotifyMotion(VideoCamera.NaOffOn.valueOf(mLastPutRequestValue));
          }

        } else {
          showPutRetryAlert( data, mMotionCheck );
        }
        break;

      // Sound and sensors share one branch and pick the setter or the switch by requestCode.
      case REQUEST_NOTIFY_SOUND:
      case REQUEST_NOTIFY_SENSORS:
        if ( resultCode == Activity.RESULT_OK ) {
          mLastPutRequestKey = null;
          VideoCamera camera = getCameraFromRoster();
          if (camera != null) {
            if (requestCode == REQUEST_NOTIFY_SOUND)
              camera.setNotifySound(VideoCamera.NaOffOn.valueOf(mLastPutRequestValue));
            else
              camera.setNotifySensors(VideoCamera.NaOffOn.valueOf(mLastPutRequestValue));
          }
        } else {
          if (requestCode == REQUEST_NOTIFY_SOUND)
            showPutRetryAlert( data, mSoundCheck );
          else 
          showPutRetryAlert( data, mSensorsCheck );
        }
        break;
        
      case REQUEST_NOTIFY_STATUS:
        if (resultCode == Activity.RESULT_OK) {
          mLastPutRequestKey = null;
          VideoCamera camera = getCameraFromRoster();
          if (camera != null) {
            camera.setNotifyStatus(VideoCamera.NaOffOn.valueOf(mLastPutRequestValue));
          }
        } else {
          showPutRetryAlert( data, mStatusCheck );
        }
        break;
      
      case TRACK_GET_MOTION_SETTINGS:
      { // get motion settings for the camera
        // Reset first so a stale object from an earlier fetch can never pass the null check below.
        mMotionSettings = null;

        if ( resultCode == Activity.RESULT_OK && data != null ) {
          mMotionSettings = data.getParcelableExtra( "reqResult" );
        }

        if ( mMotionSettings == null ) {
          showRetryAlert( data, mMotionCheck );
          break;
        }

        // Example: the user turns motion alerts on (value true) but the plugin reports detection
        // disabled, so the switch goes back to off and nothing is saved; with detection enabled,
        // putNotify saves the change.
        if ( !mMotionSettings.enabled() && mLastPutRequestValue) {

          // Set silently so reverting the switch does not start another save through the listener.
          mMotionCheck.setCheckedSilence( false );

          new AlertDialog.Builder(AlertNotificationsSettingsController.this)
                  .setTitle( R.string.vAlert_txtMotionSensorOffTitle )
                  .setMessage( R.string.vAlert_txtSensorOffMessage )
                  .setCancelable(false)
                  .setPositiveButton( R.string.vSettings_txtTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    // Passes the fetched settings along with server, camera, session and local
                    // flag, so the settings screen can open without loading them again.
                    Intent i = new Intent(AlertNotificationsSettingsController.this, MotionSettingsController.class);
                    i.putExtra("server", mServer);
                    i.putExtra("camera", mCamera);
                    i.putExtra("sessionId", mSessionId);
                    i.putExtra("reqMotionSettings", mMotionSettings);
                    i.putExtra("cameraIsLocal", mCameraIsLocal);
                    startActivity(i);
                    }
                  })
                  .setNegativeButton( android.R.string.cancel,
                          new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                            }
                          })
                  .create()
                  .show();
        } else {
          putNotify();
        }
      }
      break;

      case TRACK_GET_SOUND_SETTINGS:
      {
        mSoundDetectorSettings = null;

        if (resultCode == Activity.RESULT_OK && data != null) {
          mSoundDetectorSettings = data.getParcelableExtra("reqResult");
        }

        // Same flow as motion: no settings means a failed fetch, a disabled detector reverts the
        // switch and offers its settings, otherwise the change is saved.
        if (mSoundDetectorSettings == null) {
          showRetryAlert(data, mSoundCheck);
        }
        else if (!mSoundDetectorSettings.enabled() && mLastPutRequestValue) {

          mSoundCheck.setCheckedSilence(false);

          new AlertDialog.Builder(AlertNotificationsSettingsController.this)
                  .setTitle(R.string.vAlert_txtSoundSensorOffTitle)
                  .setMessage(R.string.vAlert_txtSensorOffMessage)
                  .setCancelable(false)
                  .setPositiveButton(R.string.vSettings_txtTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    Intent i = new Intent(AlertNotificationsSettingsController.this, SoundDetectorSettingsController.class);
                    i.putExtra("server", mServer);
                    i.putExtra("camera", mCamera);
                    i.putExtra("sessionId", mSessionId);
                    i.putExtra("reqSoundDetectorSettings", mSoundDetectorSettings);
                    i.putExtra("cameraIsLocal", mCameraIsLocal);
                    startActivity(i);
                    }
                  })

                  .setNegativeButton(android.R.string.cancel,
                          new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                            }
                          })
                  .create()
                  .show();
        }
        else {
          putNotify();
        }
      }
      break;
      
      case TRACK_GET_SENSORS_SETTINGS: {
        mAirSensorsState = null;

        if (resultCode == Activity.RESULT_OK && data != null) {
          mAirSensorsState = data.getParcelableExtra("reqResult");
        }

        if (mAirSensorsState == null) {
          showRetryAlert(data, mSensorsCheck);
        }
        else if (!mAirSensorsState.alertsEnabled() && mLastPutRequestValue) {

          mSensorsCheck.setCheckedSilence(false);

          new AlertDialog.Builder(AlertNotificationsSettingsController.this).setTitle(R.string.vAlert_txtTemperatureSensorOffTitle)
                  .setMessage(R.string.vAlert_txtSensorOffMessage).setCancelable(false)
                  .setPositiveButton(R.string.vSettings_txtTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();

                      Intent i = new Intent(AlertNotificationsSettingsController.this, TemperatureSettingsController.class);
                      i.putExtra("reqTemperatureSettings", mAirSensorsState);
                      i.putExtra("server", mServer);
                      i.putExtra("camera", mCamera);
                      i.putExtra("sessionId", mSessionId);
                      i.putExtra("cameraIsLocal", mCameraIsLocal);
                      startActivity(i);
                    }
                  }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                    }
                  }).create().show();
        } else {
          putNotify();
        }
      }
      break;
    }

    // Passes every result on to the drawer activity, including codes this class does not handle.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Reads the extras into fields and reports whether the three required ones (server, camera,
   * session id) are present; the sensor flag and local flag are optional.
   */
  private boolean parseIntent(Intent intent) {
    boolean valid;

    mServer = intent.getParcelableExtra( "server" );
    mCamera = intent.getParcelableExtra( "camera" );
    mSessionId = intent.getStringExtra( "sessionId" );
    mHasSensor = getIntent().getBooleanExtra(IS_SENSOR_PLUGIN_AVALIABLE, true);
    mCameraIsLocal = intent.getBooleanExtra("cameraIsLocal", false);

    valid = mServer != null && mCamera != null && mSessionId != null;

    if ( !valid ) {
      mLog.error( "null object in intent's extra data" );
    }

    return valid;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean r;

    switch (item.getItemId()) {
      // The action bar home button acts the same as the back button.
      case android.R.id.home:
        onBackPressed();
        r = true;
        break;

      default:
        r = super.onOptionsItemSelected(item);
        break;
    }

    return r;
  }

  private void uiConfigure() {
    // Forces landscape on TV devices before the layout is wired up.
    Utils.forceLandscapeOrientationForTV(this);

    initActionBarOnly( getString( R.string.vAlert_txtTitle ), AlertNotificationsSettingsController.class );

    mMotionCheck = (SettingsToggleItem) findViewById( R.id.motionCheck );
    mSoundCheck = (SettingsToggleItem) findViewById( R.id.soundCheck );
    mSensorsCheck = (SettingsToggleItem) findViewById( R.id.temperatureCheck );
    // The sensors switch is the temperatureCheck view and the status switch is the offlineCheck
    // view.
    mStatusCheck = (SettingsToggleItem) findViewById( R.id.offlineCheck );

    // Listener that saves the changed state of a notify>* switcher,
    // checking the plugin settings first when a detector plugin is present
    OnCheckedChangeListenerWithMute listener = new OnCheckedChangeListenerWithMute() {
      @Override
      public void onCheckedChangedWithMute(
              CompoundButton buttonView, boolean isChecked) {

        // Recorded before the branch so both the plugin check and putNotify see the new state.
        mLastPutRequestValue = isChecked;

        // last put request/result
        if (mMotionCheck.switchEquals(buttonView) ) {

          mLastPutRequestKey = "notify>motion";

          // Only turning on needs the plugin check; turning off, or a server without the plugin,
          // saves at once.
          if ( mServer.hasMotionDetectorPlugin() && isChecked ) {
            requestPluginSettings( ServiceManager.ServiceRequestType.SERVICE_GET_MOTION_SETTINGS,
              TRACK_GET_MOTION_SETTINGS);
          } else {
            putNotify();
          }

        } else if (mSoundCheck.switchEquals(buttonView) ) {

          mLastPutRequestKey = "notify>sound";

          if (mServer.hasSoundDetectorPlugin() && isChecked) {
            requestPluginSettings( ServiceManager.ServiceRequestType.SERVICE_GET_SOUND_DETECTOR_SETTINGS, TRACK_GET_SOUND_SETTINGS);
          } else {
            putNotify();
          }
        } else if (mSensorsCheck.switchEquals(buttonView) ) {

          mLastPutRequestKey = "notify>sensors";

          if (mServer.hasSensorsPlugin() && isChecked) {
            requestPluginSettings( ServiceManager.ServiceRequestType.SERVICE_GET_AIR_SENSORS, TRACK_GET_SENSORS_SETTINGS);
          } else {
            putNotify();
          }
        } else if (mStatusCheck.switchEquals(buttonView)) {
          // Status has no detector plugin, so it is always saved at once.
          mLastPutRequestKey = "notify>status";

          putNotify();
        }
      } // onCheckedChangedWithMute
    }; // OnCheckedChangeListenerWithMute

    // set state of the notify>* switchers from the camera
    if (mCamera.notifyMotion().isAvailable()) {
      mMotionCheck.setChecked(mCamera.notifyMotion().value());
      mMotionCheck.setOnCheckedChangeListener(listener);
    } else {
      mMotionCheck.setVisibility(View.GONE);
    }
    if (mCamera.notifySound().isAvailable()) {
      mSoundCheck.setChecked(mCamera.notifySound().value());
      mSoundCheck.setOnCheckedChangeListener(listener);
    } else {
      mSoundCheck.setVisibility(View.GONE);
    }
    if (mCamera.notifyStatus().isAvailable()) {
      mStatusCheck.setChecked(mCamera.notifyStatus().value());
      mStatusCheck.setOnCheckedChangeListener(listener);
    } else {
      mStatusCheck.setVisibility(View.GONE);
    }
    // The sensors switch also needs the plugin flag from the intent; with it false, the switch
    // stays hidden even when the camera offers the value.
    if (mHasSensor && mCamera.notifySensors().isAvailable()) {
      mSensorsCheck.setChecked(mCamera.notifySensors().value());
      mSensorsCheck.setOnCheckedChangeListener(listener);
    } else {
      mSensorsCheck.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    mLog.debug( null );
  }

  @Override
  protected void onStop() {
    mLog.debug( null );
    super.onStop();
  }

  /**
   * Sends the pending change to the notify-settings service and waits for it on the progress
   * screen. With no pending key it does nothing.
   */
  private void putNotify() {
    // Fixed at 0, so the progress screen is opened as not cancelable.
    final int CANCELABLE = 0;

    if ( mLastPutRequestKey != null ) {
      int requestCode = requestCode(mLastPutRequestKey);

      Bundle b = new Bundle();
      b.putString("session", mSessionId);
      b.putString("server", mServer.id());
      b.putParcelable("camera", mCamera);
      b.putBoolean("state", mLastPutRequestValue);
      b.putString("KEY_NOTIFY", mLastPutRequestKey);

      // runService returns a tracking token; the progress screen only opens when the token is
      // valid, so without one no result comes back and the switch keeps its new state.
      Long trackedRequest = (Long)ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_PUSH_NOTIFY_SETTINGS, b, null);
      if (trackedRequest != RequestService.TOKEN_INVALID) {
        Intent i = new Intent(this, ProgressController.class);
        i.putExtra("cancel", ( CANCELABLE != 0 ));
        i.putExtra("reqId", (long) trackedRequest);
        i.putExtra("reqMessage", getString(R.string.vSchedule_txtSavingEntry));
        // The result of this call arrives in onActivityResult under the REQUEST_NOTIFY_* code for
        // the key.
        startActivityForResult(i, requestCode);
      }
    }
  }
  
  /**
   * Matches the key case-insensitively, so "NOTIFY>SOUND" gives REQUEST_NOTIFY_SOUND; any other
   * text gives -1.
   */
  private int requestCode(String notify) {
    return notify.equalsIgnoreCase( "notify>motion" ) ? REQUEST_NOTIFY_MOTION :
      notify.equalsIgnoreCase( "notify>sound" ) ? REQUEST_NOTIFY_SOUND :
      notify.equalsIgnoreCase( "notify>sensors" ) ? REQUEST_NOTIFY_SENSORS : 
      notify.equalsIgnoreCase( "notify>status" ) ? REQUEST_NOTIFY_STATUS : -1;
  }

  /**
   * Delegates the plugin-settings fetch to CameraSettingsController with a "checking sensor"
   * message; trackingId is one of the TRACK_* codes handled in onActivityResult.
   */
  private void requestPluginSettings(ServiceManager.ServiceRequestType serviceRequestType, int trackingId) {
    CameraSettingsController.requestPluginSettings(this, mSessionId, mServer, mCamera.id(), mCameraIsLocal,
                                                   serviceRequestType, trackingId, R.string.vAlert_txtCheckingSensor);
  }
}
