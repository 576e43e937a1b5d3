package com.zentarix.client.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.zentarix.client.model.ArchiveRecord;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.utility.WebResources;
import com.zentarix.client.widget.OnSliderDrawListener;
import com.zentarix.client.widget.SnapshotIndicator;
import com.zentarix.client.widget.Timeline;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

/**
 * Full-screen player for one camera that shows either the live stream or archive records and
 * receives the media player, spinner, surface and timeline callbacks.
 */
public class PlayerController extends TrackingActionBarActivity
 implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnLogListener,
            AdapterView.OnItemSelectedListener,
            SurfaceHolder.Callback,
            OnSliderDrawListener,
            IVideoPlayer,
            ISnapshotMaker,
            MediaPlayer.IFragmentPositionListener {
	final Logger mLog = Logger.getLogger(PlayerController.class);
	/** Activity modes */
	private enum PlaybackMode {
		MODE_LIVE,
		MODE_ARCHIVE
	};
	private PlaybackMode mMode;
	/** Session id */
	private String mSessionId;
	/** Camera info */
	private VideoServer mServer;
	private VideoCamera mCamera;
	/**
	 * Guards mCamera; the click handlers below read the camera under this lock.
	 */
	private final Object mCameraLock = new Object();
	private String mServerId;
	private Integer mCameraId;
	private String mCameraName;
	private boolean mServerOnline;
	private boolean mIsDemo;
	private boolean mPlayArchive;
	private boolean mPlayerIsPaused;
	/** If true, the display is locked */
	private boolean mIsLocked;
	/** Snapshot indicator */
	private SnapshotIndicator mSnapshotLayout;
	/** true => local camera. */
	private boolean mCameraIsLocal;
	/** If true, video is not stopped when the activity pauses. */
	private boolean doNotStopVideoOnPause;
	/** Indicates that this is Zentarix-TV activity. */
	private boolean mIsZentarixTv;
	/** Handler for player commands */
	private Handler mPlayerHandler;
	/** Current video quality mode */
	private int mCurrentQualityMode;

	protected boolean mHasArchive;
	
	/**
	 * Day passed to the timeline at start-up, only when not on TV and starting in archive mode.
	 */
	private int mDayIndexToShow;

	/** Views */
	private TextView mTxtLock;
	private TextView mTxtArchive;
	private TextView mTxtTime;
	private TextView mTxtLiveStatus;
	private LinearLayout mBtnAlerts;
	private TextView mTxtTemperature;
	private ImageView mImgHumidity;
	private TextView mTxtHumidity;
	private RelativeLayout mLoutPlayer;
	private FrameLayout mLoutSurfaceView;
	private SurfaceView mSurfaceView;
	private SurfaceView mSurfaceViewStub;
	private LinearLayout mLoutVideoProgress;
	private RelativeLayout mLoutVideoError;
	private RelativeLayout mLoutVideoButtons;
	private RelativeLayout mLoutLock;
	private LinearLayout mLoutTime;
	private LinearLayout mLoutSensors;
	private LinearLayout mLoutTimeline;
	private RelativeLayout mLoutBottomPanel;
	private LinearLayout mLoutBottomPanelWhiteStripe;
	private LinearLayout mLoutTimelineBottomBar;
	private LinearLayout mLoutTimelineAndMinimizeButton;
	private LinearLayout mLoutZoomTimeline;
    private RelativeLayout mLoutTopPanel;
	private ProgressBar mProgressBarVideoLoading;
	private TextView mTxtVideoErr;
	private TextView mTxtVideoLoadingMsg;
	private Timeline mTimelineWgt;
	private RelativeLayout mBtnArch;
	private Button mBtnChooseDay;
	private RelativeLayout mLoutBarLive;
	private LinearLayout mBtnPushToTalk;
	private ImageButton mBtnLive;
	private LinearLayout mBtnLullaby;
	private LinearLayout mBtnSnapshot;
    private ImageButton mBtnTopAlerts;
    private ImageButton mBtnTopLullaby;
    private ImageButton mBtnTopSettings;
    private ImageButton mBtnTopSnapshot;
    private ImageButton mBtnTopPushToTalk;
    private ImageButton mBtnTopMore;
    private ImageButton mBtnTopLess;

	private ImageButton mBtnFullscreen;
	private ImageButton mBtnSmallscreen;
	private ImageButton mBtnPlay;
	private ImageButton mBtnPause;
	private ImageButton mBtnZoomIn;
	private ImageButton mBtnZoomOut;

	private Spinner mSpQuality;
	private Spinner mSpArchSpeed;
	private Button mBtnConfigureNow;
	private FullScreenDialog mDemoAlert;

	private volatile boolean mNeedHidePlayerBackgroundInPortrait;
	private LinearLayout mLoutCloudRecordingDisabled;
	private RelativeLayout mLoutBtnMinimize;
    private View mPatchAbove;
    private View mPatchBelow;
	private Handler mHandler;
	private boolean mIsTxtStatusWidthAdjustedToTxtTime;
	private boolean mIsAdjustingTxtStatusWidthAllowed;
    private LinearLayout mLoutHorizontalButtons;

	Animation mFadeInAnimation;
	Animation mFadeOutAnimation;
	Animation mHideHeaderAnimation;
	Animation mHideTimelineAnimation;
	Animation mShowHeaderAnimation;
	Animation mShowTimelineAnimation;

    /** Initialize UI widgets */
	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);
		actionBarSetup();
		// Both width-adjustment flags start false on every configure, so a rebuilt layout measures
		// the status text again.
		mIsTxtStatusWidthAdjustedToTxtTime = false;
		mIsAdjustingTxtStatusWidthAllowed = false;

		mLoutLock = (RelativeLayout) findViewById(R.id.loutLock);
		// An empty listener makes the lock overlay consume taps, so they do not reach the views
		// beneath it.
		mLoutLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// intercept all clicks on this layout
			}
        });
        mBtnConfigureNow = (Button) findViewById(R.id.btnConfigureNow);
        mBtnConfigureNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inactivityReason;
				synchronized (mCameraLock) {
					inactivityReason = mCamera.inactivityReason();
				}
				// A missing reason counts as empty, so the equals call cannot fail on null; only
				// "billing" opens the pay page.
				if (inactivityReason == null)
					inactivityReason = "";
				String url;
				if (inactivityReason.equals("billing")) {
					url = WebResources.getPayUrl(PlayerController.this);
				} else {
					// mCameraId must be non-null here, since toString is called on the boxed
					// value.
					url = WebResources.getTariffUrl(PlayerController.this, "camera-configure", mServerId, mCameraId.toString());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);

			}
		});
        mBtnConfigureNow.setVisibility(View.GONE);
		mTxtLock = (TextView) findViewById(R.id.txtLock);
		// Non-owners see a note that the owner pays; the TV build skips this check and never reads
		// mServer.isOwner() here.
		if (!mIsZentarixTv && !mServer.isOwner()) {
			mTxtLock.setText(getResources().getString(R.string.vCameras_txtOwnerPays));
            mBtnConfigureNow.setVisibility(View.GONE);
		}

		mTxtLiveStatus = (TextView) findViewById(R.id.txtLiveStatus);
        mTxtLiveStatus.setTypeface(Typefaces.getRobotoMedium(this));
        if (!mIsZentarixTv) {
            setDisplayedCameraName(mCamera.fullName(mServer));
        } else {
            setDisplayedCameraName(mCameraName);
        }
        setDisplayedCameraStatus("");

		mBtnArch = (RelativeLayout) findViewById(R.id.loutBarArch);
		mBtnChooseDay = (Button) findViewById(R.id.btnChooseDay);
		View.OnClickListener btnArchListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			if (mIsDemo) {
				mDemoAlert = DemoAlert.showForEvents(PlayerController.this);
			} else {
				// The button is disabled so that a second tap cannot start a second calendar, and
				// the video keeps playing while the calendar is shown.
				mBtnArch.setEnabled(false);
				doNotStopVideoOnPause = true;
				Intent i = new Intent(PlayerController.this, CalendarController.class);
				i.putExtra("timestamp", mTimelineWgt.date());
				i.putExtra("sessionId", mSessionId);
				i.putExtra("sid", mServerId);
				i.putExtra("cid", mCameraId);
				// Opened with request code 0 so the chosen day comes back as an activity result.
				startActivityForResult(i, 0);
			}
			}
		};
		mBtnArch.setOnClickListener(btnArchListener);
		mBtnChooseDay.setOnClickListener(btnArchListener);
	    mTxtArchive = (TextView) findViewById(R.id.txtArchive);
	    mTxtArchive.setTypeface(Typefaces.getRobotoMedium(this));

		mLoutBarLive = (RelativeLayout) findViewById(R.id.loutBarLive);
        mBtnLive = (ImageButton) findViewById(R.id.btnLive);
		mBtnLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLog.debug("Switch to LIVE mode!");
				// The mode is switched before the stream is requested.
				switchMode(PlaybackMode.MODE_LIVE);
				mLog.debug("doRequestVideoStream 4");
				doRequestVideoStream();
			}
		});

        mLoutHorizontalButtons = (LinearLayout) findViewById(R.id.loutHorizonalButtons);
        mBtnTopSnapshot = (ImageButton) findViewById(R.id.btnTopSnapshot);
        mBtnTopAlerts = (ImageButton) findViewById(R.id.btnTopAlerts);
        mBtnTopPushToTalk = (ImageButton) findViewById(R.id.btnTopPushToTalk);
        mBtnTopLullaby = (ImageButton) findViewById(R.id.btnTopLullaby);

		mBtnTopSettings = (ImageButton) findViewById(R.id.btnTopSettings);
		mBtnTopMore = (ImageButton) findViewById(R.id.btnTopMore);
		mBtnTopLess = (ImageButton) findViewById(R.id.btnTopLess);
        mBtnTopMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandTopButtons();
            }
        });
        mBtnTopLess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collateTopButtons();
			}
		});
		mBtnTopSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryOpenSettings();
			}
		});

		mPatchAbove = findViewById(R.id.patchAbove);
		mPatchBelow = findViewById(R.id.patchBelow);
        mLoutSurfaceView = (FrameLayout) findViewById(R.id.loutVideoSurface);
        mSurfaceView = (SurfaceView) findViewById(R.id.VideoSurface);
        mSurfaceViewStub = (SurfaceView) findViewById(R.id.videoStub);
		mLoutVideoProgress = (LinearLayout) findViewById(R.id.loutVideoLoader);
		mProgressBarVideoLoading = (ProgressBar) findViewById(R.id.progressBarVideoLoading);
		mLoutVideoError = (RelativeLayout) findViewById(R.id.loutVideoError);
        mLoutVideoButtons = (RelativeLayout) findViewById(R.id.loutVideoButtons);
		mTxtVideoErr = (TextView) findViewById(R.id.txtVideoMsg);
		mTxtVideoLoadingMsg = (TextView) findViewById(R.id.txtVideoLoadingMsg);
		mTxtTime = (TextView) findViewById(R.id.txtTime);
		mTxtTime.setTypeface(Typefaces.getRobotoMedium(this));

	    TextView txtBtnAlerts = (TextView) findViewById(R.id.txtBtnAlerts);
        txtBtnAlerts.setTypeface(Typefaces.getRobotoMedium(this));
	    mBtnAlerts = (LinearLayout) findViewById(R.id.btnAlerts);
	    View.OnClickListener btnAlertsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mIsDemo) {
				mDemoAlert = DemoAlert.showForEvents(PlayerController.this);
			} else {
				Intent i = new Intent(PlayerController.this, AllEventsListController.class);
				i.putExtra("sid", mServerId);
				i.putExtra("cid", mCameraId);
				startActivity(i);
			}}
		};
	    mBtnAlerts.setOnClickListener(btnAlertsListener);
        // The || short-circuits on TV, so mServer is read only for the phone build; alerts are
        // shown to owners only.
        if (mIsZentarixTv || !mServer.isOwner()) {
            mBtnAlerts.setVisibility(View.GONE);
        }
        mBtnTopAlerts.setOnClickListener(btnAlertsListener);
        if (mIsZentarixTv || !mServer.isOwner()) {
            mBtnTopAlerts.setVisibility(View.GONE);
        }


        TextView txtBtnLullaby = (TextView) findViewById(R.id.txtBtnLullaby);
        txtBtnLullaby.setTypeface(Typefaces.getRobotoMedium(this));
        mBtnLullaby = (LinearLayout) findViewById(R.id.btnLullaby);
		View.OnClickListener btnLullabyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doNotStopVideoOnPause = true;
				// The plugin request goes out only when lullaby is supported and the server is
				// online.
				if (isLullabySupported() && mServerOnline) {
					requestPluginSettings(ServiceManager.ServiceRequestType.SERVICE_GET_LULLABY, 3);
				}
			}
		};
	    mBtnLullaby.setOnClickListener(btnLullabyListener);
        mBtnTopLullaby.setOnClickListener(btnLullabyListener);
        setLullabyButtonVisibility(View.VISIBLE);
        setTopLullabyButtonVisibility(View.VISIBLE);

        mSnapshotLayout = new SnapshotIndicator(this);
        TextView txtBtnSnapshot = (TextView) findViewById(R.id.txtBtnSnapshot);
        txtBtnSnapshot.setTypeface(Typefaces.getRobotoMedium(this));
        mBtnSnapshot = (LinearLayout) findViewById(R.id.btnSnapshot);
		View.OnClickListener btnSnapshotListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSnapshotLayout.takeSnapshot(PlayerController.this);
				}
			};
	    mBtnSnapshot.setOnClickListener(btnSnapshotListener);
        mBtnTopSnapshot.setOnClickListener(btnSnapshotListener);
        updateButton(mBtnSnapshot, false);
        updateButton(mBtnTopSnapshot, false);

        TextView txtBtnPushToTalk = (TextView) findViewById(R.id.txtBtnPushToTalk);
        txtBtnPushToTalk.setTypeface(Typefaces.getRobotoMedium(this));
        mBtnPushToTalk = (LinearLayout) findViewById(R.id.btnPushToTalk);
		View.OnClickListener btnPushToTalkListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sound is muted and the video is kept running while the push-to-talk screen is
				// open; the camera is put into the intent under mCameraLock.
				doNotStopVideoOnPause = true;
				soundMute(true);
				Intent i = new Intent(PlayerController.this, PushToTalkController.class);
				i.putExtra("sessionId", mSessionId);
				i.putExtra("server", mServer);
				synchronized (mCameraLock) {
					i.putExtra("camera", mCamera);
				}
				i.putExtra("cameraIsLocal", mCameraIsLocal);
				startActivity(i);
				}
			};
	    mBtnPushToTalk.setOnClickListener(btnPushToTalkListener);
        mBtnTopPushToTalk.setOnClickListener(btnPushToTalkListener);
        setPushToTalkButtonVisibility(View.VISIBLE);
        setTopPushToTalkButtonVisibility(View.VISIBLE);

		mBtnPlay = (ImageButton) findViewById(R.id.btnPlay);
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Play clears the paused flag before it posts its command to the player handler.
				mPlayerIsPaused = false;
				mPlayerHandler.sendEmptyMessage(1);
			}
		});

		mBtnPause = (ImageButton) findViewById(R.id.btnPause);
		mBtnPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPlayerHandler.sendEmptyMessage(2);
			}
		});

		// Playback controls start disabled.
		playerSetManagePlaybackEnabled(false, true);

        mLoutBtnMinimize = (RelativeLayout) findViewById(R.id.loutBtnMinimize);
		mBtnFullscreen = (ImageButton) findViewById(R.id.btnFullscreen);
		mBtnFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFullscreen(true);
			}
		});

		mBtnSmallscreen = (ImageButton) findViewById(R.id.btnSmallscreen);
		mBtnSmallscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFullscreen(false);
			}
		});

		mBtnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		mBtnZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTimelineWgt.applyZoom(true);
			}
		});

		mBtnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
		mBtnZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTimelineWgt.applyZoom(false);
			}
		});

		mLoutCloudRecordingDisabled = (LinearLayout) findViewById(R.id.loutCloudRecordingDisabled);
		mLoutCloudRecordingDisabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Show proposal or open the add cloud recording url
			    Utils.proposalOrOpenAddCloudRecordingUrl(PlayerController.this, mServerId, mCameraId, "camera-add-cloud-recording", false);
                Utils.tryLogFlurryEvent(PlayerController.this, R.string.flurryEvent_AddCloudRecordingButtonClicked);
			}
		});
		
		mTimelineWgt = (Timeline) findViewById(R.id.timeline);
		mTimelineWgt.setOnSliderDrawListener(this);
		mTimelineWgt.setDelegate(new Timeline.TimelineDelegate() {
			@Override
			public void onDateChanged(long newMark) {
				forceArchiveRecordsUpdate();
			}
			@Override
			public void onRecordSelected(ArchiveRecord rec, int ind, long t) {
				mLog.debug(null);
				mPlayArchive = false;
				if (mIsDemo) {
					mDemoAlert = DemoAlert.showForEvents(PlayerController.this);
				} else {
					// Counters are reset to the picked time first and the mode is switched only
					// when live, so a record picked while already in archive keeps the archive
					// mode.
					mHasArchive = true;
					resetTimeCounters(t);
					if (mMode == PlaybackMode.MODE_LIVE) {
						switchMode(PlaybackMode.MODE_ARCHIVE);
					}
					updateDisplayedTime();
					mLog.debug("doRequestVideoStream 7");
					doRequestVideoStream();
				}
			}
			@Override
			public void onRecordNotFound() {
				mLog.debug(null);
				// Only the archive start requested on launch falls back to live, and the flag is
				// cleared so this happens once.
				if (mPlayArchive) {
					mPlayArchive = false;
					switchMode(PlaybackMode.MODE_LIVE);
					mLog.debug("doRequestVideoStream 8");
					doRequestVideoStream();
				}
			}
		});
		updateTimelineState();
		
		// On TV the timeline keeps its default day.
		if (!mIsZentarixTv && mPlayArchive) {
			mTimelineWgt.switchToDay(mDayIndexToShow);
		}
		
		mLoutTimelineAndMinimizeButton = (LinearLayout) findViewById(R.id.loutTimelineAndMinimizeButton);
		mLoutTimeline = (LinearLayout) findViewById(R.id.loutTimeline);
		mLoutTimelineBottomBar = (LinearLayout) findViewById(R.id.loutTimelineBottomBar);
		// The bottom bar is raised first and the lock overlay after it, so when locked the overlay
		// ends up on top.
		mLoutTimelineBottomBar.bringToFront();
		if (!mIsZentarixTv && mIsLocked) {
			mLoutLock.bringToFront();
			mLog.debug("loutLock is brought to front (2)");
		}
        mLoutTopPanel = (RelativeLayout) findViewById(R.id.loutTopPanel);
		mLoutBottomPanel = (RelativeLayout) findViewById(R.id.loutBottomPanel);
		// Taps on the bottom panel are consumed here, so they do not fall through to the player
		// layout and toggle the panels.
		mLoutBottomPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// intercept all clicks on this layout
			}
		});
		mLoutPlayer = (RelativeLayout) findViewById(R.id.loutPlayer);
		mLoutPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickPlayer();
			}
		});
		mLoutBottomPanelWhiteStripe = (LinearLayout) findViewById(R.id.loutBottomPanelWhiteStripe);
		mNeedHidePlayerBackgroundInPortrait = false;
		
		mLoutTime = (LinearLayout) findViewById(R.id.linearLayoutTime);
		mLoutSensors = (LinearLayout) findViewById(R.id.linearLayoutSensors);

		mTxtTemperature = (TextView) findViewById(R.id.txtTemperature);
		mTxtHumidity = (TextView) findViewById(R.id.txtHumidity);
		// Sensor fields stay blank and the humidity icon hidden until readings arrive.
		mTxtTemperature.setText("");
		mTxtHumidity.setText("");
		mImgHumidity = (ImageView) findViewById(R.id.imgHumidity);
		mImgHumidity.setVisibility(View.GONE);

		if (!mIsZentarixTv) {
			setLoutSensorsVisibility(View.VISIBLE);
		}
		mLoutZoomTimeline = (LinearLayout) findViewById(R.id.loutZoomTimeline);

        // Speed of archive playing
		mSpArchSpeed = (Spinner) findViewById(R.id.spArchSpeed);
		mSpArchSpeed.setOnItemSelectedListener(this);

		// On TV no mode is chosen here.
		if (!mIsZentarixTv) {
			switchMode(mPlayArchive ? PlaybackMode.MODE_ARCHIVE : PlaybackMode.MODE_LIVE);
		}

		mSpQuality = (Spinner) findViewById(R.id.spQuality);
		mSpQuality.setOnItemSelectedListener(this);

		// The saved quality is selected after the listener is attached, so Spinner may report it
		// to onItemSelected.
		mCurrentQualityMode = VideoQualityHelper.getVideoQuality(this);
		mSpQuality.setSelection(qualityToId(mCurrentQualityMode));
		
		mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// Timeline and header each load their own fade animation, because every Animation instance
		// carries a single listener and the listeners differ.
		mHideTimelineAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mHideTimelineAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // No need to implement
            }
			@Override
			public void onAnimationRepeat(Animation animation) {
                // No need to implement
            }
			@Override
			public void onAnimationEnd(Animation animation) {
				// The timeline is removed only in landscape; in portrait it stays VISIBLE after
				// the fade.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mLoutTimelineAndMinimizeButton.setVisibility(View.GONE);
					mLoutBottomPanelWhiteStripe.setVisibility(View.GONE);
				}
		}
        });
		mShowTimelineAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mShowTimelineAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
				// Views are made visible when the fade-in starts, so the animation has something
				// to show.
				mLoutTimelineAndMinimizeButton.setVisibility(View.VISIBLE);
				mLoutBottomPanelWhiteStripe.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                // no need to implement
            }
			@Override
			public void onAnimationEnd(Animation animation) {
                // no need to implement
            }
        });
		mHideHeaderAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mHideHeaderAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // no need to implement
            }
			@Override
			public void onAnimationRepeat(Animation animation) {
                // no need to implement
            }
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only in landscape is the top panel removed after fading out.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mLoutTopPanel.setVisibility(View.GONE);
                }
		}
        });
		mShowHeaderAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mShowHeaderAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
				// While locked the header is not shown; the lock overlay is raised instead.
				if (mIsLocked) {
					mLoutLock.bringToFront();
					mLog.debug("loutLock is brought to front (4)");
				} else {
					mLoutTopPanel.setVisibility(View.VISIBLE);
					mLoutTopPanel.bringToFront();
				}
	        }
            @Override
            public void onAnimationRepeat(Animation animation) {
                // no need to implement;
            }
			@Override
			public void onAnimationEnd(Animation animation) {
                // no need to implement;
            }
        });

		// A phone in landscape goes straight to the full-screen layout; in other cases the status
		// text is adjusted 20 ms later, once the current layout pass has given the views their
		// sizes.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet()) {
            setFullscreenLayout(true, false);
		} else {
            mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adjustTxtLiveStatusSize(false);
				}
			}, 20);
		}

		// TV shows bare video: the archive label, clock, live button, both panels and the top
		// settings and more/less buttons are hidden.
		if (mIsZentarixTv) {
			mTxtArchive.setVisibility(View.GONE);
			mTxtTime.setVisibility(View.GONE);
			mBtnLive.setVisibility(View.GONE);
			mLoutBottomPanel.setVisibility(View.GONE);
			mLoutTopPanel.setVisibility(View.GONE);
            mBtnTopSettings.setVisibility(View.GONE);
            mBtnTopLess.setVisibility(View.GONE);
            mBtnTopMore.setVisibility(View.GONE);
			findViewById(R.id.timelineGrayLine).setVisibility(View.GONE);
		}
	}

}
