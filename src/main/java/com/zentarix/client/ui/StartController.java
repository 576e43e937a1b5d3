/*
 * Entry screen with sign-up, sign-in and demo buttons. It closes immediately when the intent's
 * signOutReason is "finish". On first creation it jumps to LoginController if both a login and a
 * password are cached. The demo button runs the login service with demo credentials from resources
 * and tracks it through ProgressController. On success onActivityResult stores the session in the
 * application and opens CamerasListController with FLAG_ACTIVITY_CLEAR_TOP; on failure it shows
 * the error, unless the error code is -2.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class StartController extends BaseActivity
{
    private static final Logger mLog  = Logger.getLogger(StartController.class);

    // handled requests
    private final int TRACK_SIGNUP = 0;
    private final int TRACK_LOGIN_REQUEST = 1;

    /**
     * Resolved through the application context, so it can be called without an activity instance.
     */
    public static final String demoLogin() { return ZentaRixApplication.getContext().getString(R.string.demoLogin); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLog.debug(null);

        Intent in = getIntent();
        if (in != null) {
            String reason = in.getStringExtra("signOutReason");
            // Only the exact reason "finish" closes the screen. Any other reason, or none, shows
            // it as usual.
            if (reason != null && reason.equals("finish")) {
                finish();
                return;
            }
        }

        setContentView(R.layout.start);
        uiConfigure();

        // savedInstanceState is null only on a fresh launch, so the automatic sign-in does not
        // repeat when the activity is recreated, for example after a configuration change.
        if (savedInstanceState == null)
        {
            if (isAuthSaved()) {
                onSignIn();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart(); 
        mLog.debug(null);
    }
    
    @Override
    protected void onResume() {
        super.onResume(); 
        mLog.debug(null);
    }

    @Override
    protected void onPause() {
        mLog.debug(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLog.debug(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLog.debug(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch (requestCode) 
        {
            // Only the demo login is handled here. Results for TRACK_SIGNUP have no case and are
            // ignored.
            case TRACK_LOGIN_REQUEST:
            {
                if (resultCode == Activity.RESULT_OK )
                {
                    if (data != null)
                    {
                        final Bundle b = data.getExtras();
                        if (b != null)
                        {
                            SessionInfo si = null;
                            // The session is stored in three application-level places before the
                            // cameras list opens, so the next screen and later requests can use
                            // it.
                            si = b.getParcelable("reqResult");
                            mLog.debug(String.format("Logged in successfully on Demo account! SessionID = %s.", si.sessionId()));
                            ZentaRixApplication.setSessionInfo(si);
                            ZentaRixApplication.setUserId(si.userId());
                            ZentaRixApplication.updateSessionId(si.sessionId());
                            
                            Intent i = new Intent(this, CamerasListController.class);
                            i.putExtra("login", demoLogin());
                            i.putExtra("session", si);
                            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                            // CamerasListController instance in the task.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);   
                        }
                    }
                }
                else 
                {
                    if (resultCode == Activity.RESULT_CANCELED ) 
                    {
                        if (data != null)
                        {
                            final Bundle b = data.getExtras();
                            if (b != null)
                            {
                                ErrorDescription err = null;
                                err = (ErrorDescription) b.getParcelable("reqError");                        
                                if (err.code() == -2) { break; } // so the request was cancelled - no reason to show error message                        
                                // The error's heading and message are adjusted for this screen
                                // before the dialog shows them.
                                ErrorDescription.adjustErrorPresentation(err, StartController.class, this);
                                showMessage(err.heading(), err.displayMessage());                        
                            }
                        }
                    }                         
                }                   
                break;
            }            
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putBoolean("restarting", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);
        Utils.forcePotrtaitOrientationForPhones(this);

        LinearLayout btnSignUp = (LinearLayout)findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.tryLogFlurryEvent(StartController.this, R.string.flurryEvent_SignUpButton);
                onSignUp();
            }
        });
        
        LinearLayout btnSignIn = (LinearLayout)findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.tryLogFlurryEvent(StartController.this, R.string.flurryEvent_SignInButton);
                onSignIn();
            }
        });

        LinearLayout btnDemo = (LinearLayout)findViewById(R.id.btnDemo);
        btnDemo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.tryLogFlurryEvent(StartController.this, R.string.flurryEvent_DemoButton);
                onDemo();
            }
        });

        TextView txtSignUp = (TextView) findViewById(R.id.txtSignUp);
        // All five texts on the screen use the same Roboto Regular typeface.
        Typeface tf = Typefaces.getRobotoRegular(this);
        txtSignUp.setTypeface(tf);
        TextView txtSignIn = (TextView) findViewById(R.id.txtSignIn);
        tf = Typefaces.getRobotoRegular(this);
        txtSignIn.setTypeface(tf);
        TextView txtDemo = (TextView) findViewById(R.id.txtDemo);
        tf = Typefaces.getRobotoRegular(this);
        txtDemo.setTypeface(tf);
        TextView txtBtnDemo = (TextView) findViewById(R.id.txtBtnDemo);
        tf = Typefaces.getRobotoRegular(this);
        txtBtnDemo.setTypeface(tf);

        TextView txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
        txtAppVersion.setTypeface(Typefaces.getRobotoRegular(this));
        txtAppVersion.setText("v. " + ZentaRixApplication.getVersion());
    }

    private void onSignUp() {
        Intent i = new Intent(this, SignUpController.class);
        startActivityForResult(i, TRACK_SIGNUP);
    }
    
    /**
     * Started without a request code, so any result from LoginController never reaches
     * onActivityResult here.
     */
    private void onSignIn() {
        final Intent i = new Intent(this, LoginController.class);
        startActivity(i);
    }
    
    private void onDemo() {
        doLoginWithCredentials(demoLogin(), getString(R.string.demoPassword));
    }
    
    /**
     * Counts credentials as saved only when both the login and the password are non-null. Empty
     * strings still count as saved.
     */
    private boolean isAuthSaved() {
        String   sLogin = ZentaRixApplication.getCachedLogin(this);
        String   sPassword = ZentaRixApplication.getCachedPassword(this);
        return (sLogin != null) && (sPassword != null);
    }
    
    /**
     * Sends the credentials together with the client type and app version. The ProgressController
     * is opened only when runService returns a valid token. Its result arrives under
     * TRACK_LOGIN_REQUEST.
     */
    private void doLoginWithCredentials(String login, String password) {
        final Bundle b = new Bundle();
        b.putString("login", login);
        b.putString("password", password);
        b.putString("clientType", "android");
        b.putString("clientVersion", ZentaRixApplication.getVersion());
        final Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGIN, b, null);    
        if(trackedRequest != RequestService.TOKEN_INVALID) 
        {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", true);        
            i.putExtra("reqId", trackedRequest);            
            startActivityForResult(i, TRACK_LOGIN_REQUEST);
        }               
    }

    /**
     * A dialog with a single OK button that cannot be dismissed by tapping outside it or pressing
     * Back.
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
}
