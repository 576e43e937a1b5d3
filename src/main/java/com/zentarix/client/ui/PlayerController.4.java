package com.zentarix.client.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.zentarix.client.model.AirSensorsState;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.IrLedSettings;
import com.zentarix.client.model.LullabyState;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.DateTimeHelper;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OnSliderDrawListener;
import com.zentarix.client.widget.Timeline;
import java.util.Date;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

/**
 * Player screen for one camera. It handles live and archive playback, the timeline, the top
 * buttons and the results of the date-picker, IR LED, settings and lullaby requests, which arrive
 * under request codes 0 to 4.
 */
public class PlayerController extends TrackingActionBarActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnLogListener, AdapterView.OnItemSelectedListener,
		SurfaceHolder.Callback, OnSliderDrawListener, IVideoPlayer, ISnapshotMaker,
		MediaPlayer.IFragmentPositionListener {
	
	protected AirSensorsState mAirSensorsState;

	final Logger mLog = Logger.getLogger(PlayerController.class);

	private int mCurrentQualityMode;

	/**
	 * Guards mCamera while it is read or changed here, and mServerUpdateAvailable when it is put
	 * into an intent.
	 */
	private final Object 			mCameraLock;

	protected int mState;
	
	private String mCameraName;
	
	private RelativeLayout mBtnArch;
	
	private Spinner mSpQuality;

	private MediaPlayer mPlayer;

	private VideoCamera mCamera;
	private String mServerId;
	private VideoServer mServer;
	private Integer mCameraId;
	private boolean mServerUpdateAvailable;

	private boolean mIsDemo;
	private FullScreenDialog mDemoAlert;

	private String mCameraStatus;
	
	private boolean mIsLocked;
	private boolean mIsFullscreen;
	private boolean mVideoRequestRepeatRequired;
	private boolean mCameraIsLocal;
	
	private boolean mTopButtonsExpanded;
	
	private boolean mIsZentarixTv;
	
	private boolean mPanelsHidden;

	private boolean mVideoButtonsVisibility;	
	
	private Handler mHandler;

	private Timeline mTimelineWgt;
	private ImageButton mBtnZoomIn;
	private ImageButton mBtnZoomOut;
	private LinearLayout mLoutCloudRecordingDisabled;

	/**
	 * Null until updateTimelineState first sets it. False means timeline updates are stopped, so
	 * the next enabled pass restarts them.
	 */
	private Boolean mTimelineOldState;
	
	private enum PlaybackMode {
		MODE_LIVE,
		MODE_ARCHIVE
	}
	
	private PlaybackMode mMode;
	
	private TextView mTxtTime;
	private TextView mTxtArchive;
	private TextView mTxtLiveStatus;
	
	private RelativeLayout mLoutLock;
	private RelativeLayout mLoutTopPanel;
	private RelativeLayout mLoutVideoButtons;
	
	private ImageButton mBtnTopSnapshot;
	private ImageButton mBtnSmallscreen;
	
	private ImageButton mBtnTopSettings;
	private ImageButton mBtnTopAlerts;
	private ImageButton mBtnTopMore;
	private ImageButton mBtnTopLess;

	protected boolean mIsPaused;
	
	Animation mFadeInAnimation;
	Animation mFadeOutAnimation;
	
	private IrLedSettings mIrLedSettings;

	/**
	 * Count of re-requests still allowed after a cancelled IR LED settings request. Below zero,
	 * the next cancel stops retrying.
	 */
	private int mIrLedSettingsGetRetries;

	private String mSessionId;

	private boolean mClosingOnBackPressed;

	private boolean mPlayerIsPaused;

	private LullabyState mLullabyState;

	private boolean wasLoutCloudRecordingDisabledShownEventSent;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLog.debug(null);
		if (requestCode == 0) {
			// Archive date picked
			mBtnArch.setEnabled(true);
			switch (resultCode) {
				case RESULT_OK:
					if (data != null) {
						// Panels are brought back before the timeline jumps, so the new date is
						// visible.
						if (mPanelsHidden)
							showPanels(true, false);
						long t = data.getLongExtra("timestamp", 0L);
						mTimelineWgt.setDate(t);
						doRequestArchiveRecords(mSessionId, mServerId, mCameraId, t);
					}
					break;
				case 1:
					if (data != null) {
						ErrorDescription err = (ErrorDescription)data.getParcelableExtra("reqError");
						// Only a protocol error with code 409 leads to relogin. Every other error
						// is dropped here.
						if (err != null && err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL && err.code() == 409)
							ErrorDescription.handleRelogin(err, PlayerController.class, this);
					}
					break;
				default:
					break;
			}
		} else if (requestCode == 1) {
			// IR LED settings received; retried on cancel while retries remain
			if (resultCode == RESULT_CANCELED) {
				// Decrement before the check. With 2 retries left, two more requests go out, and
				// the third cancel falls through to the error or popup path.
				mIrLedSettingsGetRetries--;
				if (mIrLedSettingsGetRetries >= 0) {
					requestPluginSettings(ServiceManager.ServiceRequestType.SERVICE_GET_IR_LED_SETTINGS, 1);
					return;
				}
			}
			if (resultCode == RESULT_OK && data != null) {
				Bundle b = data.getExtras();
				if (b != null)
					mIrLedSettings = (IrLedSettings)b.getParcelable("reqResult");
			}
			// Non-owners always get IrLedSettings(0) and go straight to the popup, even when the
			// request failed.
			if (!mServer.isOwner())
				mIrLedSettings = new IrLedSettings(0);
			if (mServer.isOwner() && (resultCode != RESULT_OK || mIrLedSettings == null)) {
				showMessage(getString(R.string.errTitleUnknownError),
						getString(R.string.vSettings_msgGetIrLedSettingsError));
			} else {
				showSettingsPopup();
			}
		} else if (requestCode == 2) {
			// Popup settings closed
			if (resultCode == RESULT_OK) {
				if (data == null) {
					mLog.error("no data from popup settings");
				} else {
					Bundle b = data.getExtras();
					if (b == null) {
						mLog.error("no bundle in data from popup settings");
					} else {
						mLog.debug("PopupSettings Ok");
						mIrLedSettings = (IrLedSettings)b.getParcelable("reqIrLedSettings");
						int newQualityMode = b.getInt("videoQualitySettings");
						// Only a real quality change is saved to the "player" preferences and
						// resent. The repeat flag is set even when nothing is playing, but the
						// stream is re-requested only while playing.
						if (newQualityMode != mCurrentQualityMode) {
							mCurrentQualityMode = newQualityMode;
							mSpQuality.setSelection(qualityToId(mCurrentQualityMode));
							SharedPreferences prefs = getSharedPreferences("player", 0);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("quality", mCurrentQualityMode);
							editor.commit();
							mVideoRequestRepeatRequired = true;
							if (mPlayer != null && mPlayer.isPlaying()) {
								mLog.debug(String.format("Retry request with new quality = %d", mCurrentQualityMode));
								mLog.debug("doRequestVideoStream 3");
								doRequestVideoStream();
							}
						}
					}
				}
			} else {
				mLog.debug("PopupSettings Cancel");
			}
		} else if (requestCode == 3) {
			// Lullaby state received
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras();
				if (b != null)
					mLullabyState = (LullabyState)b.getParcelable("reqResult");
			}
			if (resultCode == RESULT_OK && mLullabyState != null) {
				showLullaby();
			} else {
				showMessage(getString(R.string.errTitleUnknownError), getString(R.string.errGettingLullabyState));
			}
		} else if (requestCode == 4) {
			// Lullaby popup closed
			if (resultCode == RESULT_OK) {
				mLog.debug("PopupLullaby Ok");
				mLullabyState = (LullabyState)data.getExtras().getParcelable("reqLullaby");
			} else {
				mLog.debug("PopupLullaby Cancel");
			}
		}
	}
        
	/**
	 * Hidden means GONE, so the layout reflows. The fade runs only when visibility actually
	 * changes, so repeated calls do not restart it.
	 */
	private void setVisibiltyWithAnimation(View target, boolean value) {
		int valueInt;
		if (value)
			valueInt = View.VISIBLE;
		else
			valueInt = View.GONE;
		if (target.getVisibility() != valueInt) {
			target.startAnimation(value ? mFadeInAnimation : mFadeOutAnimation);
			target.setVisibility(valueInt);
		}
	}
	
	private boolean shouldPanelsHide() {
		// a pending hide-panels message means panels are about to hide
		return mHandler.hasMessages(1);
	}

	private void showVideoButtons(boolean value, boolean force) {
		mLog.debug("showVideoButtons: " + value + (force ? " F" : ""));
		// Showing is refused unless the player is playing or paused. Hiding is always allowed.
		if (value && (mPlayer == null || !mPlayer.isPlaying() && !mPlayerIsPaused)) {
			mLog.debug("not playing, won't show video buttons");
		} else {
			if (value && !mVideoButtonsVisibility)
				hidePanelsWithDelay(false);
			// A visibility fixed by the current state overrides the request, except for a forced
			// call while the activity is paused.
			Boolean fixedVisibility = stateToVideoButtonsVisibilty(mState);
			if (fixedVisibility != null && (!mIsPaused || !force))
				value = fixedVisibility;
			setVisibiltyWithAnimation(mLoutVideoButtons, value);
			if (mIsFullscreen)
				setVisibiltyWithAnimation(mBtnSmallscreen, value);
			mVideoButtonsVisibility = value;
		}
	}

	public void clickPlayer() {
		// Orientation 2 is landscape. In landscape fullscreen, panels and video buttons toggle
		// together. Otherwise only the video buttons toggle.
		if (getResources().getConfiguration().orientation == 2 && mIsFullscreen) {
			if (mPanelsHidden) {
				showPanels(true, true);
				showVideoButtons(true, true);
			} else {
				showPanels(false, true);
				showVideoButtons(false, true);
			}
		} else {
			showVideoButtons(mLoutVideoButtons.getVisibility() != View.VISIBLE, true);
		}
	}

	private void lockScreen() {
		mLoutLock.setVisibility(View.VISIBLE);
		mLog.debug("loutLock is set to be visible");
		mLoutLock.bringToFront();
		mLog.debug("loutLock is brought to front (1)");
		mIsLocked = true;
		updateTimelineState();
		mLoutTopPanel.setVisibility(View.GONE);
	}

	private void unlockScreen() {
		mLoutLock.setVisibility(View.GONE);
		mLog.debug("loutLock is set to be gone");
		mIsLocked = false;
		if (!mIsZentarixTv)
			updateTimelineState();
		mLoutTopPanel.setVisibility(View.VISIBLE);
		mLoutTopPanel.bringToFront();
	}

	private void tryOpenSettings() {
		if (mIsDemo) {
			mDemoAlert = DemoAlert.showForSettings(this);
		} else {
			Intent i = new Intent(this, CameraSettingsController.class);
			i.putExtra("server", mServer);
			// The camera's detector flags are set and the camera is put into the intent under the
			// lock, so the extra carries a consistent camera.
			synchronized (mCameraLock) {
				mCamera.setSoundDetectorRequestOk(true);
				mCamera.setMotionDetectorRequestOk(true);
				i.putExtra("camera", mCamera);
				i.putExtra("updateAvailable", mServerUpdateAvailable);
			}
			i.putExtra("sessionId", mSessionId);
			i.putExtra("cameraIsLocal", mCameraIsLocal);
			if (mAirSensorsState != null)
				i.putExtra("reqTemperatureSettings", mAirSensorsState);
			startActivity(i);
		}
	}
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// A touch while a hide is pending calls hidePanelsWithDelay again. The event is always
    	// passed on.
    	if (shouldPanelsHide()) {
    		hidePanelsWithDelay(false);
    	}
    	return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void onBackPressed() {
    	if (mPlayer != null) {
    		mLog.debug("ON-STOP-PLAYER");
    		
    		// Set before stopPlayer runs, so it is already true during the stop. With no player,
    		// the screen is left at once.
    		mClosingOnBackPressed = true;
    		
    		stopPlayer(1);
    		
    		mLog.debug("AFTER-STOP-PLAYER");
    	} else {
    		goBack();
    	}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	            
	        case R.id.action_settings:
	        	tryOpenSettings();
	        	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On TV there is no options menu, so the settings action cannot be chosen there.
		if (!mIsZentarixTv)
			getMenuInflater().inflate(R.menu.player_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

    private void setDisplayedCameraStatus(String formattedFps) {
    	mCameraStatus = formattedFps;
    	updateDisplayedCameraStatus();
    }
    
    private void updateDisplayedCameraStatus() {
    	String status;
    	// On TV, fullscreen shows only the camera name and windowed mode shows nothing.
    	if (mIsZentarixTv && mIsFullscreen)
    		status = mCameraName;
    	else if (mIsZentarixTv && !mIsFullscreen)
    		status = "";
    	else if (mIsFullscreen) {
    		status = mCamera.fullName(mServer);
    		// Names longer than 12 characters become the first 10 plus "...", so a 15-character
    		// name shows as 13.
    		if (status.length() > 12) {
    			status = status.substring(0, 10) + "...";
    		}
    		status += " (";
    		
    		if(mMode == PlaybackMode.MODE_ARCHIVE) {
    			status += getResources().getString(R.string.vPlayer_txtArchive2);
    		} else {
    			status += getResources().getString(R.string.vPlayer_txtLiveStatus2);
    			// The fps text is appended only in live mode and only when it is non-empty.
    			if (mCameraStatus != null && !mCameraStatus.equals(""))
    				status += ", " + mCameraStatus;
    		}
    		status += ")";
    	} else {
    		if(mMode == PlaybackMode.MODE_ARCHIVE) {
    			status = getResources().getString(R.string.vPlayer_txtArchive);
    		} else {
    			if (mCameraStatus != null && !mCameraStatus.equals(""))
    				status = String.format(getResources().getString(R.string.vPlayer_txtLiveStatus), "(" + mCameraStatus + ")");
    			else
    				status = String.format(getResources().getString(R.string.vPlayer_txtLiveStatus), "");
    		}
    	}
    	mTxtLiveStatus.setText(status);
    }
    
    private void setDisplayedCameraName(String cameraName) {
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setTitle(cameraName);
    	updateDisplayedCameraStatus();
    }

    private void actionBarSetup() {
    	ActionBar actionBar = getSupportActionBar();
    	
     	actionBar.setHomeButtonEnabled(true);
    	actionBar.setDisplayHomeAsUpEnabled(true); 	
    	actionBar.setIcon(R.drawable.actionbar_appicon);
    }
    
	public void setArchiveButtonDisplayedDate(final long mark) {
		// Formatting happens on the calling thread and only setText is posted, so this can be
		// called from any thread.
		final String displayedDate = DateTimeHelper.formatTimelineDate().format(new Date(mark));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTxtArchive.setText("(" + displayedDate + ")");
			}
		});
	}
	
	private void updateTimelineState() {
		if (mIsZentarixTv) {
			disableTimeline(false);
			((TextView)findViewById(R.id.txtCloudRecordingDisabledLearnMore)).setVisibility(View.INVISIBLE);
			mLoutCloudRecordingDisabled.setClickable(false);
			mLoutCloudRecordingDisabled.setVisibility(View.VISIBLE);
			setTimelineEnabled(false);
			mTimelineOldState = false;
			mBtnArch.setVisibility(View.GONE);
		} else {
			synchronized (mCameraLock) {
				mLog.debug("TimelineState: locked=" + mIsLocked
						+ " archiveViewAllowed=" + mCamera.archiveViewAllowed()
						+ " hasRemoteArchive=" + mCamera.hasRemoteArchive()
						+ " hasLocalArchive=" + mServer.hasLocalArchive());
				
				// When locked, the timeline is hidden and the archive button is left as it is. The
				// old state goes to false so that unlocking restarts timeline updates.
				if (mIsLocked) {
					disableTimeline(true);
					mLoutCloudRecordingDisabled.setVisibility(View.GONE);
					mTimelineOldState = false;
					return;
				}
				
				boolean wasLoutCloudRecordingDisabledShown = false;
				
				// Without archive access, the timeline stays visible but disabled, the
				// access-denied text is shown, and the archive button is removed.
				if (!mCamera.archiveViewAllowed()) {
					disableTimeline(false);
					TextView tv = (TextView)findViewById(R.id.txtCloudRecordingDisabledLearnMore);
					tv.setTypeface(Typefaces.getRobotoMedium(this));
					tv.setTextColor(getResources().getColor(R.color.timeline_scaletime));
					tv.setText(getResources().getString(R.string.msgCloudRecordingAccessDenied));
					mLoutCloudRecordingDisabled.setClickable(false);
					mLoutCloudRecordingDisabled.setVisibility(View.VISIBLE);
					setTimelineEnabled(false);
					mTimelineOldState = false;
					mBtnArch.setVisibility(View.GONE);
					return;
				}
				
				if (!mCamera.hasRemoteArchive() && !mServer.hasLocalArchive()) {
				}
				
				if (wasLoutCloudRecordingDisabledShown && !wasLoutCloudRecordingDisabledShownEventSent) {
					Utils.tryLogFlurryEvent(PlayerController.this, R.string.flurryEvent_AddCloudRecordingButtonShown);
					wasLoutCloudRecordingDisabledShownEventSent = true;
				}
			}
			
			mBtnArch.setVisibility(View.VISIBLE);
			mLoutCloudRecordingDisabled.setVisibility(View.GONE);
			
			enableTimeline();
			
			// Updates restart only on a false-to-true change. While the state is null, no restart
			// happens.
			if (mTimelineOldState != null && !mTimelineOldState) {
				mTimelineOldState = true;
				startTimelineUpdate(mTimelineWgt.date());
			}
		}
	}

	private void enableTimeline() {
		findViewById(R.id.separatorZoomInZoomOut).setVisibility(View.VISIBLE);
		mBtnZoomOut.setVisibility(View.VISIBLE);
		mBtnZoomIn.setVisibility(View.VISIBLE);
		
		mTimelineWgt.setDrawDate(true);
		
		LinearLayout loutTimeline = (LinearLayout)findViewById(R.id.loutTimeline);
		loutTimeline.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp = loutTimeline.getLayoutParams();
		
		// The enabled height comes from a dimension resource. The disabled height is fixed at
		// 90dp.
		lp.height = getResources().getDimensionPixelSize(R.dimen.timeline_height);
		
		loutTimeline.setLayoutParams(lp);
		
		mTimelineWgt.invalidate();
	}
	
	private void disableTimeline(boolean andHide) {
		findViewById(R.id.separatorZoomInZoomOut).setVisibility(View.GONE);
		mBtnZoomOut.setVisibility(View.GONE);
		mBtnZoomIn.setVisibility(View.GONE);
		
		mTimelineWgt.setDrawDate(false);
		
		LinearLayout loutTimeline = (LinearLayout)findViewById(R.id.loutTimeline);
		if (!andHide)
			loutTimeline.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp = loutTimeline.getLayoutParams();
		
		// 90dip -> px 
		lp.height = (int)(90 * getResources().getDisplayMetrics().density);
		
		loutTimeline.setLayoutParams(lp);
		
		mTimelineWgt.invalidate();
		
		// Hidden only after the height is set, so the layout keeps the reduced size for a later
		// show.
		if (andHide)
			loutTimeline.setVisibility(View.GONE);
	}

	private void adjustTxtLiveStatusSize(boolean isFullscreen) {
		if (!mIsZentarixTv) {
			ViewGroup.LayoutParams lp = mTxtLiveStatus.getLayoutParams();
			
			int marginAmount = (int)(30 * getResources().getDisplayMetrics().density);
			
			if (isFullscreen) {
				int margin;
				if (mServer.hasSensorsPlugin())
					margin = marginAmount;
				else
					margin = 0;
				// A quarter of the screen, less 30dp when the sensors plugin is present. At 1920
				// px and density 3 this is 480 - 90 = 390.
				lp.width = getResources().getDisplayMetrics().widthPixels / 4 - margin;
			} else {
				int margin = marginAmount;
				// A third of the screen, cut so it ends 30dp before the time text when that is
				// visible and placed. At 1080 px, time at x=300 and density 2, this is min(360,
				// 300 - 60) = 240.
				lp.width = getResources().getDisplayMetrics().widthPixels / 3;
				
				if (mTxtTime.getVisibility() == View.VISIBLE) {
					int[] coordinates = new int[2];
					mTxtTime.getLocationInWindow(coordinates);
					if (coordinates[0] > 0 && lp.width > (coordinates[0] - margin))
						lp.width = coordinates[0] - margin;
				}

			}
			mTxtLiveStatus.setLayoutParams(lp);
		}
	}

	private void adjustTimeText() {
		
		if (mIsFullscreen && !mIsZentarixTv) {
			int[] coordinates = new int[2];
			mBtnTopSnapshot.getLocationInWindow(coordinates);
			int snapshotLeft = coordinates[0];
			mTxtTime.getLocationInWindow(coordinates);
			int timeRight = coordinates[0] + mTxtTime.getWidth();
			mTxtArchive.getLocationInWindow(coordinates);
			int dateRight = coordinates[0] + mTxtArchive.getWidth();
			
			// A snapshot x of 0 is treated as not yet placed, and nothing is hidden.
			if (snapshotLeft != 0) {
				int timeDistance = snapshotLeft - timeRight;
				int dateDistance =  snapshotLeft - dateRight; 
				
				mLog.debug("snapshotLeft: " + snapshotLeft + ", timeRight: " + timeRight
						+ ", time width: " + mTxtTime.getWidth()
						+ ", timeDistance: " + timeDistance
						+ ", dateDistance: " + dateDistance);
				
				// Time and date are each hidden when their gap to the snapshot button is below the
				// margin dimension. The date is always hidden in live mode.
				boolean hideTime = (timeDistance < getResources().getDimensionPixelSize(R.dimen.player_landscape_time_right_margin));
				boolean hideDate = (mMode != PlaybackMode.MODE_ARCHIVE) ||
						(dateDistance < getResources().getDimensionPixelSize(R.dimen.player_landscape_time_right_margin));
				
				mTxtTime.setVisibility(hideTime ? View.GONE : View.VISIBLE);
				mTxtArchive.setVisibility(hideDate ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	private void expandTopButtons() {
		if (!mTopButtonsExpanded && !mIsZentarixTv) {
			mTopButtonsExpanded = true;
			
			mBtnTopMore.setVisibility(View.GONE);
			
			mBtnTopAlerts.setVisibility((!mIsZentarixTv && mServer.isOwner()) ? View.VISIBLE : View.GONE);

			setTopLullabyButtonVisibility(View.VISIBLE);
			
			setTopPushToTalkButtonVisibility(View.VISIBLE);

			mBtnTopSettings.setVisibility(View.VISIBLE);
			mBtnTopLess.setVisibility(View.VISIBLE);
			
			// Delayed 20 ms so the newly shown buttons are laid out before their window positions
			// are measured.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adjustTimeText();
				}
			}, 20);
		}
	}
	
	private void collateTopButtons() {
		if (mTopButtonsExpanded && !mIsZentarixTv) {
			mTopButtonsExpanded = false;
			
			// When collapsed, push-to-talk takes the alerts slot if supported. Otherwise alerts
			// are shown to owners only.
			if (isPushToTalkSupported()) {
				mBtnTopAlerts.setVisibility(View.GONE);
				setTopPushToTalkButtonVisibility(View.VISIBLE);
			} else {
				mBtnTopAlerts.setVisibility((!mIsZentarixTv && mServer.isOwner()) ? View.VISIBLE : View.GONE);
				setTopPushToTalkButtonVisibility(View.GONE);				
			}
			
			setTopLullabyButtonVisibility(View.GONE);

			mBtnTopSettings.setVisibility(View.GONE);
			mBtnTopLess.setVisibility(View.GONE);
			
			mBtnTopMore.setVisibility(View.VISIBLE);
			
			// Restores the time and archive-date texts that adjustTimeText may have hidden while
			// expanded. The date returns in archive mode only.
			mTxtTime.setVisibility(View.VISIBLE);			
			
			if (mMode == PlaybackMode.MODE_ARCHIVE)
				mTxtArchive.setVisibility(View.VISIBLE);
			else
				mTxtArchive.setVisibility(View.GONE);
		}
	}
}
