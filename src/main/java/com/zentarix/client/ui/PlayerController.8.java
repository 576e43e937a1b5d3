package com.zentarix.client.ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.AirSensorsState;
import com.zentarix.client.model.IrLedSettings;
import com.zentarix.client.model.LullabyState;
import com.zentarix.client.model.TemperatureScale;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.ui.Popups.Popovers.QuickAction;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OnSliderDrawListener;
import com.zentarix.client.widget.SnapshotIndicator;
import com.zentarix.client.widget.Timeline;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

/**
 * Player screen for one camera, covering live and archive playback, the quality and archive-speed
 * spinners, the fullscreen and windowed layouts, air-sensor readings, and popups for settings,
 * lullaby and firmware updates.
 */
public class PlayerController extends TrackingActionBarActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnLogListener, AdapterView.OnItemSelectedListener,
		SurfaceHolder.Callback, OnSliderDrawListener, IVideoPlayer, ISnapshotMaker,
		MediaPlayer.IFragmentPositionListener {
	final Logger mLog = Logger.getLogger(PlayerController.class);

	private MediaPlayer mPlayer;
	private int mVideoHeight;
	private int mVideoWidth;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;

	private enum PlaybackMode {
		MODE_LIVE, MODE_ARCHIVE
	}

	private PlaybackMode mMode;
	private String mSessionId;
	private VideoServer mServer;
	private VideoCamera mCamera;

	protected AirSensorsState mAirSensorsState;
	private String mServerId;
	private Integer mCameraId;

	private boolean mServerUpdateAvailable;
	private boolean mServerOnline;
	private volatile boolean mCameraPaid;
	private boolean mArchSpeedSupported;
	private boolean mPlayArchive;
	private long mCurrentTime;
	private boolean mIsLocked;
	private boolean mIsFullscreen;
	private boolean mVideoRequestRepeatRequired;
	private int mArchSpeed;
	private boolean mCameraIsLocal;
	private boolean mInitialCameraOnline;

	private boolean doNotStopVideoOnPause;

	private boolean mIsZentarixTv;

	private IrLedSettings mIrLedSettings;
	private LullabyState mLullabyState;
	private int mCurrentQualityMode;

	private Handler mSensorsHandler;
	private Runnable mTemperatureUpdateRunnable;

	private boolean mPanelsHidden;

	
	private Handler mHandler;

    
	private SurfaceView mSurfaceView;
	private SurfaceView mSurfaceViewStub;

	
	private Spinner mSpQuality;
	private Spinner mSpArchSpeed;

	
	private RelativeLayout mLoutPlayer;
	private LinearLayout mLoutSensors;
	private LinearLayout mLoutHorizontalButtons;
	private LinearLayout mLoutBottomPanelWhiteStripe;
	private LinearLayout mLoutTimelineBottomBar;
	private LinearLayout mLoutTimelineAndMinimizeButton;
	private LinearLayout mLoutTimeline;
	private RelativeLayout mLoutTopPanel;
	
	
	private RelativeLayout mLoutBtnMinimize;

	
	private ImageButton mBtnFullscreen;
	private ImageButton mBtnSmallscreen;

	
	private ImageView mImgHumidity;

    
	private TextView mTxtTime;
	private TextView mTxtArchive;
	private TextView mTxtLiveStatus;
	private TextView mTxtTemperature;
	private TextView mTxtHumidity;
	private Timeline mTimelineWgt;

	/**
	 * Integer.MIN_VALUE means no reading yet; the label is then left as it is.
	 */
	private int mCachedTemperatureValue;

	/**
	 * Held around every read and write of mCamera shown here, including when it is packed into an
	 * Intent and when the sensor callback updates its alert flag.
	 */
	private final Object mCameraLock;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (mSpArchSpeed == parent) {
			TextView tv = (TextView) parent.getChildAt(0);
			// Speed labels of at most two characters get side padding from
			// R.dimen.spinner_short_text_padding; longer labels get none so they fit.
			boolean longText = tv.getText().length() > 2;
			int padding = longText ? 0 : getResources().getDimensionPixelSize(
					R.dimen.spinner_short_text_padding);
			tv.setPadding(padding, 0, padding, 0);
			
			if (mArchSpeedSupported) {
				int i = speedForId((int) id);
				if (i != mArchSpeed) {
					mArchSpeed = i;
					// Set even when the stream is not re-requested right away, so the new speed is
					// recorded as needing a new request.
					mVideoRequestRepeatRequired = true;
					// Only a playing archive stream is re-requested; live video has no playback
					// speed.
					if((PlaybackMode.MODE_ARCHIVE == mMode) && mPlayer.isPlaying()) {
						mLog.debug(String.format("Retry request with new speed = %d", mArchSpeed));
						mLog.debug("doRequestVideoStream 11");
						doRequestVideoStream();
					}
				}
			} else {
				if (pos > 0) {
					// Puts the spinner back on the first entry. The callback this triggers arrives
					// with pos 0, so it does not show the message again.
					mSpArchSpeed.setSelection(0);
					
					showMessage("", getString(R.string.errMsgNoArcSpeed));
				}
			}

		} else if (mSpQuality == parent) {
			int i = qualityForId((int) id);
			if (i != mCurrentQualityMode) {
				mCurrentQualityMode = i;

				// The chosen quality is stored in the "player" preferences under "quality".
				SharedPreferences prefs = getSharedPreferences("player",  MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("quality", mCurrentQualityMode);
				editor.commit();

				mVideoRequestRepeatRequired = true;

				// Unlike speed, quality applies in both modes, so any playing stream is
				// re-requested.
				if(null != mPlayer) {
					if(mPlayer.isPlaying()) {
						mLog.debug(String.format("Retry request with new quality = %d", mCurrentQualityMode));
						mLog.debug("doRequestVideoStream 12");
						doRequestVideoStream();
					}
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	

	private void showMessage(String header, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(header).setMessage(message).setCancelable(false)
				.setNegativeButton(getString(R.string.vError_btnOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	private void hidePanelsWithDelay(boolean instant) {
		// Message 1 hides the panels. Removing the pending one first means only one hide is ever
		// queued, and every call restarts the 5 s countdown.
		mHandler.removeMessages(1);
		
		mHandler.sendEmptyMessageDelayed(1, instant ? 0 : 5000);
	}

	private void setFullscreenLayout(final boolean val, boolean instant) {
		
		// Repeating the current mode does nothing, which avoids rebuilding the layout and
		// restarting the hide timer.
		if (mIsFullscreen == val) {
			mLog.debug("setFullscreenLayout: return");
			return;
		}
		mIsFullscreen = val;
		mLog.debug(String.format("fullscreen: %b", val));
		updateDisplayedCameraStatus();

		
        final int	memVisibility	= (val ? View.GONE : View.VISIBLE);

        if (val) {
          getSupportActionBar().hide();
        } else {
          getSupportActionBar().show();
        }

        RelativeLayout.LayoutParams playerLayoutParams = (RelativeLayout.LayoutParams)mLoutPlayer.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLoutTimelineAndMinimizeButton.getLayoutParams();
        RelativeLayout.LayoutParams sensorsLayoutParams = (RelativeLayout.LayoutParams) mLoutSensors.getLayoutParams();
        // Runs 20 ms later, after the layout changes below have been requested.
        mHandler.postDelayed(new Runnable() {
			public void run() {
				adjustTxtLiveStatusSize(val);
			}
		}, 20);
        if (val) {
			mLog.debug("hideStatusBar");
			hideStatusBar(this);

			hidePlayerBackground();
			mLoutTopPanel.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_black_to_transparent));
			mLoutBottomPanelWhiteStripe.setBackgroundColor(getResources()
					.getColor(R.color.translucent_white));
			mLoutTimeline.setBackgroundColor(getResources().getColor(
					R.color.translucent_white));
			
			mTxtTime.setTextColor(getResources().getColor(R.color.text_white));
			mTxtArchive.setTextColor(getResources().getColor(R.color.text_white));
			mTxtLiveStatus.setTextColor(getResources().getColor(
					R.color.text_white));
			mTxtTemperature.setTextColor(getResources().getColor(
					R.color.text_white));
			mTxtHumidity.setTextColor(getResources().getColor(R.color.text_white));
			mImgHumidity.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_humidity_white));
			
            mLoutHorizontalButtons.setVisibility(View.VISIBLE);
            mLoutBtnMinimize.setVisibility(View.VISIBLE);
            mBtnSmallscreen.setVisibility(View.VISIBLE);
            mBtnFullscreen.setVisibility(View.GONE);
            collateTopButtons();
            showVideoButtons(false, false);
			updateClockState();
			
            // With addRule(verb, 0) the rule is removed. In fullscreen the player loses its ABOVE
            // and BELOW anchors and fills the parent, the timeline is pinned to the bottom, and
            // the sensors sit right of the live status.
            sensorsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            sensorsLayoutParams.addRule(RelativeLayout.RIGHT_OF, mTxtLiveStatus.getId());
            layoutParams.addRule(RelativeLayout.ABOVE, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            playerLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            playerLayoutParams.addRule(RelativeLayout.BELOW, 0);
            mLoutSensors.requestLayout();
            mLoutTimelineAndMinimizeButton.requestLayout();
            mLoutPlayer.requestLayout();
			
			hidePanelsWithDelay(instant);
			mLoutTimelineBottomBar.setVisibility(View.GONE);
			
			if(mIsZentarixTv) {
				mLoutTimeline.setVisibility(View.GONE);
			}
		} else {
			mLog.debug("showStatusBar");
			showStatusBar(this);

			showPlayerBackground();
			mLoutTopPanel.setBackgroundColor(getResources().getColor(
					R.color.white));
			mLoutBottomPanelWhiteStripe.setBackgroundColor(getResources()
					.getColor(R.color.white));
			mLoutTimeline.setBackgroundColor(getResources().getColor(
					R.color.white));
			
			mTxtTime.setTextColor(getResources().getColor(R.color.light_grey_new));
			mTxtArchive.setTextColor(getResources().getColor(R.color.light_grey_new));
			mTxtLiveStatus.setTextColor(getResources().getColor(
					R.color.light_grey_new));
			mTxtTemperature.setTextColor(getResources().getColor(
					R.color.light_grey_new));
			mTxtHumidity.setTextColor(getResources().getColor(R.color.light_grey_new));
			mImgHumidity.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_humidity));
			
            mLoutHorizontalButtons.setVisibility(View.GONE);
            mLoutBtnMinimize.setVisibility(View.GONE);
            mBtnSmallscreen.setVisibility(View.GONE);
            mBtnFullscreen.setVisibility(View.VISIBLE);
			updateClockState();
			
			mHandler.removeMessages(1);
			mLoutTimeline.clearAnimation();
			mLoutTopPanel.clearAnimation();
			
            // In this branch memVisibility is always VISIBLE, so the panels are shown and a new
            // hide countdown starts.
            mLoutTimelineAndMinimizeButton.setVisibility(memVisibility);
            mLoutBottomPanelWhiteStripe.setVisibility(memVisibility);
			// A locked screen keeps the top panel at whatever visibility it already has.
			if (!mIsLocked) {
				mLoutTopPanel.setVisibility(memVisibility);
			}
			if (View.VISIBLE == memVisibility) {
				hidePanelsWithDelay(false);
				mPanelsHidden = false;
			} else {
				mPanelsHidden = true;
			}
			
            // Puts back the windowed anchors: the player sits between the top panel and the
            // timeline, and the sensors go back to the right edge.
            sensorsLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            sensorsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutParams.addRule(RelativeLayout.ABOVE, mLoutTimelineBottomBar.getId());
            playerLayoutParams.addRule(RelativeLayout.ABOVE, mLoutTimelineAndMinimizeButton.getId());
            playerLayoutParams.addRule(RelativeLayout.BELOW, mLoutTopPanel.getId());
            mLoutSensors.requestLayout();
            mLoutTimelineAndMinimizeButton.requestLayout();
            mLoutPlayer.requestLayout();

			mLoutTimelineBottomBar.setVisibility(View.VISIBLE);
			
			if (mIsZentarixTv) {
				mLoutTimeline.setVisibility(View.VISIBLE);
			}
		}
		
		// The surface is resized only once a video size is known; until then both dimensions are
		// 0.
		if ((mVideoWidth > 0) && (mVideoHeight > 0)) {
			setSurfaceSizeDelayed(mVideoWidth, mVideoHeight, mVideoVisibleWidth,
					mVideoVisibleHeight, 1, 1);
		}

	}
	
	private void hideVideo() {
		mLog.debug(null);
		// The real surface and the stub are swapped so that only one of them is showing.
		if (mSurfaceView.isShown())
			mSurfaceView.setVisibility(View.GONE);
		if (!mSurfaceViewStub.isShown())
			mSurfaceViewStub.setVisibility(View.VISIBLE);
	}
	private void showVideo() {
		mLog.debug(null);
			if (mSurfaceViewStub.isShown())
				mSurfaceViewStub.setVisibility(View.GONE);
			if (!mSurfaceView.isShown())
				mSurfaceView.setVisibility(View.VISIBLE);
	}
	public boolean isTablet() {
		// The layout tag tells the two apart: only "phone" counts as a phone, and any other tag
		// counts as a tablet.
		return !((String) mLoutPlayer.getTag()).equals("phone");
	}

	public void showUpdateMessage() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getString(R.string.vUpdates_msgNewSoft, mServer.name()))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.vUpdates_btnLater),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton(getString(R.string.vUpdates_btnUpgrade),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Intent i = new Intent(PlayerController.this,
										SoftwareUpdatesController.class);
								i.putExtra("server", mServer);
								// The camera and the update flag are read under the same lock, so
								// the update screen gets both from the same moment.
								synchronized (mCameraLock) {
									i.putExtra("camera", mCamera);
									i.putExtra("updateAvailable",
											mServerUpdateAvailable);
								}
								i.putExtra("cameraIsLocal", mCameraIsLocal);
								startActivity(i);
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void checkFWUpdates() {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = getSharedPreferences(
				"fwUpdatesTimestamps", MODE_PRIVATE);
		// Kept per server and camera pair. The default of 0 means a pair that has never been shown
		// the message passes the check.
		long lastUpdateMessageTimestamp = prefs.getLong(
				"lastUpdateMessageTimestamp_" + mServerId + "_" + mCameraId, 0);
		mLog.debug("lastUpdateMessageTimestamp read from prefs: "
				+ lastUpdateMessageTimestamp);
		// Only show message once per day
		if ((now - lastUpdateMessageTimestamp) > (24 * 60 * 60 * 1000)) {
			if (mServer.updateAvailable() && mServerOnline && mCameraPaid
					&& mServer.isOwner() && mServer.hasFirmwarePlugin() && !ZentaRixApplication.isDemo()) {
				showUpdateMessage();

				// The timestamp is written only when the message is actually shown. A skipped
				// check does not reset the daily window.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastUpdateMessageTimestamp_" + mServerId + "_"
						+ mCameraId, now);
				editor.commit();
				mLog.debug("Shown update message for sid=" + mServerId + ", cid="
						+ mCameraId);
			} else {
				mLog.debug("lastUpdate params: " + mServer.updateAvailable()
						+ " " + mServerOnline + " " + mServer.isOwner() + " "
						+ mServer.hasFirmwarePlugin());
			}
		} else {
			mLog.debug("Seconds elapsed since last update message: "
					+ (now - lastUpdateMessageTimestamp) + "for sid="
					+ mServerId + ", cid=" + mCameraId);
		}
	}
	
	private void requestPluginSettings(ServiceManager.ServiceRequestType serviceRequestType, int trackingId) {
		Bundle b = new Bundle();
		b.putString("sessionId", mSessionId);
		b.putString("server", mServerId);
		b.putInt("camera", mCameraId);
		b.putBoolean("cameraIsLocal", mCameraIsLocal);
		b.putString("localCameraIp", mServer.localIp());
		b.putInt("localCameraPort", mServer.localViewPort());
		b.putString("localCameraPassword", mServer.localViewPassword());
		Long trackedRequest = ServiceManager.getInstance().runService(
				serviceRequestType, b, null);
		// The progress screen starts only if the service accepted the request. Its result comes
		// back to onActivityResult with trackingId as the request code, and "cancel" false keeps
		// the user from cancelling it.
		if (trackedRequest != RequestService.TOKEN_INVALID) {
			Intent i = new Intent(this, ProgressController.class);
			i.putExtra("cancel", false); 
			i.putExtra("reqId", trackedRequest);
			i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
			i.putExtra("statusBarHiddenInLandscape", true);
			startActivityForResult(i, trackingId);
		}
	}

	@Override
	public void onLog(MediaPlayer mp, String text) {

	}

	private void updateTemperatureSettings() {
		mLog.debug(null);
		Bundle b = new Bundle();
		b.putString("sessionId", mSessionId);
		b.putString("server", mServerId);
		b.putInt("camera", mCameraId);
		b.putBoolean("cameraIsLocal", mCameraIsLocal);
		b.putString("localCameraIp", mServer.localIp());
		b.putInt("localCameraPort", mServer.localViewPort());
		b.putString("localCameraPassword", mServer.localViewPassword());
		// An id is taken first and the listener is stored under it before the request runs, so the
		// listener is in place when the service reports back.
		Long trackedRequest = ServiceManager.getInstance().getNextId();
		if (trackedRequest != RequestService.TOKEN_INVALID) {
			IRequestsTracker.InternalRequestFinishListener listener = new IRequestsTracker.InternalRequestFinishListener() {
				@Override
				public void finishRequestHandling(final Long who, final boolean succeeded,
						Bundle result) {
					// A failed request or an unreadable result keeps these defaults. The label
					// then shows 0 and 0%, and the camera's temperature alert is marked off.
					boolean alerts = false;
					int t = 0;
					int h = 0;
					if (succeeded) {
						try {
							mAirSensorsState = (AirSensorsState) result.getParcelable("reqResult");
							alerts = mAirSensorsState.alertsEnabled();
							// Casting to int truncates toward zero: 23.7 becomes 23 and -0.5
							// becomes 0.
							t = (int)mAirSensorsState.temperature();
							h = (int)mAirSensorsState.humidity();
						}
						catch (Exception e) {
							mLog.error("incorrect result data");
						}
					}
					class TemperatureUpdateTask implements Runnable {
						boolean mOn = false;
						int mT = 0;
						int mH = 0;
						TemperatureUpdateTask(boolean on, int t, int h) {
							mOn = on;
							mT = t;
							mH = h;
						}
						public void run() {
					        synchronized (mCameraLock) {
								mCamera.setTemperatureAlertEnabled(mOn);
					        }
							updateTemperatureLabel(mT);
							mTxtHumidity.setText(new String() + mH + "%");
				            mImgHumidity.setVisibility(View.VISIBLE);
							// The next poll is queued 60 s later whether or not this request
							// succeeded, so readings keep refreshing while the runnable stays
							// posted.
							mSensorsHandler.postDelayed(mTemperatureUpdateRunnable, 60000);
						}
					}
					// The listener may be called off the UI thread, so views and mCamera are
					// updated on the UI thread.
					runOnUiThread(new TemperatureUpdateTask(alerts, t, h));
				}
			};
			storeRequestContext(trackedRequest, b, listener);
			ServiceManager.getInstance().runService(trackedRequest,
					ServiceManager.ServiceRequestType.SERVICE_GET_AIR_SENSORS, b, this);
		} else {
			mLog.error("error accessing service manager");
		}
	}

	
	private void updateTemperatureLabel(int temperature) {
		mCachedTemperatureValue = temperature;
		updateTemperatureLabelFromCache();
	}
	public void updateTemperatureLabelFromCache() {
		if (mCachedTemperatureValue != Integer.MIN_VALUE) {
			mTxtTemperature.setText(TemperatureScale
					.getCelsiusTemperatureString(this, mCachedTemperatureValue));
		}
	}

	private boolean mSoundMuted;

	private void soundMute(boolean val) {
		if (mPlayer != null) {
			if (val)
				mLog.debug("Mute sound, current volume = "
						+ mPlayer.getVolume());
			else
				mLog.debug("Unmute sound, current volume = "
						+ mPlayer.getVolume());

				// Volume is 0 when muted and 100 when not. Without a player, nothing is changed,
				// including mSoundMuted.
				mPlayer.setVolume(val ? 0 : 100);
				mSoundMuted = val;
		}
	}

	private void showSettingsPopup() {
		// Set before the popup starts, since starting it pauses this activity. Request code 2
		// identifies this popup's result.
		doNotStopVideoOnPause = true;
		Intent i = new Intent(this, PopupCameraSettingsController.class);
		i.putExtra("sessionId", mSessionId);
		i.putExtra("server", mServer);
		synchronized (mCameraLock) {
			i.putExtra("camera", mCamera);
		}
		i.putExtra("cameraIsLocal", mCameraIsLocal);
		i.putExtra("reqIrLedSettings", mIrLedSettings);
		i.putExtra("videoQualitySettings", mCurrentQualityMode);
		startActivityForResult(i, 2);
	}

	private void showLullaby() {
		// Same as for settings; request code 4 identifies the lullaby result.
		doNotStopVideoOnPause = true;
		Intent i = new Intent(this, PopupLullabyController.class);
		i.putExtra("sessionId", mSessionId);
		i.putExtra("server", mServer);
		synchronized (mCameraLock) {
			i.putExtra("camera", mCamera);
		}
		i.putExtra("cameraIsLocal", mCameraIsLocal);
		i.putExtra("reqLullaby", mLullabyState);
		i.putExtra("videoQualitySettings", mCurrentQualityMode);
		startActivityForResult(i, 4);
	}

	private void goBack() {
		
		// Guards against a second call making a second finish() and a second roster intent.
		if (!isFinishing()) {
			saveAndClearCache(); 
			finish();
			
			// The camera list is asked to refresh only when the camera's online state changed
			// while this screen was open.
			if (!mIsZentarixTv
					&& mCamera.isOnline() != mInitialCameraOnline) {
				Intent i = new Intent(this, CamerasListController.class);
				i.putExtra("updateRoster", true);
				// CLEAR_TOP with SINGLE_TOP brings back the existing list activity and closes the
				// screens above it, instead of creating a new instance.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the playback position, the archive flag and the timeline day, so the same moment
		// can be restored.
		outState.putLong("CURRENT_TIME", mCurrentTime);
		outState.putBoolean("PLAY_ARCHIVE", mPlayArchive);
		outState.putInt("DAY_INDEX", mTimelineWgt.dayIndex());

	}

	
	public static void showSnapshotPopup(SnapshotIndicator snapshotIndicator, QuickAction quickAction, Activity activity)
	{
		View v = Utils.getActivityRootView(activity);
		// Closes any popup already open before the new one is shown.
		if (quickAction != null)
			quickAction.dismiss();
		final QuickAction qa = new QuickAction(activity, true);
		// The popup does not close on an outside touch; something must dismiss it explicitly.
		qa.setTouchOutsideClosable(false);
		qa.setView(snapshotIndicator);
		qa.show(v);
	}
}
