/*
 * Shows a small bottom-centred popup that lets the user start, switch or stop one of four
 * lullabies on a camera and set its volume. The launching intent supplies the session, server,
 * camera and current LullabyState, and a saved instance state replaces that state after rotation.
 * Button taps and finished slider moves change mLullabyState first and then call
 * sendLullabyRequest, which posts the request through ServiceManager. The request's finish
 * listener hands the outcome to one of two Handlers, which replace or reset mLullabyState and
 * redraw through updateCurrentState. The Done button returns the final state to the caller as
 * "reqLullaby" with RESULT_OK.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.LullabyState;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.CircleButton;
import com.zentarix.client.widget.CustomSlider;

import ru.obratec.camera.R;

public class PopupLullabyController extends TrackingActivity {
	private final Logger mLog = Logger.getLogger(PopupLullabyController.class);
	
	private static final String STATE_KEY = "STATE_KEY";
	
	private String mSessionId = "";
	private VideoServer mServer = null;
	private VideoCamera mCamera = null;
	private boolean mCameraIsLocal = false;
	
	
	private LullabyState mLullabyState = null;
	
	private LinearLayout mBtnDone;
    LinearLayout mLoutLullabyButtons;
    private CircleButton mBtnLullaby1;
    private CircleButton mBtnLullaby2;
    private CircleButton mBtnLullaby3;
    private CircleButton mBtnLullaby4;
    private CustomSlider mVolumeSlider;
    private TextView mSongTitle;
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // Save the user's current state
	    outState.putParcelable(STATE_KEY, mLullabyState);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mLog.debug(null);
		
		// If any required extra is missing, the activity closes as cancelled and returns before
		// any layout is set, so no view field is ever assigned.
		if (!parseIntent(getIntent())) {
			mLog.error("Not enough setup information supplied.");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		if (savedInstanceState != null) {
			mLullabyState = savedInstanceState.getParcelable(STATE_KEY);
		}
		
		setContentView(R.layout.lullaby);		
		uiConfigure();
	}
	
	private boolean parseIntent(Intent in) {
		boolean isComplete = true;
		
		// All four of sessionId, server, camera and reqLullaby must be present; cameraIsLocal
		// defaults to false and is not checked.
		mSessionId = in.getStringExtra("sessionId");
		mServer = in.getParcelableExtra("server");
		mCamera = in.getParcelableExtra("camera");
		mCameraIsLocal = in.getBooleanExtra("cameraIsLocal", false);
		mLullabyState = in.getParcelableExtra("reqLullaby");
		
		if (null == mSessionId ||
			null == mServer ||
			null == mCamera ||
			null == mLullabyState) isComplete = false;
		
		return isComplete;
	}
	
	private void uiConfigure() {
		
		// Makes the window a transparent, undimmed panel pinned to the bottom centre, so the
		// screen behind stays visible.
		Utils.forceLandscapeOrientationForTV(this);
		
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));		
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		
		
		
		
		mBtnDone = (LinearLayout)findViewById(R.id.btnDone);
		mBtnDone.setOnClickListener(
				new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.putExtra("reqLullaby", mLullabyState);
						setResult(RESULT_OK, i);
						finish();
					}
				}
		);
		
		

		
        mLoutLullabyButtons = (LinearLayout) findViewById(R.id.lullabyButtons);

	    // In demo mode every tap shows the demo alert and sends no request.
	    View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View v) {
              if (ZentaRixApplication.isDemo()) {
                    DemoAlert.showForLullabies(PopupLullabyController.this);
                } else {
                    buttonLullabyClicked(v);
                }
            }
        };
        
		mBtnLullaby1 = (CircleButton) findViewById(R.id.lullaby1);
        mBtnLullaby1.setOnClickListener(ocl);
        // The tags 1 to 4 are the song numbers; buttonLullabyClicked reads them and
        // buttonForSongNumber looks buttons up by them.
        mBtnLullaby1.setTag(Integer.valueOf(1));
        mBtnLullaby2 = (CircleButton) findViewById(R.id.lullaby2);
        mBtnLullaby2.setOnClickListener(ocl);
        mBtnLullaby2.setTag(Integer.valueOf(2));
        mBtnLullaby3 = (CircleButton) findViewById(R.id.lullaby3);
        mBtnLullaby3.setOnClickListener(ocl);
        mBtnLullaby3.setTag(Integer.valueOf(3));
        mBtnLullaby4 = (CircleButton) findViewById(R.id.lullaby4);
        mBtnLullaby4.setOnClickListener(ocl);
        mBtnLullaby4.setTag(Integer.valueOf(4));

        mVolumeSlider = (CustomSlider) findViewById(R.id.volumeSlider);
        // Only a finished slider gesture sends a request; the change listener below only refreshes
        // the percentage label while dragging.
        mVolumeSlider.setOnSliderDoneListener(new CustomSlider.OnSliderDoneListener(){
			@Override
			public void onProgressSet(float progress) {
				if (ZentaRixApplication.isDemo()) {
                    DemoAlert.showForLullabies(PopupLullabyController.this);
                } else {
				    volumeSliderChanged(progress);
				}
			}
        });
        mVolumeSlider.setOnSliderChangeListener(new CustomSlider.OnSliderChangeListener(){
			@Override
			public void onProgressChanged(float progress) {
				volumeSliderChanging(progress);  
			}
        });
        
        mSongTitle = (TextView) findViewById(R.id.txtSongTitle);
		   
	    
	    Resources res = getResources();
        int maxWidth = res.getDimensionPixelSize(R.dimen.lullaby_popup_max_width);
        // On screens wider than the maximum popup width, the root view is fixed to that width;
        // narrower screens keep the layout's own width.
        boolean widthLimited = res.getDisplayMetrics().widthPixels > maxWidth;
        if(widthLimited) {
        	Utils.getActivityRootView(this).setLayoutParams(new FrameLayout.LayoutParams(maxWidth,FrameLayout.LayoutParams.WRAP_CONTENT));
        }
	    
	    updateCurrentState();
		
		// Calling this by hand applies the status-bar choice and the vertical margin once at
		// start-up.
		onConfigurationChanged(getResources().getConfiguration());
	}

	/**
	 * Redraws the whole panel from mLullabyState: every button is reset and the title is cleared,
	 * then only a playing state marks its song's button and shows its title and volume. A stored
	 * volume of 75 puts the slider at 0.75. When nothing is playing, the slider keeps its last
	 * position. A song number outside 1 to 4 marks no button.
	 */
	private void updateCurrentState() {
        mBtnLullaby1.hideProgress();
        mBtnLullaby2.hideProgress();
        mBtnLullaby3.hideProgress();
        mBtnLullaby4.hideProgress();
        mBtnLullaby1.setState(0);
        mBtnLullaby2.setState(0);
        mBtnLullaby3.setState(0);
        mBtnLullaby4.setState(0);		
        mSongTitle.setText("");
        
        if (mLullabyState.playing()) {
			
			switch (mLullabyState.songNumber()) {
			case 1:
				mBtnLullaby1.setState(1);
				break;
				
			case 2:
		        mBtnLullaby2.setState(1);				
				break;
				
			case 3:
		        mBtnLullaby3.setState(1);				
				break;
			
			case 4:
		        mBtnLullaby4.setState(1);				
				break;

			default:
				break;
			}
			
	        mSongTitle.setText(mLullabyState.title());

	        mVolumeSlider.setProgress((float)((float)mLullabyState.volume()/(float)100));
		}
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // Any orientation other than landscape, including an undefined one, counts as portrait.
	    boolean isPortrait = true;
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	        isPortrait = false;
	    }
	    if (isPortrait)
	    {
	    	PlayerController.showStatusBar(this);
	    }
	    else
	    {
	    	PlayerController.hideStatusBar(this);
	    }
	    
	    Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density  = getResources().getDisplayMetrics().density;
		// The margin is the 52 dp bar height plus 10 px, as a fraction of screen height. At
		// density 2 and a 1920 px tall screen this is 114 / 1920, about 0.059.
		float bottombar_height  = (density * 52) + 10;
		float margin = bottombar_height / (float)outMetrics.heightPixels;
		
		wlp.verticalMargin = margin;
		
		window.setAttributes(wlp);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
		
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) {	    
	    Rect dialogBounds = new Rect();
	    getWindow().getDecorView().getHitRect(dialogBounds);
	    
	    // Only the first touch of a gesture outside the window's hit rectangle closes the popup.
	    // No result is set here, so the caller sees the default cancelled result. The event is
	    // still passed on.
	    if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
	        finish();
	    }

        return super.dispatchTouchEvent(ev);
    }

	

	/**
	 * Returns null when no button has this tag, for example for song number 5.
	 */
	CircleButton buttonForSongNumber(int songNumber) {
        return (CircleButton) mLoutLullabyButtons.findViewWithTag(songNumber);
    }

    /**
     * Handles a click on a lullaby button: starts the tapped song or stops the playing one.
     */
    private void buttonLullabyClicked(View v) {
        // Tapping the song that is already playing stops it; tapping any other song switches to
        // it. When nothing is playing, the tap always starts the song.
        int songTapped = (Integer) v.getTag();
        boolean stop = false;
        if (mLullabyState.playing()) {
        	if (songTapped == mLullabyState.songNumber()) {
        		stop = true;
        	}
        	else {
        		stop = false;
        	}
        	
        	// A stop keeps the playing button marked and shows its spinner until the reply
        	// arrives. A switch clears the old button at once.
        	CircleButton currentPlaying = buttonForSongNumber(mLullabyState.songNumber());
        	if (null == currentPlaying) {
        		// A song number outside 1 to 4 has no button to update.
        	}
        	else if (stop) {
        		currentPlaying.showProgress();
        	}
        	else {
        		currentPlaying.hideProgress();
        		currentPlaying.setState(0);
        	}
        }
        
        if (!stop) {
        	CircleButton lullabyButton = (CircleButton)v;
        	lullabyButton.setState(1);
        	lullabyButton.showProgress();
        }
        
        // The slider runs from 0 to 1, so 0.5 becomes volume 50.
        int volume = (int)(mVolumeSlider.getProgress()*100f);
        
        mSongTitle.setText(getString(R.string.vEvents_msgLoading));

        // Request Server to start/stop playing
        mLullabyState.setData(stop ? false : true, songTapped, (volume), mSongTitle.getText().toString());
        // Records whether this request was a stop, so that mLullabyHandler resets the panel when
        // the reply arrives instead of reading the returned state.
        mLastRequestIsStop = stop;
        sendLullabyRequest();
    }

    private void volumeSliderChanging(float progress) {
    	int volume = (int)(mVolumeSlider.getProgress()*100f);
    	
    	TextView txtVolumeLevel = (TextView)findViewById(R.id.txtVolumeLevel);
    	// The label shows the slider's current position in whole percent.
    	txtVolumeLevel.setText(volume+"%");
    }
    
    private void volumeSliderChanged(float progress) {
    	// A volume change is sent only while a song is playing; otherwise the slider just moves.
    	if(mLullabyState.playing()) {	        
	        int volume = (int)(mVolumeSlider.getProgress()*100f);
	        mLullabyState.setVolume(volume);
	        sendLullabyRequest();
    	}
	}
    
    private void showErrorState() {
    	// Marks the lullaby as not playing, with song 1 and volume 50, so updateCurrentState
    	// clears every button.
    	mLullabyState.setData(
    			false, 
    			1, 
    			50, 
    			getString(R.string.errTitleUnknownError)
    		);
    	
    	updateCurrentState();
    }
    
    boolean mLastRequestIsStop = false;
    /**
     * Created on the activity's main thread, so replies posted from the request listener are
     * handled on that thread. After a stop, the panel is always reset to "not playing". Otherwise
     * a returned state replaces mLullabyState, and a missing one leads to the error state.
     */
    private Handler mLullabyHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	// Display error condition if request was unsuccessful
	    	
	    	if (mLastRequestIsStop) {
	    		mLullabyState.setData(false, 1, 50, "");
	    		updateCurrentState();
	    	}
	    	else {
	    		LullabyState lullabyState = (LullabyState)msg.obj;
	    		if (null != lullabyState) {
		            // Update the ui from last update
		    		mLullabyState = lullabyState;
		            updateCurrentState();
	    		}
	    		else {
	    			showErrorState();
	    		}
	    	}
	    }
	};
	
	/**
	 * The ErrorDescription in the message is not read; any failed request ends in the same error
	 * state.
	 */
	private Handler mLullabyErrorHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	showErrorState();
	    }
	};
	
	private void sendLullabyRequest() {
        // Request Server to start/stop playing
        Bundle b = new Bundle();
        // The request carries the whole current state together with the connection details for the
        // server and camera.
        b.putBoolean("enabled", mLullabyState.playing());
        b.putInt("song", mLullabyState.songNumber());
        b.putInt("volume", mLullabyState.volume());
        b.putString("sessionId", mSessionId);
        b.putString("server", mServer.id());
        b.putInt("camera", mCamera.id());
        b.putBoolean("cameraIsLocal", mCameraIsLocal);
        b.putString("localCameraIp", mServer.localIp());
        b.putInt("localCameraPort", mServer.localViewPort());
        b.putString("localCameraPassword", mServer.localViewPassword());

        Long trackedRequest = ServiceManager.getInstance().getNextId();		    				
        // Without a valid request id, nothing is sent and no reply will ever arrive.
        if (trackedRequest == RequestService.TOKEN_INVALID) {
            return;
        }
        // The listener is stored under the request id before the service is started with that id.
        storeRequestContext(trackedRequest, b,  new IRequestsTracker.InternalRequestFinishListener() {
            public void finishRequestHandling(Long who, boolean success, Bundle result) {
            	if (success){
            		mLog.debug("");
            		try {
            		
            			// If reading the result throws, the catch posts a message with no object,
            			// which the handler treats like a missing state.
            			LullabyState lullabyState = (LullabyState)result.getParcelable("reqResult");
            			Message m = Message.obtain(PopupLullabyController.this.mLullabyHandler, 0, lullabyState);
            			PopupLullabyController.this.mLullabyHandler.sendMessage(m);
            		}
            		catch (Exception e ) {
            			Message m = Message.obtain(PopupLullabyController.this.mLullabyHandler);
            			PopupLullabyController.this.mLullabyHandler.sendMessage(m);
            		}
            	} else {
            		ErrorDescription err = new ErrorDescription();
            		// With no result bundle, an empty ErrorDescription is posted instead.
            		if (null != result) {
	        			err = (ErrorDescription)result.getParcelable("reqError");
            		}
	    			Message m = Message.obtain(PopupLullabyController.this.mLullabyErrorHandler, 0, err);
	    			PopupLullabyController.this.mLullabyErrorHandler.sendMessage(m);
            	}
            }
        });		    				
        ServiceManager.getInstance().runService(trackedRequest, ServiceManager.ServiceRequestType.SERVICE_PUSH_LULLABY, b, this);		
	}
}
