/*
 * Shows a sign-up form with an e-mail field, a password field and a terms-of-service toggle, and
 * pre-fills the e-mail from accounts on the device. Pressing sign-up checks the input, starts a
 * sign-up request through ServiceManager and opens ProgressController to wait for it; the result
 * comes back in onActivityResult. A successful sign-up at once starts a login request with the
 * same credentials, which are kept in mLogin and mPassword between the two steps. A successful
 * login stores the session in the application class and opens the cameras list. Failures of either
 * request are shown in a dialog built from the returned ErrorDescription.
 */
package com.zentarix.client.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.model.UserInfo;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.utility.WebResources;
import com.zentarix.client.widget.InputComboItem;
import com.zentarix.client.widget.InputItem;
import com.zentarix.client.widget.SettingsToggleNoIconItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.obratec.camera.R;

public class SignUpController extends BaseActionBarActivity {

    private static final Logger mLog = Logger.getLogger(SignUpController.class);

    /**
     * Upper bound used by isPasswordTooLong: a 40-character password passes and a 41-character one
     * is rejected.
     */
    private final int MAX_PASSWORD_LEN = 40;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the sign-up
     * wait screen from the login wait screen.
     */
    private final int TRACK_SIGNUP_REQUEST = 0;
    private final int TRACK_LOGIN_REQUEST = 1;

    private SettingsToggleNoIconItem mTermsOfService;
    private InputComboItem mEdtEmail;
    private InputItem mEdtPassword;

    private Button mBtnSignUp;

    /**
     * Credentials saved by doSignUp so they are still there when the sign-up result arrives and
     * login starts. mLogin may later be replaced by the login returned from the server.
     */
    private String mLogin;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(null);
        setContentView(R.layout.sign_up);
        // The e-mail widget has to be looked up in uiConfigure before loadEmails fills it.
        uiConfigure();
        // попробуем загрузить список аккуантов для имейлов
        loadEmails();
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Both branches read the outcome from the extras that ProgressController returns:
        // "reqResult" on success and "reqError" on failure.
        switch (requestCode) {
        case TRACK_SIGNUP_REQUEST:
            // возвращаеот регистрацию
            if (resultCode == RESULT_OK) {
                // регистрация состоялась
                if (data != null) {
                    final Bundle b = data.getExtras();
                    if (b != null) {
                        // достанем юзеринфо
                        final UserInfo ui = b.getParcelable("reqResult");
                        // The returned UserInfo is the server's record of the new account, and the
                        // login is logged along with the user id.
                        mLog.debug(String.format("Registered successfully! UserID = %d, login = %s.", ui.userId(), ui.login()));
                        // предпочтительно будем использовать логин от UserInfo
                        if (isEmpty(ui.login()) == false && isEmailValid(ui.login())) {
                            mLogin = ui.login();
                        }
                        // залогируем событие
                        Utils.tryLogFlurryEvent(this, R.string.flurryEvent_SignUpSuccess);
                        // сразу после успешной регистрации попробуем залогинить юзера
                        doLoginWithCredentials(mLogin, mPassword);
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // регистрация не состоялась
                if (data != null) {
                    final Bundle b = data.getExtras();
                    if (b != null) {
                        ErrorDescription err = b.getParcelable("reqError");
                        // подкорректируем данные об ошибке
                        ErrorDescription.adjustErrorPresentation(err, SignUpController.class, this);
                        showMessage(err.heading(), err.displayMessage());
                    }
                }
            }
            break;
        case TRACK_LOGIN_REQUEST:
            // возвращаемся из логина
            if (resultCode == RESULT_OK) {
                // логин состоялся
                if (data != null) {
                    final Bundle b = data.getExtras();
                    if (b != null) {
                        // достанем сессионинфо
                        final SessionInfo si = b.getParcelable("reqResult");
                        // Without a SessionInfo the branch only logs an error, then falls through
                        // to the error display below.
                        if (si != null) {
                            mLog.debug(String.format("Logged in successfully (from registration screen)! SessionID = %s.", si.sessionId()));
                            // залогинились, запомним логин и пароль, если все хорошо
                            if (ZentaRixApplication.cacheFullSessionInfo(this, mLogin, mPassword, si)) {
                                mLog.info("Valid credentials saved in cache for new registered user.");
                            } else {
                                mLog.warn("Failed to cache credentials for new registered user!");
                            }
                            ZentaRixApplication.setSessionInfo(si);
                            ZentaRixApplication.setUserId(si.userId());
                            ZentaRixApplication.updateSessionId(si.sessionId());
                            // go to cameras list
                            final Intent i = new Intent(this, CamerasListController.class);
                            i.putExtra("login", mLogin);
                            i.putExtra("session", si);
                            // CLEAR_TOP removes activities above an existing cameras list from the
                            // back stack, and finish() then closes this screen, so Back does not
                            // return to the sign-up form.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            // finish it
                            finish();
                            // This break is reached only on full success. Every other login
                            // outcome falls through to show the "reqError" extra, if one was
                            // returned.
                            break;
                        } else {
                            mLog.error("no session info in extras");
                        }
                    } else {
                        mLog.error("no extras in data");
                    }
                } else {
                    mLog.error("no data");
                }
            }
            if (data != null) {
                final Bundle b = data.getExtras();
                if (b != null) {
                    ErrorDescription err = b.getParcelable("reqError");
                    // подкорректируем данные об ошибке
                    ErrorDescription.adjustErrorPresentation(err, SignUpController.class, this);
                    showMessage(err.heading(), err.displayMessage());
                }
            }
            break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        switch (item.getItemId()) {
        // The action bar's up/home button is treated like the system Back button.
        case android.R.id.home:
            // обработаем так же, как обработали бы кнопку BACK 
            onBackPressed();
            bHandled = true;
            break;
        default:
            bHandled = super.onOptionsItemSelected(item);
            break;
        }
        return bHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates a menu that holds only a back item; the home item is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.back_button_only_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.vSignUp_txtSignUpTitle);
        actionBar.setIcon(R.drawable.actionbar_appicon);
    }

    private void uiConfigure() {
        // Both orientation helpers are called: one applies to TVs and the other to phones.
        Utils.forceLandscapeOrientationForTV(this);
        Utils.forcePotrtaitOrientationForPhones(this);
        actionBarSetup();
        final TextView tvTermsLink = (TextView) findViewById(R.id.txtTermsOfService);
        tvTermsLink.setTypeface(Typefaces.getRobotoRegular(this));
        tvTermsLink.setMovementMethod(LinkMovementMethod.getInstance()); // without LinkMovementMethod, link can not click
        // The terms string is a format template with two placeholders, filled with the
        // terms-of-service URL and the privacy URL. Html.fromHtml turns it into clickable links.
        final String agreeText = String.format(getString(R.string.vSignUp_txtTerms), WebResources.getTosUrl(this), WebResources.getPrivacyUrl(this));
        tvTermsLink.setText(Html.fromHtml(agreeText));
        // The link text is hidden only when the formatted template comes out empty.
        if (agreeText.equals("")) {
            tvTermsLink.setVisibility(View.GONE);
        }
        mTermsOfService = (SettingsToggleNoIconItem) findViewById(R.id.termsOfService);

        mEdtEmail = (InputComboItem) findViewById(R.id.edtEmail);
        mEdtPassword = (InputItem) findViewById(R.id.edtPassword);

        mBtnSignUp = (Button) findViewById(R.id.btnSignUp);
        mBtnSignUp.setTypeface(Typefaces.getRobotoRegular(this));
        mBtnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up goes ahead only when the terms toggle is on. Otherwise the toggle blinks
                // to draw attention to it, and nothing is sent.
                if (mTermsOfService.isChecked()) {
                    onSignUp();
                } else {
                    final Animation blinkAnimation = new AlphaAnimation(1.0f, 0.2f);
                    blinkAnimation.setDuration(250);
                    blinkAnimation.setInterpolator(new LinearInterpolator()); 
                    // Six repeats with REVERSE mode give seven passes of 250 ms, 1750 ms in all,
                    // fading between full and 20% opacity.
                    blinkAnimation.setRepeatCount(6); 
                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                    mTermsOfService.startAnimation(blinkAnimation);
                }
            }
        });
    }

    private void loadEmails() {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final Account[] accounts = AccountManager.get(this).getAccounts();
        final List<String> emailList = new ArrayList<String>();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                // The same address can belong to several accounts, so duplicates are skipped to
                // keep suggestions unique.
                if (emailList.contains(account.name) == false) {
                    emailList.add(account.name);
                }
            }
        }
        if (emailList.size() > 0) {
            // The first matching address, in the order AccountManager returns accounts, is
            // pre-filled.
            mEdtEmail.setText(emailList.get(0));
        }
        // With zero or one address there is nothing to choose from, so the drop-down button is
        // hidden.
        if (emailList.size() < 2) {
            mEdtEmail.setDropDownButtonVisibility(View.GONE);
        }
        final String[] emails = emailList.toArray(new String[emailList.size()]);
        mEdtEmail.setSuggestions(emails);
    }

    private void onSignUp() {
        final String login = mEdtEmail.getText().toString();
        final String password = mEdtPassword.getText().toString();
        if (checkInput(login, password)) {
            doSignUp(login, password);
        }
    }

    /**
     * Treats null and "" as empty. A string holding only spaces is not empty.
     */
    private static final boolean isEmpty(final String str) {
        return (str == null || str.equals(""));
    }

    private static final boolean isEmailValid(final String email) {
        boolean isValid = false;
        try {
            // The pattern matcher throws on null, so catching that makes a null e-mail return
            // false.
            isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        } catch (NullPointerException e) {
        }
        return isValid;
    }

    /**
     * The caller must pass a non-null password; checkInput makes sure of this through isEmpty
     * first.
     */
    private boolean isPasswordTooLong(final String password) {
        return password.length() > MAX_PASSWORD_LEN;
    }

    private void showMessage(final String title, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog can only be closed with its OK button, because it is not cancelable.
        builder.setTitle(title)
               .setMessage(message)
               .setCancelable(false)
               .setNegativeButton(getString(R.string.vError_btnOk), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks run in this order: empty e-mail, invalid e-mail, empty password, password too long.
     * The first one that fails shows its own dialog and returns false, so only one error appears
     * at a time.
     */
    private boolean checkInput(final String login, final String password) {
        boolean valid = false;

        if (isEmpty(login)) {
            showMessage(getString(R.string.errTitleEmptyEmail), getString(R.string.errMsgEmptyEmail));
        } else if (!isEmailValid(login)) {
            showMessage(getString(R.string.errTitleInvalidEmail), getString(R.string.errMsgInvalidEmail));
        } else if (isEmpty(password)) {
            showMessage(getString(R.string.errTitleEmptyPassword), getString(R.string.errMsgEmptyPassword));
        } else if (isPasswordTooLong(password)) {
            showMessage(getString(R.string.errTitleTooLongPassword), getString(R.string.errMsgTooLongPassword));
        } else {
            valid = true;
        }

        return valid;
    }

    private void doSignUp(final String login, final String password) {
        // запомним данные чтобы если прошло, то логинить без ошибок
        mLogin = login;
        mPassword = password;
        final Bundle b = new Bundle();
        b.putString("login", login);
        b.putString("password", password);
        final Long trackedRequest = ServiceManager.getInstance().runService(
                                         ServiceManager.ServiceRequestType.SERVICE_REQUEST_SIGNUP,
                                         b,
                                         null);
        // The wait screen opens only if ServiceManager returned a usable request token. Otherwise
        // nothing happens on screen.
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            final Intent i = new Intent(this, ProgressController.class);
            // The "cancel" extra is set to false for the wait screen, and "reqWait" is given 2000
            // here and 3500 for login.
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vSignUp_msgRegistering));
            i.putExtra("reqWait", 2000);
            startActivityForResult(i, TRACK_SIGNUP_REQUEST);
        }
    }

    /**
     * Sends the login and password together with a client type and the app version. The result
     * comes back under TRACK_LOGIN_REQUEST in onActivityResult.
     */
    private void doLoginWithCredentials(final String login, final String password) {
        final Bundle b = new Bundle();
        b.putString("login", login);
        b.putString("password", password);
        b.putString("clientType", "android");
        b.putString("clientVersion", ZentaRixApplication.getVersion());
        final Long trackedRequest = ServiceManager.getInstance().runService(
                                         ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGIN,
                                         b,
                                         null);
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            final Intent i = new Intent(this, ProgressController.class);
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vSignUp_msgSigningIn));
            i.putExtra("reqWait", 3500);
            startActivityForResult(i, TRACK_LOGIN_REQUEST);
        }
    }
}
