/*
 * An Android activity that shows a paged list of camera events, either for every camera or for one
 * server and camera pair passed in the launching Intent. On start it makes sure the server roster
 * is present and fresh: it loads it through a progress screen, refreshes it in the background, or
 * logs in again with cached credentials. A background task then waits for the roster flag before
 * the first page of events is requested. Each page goes through ServiceManager with skip and limit
 * values, and the reply is handled on the UI thread, which appends rows and updates the hint,
 * progress and retry views. Those views move into the list footer once rows exist, and scrolling
 * to the end requests the next page; opening the player for an unknown server reloads the roster
 * and opens it afterwards from the pending sid, cid and time fields.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.services.gcm.GCMIntentService;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class AllEventsListController
	extends NavigationDrawerActionBarActivity
	implements OnScrollListener
{
	/**
	 * Page size. Each events request asks for at most this many events, with mEventsLoaded as the
	 * skip offset, so the request after a full first page sends skip 15, limit 15.
	 */
	private static int EVENTS_TO_LOAD = 15;
	
	private final Logger mLog = Logger.getLogger(AllEventsListController.class);
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on the roster and
	 * login codes.
	 */
	private final int TRACK_ROSTER_REQUEST = 0;
	private final int TRACK_LOGIN_REQUEST  = 1;
	private final int TRACK_EVENTS_REQUEST = 2;
	/**
	 * Pending player target, set when the user asks to refresh the roster for an unknown server.
	 * It is cleared on cancel or once openPlayerScreen finds the server, and the roster result
	 * reopens the player only while all three are set and the time is non-zero.
	 */
	private String sidToOpen = null;
	private String cidToOpen = null;
	private long   timeToOpen = 0;
	
	private String mServerId;
	/**
	 * Boxed so that null can mean no camera; parseIntent turns the -1 default into null.
	 */
	private Integer mCameraId;

	private ListView mEventsList;

	/**
	 * These three views start as the main layout's hint, progress and retry views. They are
	 * repointed to the footer's views the first time a load starts while the list already has
	 * rows.
	 */
	private TextView mHintLabel;
	private ProgressBar mProgress;
	private TextView mTextRetry;

	private AllEventsListAdapter mAdapter;

	private final int BATCH_REQ_SIZE = 1;
	/**
	 * Count of events received over all pages. It is the skip offset of the next request and tells
	 * "no events at all" apart from "no more events".
	 */
	private int mEventsLoaded = 0;

	/**
	 * Written on the UI thread and polled by WaitForRosterAndLoadCameraEvents on a worker thread,
	 * so every read and write holds mRosterLoadedLock.
	 */
	private boolean mRosterLoaded = false;
	private final Object mRosterLoadedLock = new Object();
	
	private OverlayTutorialHelper mOverlayTutorialHelper;

	/**
	 * Kept so that a player opened later, after a roster reload, still gets the preview given to
	 * openPlayerScreen.
	 */
	private  CameraBinaryPreview mPreviewForOpeningPlayer = null;
	
	/**
	 * The loading text is drawn at 20sp and every other hint at 22sp.
	 */
	private void setHintText(int resId){
		mHintLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, resId == R.string.vEvents_txtLoading ? 20 : 22);
		mHintLabel.setText(resId);			
	}
	// Intents
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  // Results come from ProgressController, which tracks the login or roster request started by
	  // doLoginWithCredentials or loadRoster. Success extras carry "reqResult" and cancel extras
	  // carry "reqError".
	  switch (requestCode) {
	  case TRACK_LOGIN_REQUEST:{
		    mLog.debug("LOGIN REQUEST COMPLETED");
		    if (resultCode == RESULT_OK) {
		      Bundle b = null;
		      // A null Intent makes getExtras throw; the exception is logged and b stays null, so
		      // nothing further happens for this result.
		      try {
		          b = data.getExtras();
		      } catch (Exception e) {
		    	  mLog.error("exception in getExtras: " + e);
		      }
		   
		      if (b != null) {
		        SessionInfo si = (SessionInfo) b.getParcelable("reqResult");
		        // The session is set in memory and cached before the roster is loaded, so
		        // getSessionId inside loadRoster finds it.
		        ZentaRixApplication.updateSessionId(si.sessionId());
	    		mLog.debug("SETTING SESSION INFO");
	    		ZentaRixApplication.setSessionInfo(si);
	    		ZentaRixApplication.cacheSessionInfo(this, si);

		        // A successful login requests the roster again, which comes back through
		        // ProgressController into the TRACK_ROSTER_REQUEST branch.
		        loadRoster();
		   }
		  } else if (resultCode == RESULT_CANCELED) {
		    Bundle b = null;
		    try {
		        b = data.getExtras();
		    } catch (Exception e) {
		  	  mLog.error("exception in getExtras: " + e);
		    }
		    if (b != null) {
		      ErrorDescription err = (ErrorDescription) b.getParcelable("reqError");
		      handleSessionError(err);
		    }
		  }		    	
        }break;
	  case TRACK_ROSTER_REQUEST:{
	    if (resultCode == RESULT_OK) {
		      // With the flag cleared, isRosterActual depends only on the roster's age.
		      mNeedUpdateRoster = false;
		      Bundle b = null;
		      try {
		        b = data.getExtras();
		      } catch (Exception e) {
		    	  mLog.error("exception in getExtras: " + e);
		      }
		   
		      if (b != null) {
		        ObjectsRoster<VideoServer> or = (ObjectsRoster<VideoServer>)b.getParcelable("reqResult");
		        mLog.debug("roster obtained with objects count: " + (or==null?"null":or.objectCount()));
		        // The roster is stored before the flag is raised, so the waiting task only moves
		        // on once the servers can be looked up.
		        ZentaRixApplication.updateRoster(or);
		        
		        // Set roster loaded
		        synchronized(mRosterLoadedLock) {
		          mRosterLoaded = true;
		        }
		        mLog.info("AllEvents: roster loaded");
		        // Open player screen if necessary
		        if (sidToOpen != null && cidToOpen != null && timeToOpen != 0){
		        	openPlayerScreen(sidToOpen, cidToOpen, timeToOpen, mPreviewForOpeningPlayer);
		        }
		   }
		  } else if (resultCode == RESULT_CANCELED) {
		    Bundle b = null;
		    try {
		        b = data.getExtras();
		    } catch (Exception e) {
		  	  mLog.error("exception in getExtras: " + e);
		    }
		    mLog.error("AllEvents: error loading roster");
		    if (b != null) {
		      ErrorDescription err = (ErrorDescription) b.getParcelable("reqError");
		      // false marks a foreground load; the flag is handed on to requestNewSession on a
		      // bad-session error.
		      handleRosterError(err, false);
		    }
		  }		    
	  } break;
	  }
	}
	
	private void showMessage(String title, String message) {		

		// Non-cancelable dialog whose single button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setNegativeButton(getString(R.string.vError_btnOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
	    });

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Reads the optional "sid" and "cid" extras; both must be present for forOneCamera. isComplete
	 * is never changed, so the result is true.
	 */
	private boolean parseIntent(Intent in)
	{
		boolean isComplete = true;
		
		// Check if there are any input parameters
		try {
			mServerId = in.getStringExtra("sid");
			// -1 is the default for a missing extra and becomes null, so a camera id of -1 is also
			// treated as absent.
			mCameraId = in.getIntExtra("cid", -1);
			if( mCameraId==-1 ){
				mCameraId = null;
			}
		} catch (Exception e) {
			mLog.debug("error reading optional serverId and cameraId params from Intent: "+e);
			
			// No serverId and cameraId parameters was supplied
			mServerId = null;
			mCameraId = null;
		}
		
		return isComplete;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mLog.debug(null);

		// Created before anything else because onPause, onResume, onStop and the events reply all
		// use it.
		mOverlayTutorialHelper = new  OverlayTutorialHelper(this);
		if( !parseIntent(getIntent()) ){
			mLog.error("Not enough setup information supplied.");
			this.finish();
		}
		// The layout must be set before uiConfigure looks up its views.
		setContentView(R.layout.events);
		uiConfigure();
	}

	
	@Override
	protected void onPause()
	{
		// The tutorial overlay is locked while paused and unlocked again in onResume.
		mOverlayTutorialHelper.lock(true);
		mAdapter.onActivityPaused();
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		mOverlayTutorialHelper.lock(false);
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		mLog.debug(null);
		
		// Opening the list clears pending event notifications and their counters.
		cancelNotifications();
		
		// Three cases: a stale, empty roster is loaded in the foreground; a stale cached roster
		// counts as loaded at once and is refreshed in the background; a fresh roster only sets
		// the flag.
		if (!isRosterActual()) {
	      if (ZentaRixApplication.getRoster().isEmpty()) {
	        mLog.debug("AllEvents: calling loadRoster");
	        // Posting with a 100 ms delay runs loadRoster, and so starts ProgressController, after
	        // onStart has returned.
	        mLoadRosterHandler.postDelayed(mLoadRosterRunnable, 100);
	      }
	      else {
	          // Set roster loaded flag since there is a cached data
	          synchronized(mRosterLoadedLock) {
	              mRosterLoaded = true;
	            }
  	          mLog.debug("AllEvents: calling updateRoster");
  	          updateRoster();
	      }
	    }
	    else {
          synchronized(mRosterLoadedLock) {
    	      mRosterLoaded = true;
           }
	    }
	    
	    // Only the first page is requested here; coming back to the activity with events already
	    // listed does not reload them.
	    if (mEventsLoaded == 0) {
	    	WaitForRosterAndLoadCameraEvents task = new WaitForRosterAndLoadCameraEvents();
	    	task.execute();
	    }
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler mLoadRosterHandler = new Handler();
	private Runnable mLoadRosterRunnable = new Runnable() {
		@Override
		public void run() {
			loadRoster();
		}
	};

	@Override
	protected void onStop() {
		mLog.debug(null);

		// Any tutorial overlays are finished when the activity stops.
		mOverlayTutorialHelper.finishAll();
		
		clearCounters();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
  		mLog.debug(null);
  		super.onDestroy();
	}
	
	/**
	 * Resets the push-notification counters, then cancels the shown notification of each of the
	 * four event types by its id.
	 */
	private void cancelNotifications() {
	    GCMIntentService.clearNotificationCounters();
	    
 	    final String ns = Context.NOTIFICATION_SERVICE;
  	    if (ns != null) {
  	        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(ns);
  	        nm.cancel(GCMIntentService.MOTION_EVENT_TYPE);
  	        nm.cancel(GCMIntentService.SOUND_EVENT_TYPE);
  	        nm.cancel(GCMIntentService.NETWORK_EVENT_TYPE);
  	        nm.cancel(GCMIntentService.UNKNOWN_EVENT_TYPE);
  	    }
	}
	
	private void clearCounters() {
	    mLog.debug(null);
	    GCMIntentService.clearNotificationCounters();
	}
	

	/**
	 * True only when both the sid and cid extras were supplied. Events are then filtered by server
	 * and the title shows the camera name.
	 */
	public boolean forOneCamera(){
		return mServerId != null && mCameraId != null;
	}
	
	/**
	 * The first batch attaches the adapter to the list, after uiConfigure has added the footer;
	 * later batches only signal a data change.
	 */
	private void addEvents(ObjectsRoster<CameraEvent> events) {
		mAdapter.addData(events, false);
		
		if (mEventsList.getAdapter() == null) {
		  mEventsList.setAdapter(mAdapter);
		}
		else {
		  mAdapter.notifyDataSetChanged();
		}
	}
	
	// Waits until roster is loaded and then loads the events list
	private class WaitForRosterAndLoadCameraEvents extends AsyncTask<Void, Void, Void> {

        // Can use UI thread here
        protected void onPreExecute() {
        }

        // Automatically done on worker thread (separate from UI thread)
        protected Void doInBackground(final Void... moved) {
           // Polls the flag up to 100 times with 100 ms sleeps, about ten seconds. After that,
           // events are requested whether or not the roster arrived.
           boolean rosterLoaded = false;
            for (int attemptNo = 0; attemptNo < 100; ++attemptNo) {
              synchronized(mRosterLoadedLock) {
                rosterLoaded = mRosterLoaded;
              }
              if (rosterLoaded)
                break;
              // An interrupt only ends this sleep early; polling goes on.
              try {
                Thread.sleep(100);
              }
              catch (InterruptedException e) {
              }
            }
            return null;
        }
        
        // Can use UI thread here
        protected void onPostExecute(final Void result) {
          mLog.debug(null);
          // Runs on the UI thread, so loadCameraEvents may touch views.
          loadCameraEvents();
        }

        // Can use UI thread here
        protected void onCancelled() {
           mLog.debug(null);
           // A cancelled wait still requests the events.
           loadCameraEvents();
        }

      }
	
	private boolean isRosterActual() {
      // Fresh means no update is pending and the last update was at most 60000 ms ago; a roster
      // updated 61 s ago is stale.
      return !mNeedUpdateRoster && (System.currentTimeMillis() - ZentaRixApplication.rosterLastUpdateTime() <= 1 * 60 * 1000);
	}

	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);

		startInitActionBar(R.string.vEvents_txtTitle, AllEventsListController.class);

		// Show camera name for server events
		if (forOneCamera()) {
          // The camera is built from the two ids only to show its name as the subtitle.
          VideoCamera camera = VideoCamera.fromIds(mServerId, mCameraId);
          setActionBarSubtitle(camera.name());
        }

		mEventsList = (ListView)findViewById(R.id.lstEvents);
		mAdapter = new AllEventsListAdapter(this, mEventsList);
		mEventsList.setOnScrollListener(this);

		mHintLabel = (TextView)findViewById(R.id.txtNoEvents);
		mHintLabel.setTypeface(Typefaces.getRobotoRegular(this));
		mProgress = (ProgressBar)findViewById(R.id.progress);
		// One listener serves both the main retry label and the footer. It reloads only when the
		// retry label currently referenced is visible, so a footer tap while loading or showing
		// "no more events" does nothing.
		View.OnClickListener refreshProc = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mTextRetry.getVisibility() == View.VISIBLE) {
                	loadCameraEvents();
                }
            }
        };
        mTextRetry = (TextView)findViewById(R.id.textRetry);
        mTextRetry.setOnClickListener(refreshProc);
        
		// Configure footer.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added to the list before any adapter is set.
        mFooterView = inflater.inflate(R.layout.events_footer, null, false);
        mEventsList.addFooterView(mFooterView);
        mFooterView.setOnClickListener(refreshProc);
        
		// Passes whether the list covers all cameras.
		finishInitActionBar(!forOneCamera());
	}

    /**
     * Empty sid or cid returns at once. A known server opens the player; an unknown one shows a
     * dialog chosen by whether a session exists.
     */
    public void openPlayerScreen(String sid, String cid, long time, CameraBinaryPreview previewForOpeningPlayer) {
       if ((cid.equals("")) || (sid.equals(""))) { return; }
      
       // Stored before the lookup so that a deferred open after a roster reload passes the same
       // preview.
       mPreviewForOpeningPlayer = previewForOpeningPlayer;

       mLog.debug(String.format("AllEvents: openPlayer: sid = %s, cid = %s, time = %d", sid, cid, time));
        
       // Refresh roster if we don't now this server currently
       VideoServer vs = ZentaRixApplication.getServer(sid);
       if (vs != null) {
         // The pending target is cleared here, so a later roster result does not open the player a
         // second time.
         sidToOpen = null;
         cidToOpen = null;
         timeToOpen = 0;
         int cidNum = 0;
         VideoCamera vc;
         try {
            cidNum = Integer.parseInt(cid);
            vc = vs.findCameraById(cidNum);
         } catch (NumberFormatException e) {
           // A non-numeric cid such as "abc" picks the server's first camera, and the "cid" extra
           // stays 0.
           vc = vs.objectAt(0);
           mLog.debug("Using the first cam of server");
         }
            
        // Nothing is opened when the lookup gives no camera.
        if (vc != null) {
          Intent i = new Intent(this, PlayerController.class);
          i.putExtra("server", vs);
          i.putExtra("camera", vc);
          i.putExtra("sessionId", ZentaRixApplication.sessionId());
          i.putExtra("cid", cidNum);
          i.putExtra("isDemo", false);
          i.putExtra("time", time);
          if (previewForOpeningPlayer != null) {
            i.putExtra("preview", previewForOpeningPlayer);
          }
          startActivity(i);
        }            	
      }
      else {
         // Specify error message, reasons: no session, nonexistent server
         if (ZentaRixApplication.sessionId().equals("")) {
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setTitle(getString(R.string.vEvents_errTitle)).setMessage(getString(R.string.vEvents_errMsgNoSession)).setCancelable(false)
            .setPositiveButton(getString(R.string.vEvents_errBtnAuth), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  LogoutHelper.goToStartScreen(AllEventsListController.this, "events", null);
                }
            }).setNegativeButton(getString(R.string.vEvents_errBtnCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
            	  dialog.cancel();
            	  AllEventsListController.this.sidToOpen = null;
                  AllEventsListController.this.cidToOpen = null;
              	  AllEventsListController.this.timeToOpen = 0;
            	}
            });
            AlertDialog alert = builder.create();
            alert.show();        	 
          }
          else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.vEvents_errTitle)).setMessage(getString(R.string.vEvents_errMsgNoServer)).setCancelable(false)
            .setPositiveButton(getString(R.string.vEvents_errBtnRefresh), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  // Open player after roster refreshing
                  AllEventsListController.this.sidToOpen = sid;
                  AllEventsListController.this.cidToOpen = cid;
                  AllEventsListController.this.timeToOpen = time;
            	  AllEventsListController.this.loadRoster();            	  
                }
            }).setNegativeButton(getString(R.string.vEvents_errBtnCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                  // Cancelling drops the pending target so no later roster result opens the
                  // player.
                  AllEventsListController.this.sidToOpen = null;
                  AllEventsListController.this.cidToOpen = null;
            	  AllEventsListController.this.timeToOpen = 0;
                }
              });
            AlertDialog alert = builder.create();
            alert.show();        	 
          }
      }
  }

	  /**
	   * With no session it logs in first, and the login result calls loadRoster again. Otherwise
	   * it starts the cameras-list service and shows ProgressController, whose result arrives as
	   * TRACK_ROSTER_REQUEST.
	   */
	  private void loadRoster() {
	    String sessionId = getSessionId();
	    if (sessionId == null || sessionId.equals("")) {
	      requestNewSession(false);
	    }
	    else {
	      Bundle b = new Bundle();
	      b.putString("sessionId", sessionId);

	      Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_CAMERAS_LIST, b, null);
	      // When the service gives TOKEN_INVALID no progress screen is shown and no result comes
	      // back.
	      if (trackedRequest != RequestService.TOKEN_INVALID) {
	        Intent i = new Intent(this, ProgressController.class);
	        i.putExtra("cancel", false);
	        i.putExtra("reqId", trackedRequest);
	        i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
	      
	        mLog.debug("AllEvents: start ProgressController in loadRoster");
	        startActivityForResult(i, TRACK_ROSTER_REQUEST);
	      }
	    }
	  }

	  private void handleRosterError(ErrorDescription err, boolean background) {
		  // Logical errors: a bad session starts a new login and a relogin code returns to the
		  // start screen; other logical codes are ignored. Other error types show a retry dialog
		  // only while a player open is pending.
		  if (err.type() == ErrorDescription.ErrorType.ERR_LOGICAL) {
			  // 10002: invalid session, 10017: login has to be repeated
			  if (err.code() == ErrorDescription.API_ERR_BAD_SESSION) {
				  requestNewSession(background);
			  }
			  else if (err.code() == ErrorDescription.API_ERR_RELOGIN) {
				  handleRelogin(err);
			  }
		  }
		  else {
			  // Display error message
              mLog.error(String.format("AllEvents: Get roster error: %d", err.code()));
              
              if (sidToOpen != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.vEvents_errTitle)).setMessage(getString(R.string.vEvents_errMsgRosterError, err.code())).setCancelable(false)
                .setPositiveButton(getString(R.string.vEvents_errBtnRetry), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    AllEventsListController.this.loadRoster();            	  
                  }
                }).setNegativeButton(getString(R.string.vEvents_errBtnCancel), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
                    AllEventsListController.this.sidToOpen = null;
                    AllEventsListController.this.cidToOpen = null;
                	AllEventsListController.this.timeToOpen = 0;
                  }
                });
                AlertDialog alert = builder.create();
                alert.show();        	 
              }	    	  
		  }
	  }
	  
	  /**
	   * A logical error returns to the start screen with the detail appended to the auth error
	   * text; any other type only shows the default error hint.
	   */
	  private void handleSessionError(ErrorDescription err) {
		  if (err.type() == ErrorDescription.ErrorType.ERR_LOGICAL) {
		    mLog.error("session error: type " + err.type() + " code " + err.code() + " " + err.detailedMessage());
		    err.setDisplayMessage(getString(R.string.vEvents_errMsgErrWhileAuth) + " " + err.detailedMessage());
		    LogoutHelper.goToStartScreen(AllEventsListController.this, "events", err);
		  }
		  else {
            setHintText(R.string.vEvents_errTxtDefault);
	  		mLog.error(String.format("AllEvents: Get session error: %d, type: " + err.type(), err.code()));
		  }
	  }
	  
	/**
	 * Clears the cached session and logs in again with the cached login and password. If either is
	 * missing, the start screen is shown with a no-session error.
	 */
	private void requestNewSession(boolean background) {
		ZentaRixApplication.cleanCachedSession(this);

		String login = ZentaRixApplication.getCachedLogin(this);
		String password = ZentaRixApplication.getCachedPassword(this);

		// The e-mail is set even when the cached login is null.
		ZentaRixApplication.setUserEmail(login);
			if ((login == null) || (password == null)) {
		    	ErrorDescription err = new ErrorDescription(ErrorDescription.ErrorType.ERR_LOGICAL, 0, 
		    		getString(R.string.vEvents_errTitle),
		    		getString(R.string.vEvents_errMsgNoSession), null);
		    	LogoutHelper.goToStartScreen(this, "events", err);
			}
			else
				doLoginWithCredentials(login, password);
	}
  
	/**
	 * The login request is tracked by ProgressController, whose result arrives as
	 * TRACK_LOGIN_REQUEST.
	 */
	private void doLoginWithCredentials(String login, String password) {
	    Bundle b = new Bundle();
	    b.putString("login", login);
	    b.putString("password", password);
	    b.putString("clientType", "android");
	    b.putString("clientVersion", ZentaRixApplication.getVersion());
	    Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGIN, b, null);
	    if (trackedRequest != RequestService.TOKEN_INVALID) {
	      Intent i = new Intent(this, ProgressController.class);
	      i.putExtra("cancel", false);
	      i.putExtra("reqId", trackedRequest);
	      i.putExtra("reqMessage", getString(R.string.vEvents_msgSigningIn));
	      startActivityForResult(i, TRACK_LOGIN_REQUEST);
	    }
	  }

	/**
	 * Clears the cached session and returns to the start screen with the roster error text plus
	 * the server's detail.
	 */
	private void handleRelogin(ErrorDescription err) {
	    mLog.debug(null);
	    ZentaRixApplication.cleanCachedSession(this);
	    mLog.error("login error: type " + err.type() + " code " + err.code() + " " + err.detailedMessage());
	    err.setDisplayMessage(getString(R.string.vEvents_errMsgErrWhileRoster) + " " + err.detailedMessage());
	    LogoutHelper.goToStartScreen(this, "events", err);
	}	  
	
	/**
	 * Prefers the in-memory session id and falls back to the cached SessionInfo when it is null or
	 * empty.
	 */
	private String getSessionId() {
	    String sessionId = ZentaRixApplication.sessionId();
	    if (sessionId == null || sessionId.equals("")) {
	        SessionInfo si = ZentaRixApplication.getCachedSession(this);
	        sessionId = si.sessionId();
	    }
	    return sessionId;
	}
	

	/**
	 * Requests the next page of events and wires up the reply. Without a session it logs in again
	 * instead, so after that login only the roster is reloaded.
	 */
	private void loadCameraEvents() {
	    String sessionId = getSessionId();
	    if (sessionId == null || sessionId.equals("")) {
	      mLog.error("AllEvents: no sessionId");
	      requestNewSession(false);
	    }
	    else {
	      Bundle b = new Bundle();
	      b.putString("sessionId", sessionId);
	      // The skip offset is the number of events already shown.
	      b.putInt("skip", mEventsLoaded);
	      b.putInt("limit", EVENTS_TO_LOAD);
	      
	      if (forOneCamera()) {
	          b.putString("server", mServerId);
	          
	          VideoServer server = ZentaRixApplication.getServer(mServerId);
	          // In single-camera mode an unknown server closes the activity.
	          if (server == null) {
	        	  finish();
	        	  return;
	          }
	          
	          // Put camera only if server has more than one camera
	          if (server.objectCount() > 1)
	        	  b.putString("camera", mCameraId.toString());
	      }
	      
	      // The id is taken first so the finish listener is stored under it before runService
	      // starts the request.
	      Long trackedRequest = ServiceManager.getInstance().getNextId();
	      if (trackedRequest != RequestService.TOKEN_INVALID) {
	        // The first time a load starts while the list has rows, the main status views are
	        // hidden and the fields are repointed to the footer; from then on all status is shown
	        // there.
	        if (mEventsList.getCount() > 0 && !mSwitchedToFooter) {
	          mHintLabel.setVisibility(View.GONE);
	          mTextRetry.setVisibility(View.GONE);
	          mProgress.setVisibility(View.GONE);
	          mHintLabel = (TextView) mFooterView.findViewById(R.id.footer_status);
	          mTextRetry = (TextView) mFooterView.findViewById(R.id.footer_retry);
     	      mProgress = (ProgressBar) mFooterView.findViewById(R.id.footer_progress);
	          mSwitchedToFooter = true;
	        }
	        if (mHintLabel != null) {
	          setHintText(R.string.vEvents_txtLoading);
	          mProgress.setVisibility(View.VISIBLE);
	          mTextRetry.setVisibility(View.GONE);
	          if (mSwitchedToFooter)
	            mFooterView.setVisibility(View.VISIBLE);
	        }

	        storeRequestContext(trackedRequest, b, new IRequestsTracker.InternalRequestFinishListener() {
             public void finishRequestHandling(Long who, boolean success, final Bundle b) {
                 // The view updates are posted to the UI thread, since the listener may be called
                 // from another thread.
                 runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                	 mProgress.setVisibility(View.GONE);
                	 if (success) {
                       if (mSwitchedToFooter)
                         mFooterView.setVisibility(View.GONE);
                       if (b != null) {
                    	 ObjectsRoster<CameraEvent> events = (ObjectsRoster<CameraEvent>)b.getParcelable("reqResult");
                         // An empty page with nothing loaded and no footer shows "no events" in
                         // the main hint. With events already loaded the footer stays visible with
                         // "no more events".
                         if (events.isEmpty()) {
                           if (mEventsLoaded == 0) {
                             mLog.debug("AllEvents: no events");
                             if (!mSwitchedToFooter) {
                               mHintLabel.setVisibility(View.VISIBLE);
                               setHintText(R.string.vEvents_txtNoEvents);
                             }
                           }
                           else {
                             mLog.debug("AllEvents: no more camera events");
                             if (mSwitchedToFooter)
                               mFooterView.setVisibility(View.VISIBLE);
                             mHintLabel.setVisibility(View.VISIBLE);
                             setHintText(R.string.vEvents_errMsgNoMoreEvents);
                           }
                         }
                         else {
                           int eventsCount = events.objectCount();
   	                       mLog.debug("AllEvents: got events " + eventsCount);
   	                       if (!mSwitchedToFooter)
   	                         mHintLabel.setVisibility(View.GONE);
   	                       // The counter moves before the rows are added, so the next request
   	                       // skips them; 15 loaded plus 7 received gives skip 22.
   	                       mEventsLoaded += eventsCount;
                           addEvents(events);	                    	   
                         }
                       }
                	 }
                	 else {
                       // A failure logs the error if one can be read, then shows the default error
                       // text and the retry label; retry requests again with the same skip.
                       if (b != null) {
                         try {
	        	            ErrorDescription err = (ErrorDescription) b.getParcelable("reqError");
	        	            int errorCode = err.code();
	        	            mLog.error(errorCode + ": " + err.displayMessage() + " " + err.detailedMessage());
                         } catch (Exception e) {
                           mLog.error("exception reading kError: " + e);
                         }
                       }
                       setHintText(R.string.vEvents_errTxtDefault);
                   	   mTextRetry.setVisibility(View.VISIBLE);                	 		 
    		       }
                	 // The tutorial overlay is offered after every reply, success or failure.
                	 mOverlayTutorialHelper.show("EVENTS_SHOW_KEY");
                   }
                 });
             }
           });

	        ServiceManager.getInstance().runService(trackedRequest, ServiceManager.ServiceRequestType.SERVICE_CAMERA_EVENTS, b, AllEventsListController.this);
	      }
	    }
	 }
	  
	/**
	 * Moves roster results from the background refresh onto the UI thread, stores them and clears
	 * the pending-update flag.
	 */
	protected Handler mRosterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mNeedUpdateRoster = false;
			ObjectsRoster<VideoServer> or = (ObjectsRoster<VideoServer>)msg.obj;
			if (or != null) {
				mLog.debug("new roster with objects count: " + or.objectCount());
				ZentaRixApplication.updateRoster(or);
			}
		}
	};
	
	/**
	 * Background refresh with no progress screen. Success posts the roster to mRosterHandler;
	 * failure goes to handleRosterError with background true.
	 */
	private void updateRoster() {
		Bundle b = new Bundle();
		b.putString("sessionId", getSessionId());
		Long trackedRequest = ServiceManager.getInstance().getNextId();
		if (trackedRequest != RequestService.TOKEN_INVALID) {
			storeRequestContext(trackedRequest, b, new IRequestsTracker.InternalRequestFinishListener() {
				@Override
				public void finishRequestHandling(Long who, boolean success, Bundle result) {
					if (success) {
						mLog.debug("AllEvents: success updating roster");
						ObjectsRoster<VideoServer> or = (ObjectsRoster<VideoServer>)result.getParcelable("reqResult");
						Message m = Message.obtain(mRosterHandler, 0, or);
						mRosterHandler.sendMessage(m);
					}
					else {
       		          // The result bundle is read without a null check on this failure path.
       		          ErrorDescription err = (ErrorDescription)result.getParcelable("reqError");
       		          handleRosterError(err, true);
					}
				}
			});
			ServiceManager.getInstance().runService(trackedRequest, ServiceManager.ServiceRequestType.SERVICE_CAMERAS_LIST, b, this);
		}
	}

	private boolean mNeedUpdateRoster = false;
	
	/**
	 * The list end for which a page was last requested, so repeated onScroll calls at the same end
	 * do not request again.
	 */
	private int mOldEndItem = 0;
	private View mFooterView;
	private boolean mSwitchedToFooter;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int endItem = firstVisibleItem + visibleItemCount;
		// With 16 rows including the footer, first visible 12 and 4 visible, endItem is 16 and a
		// page is requested once; the next call with the same values is skipped.
		if (endItem == totalItemCount && mOldEndItem != endItem) {
			mOldEndItem = endItem;
			// Load the next batch when the end of the list is reached
            loadCameraEvents();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Maps an adapter position to the matching on-screen child view.
	 */
	public View getListView(int index) {
	  // Only a relative position from 0 up to getCount() - 1 maps to a child; other positions give
	  // null.
	  int relativeIndex = index - mEventsList.getFirstVisiblePosition();
	  return relativeIndex >= 0 && relativeIndex < mEventsList.getCount() ? mEventsList.getChildAt(relativeIndex) : null;
	}

	/**
	 * Returns the first row view whose tag matches the event hash, or null when none matches.
	 */
	public View findListView(int eventHashCode) {
      for (int i = 0; i < mEventsList.getCount(); i++) {
        View childAt = mEventsList.getChildAt(i);
        if (AllEventsListAdapter.isTagEqualsEvent(childAt, eventHashCode))
          return childAt;
      }
      return null;
	  
	}

}
