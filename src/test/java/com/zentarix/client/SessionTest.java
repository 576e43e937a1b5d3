/*
 * Robolectric tests that drive the app's login, camera list, navigation drawer and log-out through
 * the inherited host and server helpers. They assert on visible texts, dialogs and the HTTP
 * requests the server records. Five of the seven tests start from list(), which logs in with LOGIN
 * and PASSWORD and dismisses the tutorial overlay over the first camera list, so later steps act
 * on the list itself. Waits use host.runUntil with a condition and a timeout in milliseconds.
 * Request counts such as GET /public/roster are running totals that include the login's own
 * requests.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.zentarix.client.ui.AllEventsListController;
import com.zentarix.client.ui.AppSettingsController;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.LoginController;
import com.zentarix.client.ui.OverlayTutorialController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import ru.obratec.camera.R;

/** Log in (form, demo, cached), session recovery, the camera list and its drawer, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Fixture {

    /** Logs in; the user taps away the tutorial overlay that the first roster brings. */
    private CamerasListController list() {
        CamerasListController list = login(LOGIN, PASSWORD);
        // The overlay only arrives after the first roster, so this waits for it before pressing
        // Back; Back pressed on the list itself would leave the app.
        assertTrue(host.runUntil(() -> host.top() instanceof OverlayTutorialController, 10000));
        host.back();
        assertSame(list, host.top());
        return list;
    }

    /** Waits for a screen of the type, tapping away a tutorial overlay over it. */
    private boolean reached(Class<?> type) {
        return host.runUntil(() -> {
            // Each poll dismisses any tutorial overlay before testing the type, so a screen
            // covered by the overlay still counts as reached within the 5 second limit.
            if (host.top() instanceof OverlayTutorialController)
                host.back();
            return type.isInstance(host.top());
        }, 5000);
    }

    private static String text(View item) {
        // Joins the view's texts with "|" so a whole row compares as one string, e.g.
        // "HOME|Nursery|unpaid|Garden|disconnected, unpaid".
        return String.join("|", texts(item));
    }

    private static Bitmap preview(CamerasListController list, String tag) {
        // Previews are looked up by view tag such as "s101/0"; null means the image holds no
        // bitmap yet, which the first test polls for.
        ImageView img = list.getWindow().getDecorView().findViewWithTag(tag).findViewById(R.id.imgPreview);
        return img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) img.getDrawable()).getBitmap() : null;
    }

    /** The blue of a preview's corner pixel. */
    private static int blue(CamerasListController list, String tag) {
        // getPixel returns packed ARGB, so masking with 0xff keeps blue in 0..255; a pixel of
        // 0xFF2040C8 gives 200.
        return preview(list, tag).getPixel(4, 4) & 0xff;
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest recorded dialog may already be dismissed, so only a showing one is returned
        // and null means none is up.
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * NATIVE graphics mode makes bitmaps hold real drawn pixels, which the blue checks below read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loginShowsTheRosterWithPreviewsUnpaidDimmed() {
        // Set before login so the first roster carries it; s101 is left unpaid.
        server.setCameraPaid("s102", "0", true);
        CamerasListController list = list();
        // Waits for both preview requests and both bitmaps, since reading a pixel of a null
        // preview would throw.
        assertTrue(host.runUntil(() -> count("GET /preview/live") == 2 && preview(list, "s101/0") != null
                && preview(list, "s102/0") != null, 10000));
        View screen = list.getWindow().getDecorView();
        assertEquals("HOME|Nursery|unpaid|Garden|disconnected, unpaid", text(screen.findViewWithTag("s101")));
        // The s102 row is matched only by prefix; the message argument prints its actual text on
        // failure.
        assertTrue(text(screen.findViewWithTag("s102")), text(screen.findViewWithTag("s102")).startsWith("OFFICE|Live|Entrance|"));
        // the paid camera shows its preview (the stand-in's blue), an unpaid one the dimmed overlay
        assertTrue(blue(list, "s102/0") > 130);
        // The gap between 110 and 130 separates the two cases without relying on exact colours.
        assertTrue(blue(list, "s101/0") < 110);
    }

    @Test
    public void wrongPasswordShowsTheAppsErrorAndAnEmptyFieldSendsNothing() {
        LoginController screen = (LoginController) startApp();
        View password = screen.findViewById(R.id.edtPasswd);
        type(screen.findViewById(R.id.edtLogin), LOGIN);
        // With the password empty the button is disabled and Enter on the password field must send
        // nothing either, so the request list stays empty after 500 ms.
        assertFalse(screen.findViewById(R.id.btnLogin).isEnabled());
        find(password, EditText.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.run(500);
        assertEquals(List.of(), server.requests());

        typeAndLogin(LOGIN, "wrong");
        assertTrue(host.runUntil(() -> dialog() != null, 10000));
        // The error dialog appears over the login screen itself, and the failed attempt made
        // exactly one request.
        assertSame(screen, host.top());
        assertEquals(screen.getString(R.string.errTitleAuth) + ": " + screen.getString(R.string.errMsgAuth),
                shadowOf(dialog()).getTitle() + ": " + shadowOf(dialog()).getMessage());
        assertEquals(List.of("POST /public/sessions"), server.requests());
    }

    @Test
    public void demoAccountLogsInAsDemo() {
        String demo = RuntimeEnvironment.getApplication().getString(R.string.demoLogin);
        CamerasListController list = login(demo, RuntimeEnvironment.getApplication().getString(R.string.demoPassword));
        assertTrue(host.runUntil(() -> count("GET /preview/live") == 2, 10000));
        assertTrue(ZentaRixApplication.isDemo());
        assertEquals(list.getString(R.string.vCameras_txtDemo), list.getSupportActionBar().getSubtitle());
        assertTrue(texts(list.getWindow().getDecorView()).containsAll(List.of(
                list.getString(R.string.vCameras_txtDemoMonitors).toUpperCase(), "Living room", "Porch")));
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_add_camera).isVisible());
        assertTrue(menu.findItem(R.id.action_logout).isVisible());
        // The demo login registers no push id for the demo account.
        assertEquals(List.of(), server.pushRegistrations(demo));
        assertSame(list, host.top()); // no tutorial overlay in demo
    }

    @Test
    public void cachedCredentialsLogInWithoutTheForm() {
        list();
        host.back(); // Back on the list leaves the app
        assertTrue(host.runUntil(() -> host.top() == null, 5000));
        // an update of the app: the camera list registers for push again
        RuntimeEnvironment.getApplication().getSharedPreferences("appInformation", 0).edit().putString("version", "0").commit();
        host.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(host.runUntil(() -> host.top() instanceof CamerasListController && count("GET /public/roster") == 2, 10000));
        // Only one session POST in total: the relaunch reuses the cached session, and the roster
        // query carries that same sessionId.
        assertEquals(1, count("POST /public/sessions"));
        assertEquals(ZentaRixApplication.sessionId(), server.lastQuery("GET /public/roster").replace("sessionId=", ""));
        assertTrue(host.runUntil(() -> count("PUT /public/user/devices/mobile") == 2, 5000));
        // The server holds a single registration, equal to the id GCMRegistrar reports for the
        // current activity.
        assertEquals(List.of(GCMRegistrar.getRegistrationId(host.top())), server.pushRegistrations(LOGIN));
    }

    @Test
    public void droppedSessionIsRenewedWithTheCachedCredentials() {
        CamerasListController list = list();
        String old = ZentaRixApplication.sessionId();
        // With sessions dropped the pulled roster request fails, so the app must log in again with
        // the cached credentials and fetch again. That gives 2 session POSTs (initial and renewal)
        // and 3 rosters (initial, failed, retried).
        server.dropSessions();
        pull(list);
        assertTrue(host.runUntil(() -> count("POST /public/sessions") == 2 && count("GET /public/roster") == 3
                && host.top() == list, 15000));
        String renewed = server.lastQuery("GET /public/roster").replace("sessionId=", "");
        assertFalse(renewed.equals(old));
        assertEquals(renewed, ZentaRixApplication.sessionId());
        assertTrue(texts(list.getWindow().getDecorView()).contains("Entrance"));
    }

    @Test
    public void pullRefreshesTheRosterAndTheDrawerOpensItsScreens() {
        CamerasListController list = list();
        // Counted before the pull so the wait checks for exactly one extra roster fetch.
        int rosters = count("GET /public/roster");
        pull(list);
        assertTrue(host.runUntil(() -> count("GET /public/roster") == rosters + 1, 5000));

        DrawerLayout drawer = (DrawerLayout) list.findViewById(R.id.loutNavigationDrawer);
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // the action bar's drawer button
        // A 1x1 canvas is enough: drawing only has to advance the drawer's slide frames, not
        // produce a picture.
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) { // the display redraws while the drawer slides in
            host.run(50);
            list.getWindow().getDecorView().draw(screen);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView items = (ListView) list.findViewById(R.id.slidingMenu);
        assertEquals(List.of("Cameras", "Events", "Settings", "Sign out"), texts(items));
        // Positions follow the items above: 0 Cameras keeps the same list, 1 Events, 2 Settings, 3
        // Sign out.
        drawer(list, 0);
        assertSame(list, host.top());
        drawer(list, 1);
        assertTrue(reached(AllEventsListController.class));
        host.back();
        assertTrue(reached(CamerasListController.class));
        drawer(list, 2);
        assertTrue(reached(AppSettingsController.class));
        // Settings receives the current session id as an intent extra.
        assertEquals(ZentaRixApplication.sessionId(), host.top().getIntent().getStringExtra("sessionId"));
    }

    @Test
    public void logOutUnregistersThePushIdEndsTheSessionAndReturnsToLogin() {
        CamerasListController list = list();
        // Waits for the push registration so the log-out has one to remove.
        assertTrue(host.runUntil(() -> server.pushRegistrations(LOGIN).size() == 1, 5000));
        String session = ZentaRixApplication.sessionId();
        drawer(list, 3);
        // Sign out first asks for confirmation; the positive button proceeds.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginController
                && server.requests().contains("DELETE /public/sessions/" + session), 10000));
        assertEquals(List.of(), server.pushRegistrations(LOGIN));
        assertTrue(server.requests().contains("DELETE /public/user/devices/mobile"));
        // The login screen shows the remembered login in its field.
        assertEquals(List.of(LOGIN, "Sign in", "Sign in"), texts(host.top().getWindow().getDecorView()));
    }
}
