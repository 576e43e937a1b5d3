/*
 * Handles sign-in and picks the screen to open afterwards. onCreate builds the form and reads the
 * optional "signOutReason" extra. With no reason, the first onStart tries to sign in again from
 * cached data: it reuses a cached non-empty session id directly, or sends a login request with the
 * cached password. A login request runs through ServiceManager while ProgressController tracks it,
 * and onActivityResult either caches the credentials and session and moves on, or shows an error
 * dialog. mTmpLogin and mTmpPassword carry the credentials of the attempt in progress from the
 * request to its result.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.InputItem;

import ru.obratec.camera.R;

public class LoginController extends BaseActionBarActivity {

	private static final Logger mLog = Logger.getLogger(LoginController.class);
	
	/**
	 * Stays true only for a fresh launch. onCreate clears it when a sign-out reason arrives, so
	 * the automatic sign-in in onStart is skipped after a logout or an error.
	 */
	private Boolean mIsLaunching = true;
	// set when the sign-out came from the events screen, so that
	// the events screen is opened again after the user is logged in
	private Boolean mOpenEventsScreen = false;
	/**
	 * Credentials of the current attempt. They are saved to the cache when the login succeeds and
	 * cleared when it fails or is cancelled.
	 */
	private String mTmpLogin = null;
	private String mTmpPassword = null;
	// Framed controls
	private InputItem mEdtLogin;
	private InputItem mEdtPass;
	private Button mBtnLogin;
	
	// request identifiers
	private final int TRACK_LOGIN_REQUEST = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mLog.debug(null);
		// UI
		this.setContentView(R.layout.login);
		this.uiConfigure();
		//
		Intent in = this.getIntent();
		// Reset on every creation, so only an "events" sign-out sends the user back to the events
		// list.
		this.mOpenEventsScreen = false;
		if( in != null ) {
			String signOutReason = in.getStringExtra("signOutReason");

			// A null reason is a normal launch. "finish" closes the screen, "error" and "events"
			// show the error passed in, and any other value is treated as a plain logout.
			if( signOutReason != null ) {
				this.mIsLaunching = false;
				if( signOutReason.equals("finish") ) {
					this.finish();
				} else if( signOutReason.equals("error") ) {
					// error handling for this controller
					//
					this.handleCamerasControllerError(in);
				}
				else if( signOutReason.equals("events") ) {
					// Makes onLogon open AllEventsListController instead of the cameras list.
					this.mOpenEventsScreen = true;
					//
					this.handleEventsControllerProblem(in);
				} else {
					//
					this.handleCamerasControllerLogout();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		//
		this.mLog.debug(null);
		//
		if( this.mIsLaunching ) {
			// Flipped so the automatic sign-in runs once per instance, even when onStart runs
			// again after ProgressController returns.
			this.mIsLaunching = !this.mIsLaunching;
			
			// attempt to load stored credentials
			SessionInfo sessionInfo = this.loadSavedCredentials(true);
			// The returned session has a null id unless both a password and a session were cached.
			// A non-empty cached id skips the network request; otherwise a cached password starts
			// a fresh login.
			if(sessionInfo.sessionId() != null && !sessionInfo.sessionId().equals("")) {
				// here we have already active session
				this.onLogon(this.mTmpLogin, sessionInfo);
			} else {
				if(this.mTmpPassword != null) {
					this.doLoginWithCredentials(this.mTmpLogin, this.mTmpPassword);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.mLog.debug(null);
	}

	@Override
	protected void onPause() {
		this.mLog.debug(null);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		this.mLog.debug(null);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mLog.debug(null);
	}

	/**
	 * Stores the session in application-wide state before starting the next screen, which may read
	 * it. The login screen then finishes, so back does not return to it.
	 */
	private void onLogon(String login, SessionInfo info) {
		
		ZentaRixApplication.setSessionInfo(info);
		ZentaRixApplication.setUserId(info.userId());
		ZentaRixApplication.updateSessionId(info.sessionId());

        Class<?> activity = this.mOpenEventsScreen ? AllEventsListController.class : CamerasListController.class;
		
        Intent intent = new Intent(this, activity);
		intent.putExtra("login", login);
		intent.putExtra("session", info);
        // CLEAR_TOP reuses an existing instance of the target screen lower in the task and clears
        // the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		
		this.finish();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		//
		case TRACK_LOGIN_REQUEST: {
			if (resultCode == RESULT_OK) {
				// contents available?
				if (data != null) {
					// extras available?
					Bundle extras = data.getExtras();
					if (extras != null) {
						// On success, ProgressController returns the SessionInfo under the
						// "reqResult" extra.
						SessionInfo session = (SessionInfo) extras.getParcelable("reqResult");
						if (session != null) {
							// final destination
							this.mLog.debug("Logged in successfully!");
													
							// Save valid credentials in cache
							if (ZentaRixApplication.cacheFullSessionInfo(this, this.mTmpLogin, this.mTmpPassword, session)) {
								this.mLog.info("Valid credentials saved in cache.");
							} else {
								this.mLog.warn("Failed to cache credentials!");
							}

							this.onLogon(this.mTmpLogin, session);
						} else {
							// Clears any application session so that a half-finished login leaves
							// nothing behind.
							ZentaRixApplication.setSessionInfo(null);
							this.mLog.error("no session info in extras");
							String toShow = this.getString(R.string.errTitleUnknownError);
							// -1 is filled into the generic message whenever the result carries no
							// usable data.
							String errMsg = String.format(this.getString(R.string.errMsgUnknownError), -1);
							this.showMessage(toShow, errMsg);
						}
					} else {
						this.mLog.error("no extras in data");
						String toShow = this.getString(R.string.errTitleUnknownError);
						String errMsg = String.format(this.getString(R.string.errMsgUnknownError), -1);
						this.showMessage(toShow, errMsg);
					}
				} else {
					this.mLog.error("no data");
					String toShow = this.getString(R.string.errTitleUnknownError);
					String errMsg = String.format(this.getString(R.string.errMsgUnknownError), -1);
					this.showMessage(toShow, errMsg);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// forget previously "recognized" credentials
				this.mTmpLogin = null;
				this.mTmpPassword = null;
				// were errors?
				if (data != null) {
					// contents available?
					Bundle extras = data.getExtras();
					int errCode = -1;
					if (extras != null) {
						// error happened
						ErrorDescription error = extras.getParcelable("reqError");
						errCode = error.code();
						// Code -2 ends the switch through break, so no dialog is shown.
						if( errCode == -2 ) {
							// request was cancelled, nothing to do
							break;
						}
						this.mLog.error("error type: " + error.type() + " code:" + error.code());
						// The heading and message are adjusted for this screen first. When the
						// display message is empty, the numeric error code is placed into the
						// generic unknown-error text instead.
						ErrorDescription.adjustErrorPresentation(error, LoginController.class, this);
						if ( (error.displayMessage() != null) &&  (!error.displayMessage().equals("")) ) {
							this.showMessage(error.heading(), error.displayMessage());
						} else {
							String toShow = error.heading();
							String errMsg = String.format(this.getString(R.string.errMsgUnknownError), errCode);
							this.showMessage(toShow, errMsg);
						}
					} else {
						this.mLog.debug("no error information from ProgressController");
						String toShow = this.getString(R.string.errTitleUnknownError);
						// errCode is still -1 here, because no extras were returned.
						String errMsg = String.format(this.getString(R.string.errMsgUnknownError), errCode);
						this.showMessage(toShow, errMsg);
					}
				} else {
					this.mLog.error("no data with error information");
					String toShow = this.getString(R.string.errTitleUnknownError);
					String errMsg = String.format(this.getString(R.string.errMsgUnknownError), -1);
					this.showMessage(toShow, errMsg);
				}
			}
		}

		}
	}
	
	/**
	 * Refills the login and password fields from the cache and ignores the returned session, then
	 * shows the error handed over by the screen that signed the user out.
	 */
	private void handleCamerasControllerError(Intent data) {
	
		this.loadSavedCredentials(true);
		// were errors?
		if (data != null) {
			// error happened
			ErrorDescription error = data.getParcelableExtra("reqError");
			// is error available?
			if (error != null) {
				
				this.showMessage(error.heading(), error.displayMessage());
			} else {
				this.mLog.error("null error");
			}
		}
	}
	
	/**
	 * Same handling as for a cameras-screen error, but used when the sign-out came from the events
	 * screen.
	 */
	private void handleEventsControllerProblem(Intent in) {
		
		this.loadSavedCredentials(true);
		
		if( in != null ) {
			ErrorDescription error = in.getParcelableExtra("reqError");
			if( error != null ) {
				this.showMessage(error.heading(), error.displayMessage());
			} else {
				this.mLog.error("null error");
			}
		}
	}
	
	private void handleCamerasControllerLogout() {
		// Keeps the demo account's login out of mTmpLogin; for any other account, the login
		// field's text is kept.
		if( (this.mTmpLogin != null) && (this.mTmpLogin.equalsIgnoreCase(StartController.demoLogin())) ) {
			this.mTmpLogin = null;
		} else {
			this.mTmpLogin = this.mEdtLogin.getText().toString();
		}
		this.mTmpPassword = null;
		this.mEdtPass.setText("");
		
		// Anyway remove cached credentials
		if(ZentaRixApplication.cleanCachedPassword(this)) {
			this.mLog.info("Clean up password cache after logout.");
		} else {
			this.mLog.warn("Failed to clean up password cache after logout!");
		}
		// load saved credentials (only login) if any
		this.loadSavedCredentials(false);
	}
	
	/**
	 * Clears the temporary credentials and then refills them from the cache, copying the values
	 * into the input fields as well. A session is read only when tryLoadPassword is true and a
	 * password was found. In every other case the default SessionInfo with a null id and 0 is
	 * returned, which onStart treats as no session.
	 */
	private SessionInfo loadSavedCredentials(boolean tryLoadPassword) {
		mLog.debug("Checking for cached credentials...");
		// Reset values
		this.mTmpLogin = null;
		this.mTmpPassword = null;
		// default value
		SessionInfo session = new SessionInfo(null, 0L);
		
		String sLogin = ZentaRixApplication.getCachedLogin(this);
		if(sLogin != null) {
			this.mLog.debug("Found previously saved credentials!");
			this.mTmpLogin = sLogin;
			// set login to edit control
			this.mEdtLogin.setText(sLogin);
			//
			if (tryLoadPassword) {
				// attempt to load password
				String sPassw = ZentaRixApplication.getCachedPassword(this);
				if(sPassw != null) {
					this.mTmpPassword = sPassw;
					this.mEdtPass.setText(sPassw);
					// attempt to load session
					session = ZentaRixApplication.getCachedSession(this);
				}
			}
		} else {
			this.mLog.debug("No credentials found.");
		}
		
		return session;
	}
	
	/**
	 * The dialog can be closed only with OK, and the login form stays open behind it.
	 */
	private void showMessage(String header, String msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(header)
		.setMessage(msg)
		.setCancelable(false)
		.setNegativeButton(this.getString(R.string.vError_btnOk),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//
		boolean result = false;
		switch (item.getItemId()) {
		// Up is handled like the back key, and the item is reported as consumed.
		case android.R.id.home: {
			
			onBackPressed();
			result = true;
			break;
		}
		//
		default: {
			//
			result = super.onOptionsItemSelected(item);
			break;
		}
		}
		return result;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.back_button_only_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void actionBarSetup() {
		ActionBar actionBar = this.getSupportActionBar();
		// common behaviour
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// screen specific
		actionBar.setTitle(R.string.vLogin_txtLoginTitle);
		// default
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}
	
	private void uiConfigure() {
		// TV devices get landscape and phones get portrait. The two helpers are called in that
		// order.
		Utils.forceLandscapeOrientationForTV(this);
		Utils.forcePotrtaitOrientationForPhones(this);
		//
		this.actionBarSetup();
		
		// Input fields
		this.mEdtLogin = (InputItem) this.findViewById(R.id.edtLogin);
		//
		this.mEdtPass = (InputItem) this.findViewById(R.id.edtPasswd);
		// The listener returns false in every case, so Enter is not consumed and the field still
		// handles it by default.
		this.mEdtPass.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// execute request on Enter
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					// mimic
					onLoginUser();
				}
				return false;
			}
		});

		// Button
		this.mBtnLogin = (Button) this.findViewById(R.id.btnLogin);
		this.mBtnLogin.setTypeface(Typefaces.getRobotoRegular(this));
		this.mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//
				onLoginUser();
			}
		});
		// enable the button only when both fields are filled
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//
				mBtnLogin.setEnabled(!mEdtLogin.getText().toString().equals("") && !mEdtPass.getText().toString().equals(""));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		this.mEdtLogin.addTextChangedListener(textWatcher);
		this.mEdtPass.addTextChangedListener(textWatcher);
		// password reminder link is hidden
		TextView tvRemindLink = (TextView) this.findViewById(R.id.lnkRemindPasswd);
		tvRemindLink.setTypeface(Typefaces.getRobotoRegular(this));
		// The remind-password link is hidden and the stub view is shown in its place.
		tvRemindLink.setVisibility(View.GONE);
		this.findViewById(R.id.stub).setVisibility(View.VISIBLE);
	}

	/**
	 * Checks again for empty fields, because the Enter key can trigger a login even while the
	 * button is disabled. The credentials are stored before the request so onActivityResult can
	 * cache them on success.
	 */
	private void onLoginUser() {
		
		String sLogin = mEdtLogin.getText().toString();
		String sPassword = mEdtPass.getText().toString();
		// verify values
		if (!sLogin.equals("") && !sPassword.equals("")) {
			// Save tried login and password
			mTmpLogin = sLogin;
			mTmpPassword = sPassword;
			// do initiate the request
			this.doLoginWithCredentials(sLogin, sPassword);
		} else {
			this.mLog.warn("Empty login or password!");
		}
	}
	
	/**
	 * Sends the login, the password, the client type "android" and the application version.
	 * ProgressController is opened only when the service returns a valid request token, and its
	 * result comes back under TRACK_LOGIN_REQUEST.
	 */
	private void doLoginWithCredentials(String login, String password) {
		
		Bundle args = new Bundle();
		// login
		args.putString("login", login);
		// passw
		args.putString("password", password);
		//
		args.putString("clientType", "android");
		// 
		args.putString("clientVersion", ZentaRixApplication.getVersion());
		//
		Long reqId = ServiceManager.getInstance().runService(
				ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGIN, 
				args, 
				null
				);
		if( reqId != RequestService.TOKEN_INVALID ) {
			final Intent p = new Intent(this, ProgressController.class);
			// Unlike the settings push, this progress screen is opened with cancel switched on.
			p.putExtra("cancel", true);
			p.putExtra("reqId", reqId);
			this.startActivityForResult(p, TRACK_LOGIN_REQUEST);
		}
	}
}
