/*
 * Robolectric tests of the two ways to add a camera from the camera list: the screen that waits
 * until a new server appears in the roster, and the QR wizard. Each wizard test logs in, launches
 * WizardCameraTypeController with the roster ids and session id, picks camera type 1 and presses
 * next twice to reach step 2, fills in the Wi-Fi password and camera name, and reaches step 3 with
 * its QR code. scan() turns the shown code into a StandInCamera, which then either connects to the
 * server, so the player opens, or reports an error code, which leads to step 5 or keeps step 3.
 * Real view animations are on for each test and are switched off again after it.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.PlayerController;
import com.zentarix.client.ui.WizardCameraTypeController;
import com.zentarix.client.ui.WizardStep2Controller;
import com.zentarix.client.ui.WizardStep3Controller;
import com.zentarix.client.ui.WizardStep3QrCodeController;
import com.zentarix.client.ui.WizardStep5Controller;
import com.zentarix.client.ui.WizardZentarixServerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

import ru.obratec.camera.R;
import standin.StandInCamera;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WizardTest extends Fixture {

    /** The wizard's lamps blink for ever: Android's own view animations run them, frame by frame. */
    @Before
    public void realViewAnimations() {
        // The setting is static, so turning it off in the @After keeps other test classes on
        // Robolectric's shadow animations.
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void shadowViewAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    /** Picks an item of the screen's own options menu, as a tap on it would. */
    static void menu(Activity screen, int id) {
        // The PopupMenu serves only as a source of an empty Menu that the screen fills through its
        // own onCreateOptionsMenu.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        // Asserting visibility first makes the test fail when the screen hides the action, instead
        // of firing an item the user could not tap.
        assertTrue(menu.findItem(id).isVisible());
        screen.onOptionsItemSelected(menu.findItem(id));
    }

    static boolean shows(Activity screen, String tag) {
        // Views are looked up by tag anywhere in the window; the camera list tags rows as a server
        // id followed by "/0", as the new server's id + "/0" shows.
        return screen.getWindow().getDecorView().findViewWithTag(tag) != null;
    }

    /** The phone joins the Wi-Fi network; its address there is the stand-ins' loopback address. */
    static void joinWifi(String ssid) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only the Wi-Fi entry of the connectivity manager is set, not the active network, and it
        // reports connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The phone's Wi-Fi address is set to StandInServer.HOST; the QR data checked later must
        // carry that same host.
        shadowOf(info).setInetAddress(InetAddress.getByName(StandInServer.HOST));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** From the camera list through the QR wizard's first steps to step 2, as its caller would start it. */
    Activity wizardToStep2() {
        CamerasListController list = login(LOGIN, PASSWORD);
        assertTrue(host.runUntil(() -> shows(list, "s101/0"), 5000));
        // The wizard is launched directly with the extras its caller passes: the roster's ids and
        // the id of the session the list was opened with.
        host.launch(new Intent(list, WizardCameraTypeController.class)
                .putExtra("rosterIds", ObjectsRoster.getIds(ZentaRixApplication.getRoster()))
                .putExtra("sessionId", ((SessionInfo) list.getIntent().getParcelableExtra("session")).sessionId()));
        host.top().findViewById(R.id.itemCamType1).performClick();
        host.run(0);
        // Two presses of next: the first leaves the camera type screen, and the second must land
        // on WizardStep2Controller.
        menu(host.top(), R.id.action_next);
        host.run(0);
        menu(host.top(), R.id.action_next);
        host.run(0);
        assertTrue(host.top() instanceof WizardStep2Controller);
        return host.top();
    }

    /** Types the Wi-Fi password and camera name on step 2 and goes on to the QR code. */
    Activity step3(Activity step2, String cameraName) {
        // Both fields are filled before next; the password typed here comes back from the QR code
        // as "wifi-secret".
        type(step2.findViewById(R.id.edtPasswd), "wifi-secret");
        type(step2.findViewById(R.id.edtCamera), cameraName);
        menu(step2, R.id.action_next);
        host.run(0);
        assertTrue(host.top() instanceof WizardStep3Controller);
        return host.top();
    }

    /** The camera reads the code off the screen. */
    static StandInCamera scan(ImageView qr) throws Exception {
        // The QR image must hold a BitmapDrawable, or the cast fails; a 300 × 300 bitmap, say, is
        // copied row by row into 90000 ARGB ints for the camera to decode.
        Bitmap shown = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] argb = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(argb, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return StandInCamera.scan(argb, shown.getWidth(), shown.getHeight());
    }

    @Test
    public void addCameraWaitsForTheNewServerInTheRoster() {
        CamerasListController list = login(LOGIN, PASSWORD);
        assertTrue(host.runUntil(() -> shows(list, "s101/0"), 5000));
        menu(list, R.id.action_add_camera);
        host.run(0);
        // The add-camera action opens WizardZentarixServerController rather than the QR wizard.
        assertTrue(host.top() instanceof WizardZentarixServerController);
        String id = server.addServer(LOGIN, "Porch", null);
        // The screen polls the roster every 15 s of real time.
        assertTrue(host.runUntil(() -> shows(list, id + "/0"), 120000));
        // Once the new row shows, the waiting screen has closed itself and the same list instance
        // is on top again.
        assertSame(list, host.top());
    }

    @Test
    public void qrWizardAddsTheCameraThatReadsItsCode() throws Exception {
        Activity step2 = wizardToStep2();
        // Off Wi-Fi the step offers the system's Wi-Fi settings.
        assertEquals(step2.getString(R.string.vSetup2_txtNoWifi), ((TextView) step2.findViewById(R.id.txtWifiName)).getText().toString());
        // The positive button of the no-Wi-Fi dialog must leave the app for the system's Wi-Fi
        // settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(host.startedElsewhere(Settings.ACTION_WIFI_SETTINGS));
        joinWifi("HomeNet");
        Activity step3 = step3(step2, "Porch cam");
        // After joining Wi-Fi, step 2's label must name the network, although step 3 is now on
        // top.
        assertEquals("HomeNet", ((TextView) step2.findViewById(R.id.txtWifiName)).getText().toString());

        host.run(0);
        // Tapping the small code opens it full screen in WizardStep3QrCodeController.
        step3.findViewById(R.id.imgQrCode).performClick();
        host.run(0);
        Activity full = host.top();
        assertTrue(full instanceof WizardStep3QrCodeController);
        StandInCamera camera = scan((ImageView) full.findViewById(R.id.imgQrCode));
        // The code carries, in this order: "1001", the SSID, the Wi-Fi password, the camera name,
        // the phone's address and the timezone offset that step 3 computes.
        assertEquals(Arrays.asList("1001", "HomeNet", "wifi-secret", "Porch cam", StandInServer.HOST,
                WizardStep3Controller.getCurrentTimezoneOffset()), camera.data);
        // A tap on the full-screen code closes it, and the same step 3 instance is back on top.
        full.findViewById(R.id.imgQrCode).performClick();
        host.run(0);
        assertSame(step3, host.top());

        // The camera joins the server under a new id, and the player must open for exactly that
        // server within 30000 ms.
        String id = camera.connect(server);
        assertTrue(host.runUntil(() -> host.top() instanceof PlayerController, 30000));
        assertEquals(id, ((VideoServer) host.top().getIntent().getParcelableExtra("server")).id());
    }

    @Test
    public void aCameraErrorEndsInStep5WithTheAppsMessageAndRetryGoesBackToStep2() throws Exception {
        joinWifi("HomeNet");
        Activity step2 = wizardToStep2();
        Activity step3 = step3(step2, "Porch cam");
        host.run(0);
        // The code shown on step 3 itself is scanned here, without opening it full screen.
        scan((ImageView) step3.findViewById(R.id.imgQrCode)).fail(10005);
        host.run(500);
        // An error keeps step 3 until the user goes on.
        assertSame(step3, host.top());
        menu(step3, R.id.action_next);
        assertTrue(host.runUntil(() -> host.top() instanceof WizardStep5Controller, 5000));
        Activity step5 = host.top();
        // For error 10005 the app's own message must name the camera that was typed on step 2.
        assertEquals("The camera Porch cam is already registered.",
                ((TextView) step5.findViewById(R.id.txtError)).getText().toString());
        step5.findViewById(R.id.btnRetry).performClick();
        host.run(0);
        // Retry goes back to the same step 2 instance, so step 2 stays on the back stack
        // throughout the wizard.
        assertSame(step2, host.top());
    }

    @Test
    public void aCameraThatFailsAndThenJoinsGoesOnFromStep3() throws Exception {
        joinWifi("HomeNet");
        Activity step3 = step3(wizardToStep2(), "Porch cam");
        host.run(0);
        StandInCamera camera = scan((ImageView) step3.findViewById(R.id.imgQrCode));
        camera.fail(3);
        host.run(500);
        // Error 3 also leaves step 3 on top, and the camera's later connect must still carry the
        // wizard on to the player.
        assertSame(step3, host.top());
        camera.connect(server);
        assertTrue(host.runUntil(() -> host.top() instanceof PlayerController, 30000));
    }
}
