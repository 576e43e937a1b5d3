/*
 * Setup screen that watches the user's camera roster for a server not seen before. While the
 * activity is resumed, a Timer polls the cameras list every 15000 ms, with the first poll one
 * interval after onResume, and onPause cancels it. Each reply is compared with the roster ids
 * given at launch. The first unknown id sends the user to CamerasListController with a roster
 * refresh flag and closes this screen. A failed poll with a logical error goes to the start
 * screen, while server errors with codes of 500 and up are only logged.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import java.util.Timer;
import java.util.TimerTask;

import ru.obratec.camera.R;

public class WizardZentarixServerController  extends TrackingActionBarActivity {
  private final Logger mLog = Logger.getLogger(WizardZentarixServerController.class);

  // @note start vars for server list processing
  private String[] mRosterIds;
  /**
   * This session id is sent with every poll, and the timer task reads it again at each run.
   */
  private String mSessionId;

  /**
   * The field is non-null exactly while polling is scheduled, and the null checks in the start and
   * stop methods rely on this.
   */
  private Timer mRosterUpdTimer; 

  // service interaction
  private final int TRACK_GET_CAMERAS_LIST = 0;
  /**
   * The same value serves as the polling period and, from onResume, as the delay before the first
   * poll.
   */
  private final long ROSTER_UPDATE_INTERVAL = 15000;

  /**
   * The task runs on the Timer's own background thread, not the UI thread, so each roster request
   * starts from there.
   */
  private class RosterUpdateTask extends TimerTask {
    @Override
    public void run() {
      doUpdateRoster(mSessionId);
    }
  }

  /**
   * Starts roster updates.
   */
  private void doStartRosterUpdates(long initialDelay) {
    // The null check keeps a second onResume without an onPause in between from creating a second
    // timer.
    if (mRosterUpdTimer == null) {
      mRosterUpdTimer = new Timer();
      mRosterUpdTimer.schedule(
          new RosterUpdateTask(),
          // Time to wait before task is executed (in milliseconds)
          initialDelay,
          // Time in milliseconds between successive task executions.
          ROSTER_UPDATE_INTERVAL);
      mLog.debug(String.format(
          "Roster updates have been scheduled with interval of %d ms, " +
          "delay=%s",
          ROSTER_UPDATE_INTERVAL,
          String.format("%d ms", initialDelay)));
    }
  }

  private void doStopRosterUpdates() {
    if (mRosterUpdTimer != null) {
      mRosterUpdTimer.cancel();
      // A cancelled Timer cannot be scheduled again, so it is dropped here and the next start
      // builds a new one.
      mRosterUpdTimer.purge();
      mRosterUpdTimer = null;
      mLog.debug("Roster updates cancelled.");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLog.debug(null);

    if (!parseIntent(getIntent())) {
      mLog.error("Not enough setup information supplied.");
      finish();
      // @note do not return
    }

    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    setContentView(R.layout.wizard_zentarix_server);
    uiConfigure();
  }

  /**
   * Applies the same check as the camera type screen: rosterIds must be present, and sessionId
   * must be non-null and non-empty.
   */
  private boolean parseIntent(Intent intent) {
    boolean result = false;

    mRosterIds = intent.getStringArrayExtra("rosterIds");
    if (mRosterIds != null) {
      mSessionId = intent.getStringExtra("sessionId");
      if (mSessionId != null && !mSessionId.equals("")) {
        result = true;
      }
    }

    return result;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home: {
        onBackPressed();
      } break;
      default: {
        result = super.onOptionsItemSelected(item);
      } break;
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.back_button_only_menu, menu);

    return super.onCreateOptionsMenu(menu);
  }

  private void actionBarSetup() {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    actionBar.setTitle(R.string.vSetupZentarixServer_txtTitle);
    actionBar.setIcon(R.drawable.actionbar_appicon);
  }

  private void uiConfigure() {
    Utils.forceLandscapeOrientationForTV(this);
    Utils.forcePotrtaitOrientationForPhones(this);
    actionBarSetup();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // @note start roster update
    long initialUpdateDelay = ROSTER_UPDATE_INTERVAL;
    // Waiting one full interval means the first poll comes 15000 ms after the screen resumes, not
    // at once.
    doStartRosterUpdates(initialUpdateDelay);
  }

  @Override
  protected void onPause() {
    // Polling is tied to the resumed state; each onResume starts a fresh timer after this one is
    // dropped.
    doStopRosterUpdates();
    super.onPause();
  }

  /**
   * Requests the cameras list and checks it for servers that are not in the old roster.
   */
  private void doUpdateRoster(String sessionId) {
    mLog.debug("Starting roster update...");

    final Bundle param = new Bundle();
    param.putString("sessionId", sessionId);

    // begin processing with retrieve of next available id
    final Long id = ServiceManager.getInstance().getNextId();
    // No request is made when the service manager hands back TOKEN_INVALID; the next timer run
    // tries again.
    if (id != RequestService.TOKEN_INVALID) {
      // remember request parameters and the handler for its result
      storeRequestContext(id, param, new IRequestsTracker.InternalRequestFinishListener() {
        @Override
        public void finishRequestHandling(Long requestId, boolean success,
            Bundle requestParams) {
          if (success) {
            mLog.debug("A new roster has arrived!");
            ObjectsRoster<VideoServer> cams =
                requestParams.getParcelable("reqResult");
            if (cams != null) {
              processRosterChanges(cams);
            } else {
              mLog.error("null object roster arrived - this should not happen");
            }
          } else {
            // @note logical errors lead back to the start screen,
            // server side http errors are only logged
            ErrorDescription err = null;
            if (requestParams == null) {
              err = new ErrorDescription();
            } else {
              err = requestParams.getParcelable("reqError");
            }
            // A logical error leaves the wizard for the start screen. A protocol error below 500,
            // or any other error type, is ignored and polling carries on.
            if (err.type() == ErrorDescription.ErrorType.ERR_LOGICAL) {
              LogoutHelper.goToStartScreen(WizardZentarixServerController.this, null, null);
            } else if (err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL) {
              if (err.code() >= 500) {
                mLog.error(String.format("Roster update returned HTTP error: %d", err.code()));
              }
            }
          } // of unsuccessfully ended request
        } // of onFinishListener method handler
      }); // of passing desired callback

      // queue request to service pool
      final ServiceManager.ServiceRequestType type =
          ServiceManager.ServiceRequestType.SERVICE_CAMERAS_LIST; 
      ServiceManager.getInstance().runService(id, type, param, this);
    }
  }

  private void processRosterChanges(ObjectsRoster<VideoServer> newCams) {
    mLog.debug(null);

    // Every new id is compared against every old one, so the cost is old count times new count.
    // Ids that drop out of the roster never trigger anything.
    int oldSrvsCount = mRosterIds.length;
    int newSrvsCount = newCams.objectCount();

    mLog.debug("old roster server count: " + oldSrvsCount);
    mLog.debug("new roster server count: " + newSrvsCount);
    for (int i = 0; i < newSrvsCount; ++i) {
      boolean rosterFound = false;
      for (int j = 0; j < oldSrvsCount; ++j) {
        if (newCams.objectAt(i).id().equals(mRosterIds[j])) {
          rosterFound = true;
          break;
        }
      }

      // server was not found in the old roster - a new server has been added
      if (!rosterFound) {
        // For example, with old ids {a, b} and new ids {b, c}, b is found but c is not, so the
        // cameras list opens. New ids {a} alone change nothing.
        mLog.debug("server with id " + newCams.objectAt(i).id() + " was not found in old roster - going to cameras list");
        goToCamerasList();
        // Returning here stops the scan, so the cameras list is started at most once per reply.
        return;
      }
    }
  }

  private void goToCamerasList() {
    Intent i = new Intent(this, CamerasListController.class);

    // @note pass current user and session
    i.putExtra("login", ZentaRixApplication.userEmail());

    SessionInfo ssi = ZentaRixApplication.sessionInfo();
    // If the application holds no session info, one is built from its session id and user id, so
    // the session extra is always set.
    if (ssi == null)
      ssi = new SessionInfo(
          ZentaRixApplication.sessionId(),
          ZentaRixApplication.userId());
    i.putExtra("session", ssi);
    i.putExtra("updateRoster", true);

    // CLEAR_TOP with SINGLE_TOP reuses a CamerasListController already on the back stack and
    // closes the screens above it, instead of stacking a new copy.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // switch activities
    startActivity(i);
    // This screen finishes itself too, so it is not left behind the list.
    finish();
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
}
