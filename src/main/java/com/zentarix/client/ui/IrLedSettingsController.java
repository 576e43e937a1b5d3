/*
 * Lets the user pick an IR LED mode for one camera and pushes the choice to the server. onCreate
 * reads the server, camera, session id and current IR LED settings from the launching intent, and
 * finishes at once if any of them is missing. The mode toggle starts at the stored state and shows
 * a matching description whenever its value changes. Saving sends the selected index to the push
 * service through ServiceManager and opens ProgressController for a result. onActivityResult
 * closes the screen on success, or keeps it open with an error dialog on failure.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.zentarix.client.model.IrLedSettings;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.SettingsGroup;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

import ru.obratec.camera.R;

public final class IrLedSettingsController extends SafeSettingsActionBarActivity {

	private final Logger mLog = Logger.getLogger(IrLedSettingsController.class);
	
	private MultiStateToggleButton mIrModeButton;
	
	/**
	 * Only TRACK_SAVE_SETTINGS is handled. RESULT_OK means the push finished, so the screen
	 * closes. RESULT_CANCELED leaves the screen open behind an error dialog so the user can change
	 * the mode and save again. Any other result code is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch( requestCode ) {
			case TRACK_SAVE_SETTINGS: {
				if( resultCode == RESULT_OK ) {
					this.finish();
				} else if( resultCode == RESULT_CANCELED ) {
					this.showMessage(
							this.getString(R.string.errTitleUnknownError),
							this.getString(R.string.vSettings_msgPushIrLedSettingsError), 
							SAVE_SETTINGS
						);
				}
				break;
			}
		}
	}
	
	/**
	 * Builds a dialog that cannot be cancelled by touching outside it or pressing back; it closes
	 * only through its OK button, and the activity stays open.
	 */
	private void showMessage(String title, String msg, final int doing){
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title)
		.setMessage(msg)
		.setCancelable(false)
		.setNegativeButton(this.getString(R.string.vError_btnOk),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						switch (doing) {
						default: {
							break;
						}
						}
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * All setup fields start empty and are filled only by parseIntent in onCreate, before
	 * uiConfigure or done read them.
	 */
	public IrLedSettingsController() {
		super();
		
		this.mSettings = null;
		
		this.mServer = null;
		this.mCamera = null;
		this.mSessionId = null;
		
		this.mCameraIsLocal = false;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mLog.debug(null);
		// initialize setup
		if( this.parseIntent(this.getIntent()) == false ) {
			// Finishing here, before setContentView, keeps uiConfigure from reading mSettings
			// while it is still null.
			this.mLog.error("Not enough setup information supplied.");
			this.finish();
		} else {
			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			this.setContentView(R.layout.ir_led_settings);
			this.uiConfigure();
		}
	}

	/**
	 * Returns true only when server, camera, session id and settings are all non-null.
	 * cameraIsLocal falls back to false when the extra is absent and is not part of the check.
	 */
	private boolean parseIntent(Intent in) {
		boolean result = false;
		// containers
		this.mServer = in.getParcelableExtra("server");
		this.mCamera = in.getParcelableExtra("camera");
		this.mSessionId = in.getStringExtra("sessionId");
		//
		this.mSettings = in.getParcelableExtra("reqIrLedSettings");
		// note: here is read local camera firmware used flag
		this.mCameraIsLocal = in.getBooleanExtra("cameraIsLocal", false);
		// validate objects
		result = ((this.mServer != null) && (this.mCamera != null) && (this.mSessionId != null) && (this.mSettings != null)); 
		if( result == false ) {
			this.mLog.error("null object in intent's extra data");
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// UP
		case android.R.id.home: {
			this.onBackPressed();
			break;
		}
		//
		case R.id.action_save: {
			this.saveSettings();
			break;
		}
		//
		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}
		}
		return result;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void actionBarSetup() {
		final ActionBar actionBar = this.getSupportActionBar();
		// common behaviour
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// screen specific
		actionBar.setTitle(R.string.vSettings_txtIrLed);
		// default
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}
	
	/**
	 * Must run after parseIntent has succeeded, because the last step reads mSettings.state().
	 */
	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);
		//
		this.actionBarSetup();
		//
		ToggleButton.OnValueChangedListener irModeButtonChngListener = new ToggleButton.OnValueChangedListener() {
			@Override
			public void onValueChanged(int newValue) {
				//
				SettingsGroup txtIrDescription = (SettingsGroup)findViewById(R.id.txtIrDescription);
				// newValue is used directly as an index into irModeDescription, so the array needs
				// one entry per toggle state. For example, value 2 shows the third string.
				String description = IrLedSettingsController.this.getResources().getStringArray(R.array.irModeDescription)[newValue];
				txtIrDescription.setText(description);
			}
		};
		//
		this.mIrModeButton = (MultiStateToggleButton)this.findViewById(R.id.multiButtonIrMode);
		this.mIrModeButton.setOnValueChangedListener(irModeButtonChngListener);
		this.mIrModeButton.setValue(this.mSettings.state());	
	}
	
	/**
	 * Sends ids instead of whole objects: the session id, the server id, the camera id, the chosen
	 * state and the local access flag. ProgressController is opened only when the service returns
	 * a valid request token; otherwise nothing visible happens.
	 */
	private void done(int state) {
		Bundle args = new Bundle();
		// session object
		args.putString("sessionId", this.mSessionId);
		// server object
		args.putString("server", this.mServer.id());
		// camera
		args.putInt("camera", this.mCamera.id());
		// state
		args.putInt("state", state);
		// local camera access
		args.putBoolean("cameraIsLocal", this.mCameraIsLocal);
		// Local address, port and password always come from the server object, even when
		// mCameraIsLocal is false.
		args.putString("localCameraIp", this.mServer.localIp());
		args.putInt("localCameraPort", this.mServer.localViewPort());
		args.putString("localCameraPassword", this.mServer.localViewPassword());

		//
		Long reqId = ServiceManager.getInstance().runService(
				ServiceManager.ServiceRequestType.SERVICE_PUSH_IR_LED_SETTINGS, 
				args, 
				null
			);
		if( reqId != RequestService.TOKEN_INVALID ) {
			final Intent p = new Intent(this, ProgressController.class);
			// The progress screen is opened with cancel switched off, so the push can end only in
			// success or failure.
			p.putExtra("cancel", false);
			p.putExtra("reqId", reqId);
			p.putExtra("reqMessage", this.getString(R.string.vEvents_msgLoading));
			// start ProgressScreen
			this.startActivityForResult(p, TRACK_SAVE_SETTINGS);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.mLog.debug(null);
	}

	@Override
	protected void onStop() {
		this.mLog.debug(null);
		
		super.onStop();
	}

	@Override
	public void saveSettings() {
		// state
		int state = this.mIrModeButton.getValue();
		// go ahead
		this.done(state);
	}
	
	@Override
	public void moveBack() {
		// append animations
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		// state as user expected
		this.finish();
	}
	
	// request tracking
	private final int TRACK_SAVE_SETTINGS = 0;
	/**
	 * Both constants hold 0. SAVE_SETTINGS is only passed to showMessage as its doing argument.
	 */
	private final int SAVE_SETTINGS = TRACK_SAVE_SETTINGS;
	
	// storage
	private IrLedSettings mSettings;
	
	private VideoServer mServer;
	private VideoCamera mCamera;
	private String mSessionId;
	
	private boolean mCameraIsLocal;
}
