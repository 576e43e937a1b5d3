/*
 * Shows a small popup anchored to the bottom right of the screen that lets the user change a
 * camera's video quality and its IR LED state, and returns the chosen values to the caller as a
 * result. The launching intent supplies the session, server, camera, current IR LED settings and
 * quality value. The popup has three panels (initial, IR LED and video quality), and only one of
 * them is visible at a time. A quality change is only returned to the caller. An IR LED change is
 * first pushed through ServiceManager and tracked by ProgressController, and the popup closes with
 * RESULT_OK only after that push succeeds. The remembered fields hold the last confirmed values
 * and serve as the baseline for detecting a change and for rolling one back.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.IrLedSettings;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class PopupCameraSettingsController extends BaseActivity {
	private final Logger mLog = Logger.getLogger(PopupCameraSettingsController.class);

	// UI
	private ProgressBar mProgressBar;
	private TextView mTxtVideoQualitySetting;
	private TextView mTxtIrLedSetting;
	private Button mBtnDone;
	
	/**
	 * Current quality value, 0 to 3, matching radio buttons 1 to 4. It is set from the intent and
	 * by the quality panel, and it is always sent back in the result.
	 */
	private int mVideoQualitySettings;
	/**
	 * Quality value at launch. closeVideoQualitySettings compares against it to decide whether to
	 * return a result.
	 */
	private int mVideoQualitySettingsRemembered;
	
	private LinearLayout mLoutInitial;
	private LinearLayout mLoutIrLed;
	private LinearLayout mLoutVideoQuality;
	
	private RelativeLayout mLoutVideoQualityButton;
	private RelativeLayout mLoutIrLedButton;
	
	private RelativeLayout mLoutVideoQualityBackButton;
	private RelativeLayout mLoutIrLedBackButton;
	
	private RadioGroup mRadioGroupVideoQualityState;
	
	private RadioGroup mRadioGroupIrLedState;
	/**
	 * Both request-code constants are 0. The request started with TRACK_SAVE_IR_LED_SETTINGS is
	 * therefore matched by the SAVE_IR_LED_SETTINGS case in onActivityResult.
	 */
	private final int TRACK_SAVE_IR_LED_SETTINGS = 0;
	private final int SAVE_IR_LED_SETTINGS = 0;
	/**
	 * Non-null after a successful parseIntent. It is replaced with a new instance on each change
	 * or rollback instead of being modified.
	 */
	private IrLedSettings mIrLedSettings = null;
	/**
	 * Attempts left after a cancelled push. closeIrLedSettings sets it to 2 before each new push.
	 */
	private int mIrLedSettingsSaveRetries = 0;
	/**
	 * Last IR LED state known to be applied: the launch value, or the value of the last push that
	 * succeeded. Failed pushes restore mIrLedSettings from it.
	 */
	private int mIrLedSettingsRememberedState = 0;
	
	private String mSessionId = "";
	private VideoServer mServer = null;
	private VideoCamera mCamera = null;
	private boolean mCameraIsLocal = false;
	private boolean mSettingsChanged = false;
	
	/**
	 * Tells the Done button which panel is open. The open methods and close methods keep at most
	 * one of these two flags true.
	 */
	private boolean isIrLedLayout = false;
	private boolean isVideoQualityLayout = false;
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SAVE_IR_LED_SETTINGS:
            	// a cancelled request is retried a limited number of times
            	if (resultCode == RESULT_CANCELED) {
            		// Retries start at 2, so a run of cancellations gives 2→1 (retry), 1→0
            		// (retry), 0→-1 (no retry), which is three attempts in all. After the third,
            		// RESULT_CANCELED falls through to the error check below.
            		mIrLedSettingsSaveRetries--;
            		if (mIrLedSettingsSaveRetries >= 0) {
            			saveIrLedSettings();
            			break;
            		}
            	}
            	// On success the new state becomes the remembered baseline. On a real error the
            	// settings roll back to that baseline before the panel is refreshed.
            	if (!needShowError(resultCode, data)) {
	        		mIrLedSettingsRememberedState = mIrLedSettings.state();
	        		mSettingsChanged = true;
            	}
            	else {
	        		mIrLedSettings = new IrLedSettings(mIrLedSettingsRememberedState);
	        		showMessage(getString(R.string.errTitleUnknownError), getString(R.string.vSettings_msgPushIrLedSettingsError));
            	}
            	updateSettingsValues();
            	// mSettingsChanged is only set by a successful push, so a confirmed IR change
            	// closes the popup with both current values. A failure returns the user to the
            	// initial panel instead.
            	if (mSettingsChanged) {
            		Intent intent = new Intent();
                    intent.putExtra("videoQualitySettings", mVideoQualitySettings);
                    intent.putExtra("reqIrLedSettings", mIrLedSettings);
                    setResult(RESULT_OK, intent);
                    finish();
            	}
            	else {
            		isIrLedLayout = false;
                	mLoutIrLed.setVisibility(View.GONE);
                	mLoutInitial.setVisibility(View.VISIBLE);
            	}
            	break;
        }
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(null);
        // Without the required extras the activity finishes before any layout is set. The return
        // keeps uiConfigure from looking up views that do not exist.
        if (!parseIntent(getIntent())) {
            mLog.error("Not enough setup information supplied.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mSettingsChanged = false;
        setContentView(R.layout.popup_camera_settings);
        uiConfigure();
    }
    
    /**
     * Returns false if sessionId, server, camera or reqIrLedSettings is missing.
     * videoQualitySettings defaults to 0. The remembered copies are taken here so that later
     * changes can be detected.
     */
    private boolean parseIntent(Intent in) {
        boolean isComplete = true;
        mSessionId = in.getStringExtra("sessionId");
        mServer = (VideoServer)in.getParcelableExtra("server");
        mCamera = (VideoCamera)in.getParcelableExtra("camera");
        mCameraIsLocal = in.getBooleanExtra("cameraIsLocal", false);
        mIrLedSettings = (IrLedSettings)in.getParcelableExtra("reqIrLedSettings");
        mIrLedSettingsRememberedState = mIrLedSettings != null ? mIrLedSettings.state() : 0;
        mVideoQualitySettings = in.getIntExtra("videoQualitySettings", 0);
        mVideoQualitySettingsRemembered = mVideoQualitySettings;
        if (mSessionId == null || mServer == null || mCamera == null || mIrLedSettings == null) {
            isComplete = false;
        }
        return isComplete;
    }
    
    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);
        // Width is capped at 380dp but kept 10px inside the shorter screen side. For example, at
        // density 2 on a 720x1280 display, min(720 - 10, 760) = 710px.
        int displayWidth = Math.min(getWindowManager().getDefaultDisplay().getHeight(), getWindowManager().getDefaultDisplay().getWidth());
        int desiredWidth = (int)(380 * getResources().getDisplayMetrics().density);
        int width = Math.min(displayWidth - 10, desiredWidth);
        
    	RelativeLayout loutMain = (RelativeLayout)findViewById(R.id.loutMain);
        loutMain.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        Window window = getWindow();
        // A transparent window background and a cleared dim flag leave the content behind the
        // popup visible and undimmed. Gravity pins the popup to the bottom right corner.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        
        mLoutInitial = (LinearLayout)findViewById(R.id.loutInitial);
    	mLoutIrLed = (LinearLayout)findViewById(R.id.loutIrLed);
    	mLoutVideoQuality = (LinearLayout)findViewById(R.id.loutVideoQuality);
    	
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        mTxtIrLedSetting = (TextView)findViewById(R.id.txtIrLedSetting);
        mTxtVideoQualitySetting = (TextView)findViewById(R.id.txtVideoQualitySetting);
        
        mLoutVideoQualityButton = (RelativeLayout)findViewById(R.id.loutVideoQualityButton);
        mLoutVideoQualityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openVideoQualitySettings();
			}
		});
        
        mLoutIrLedButton = (RelativeLayout)findViewById(R.id.loutIrLedButton);
        mLoutIrLedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openIrLedSettings();
			}
		});
        // The IR LED entry is hidden unless the server reports the plugin, ownership and online
        // status. The IR panel then cannot be opened.
        if (!canLoadIrLedSettings()) {
        	mLoutIrLedButton.setVisibility(View.GONE);
        }
        
        mBtnDone = (Button)findViewById(R.id.btnDone);
        mBtnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inside a sub-panel, Done applies that panel's selection. On the initial panel it
				// returns the current values unchanged as RESULT_OK.
				if (isIrLedLayout) {
					closeIrLedSettings(false);
				}
				else if (isVideoQualityLayout) {
					closeVideoQualitySettings(false);
				}
				else {
					Intent intent = new Intent();
					intent.putExtra("videoQualitySettings", mVideoQualitySettings);
					intent.putExtra("reqIrLedSettings", mIrLedSettings);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
        
        mLoutVideoQualityBackButton = (RelativeLayout)findViewById(R.id.loutVideoQualityBackButton);
        mLoutVideoQualityBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeVideoQualitySettings(true);
			}
		});
        
        mLoutIrLedBackButton = (RelativeLayout)findViewById(R.id.loutIrLedBackButton);
        mLoutIrLedBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeIrLedSettings(true);
			}
		});
        
        mRadioGroupVideoQualityState = (RadioGroup)findViewById(R.id.radioGroupVideoQualityState);
        // Every option is repainted white and only the checked one black, so the highlight follows
        // the selection. Clicks and updateSettingsValues both trigger this.
        mRadioGroupVideoQualityState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			RadioButton radioButton;
    			radioButton = (RadioButton)findViewById(R.id.radioVideoQualityState1);
    			radioButton.setTextColor(Color.WHITE);
    			radioButton = (RadioButton)findViewById(R.id.radioVideoQualityState2);
    			radioButton.setTextColor(Color.WHITE);
    			radioButton = (RadioButton)findViewById(R.id.radioVideoQualityState3);
    			radioButton.setTextColor(Color.WHITE);
    			radioButton = (RadioButton)findViewById(R.id.radioVideoQualityState4);
    			radioButton.setTextColor(Color.WHITE);
    			int selectedStateButton = mRadioGroupVideoQualityState.getCheckedRadioButtonId();
    			radioButton = (RadioButton)findViewById(selectedStateButton);
    			radioButton.setTextColor(Color.BLACK);
    	    }
    	});
        
        mRadioGroupIrLedState = (RadioGroup)findViewById(R.id.radioGroupIrLedState);
        mRadioGroupIrLedState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			RadioButton radioButton;
    			radioButton = (RadioButton)findViewById(R.id.radioIrLedState1);
    			radioButton.setTextColor(Color.WHITE);
    			radioButton = (RadioButton)findViewById(R.id.radioIrLedState2);
    			radioButton.setTextColor(Color.WHITE);
    			radioButton = (RadioButton)findViewById(R.id.radioIrLedState3);
    			radioButton.setTextColor(Color.WHITE);
    			int selectedStateButton = mRadioGroupIrLedState.getCheckedRadioButtonId();
    			radioButton = (RadioButton)findViewById(selectedStateButton);
    			radioButton.setTextColor(Color.BLACK);
    	    }
    	});

        RadioButton radioButton;
        radioButton = (RadioButton)findViewById(R.id.radioVideoQualityState1);
        radioButton.setText(radioButton.getText() + " ");
        radioButton = (RadioButton)findViewById(R.id.radioVideoQualityState2);
        radioButton.setText(radioButton.getText() + " ");
        radioButton = (RadioButton)findViewById(R.id.radioVideoQualityState3);
        radioButton.setText(radioButton.getText() + " ");
        radioButton = (RadioButton)findViewById(R.id.radioVideoQualityState4);
        radioButton.setText(radioButton.getText() + " ");
        radioButton = (RadioButton)findViewById(R.id.radioIrLedState1);
        radioButton.setText(radioButton.getText() + " ");
        radioButton = (RadioButton)findViewById(R.id.radioIrLedState2);
        radioButton.setText(radioButton.getText() + " ");
        radioButton = (RadioButton)findViewById(R.id.radioIrLedState3);
        radioButton.setText(radioButton.getText() + " ");
        
    	// Syncs the labels and radio buttons with the parsed values. It then applies the window
    	// margin and status-bar state for the configuration at startup, because
    	// onConfigurationChanged is otherwise only called on later changes.
    	updateSettingsValues();
    	onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Maps each stored value to its summary text and radio button. Video quality 0..3 maps to
     * buttons 1..4, and IR LED state 0..2 maps to buttons 1..3. Any other value is logged and then
     * falls through to the case-0 display.
     */
    private void updateSettingsValues() {
    	switch (mVideoQualitySettings) {
    	case 1:
    		mTxtVideoQualitySetting.setText(R.string.vPopupCameraSettings_txtVideoQualitySetting1);
    		mTxtVideoQualitySetting.setText(mTxtVideoQualitySetting.getText() + " ");
        	mRadioGroupVideoQualityState.check(R.id.radioVideoQualityState2);
    		break;
    	case 2:
    		mTxtVideoQualitySetting.setText(R.string.vPopupCameraSettings_txtVideoQualitySetting2);
    		mTxtVideoQualitySetting.setText(mTxtVideoQualitySetting.getText() + " ");
        	mRadioGroupVideoQualityState.check(R.id.radioVideoQualityState3);
    		break;
    	case 3:
    		mTxtVideoQualitySetting.setText(R.string.vPopupCameraSettings_txtVideoQualitySetting3);
    		mTxtVideoQualitySetting.setText(mTxtVideoQualitySetting.getText() + " ");
        	mRadioGroupVideoQualityState.check(R.id.radioVideoQualityState4);
    		break;
    	default:
    		mLog.error("unexpected mVideoQualitySettings value");
    	case 0:
    		mTxtVideoQualitySetting.setText(R.string.vPopupCameraSettings_txtVideoQualitySetting0);
    		mTxtVideoQualitySetting.setText(mTxtVideoQualitySetting.getText() + " ");
        	// RadioGroup.check ignores an id that is already checked. Checking a different button
        	// first forces a real change, so the listener recolors the options even when button 1
        	// was already selected.
        	mRadioGroupVideoQualityState.check(R.id.radioVideoQualityState2);
        	mRadioGroupVideoQualityState.check(R.id.radioVideoQualityState1);
    		break;
    	}
    	
    	switch (mIrLedSettings.state()) {
    	case 1:
    		mTxtIrLedSetting.setText(R.string.vPopupCameraSettings_txtIrLedSetting1);
    		mTxtIrLedSetting.setText(mTxtIrLedSetting.getText() + " ");
        	mRadioGroupIrLedState.check(R.id.radioIrLedState2);
    		break;
    	case 2:
    		mTxtIrLedSetting.setText(R.string.vPopupCameraSettings_txtIrLedSetting2);
    		mTxtIrLedSetting.setText(mTxtIrLedSetting.getText() + " ");
        	mRadioGroupIrLedState.check(R.id.radioIrLedState3);
    		break;
    	default:
    		mLog.error("unexpected mIrLedSettings value");
    	case 0:
    		mTxtIrLedSetting.setText(R.string.vPopupCameraSettings_txtIrLedSetting0);
    		mTxtIrLedSetting.setText(mTxtIrLedSetting.getText() + " ");
        	// Same two-step check as for quality, so the IR listener also fires when button 1 is
        	// already checked.
        	mRadioGroupIrLedState.check(R.id.radioIrLedState2);
    		mRadioGroupIrLedState.check(R.id.radioIrLedState1);
    		break;
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any orientation other than landscape is treated as portrait, and the status bar is shown
		// only then.
		boolean isPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
		if(isPortrait) {
			PlayerController.showStatusBar(this);
		}
		else {
			PlayerController.hideStatusBar(this);
		}
    	Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        Display  display =  getWindowManager().getDefaultDisplay();
        DisplayMetrics  outMetrics  =  new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // The bottom margin is 42dp plus 10 unscaled pixels, expressed as a fraction of screen
        // height because verticalMargin is relative. For example, at density 2 with 1280px height,
        // (10 + 84) / 1280 ≈ 0.073.
        float bottombar_height = 42 * density;
        float margin = 10 + bottombar_height;
        margin = margin / outMetrics.heightPixels;
        wlp.verticalMargin = margin;
        window.setAttributes(wlp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Uses a non-cancelable dialog with a single button that dismisses it. The activity stays
     * open.
     */
    private void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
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
     * With cancel false, the checked radio button is mapped to a state (an unknown id keeps 0).
     * Only a change from the remembered state starts a push, and the IR panel stays open until
     * onActivityResult handles the outcome. With cancel true, or when there is no change, the
     * radio buttons are reset from the stored values and the initial panel is shown.
     */
    private void closeIrLedSettings(boolean cancel) {
    	if (!cancel) {
        	int newState = 0;
        	int selectedStateButton = mRadioGroupIrLedState.getCheckedRadioButtonId();
        	switch (selectedStateButton) {
        	case R.id.radioIrLedState1:
        		newState = 0;
        		break;
        	case R.id.radioIrLedState2:
        		newState = 1;
        		break;
        	case R.id.radioIrLedState3:
        		newState = 2;
        		break;
        	default:
        		break;
        	}
        	if (mIrLedSettingsRememberedState != newState) {
        		mIrLedSettings = new IrLedSettings(newState);
        		mIrLedSettingsSaveRetries = 2;
        		saveIrLedSettings();
        	}
        	else {
        		// With nothing to save, this takes the same path as cancel, which resets the radio
        		// buttons and returns to the initial panel.
        		closeIrLedSettings(true);
        	}
    	}
    	else {
        	updateSettingsValues();
        	isIrLedLayout = false;
        	mLoutIrLed.setVisibility(View.GONE);
        	mLoutInitial.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Sends the session, server and camera ids, the target state, and the local-connection details
     * of the server as a service request. A valid token starts ProgressController, whose result
     * arrives in onActivityResult.
     */
    private void saveIrLedSettings() {
    	Bundle bundle = new Bundle();
        bundle.putString("sessionId", mSessionId);
    	bundle.putString("server", mServer.id());
        bundle.putInt("camera", mCamera.id());
        bundle.putInt("state", mIrLedSettings.state());
        bundle.putBoolean("cameraIsLocal", mCameraIsLocal);
        bundle.putString("localCameraIp", mServer.localIp());
        bundle.putInt("localCameraPort", mServer.localViewPort());
        bundle.putString("localCameraPassword", mServer.localViewPassword());
        Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_PUSH_IR_LED_SETTINGS, bundle, null);
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            Intent intent = new Intent(this, ProgressController.class);
            intent.putExtra("cancel", false);
            intent.putExtra("reqId", trackedRequest);
            intent.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
            intent.putExtra("statusBarHiddenInLandscape", true);
            startActivityForResult(intent, TRACK_SAVE_IR_LED_SETTINGS);
        }
        else {
            mIrLedSettings = new IrLedSettings(mIrLedSettingsRememberedState);
            showMessage(getString(R.string.errTitleUnknownError), getString(R.string.vSettings_msgPushIrLedSettingsError));
            updateSettingsValues();
        }
    }
    
    /**
     * With cancel true, the radio selection is not read and the stored value is kept. In both
     * cases the radio buttons are resynced. A value that differs from the launch value closes the
     * popup at once with RESULT_OK. Otherwise the user goes back to the initial panel.
     */
    private void closeVideoQualitySettings(boolean cancel) {
    	if (!cancel) {
    		int selectedStateButton = mRadioGroupVideoQualityState.getCheckedRadioButtonId();
        	switch (selectedStateButton) {
        	case R.id.radioVideoQualityState1:
        		mVideoQualitySettings = 0;
        		break;
        	case R.id.radioVideoQualityState2:
        		mVideoQualitySettings = 1;
        		break;
        	case R.id.radioVideoQualityState3:
        		mVideoQualitySettings = 2;
        		break;
        	case R.id.radioVideoQualityState4:
        		mVideoQualitySettings = 3;
        		break;
        	default:
        		// An unknown checked id is treated as quality 0.
        		mVideoQualitySettings = 0;
        		break;
        	}
    	}
    	updateSettingsValues();
    	if (mVideoQualitySettingsRemembered != mVideoQualitySettings) {
    		Intent intent = new Intent();
            intent.putExtra("videoQualitySettings", mVideoQualitySettings);
            intent.putExtra("reqIrLedSettings", mIrLedSettings);
            setResult(RESULT_OK, intent);
            finish();
        }
    	else {
    		isVideoQualityLayout = false;
    		mLoutVideoQuality.setVisibility(View.GONE);
    		mLoutInitial.setVisibility(View.VISIBLE);
    	}
    }
    
	/**
	 * Shows only the IR panel and sets the flags so that Done closes this panel.
	 */
	private void openIrLedSettings() {
		isVideoQualityLayout = false;
    	isIrLedLayout = true;
    	mLoutVideoQuality.setVisibility(View.GONE);
    	mLoutInitial.setVisibility(View.GONE);
    	mLoutIrLed.setVisibility(View.VISIBLE);
    }
    
	/**
	 * Shows only the quality panel. The flags mirror openIrLedSettings.
	 */
	private void openVideoQualitySettings() {
		isVideoQualityLayout = true;
    	isIrLedLayout = false;
    	mLoutIrLed.setVisibility(View.GONE);
    	mLoutInitial.setVisibility(View.GONE);
    	mLoutVideoQuality.setVisibility(View.VISIBLE);
    }
    
    /**
     * All three server checks must pass for the IR LED entry to stay visible.
     */
    private boolean canLoadIrLedSettings() {
    	boolean canLoadIrLedSettings = mServer.hasIrLedPlugin() && mServer.isOwner() && mServer.isOnline();
    	return canLoadIrLedSettings;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	Rect dialogBounds = new Rect();
    	// The decor view's hit rect is compared with the touch point. The event is still passed to
    	// super after finish, so normal dispatch continues.
    	getWindow().getDecorView().getHitRect(dialogBounds);
    	// a touch outside the popup closes it
    	if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && (ev.getAction() == MotionEvent.ACTION_DOWN)) {
    		finish();
    	}
    	return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Returns false for RESULT_OK. Any other result code returns true unless the attached
     * ErrorDescription has type ERR_REPLY or ERR_LOGICAL. If the data or its extras are missing,
     * or reading them throws, the exception is logged and the result is true.
     */
    private boolean needShowError(int resultCode, Intent data) {
    	boolean result = false;
		if (resultCode != RESULT_OK) {
			boolean ignoreError = false;
			Bundle bundle = null;
			try {
			    // A null data intent throws here. The exception is caught, so bundle stays null
			    // and the branch that logs the missing description is taken.
			    bundle = data.getExtras();
			} catch (Exception e) {
			    mLog.error("exception in getExtras: " + e);
			}
			if (bundle != null) {
			    ErrorDescription err = null;
			    try {
			        err = (ErrorDescription)bundle.getParcelable("reqError");
			        // A missing reqError entry makes err.code() throw. The catch logs it, err
			        // stays null, and the error is then not ignored.
			        mLog.error(err.code() + ": " + err.detailedMessage());
			    } catch (Exception e) {
			        mLog.error("exception reading kError: " + e);
			    }
			    if (err != null) {
			        ignoreError = err.type() == ErrorDescription.ErrorType.ERR_REPLY ||
			                err.type() == ErrorDescription.ErrorType.ERR_LOGICAL;
			        if (ignoreError) {
			            mLog.warn("Ignoring error: " + err.toString());
			        }
			    }
			} else {
			    mLog.error("result code: " + resultCode + " with null error description (timeout?)");
			}
			result = !ignoreError;
		}
		return result;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Only logs the lifecycle transition. onStop below does the same.
        mLog.debug(null);
    }
    
    @Override
    protected void onStop() {
        mLog.debug(null);
        super.onStop();
    }

}
