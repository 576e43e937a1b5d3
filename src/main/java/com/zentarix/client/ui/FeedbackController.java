/*
 * Feedback screen that gathers device and account details, shows each one as a toggle, and sends
 * the user's text plus the checked details by e-mail through a chooser. uiConfigure collects the
 * values once in onCreate and fills the toggles, all checked by default. The Send menu item is
 * enabled only while the text field is non-empty, and sending also requires non-blank text. send
 * turns the first five toggles into detail lines and uses the log toggle to decide whether the log
 * file is attached.
 */
package com.zentarix.client.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.utility.WebResources;
import com.zentarix.client.widget.SettingsToggleItem;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import ru.obratec.camera.R;

public class FeedbackController extends BaseActionBarActivity {
    private static final boolean USE_LOG_FROM_FILE = true;

    private SettingsToggleItem mAccountCheck;
    private SettingsToggleItem mDeviceCheck;
    private SettingsToggleItem mAndroidVersionCheck;
    private SettingsToggleItem mAppVersionCheck;
    private SettingsToggleItem mMonitorsCheck;
    private SettingsToggleItem mAppLogCheck;

    private EditText mEdit;
    private MenuItem mSendButton;

    private String mEmail;
    private String mDeviceName;
    private String mAndroidVersion;
    private String mAppVersion;
    private String mCamerasStr;

    private File mLogFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        uiConfigure();
    }

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);

        actionBarSetup();

        // Feedback message
        mEdit = (EditText)findViewById(R.id.feedbackEditText);
        // The menu may be created after this listener is attached, so the Send item can still be
        // null here. onCreateOptionsMenu then sets its initial state from any text already
        // entered.
        mEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSendButton != null) {
                    mSendButton.setEnabled(s.toString().length() > 0);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });

        // Privacy Policy link
        TextView privacyLink = (TextView) findViewById(R.id.privacyLinkText);
        // The layout text is a format string whose placeholder receives the privacy URL. The
        // result is parsed as HTML, and LinkMovementMethod makes the link tappable.
        String privacyText = privacyLink.getText().toString();
        privacyLink.setText(Html.fromHtml(String.format(privacyText, WebResources.getPrivacyUrl(this))));
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());


        // User account
        mEmail = ZentaRixApplication.userEmail();

        // Device name
        mDeviceName = Utils.getDeviceName();

        // OS version
        mAndroidVersion = Utils.getAndroidVersion();

        // App version
        mAppVersion = Utils.getAppVersion(this);

        // Get logcat as a file
        mLogFile = Utils.getLogcatAsFile(this);

        // Camera models and firmware versions
        ObjectsRoster<VideoServer> roster = ZentaRixApplication.getRoster();
        // Holds one entry per roster object with its model and version; Utils.implode joins them
        // into the subtitle of the cameras toggle.
        String[] cameras = new String[roster.objectCount()];
        for (int i = 0; i < roster.objectCount(); i++) {
            VideoServer vs = roster.objectAt(i);
            cameras[i] = vs.deviceModelAndVersion();
        }
        mCamerasStr = Utils.implode(cameras);

        // Date of log
        java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(this);
        String currentDate = formatter.format(new Date());

        mAccountCheck = (SettingsToggleItem) findViewById(R.id.accountCheck);
        // In demo mode the demo label replaces the account e-mail in the subtitle; send uses
        // whatever the toggle's toString reports.
        mAccountCheck.setSubtitle(ZentaRixApplication.isDemo() ? getString(R.string.vCameras_txtDemo) : mEmail);
        mAccountCheck.setChecked(true);

        mDeviceCheck = (SettingsToggleItem) findViewById(R.id.deviceCheck);
        mDeviceCheck.setSubtitle(mDeviceName);
        mDeviceCheck.setChecked(true);

        mAndroidVersionCheck = (SettingsToggleItem) findViewById(R.id.androidVersionCheck);
        mAndroidVersionCheck.setSubtitle(mAndroidVersion);
        mAndroidVersionCheck.setChecked(true);

        mAppVersionCheck = (SettingsToggleItem) findViewById(R.id.appVersionCheck);
        mAppVersionCheck.setSubtitle(mAppVersion);
        mAppVersionCheck.setChecked(true);

        mMonitorsCheck = (SettingsToggleItem) findViewById(R.id.camerasCheck);
        mMonitorsCheck.setSubtitle(mCamerasStr);
        mMonitorsCheck.setChecked(true);

        mAppLogCheck = (SettingsToggleItem) findViewById(R.id.appLogCheck);
        mAppLogCheck.setSubtitle(currentDate);
        mAppLogCheck.setChecked(true);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_send:
                // Text made only of whitespace passes the enabled check but is not sent here, and
                // the screen stays open.
                if (!mEdit.getText().toString().trim().equals("")) {
                    send();
                    finish();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Appends one line per checked toggle, using the toggle's toString as the line.
     */
    private void addDetails(SettingsToggleItem object, StringBuilder destination) {
        if (object.isChecked()) {
            destination.append(object.toString() + "\n");
        }
    }

    private void send() {
        // Collect all checked details to the text string
        StringBuilder sb = new StringBuilder();
        // The log toggle is not listed here, because it controls the attachment instead.
        addDetails(mAccountCheck, sb);
        addDetails(mDeviceCheck, sb);
        addDetails(mAndroidVersionCheck, sb);
        addDetails(mAppVersionCheck, sb);
        addDetails(mMonitorsCheck, sb);

        // Send that text string in a e-mail
        final String emailTo = getString(R.string.emailFeedbackTo);
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.emailFeedbackSubject));

        if (mAppLogCheck.isChecked()) {
            // The attachment is the file at ZentaRixApplication.getLogPath, passed as a file Uri.
            final File logFile = new File(ZentaRixApplication.getLogPath(this));
            // When the log is requested but the file is absent, a note line is appended to the
            // details and nothing is attached.
            if (logFile.exists()) {
                final Uri uri = Uri.fromFile(logFile);
                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            } else {
                sb.append("Unable to get logcat for attachment\n");
            }
        }
        // The body is the user's text, a blank line, then the detail lines; the missing-log note
        // is included because it was appended before this point.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, mEdit.getText().toString() + "\n\n" + sb.toString());

        // If no activity can be started, the exception is ignored, and onOptionsItemSelected still
        // finishes the screen.
        try {
            startActivity(Intent.createChooser(intent, "Send feedback email..."));
        } catch (ActivityNotFoundException e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_menu, menu);
        // Kept so the text listener can enable or disable the Send item later.
        mSendButton = menu.findItem(R.id.action_send);
        if (mSendButton != null && mEdit != null) {
            mSendButton.setEnabled(mEdit.getText().toString().length() > 0);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        // Home-as-up shows the back arrow, which onOptionsItemSelected handles as
        // android.R.id.home by finishing.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.vFeedback_title);
        actionBar.setIcon(R.drawable.actionbar_appicon);
    }

    /**
     * Starts the screen from any Context without extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackController.class);
        context.startActivity(intent);
    }
}
