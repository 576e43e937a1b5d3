/*
 * Drives the account screens end to end under Robolectric. Each test launches or reaches a screen,
 * clicks its views, lets simulated time pass with host.run or host.runUntil, and checks both the
 * screen on top and the requests the test server logged. The helpers chain: loggedIn logs in and
 * clears the camera list's tutorial, openAppSettings and signOut start from that list, and alert
 * reads and answers the dialog on top. Request counts are compared to exact numbers, so an extra
 * or missing call to the server fails a test.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarix.client.ui.AllEventsListController;
import com.zentarix.client.ui.AppSettingsController;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.DebugSettingsController;
import com.zentarix.client.ui.LoginController;
import com.zentarix.client.ui.OverlayTutorialController;
import com.zentarix.client.ui.PopupMenuController;
import com.zentarix.client.ui.ProgressController;
import com.zentarix.client.ui.ResetPasswordController;
import com.zentarix.client.ui.SignUpController;
import com.zentarix.client.ui.StartController;
import com.zentarix.client.ui.VideoQualityAppSettingsController;
import com.zentarix.client.ui.VideoQualityHelper;
import com.zentarix.client.ui.WizardStep3Controller;
import com.zentarix.client.ui.WizardZentarixServerController;
import com.zentarix.client.model.AppSettings;
import com.zentarix.client.model.SessionInfo;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import java.util.List;

import de.ankri.views.Switch;
import ru.obratec.camera.R;
import standin.StandInServer;

/** Start screen, sign up, password reset, the popup menu, app and debug settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends Fixture {

    /** The alert on screen as "title: message"; then its button is pressed. */
    String alert(int button) {
        // The latest dialog Robolectric recorded is read, and the isShowing check rejects one
        // already dismissed. The title comes first even when it is empty, which is why some
        // expectations begin with ": ".
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        String shown = shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
        d.getButton(button).performClick();
        // The work the button click posts is run here, before the caller checks the next screen.
        host.run(0);
        return shown;
    }

    /** Logs in and closes the tutorial bubbles the camera list shows first. */
    CamerasListController loggedIn() {
        // The tutorial overlay opens over the list after login. Back closes it, and the list must
        // then be on top.
        login(LOGIN, PASSWORD);
        await(OverlayTutorialController.class);
        host.back();
        return await(CamerasListController.class);
    }

    /**
     * The start screen is launched with a sign-out reason extra. Sign up and Sign in each open
     * their screen, and back returns to the start screen. Demo opens the camera list with
     * StartController.demoLogin as the login, a demo subtitle and exactly one session request.
     * Signing that session out sends its DELETE with no confirming dialog, unlike the account
     * sign-outs below.
     */
    @Test
    public void startScreenLeadsToSignUpSignInAndTheDemo() {
        // as LogoutHelper.goToStartScreen builds it, were its showStartScreen on
        host.launch(new Intent(RuntimeEnvironment.getApplication(), StartController.class).putExtra("signOutReason", "logout"));
        host.top().findViewById(R.id.btnSignUp).performClick();
        await(SignUpController.class);
        host.back();
        await(StartController.class).findViewById(R.id.btnSignIn).performClick();
        await(LoginController.class);
        host.back();
        await(StartController.class).findViewById(R.id.btnDemo).performClick();
        CamerasListController list = await(CamerasListController.class);
        assertEquals(StartController.demoLogin(), list.getIntent().getStringExtra("login"));
        assertEquals(str(R.string.vCameras_txtDemo), list.getSupportActionBar().getSubtitle());
        assertEquals(1, count("POST /public/sessions"));
        String session = ((SessionInfo) list.getIntent().getParcelableExtra("session")).sessionId();
        signOut(); // a demo session asks nothing
        // The DELETE path carries the session id read from the list's intent, so the test proves
        // the demo's own session is ended.
        assertTrue(host.runUntil(() -> server.requests().contains("DELETE /public/sessions/" + session), 10000));
    }

    /**
     * Pressing Sign up before the terms switch is on sends nothing, even after 500 ms. Once the
     * switch is on, the progress screen shows the registering message, and the list opens for the
     * new login after one registration request and one session request. The new account's push
     * registration appears once the roster is fetched, and it is gone again after sign-out.
     */
    @Test
    public void signUpCreatesTheAccountAndLogsIn() throws Exception {
        Activity signUp = host.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpController.class));
        type(signUp.findViewById(R.id.edtEmail), "carol@example.com");
        type(signUp.findViewById(R.id.edtPassword), "carol123");
        signUp.findViewById(R.id.btnSignUp).performClick(); // terms not accepted: the toggle blinks
        host.run(500);
        assertEquals(0, count("POST /public/registration"));
        find(signUp.findViewById(R.id.termsOfService), Switch.class).performClick();
        signUp.findViewById(R.id.btnSignUp).performClick();
        Activity progress = await(ProgressController.class);
        assertEquals(str(R.string.vSignUp_msgRegistering), ((TextView) progress.findViewById(R.id.txtActionTip)).getText().toString());
        assertTrue(host.runUntil(() -> host.find(CamerasListController.class) != null, 30000)); // the tutorial may cover it
        CamerasListController list = host.find(CamerasListController.class);
        assertEquals("carol@example.com", list.getIntent().getStringExtra("login"));
        assertEquals(1, count("POST /public/registration"));
        assertEquals(1, count("POST /public/sessions"));
        assertTrue(host.runUntil(() -> server.requests().contains("GET /public/roster")
                && server.pushRegistrations("carol@example.com").size() == 1, 5000));
        // the new account is the app's own: its QR code carries the new user id, Sign out ends its session
        SessionInfo session = list.getIntent().getParcelableExtra("session");
        WizardTest.joinWifi("HomeNet");
        ShadowView.setUseRealViewAnimations(true); // the step's lamps blink for ever
        Activity step3 = host.launch(new Intent(list, WizardStep3Controller.class)
                .putExtra("wifiName", "HomeNet").putExtra("wifiPass", "wifi-secret").putExtra("cameraName", "Cam"));
        // The first entry decoded from the QR image must equal the session's user id as a string,
        // which ties the code to the account just created.
        assertEquals(String.valueOf(session.userId()), WizardTest.scan((ImageView) step3.findViewById(R.id.imgQrCode)).data.get(0));
        // Real view animations are turned off again right after the scan, so the endless blinking
        // does not go on through the sign-out steps.
        ShadowView.setUseRealViewAnimations(false);
        signOut();
        // This account sign-out asks to confirm, and the positive button goes ahead.
        alert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> server.requests().contains("DELETE /public/sessions/" + session.sessionId()), 10000));
        // An empty list after the DELETE shows that sign-out also removed the account's push
        // registration.
        assertEquals(List.of(), server.pushRegistrations("carol@example.com"));
    }

    /** Back to the camera list (past the tutorial bubbles), then its drawer's Sign out. */
    void signOut() {
        // Back is pressed until the camera list is on top, which also passes any tutorial overlay.
        // The wait gives up after 10000 simulated ms.
        assertTrue(host.runUntil(() -> {
            if (!(host.top() instanceof CamerasListController))
                host.back();
            return host.top() instanceof CamerasListController;
        }, 10000));
        // Item index 3 of the list's drawer is Sign out.
        drawer(host.top(), 3);
    }

    /**
     * An address with no dot after the at-sign gets the invalid-email alert, and an empty password
     * gets its own alert, both before any registration request. A valid form for the already
     * registered LOGIN reaches the server once and comes back as the already-exists alert, with no
     * session opened.
     */
    @Test
    public void signUpRefusesABadEmailAnEmptyPasswordAndAnExistingAccount() {
        Activity signUp = host.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpController.class));
        find(signUp.findViewById(R.id.termsOfService), Switch.class).performClick();
        type(signUp.findViewById(R.id.edtEmail), "carol@example");
        type(signUp.findViewById(R.id.edtPassword), "carol123");
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals(str(R.string.errTitleInvalidEmail) + ": " + str(R.string.errMsgInvalidEmail), alert(AlertDialog.BUTTON_NEGATIVE));
        type(signUp.findViewById(R.id.edtEmail), LOGIN);
        type(signUp.findViewById(R.id.edtPassword), "");
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals(str(R.string.errTitleEmptyPassword) + ": " + str(R.string.errMsgEmptyPassword), alert(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(0, count("POST /public/registration"));
        type(signUp.findViewById(R.id.edtPassword), "other1");
        signUp.findViewById(R.id.btnSignUp).performClick();
        await(SignUpController.class);
        // The refusal must come back to this same sign-up instance, not a new one, once the single
        // registration request is counted.
        assertTrue(host.runUntil(() -> host.top() == signUp && count("POST /public/registration") == 1, 10000));
        assertEquals(str(R.string.errTitleAlreadyExists) + ": " + str(R.string.errMsgAlreadyExists), alert(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(0, count("POST /public/sessions"));
    }

    /**
     * The Request button is disabled until a login is typed. An unknown address reaches the server
     * once, and the not-registered alert names it. The known LOGIN gets an untitled alert saying
     * the password was sent, and closing that alert finishes the screen.
     */
    @Test
    public void resetPasswordAsksTheServerAndNamesAnUnknownEmail() {
        Activity reset = host.launch(new Intent(RuntimeEnvironment.getApplication(), ResetPasswordController.class));
        assertFalse(reset.findViewById(R.id.btnRequest).isEnabled());
        type(reset.findViewById(R.id.edtLogin), "nobody@example.com");
        reset.findViewById(R.id.btnRequest).performClick();
        assertTrue(host.runUntil(() -> host.top() == reset && count("POST /public/password/request") == 1, 10000));
        assertEquals(str(R.string.errTitleNotRegistered) + ": " + str(R.string.errMsgNotRegistered, "nobody@example.com"),
                alert(AlertDialog.BUTTON_NEGATIVE));
        type(reset.findViewById(R.id.edtLogin), LOGIN);
        reset.findViewById(R.id.btnRequest).performClick();
        assertTrue(host.runUntil(() -> host.top() == reset && count("POST /public/password/request") == 2, 10000));
        assertEquals(": " + str(R.string.vResetPassword_txtPasswordWasSent, LOGIN), alert(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(reset.isFinishing());
    }

    /**
     * The hidden action_settings item opens the popup menu. Its events entry goes through that
     * screen's first-time tutorial to the all-events list, and its add-camera entry opens the
     * server wizard. Its sign-out entry asks to confirm, returns to login and sends a DELETE under
     * /public/.
     */
    @Test
    public void popupMenuOpensEventsAddsACameraAndSignsOut() {
        loggedIn();
        menu(R.id.action_settings); // the item the list keeps hidden
        await(PopupMenuController.class).findViewById(R.id.loutShowEventsButton).performClick();
        await(OverlayTutorialController.class); // the events screen's own bubbles, the first time
        host.back();
        await(AllEventsListController.class);
        host.back();
        await(CamerasListController.class);
        menu(R.id.action_settings);
        await(PopupMenuController.class).findViewById(R.id.loutAddCameraButton).performClick();
        await(WizardZentarixServerController.class);
        host.back();
        await(CamerasListController.class);
        menu(R.id.action_settings);
        await(PopupMenuController.class).findViewById(R.id.loutSignOutButton).performClick();
        assertEquals(": " + str(R.string.vCameras_txtConfirmLogout), alert(AlertDialog.BUTTON_POSITIVE));
        await(LoginController.class);
        assertTrue(host.runUntil(() -> server.requests().stream().anyMatch(r -> r.startsWith("DELETE /public/")), 5000));
    }

    /** From the camera list, the drawer's "Settings" item. */
    AppSettingsController openAppSettings() {
        Activity list = loggedIn();
        drawer(list, 2);
        return await(AppSettingsController.class);
    }

    /**
     * The account row shows LOGIN, and push notifications start on. One click turns them off in
     * AppSettings at once, with no save. Video quality opens at state 3. Choosing state 1 and
     * saving stores 1 and shows the videoQualities entry at that index as the row's subtitle.
     */
    @Test
    public void appSettingsShowAndSaveQualityAndNotifications() {
        AppSettingsController settings = openAppSettings();
        assertEquals(LOGIN, ((TextView) settings.findViewById(R.id.accountName).findViewById(R.id.txtTitle)).getText().toString());
        Switch push = find(settings.findViewById(R.id.notificationSwitch), Switch.class);
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(AppSettings.isNotificationsEnabled(settings));
        settings.findViewById(R.id.videoQuality).performClick();
        MultiStateToggleButton quality = (MultiStateToggleButton) await(VideoQualityAppSettingsController.class).findViewById(R.id.multiButtonQuality);
        assertEquals(3, quality.getValue());
        quality.getChildAt(1).performClick();
        menu(R.id.action_save);
        await(AppSettingsController.class);
        assertEquals(1, VideoQualityHelper.getVideoQuality(settings));
        assertEquals(settings.getResources().getStringArray(R.array.videoQualities)[1],
                ((TextView) settings.findViewById(R.id.videoQuality).findViewById(R.id.txtSubTitle)).getText().toString());
    }

    /**
     * The debuggable flag is set on the application info so the settings screen offers the debug
     * item. The API host starts as the test server's host. After a host name that can't resolve is
     * saved, sign-out and the new login both go to that host. The server therefore still counts
     * only the first session request and no DELETE, and the login ends in the no-internet alert.
     */
    @Test
    public void debugSettingsChangeTheHostsOfTheNextRequests() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // a debug build
        AppSettingsController settings = openAppSettings();
        settings.findViewById(R.id.itemDebugSettings).performClick();
        DebugSettingsController debug = await(DebugSettingsController.class);
        EditText api = (EditText) debug.findViewById(R.id.apiUrlEdit);
        assertEquals(StandInServer.HOST, api.getText().toString());
        type(api, "api.invalid"); // a name that never resolves
        menu(R.id.action_save);
        await(AppSettingsController.class).findViewById(R.id.signOut).performClick();
        alert(AlertDialog.BUTTON_POSITIVE);
        await(LoginController.class);
        typeAndLogin(LOGIN, PASSWORD);
        assertTrue(host.runUntil(() -> host.top() instanceof LoginController && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        assertEquals(1, count("POST /public/sessions"));
        assertFalse(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("DELETE /public/")));
        assertTrue(alert(AlertDialog.BUTTON_NEGATIVE).startsWith(str(R.string.errTitleNoInternet)));
    }
}
