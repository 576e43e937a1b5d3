/*
 * Asks the service to reset the password for a login email. The request button is enabled only
 * while the login field holds text. Pressing it checks the email, then either shows an error
 * dialog or starts the password request through ServiceManager and opens ProgressController to
 * track it. The outcome comes back in onActivityResult. Success shows a confirmation that closes
 * the screen after OK. A not-found error shows a not-registered message and other failures show a
 * generic one, both leaving the form open.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.InputItem;

import ru.obratec.camera.R;

public class ResetPasswordController extends BaseActionBarActivity {
    private static final Logger mLog = Logger.getLogger(ResetPasswordController.class);

    // Форма ввода
    private InputItem mEdtLogin;
    private Button mBtnRequest;

    // Данные
    private String mLogin;

    /**
     * Request code for the ProgressController result; as a final field with a constant initialiser
     * it can serve as a case label.
     */
    private final int TRACK_RESET_PASSWORD_REQUEST = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(null);

        setContentView(R.layout.reset_password);
        uiConfigure();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLog.debug(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TRACK_RESET_PASSWORD_REQUEST:
                if (resultCode == RESULT_OK) {
                    // mLogin holds the address captured on the last button press and is filled
                    // into the message; true closes the screen once the dialog is dismissed.
                    showMessage("", String.format(getString(R.string.vResetPassword_txtPasswordWasSent), mLogin), true);
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        ErrorDescription err = b.getParcelable("reqError");
                        // Only the not-found code gets its own message; any other code, or no
                        // error object at all, gets the generic one.
                        if (err != null && err.code() == ErrorDescription.API_ERR_NOT_FOUND) {
                            showMessage(getString(R.string.errTitleNotRegistered), String.format(getString(R.string.errMsgNotRegistered), mLogin), false);
                        } else {
                            showMessage(getString(R.string.errTitleResettingPassword), getString(R.string.errMsgResettingPassword), false);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch, so its single button is the
     * only way on; finish decides whether the activity closes after it.
     */
    private void showMessage(String title, String message, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(
                        getString(R.string.vError_btnOk),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (finish) {
                                    ResetPasswordController.this.finish();
                                }
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Обработчик нажатий на ActionBar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like back, which here just finishes the activity.
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_button_only_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.vResetPassword_txtTitle);
        ab.setIcon(R.drawable.actionbar_appicon);
    }

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);
        Utils.forcePotrtaitOrientationForPhones(this);
        actionBarSetup();

        mEdtLogin = (InputItem) findViewById(R.id.edtLogin);
        mBtnRequest = (Button) findViewById(R.id.btnRequest);
        mBtnRequest.setTypeface(Typefaces.getRobotoRegular(this));
        mBtnRequest.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               onBtnRequestPressed();
                                           }
                                       }
        );
        mEdtLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the button, spaces included; validation waits until
                // the button is pressed.
                mBtnRequest.setEnabled(!mEdtLogin.getText().toString().equals(""));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void onBtnRequestPressed() {
        // Kept in a field so that onActivityResult can name the address later.
        mLogin = mEdtLogin.getText().toString();
        // A valid address goes to the request; an invalid one gets a message chosen by whether the
        // field is empty.
        if (Utils.isEmailValid(mLogin)) {
            doRequestPasswordReset(mLogin);
        } else if (mLogin.equals("")) {
            showMessage(getString(R.string.errTitleEmptyEmail), getString(R.string.errMsgEmptyEmail), false);
        } else {
            showMessage(getString(R.string.errTitleInvalidEmail), getString(R.string.errMsgInvalidEmail), false);
        }
    }

    private void doRequestPasswordReset(String login) {
        Bundle b = new Bundle();
        b.putString("login", login);
        // Runs with no listener; the returned id is what ProgressController follows under "reqId".
        Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_REQUEST_PASSWORD, b, null);
        // When the token is invalid, no request was started and nothing is shown.
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            startActivityForResult(i, TRACK_RESET_PASSWORD_REQUEST);
        }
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
