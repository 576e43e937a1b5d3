/*
 * Robolectric tests that drive the app from login through the events list, the player and the
 * archive promo screen against the test server the fixture starts, and that feed GCM broadcasts to
 * the app's receiver to check notifications and the drawer's unread counter. The helpers chain:
 * cameraList logs in and waits for the camera row tagged "s101/0", openEvents taps the drawer's
 * second item, and screen waits through until. until backs out of any overlay tutorial while it
 * polls. Each test first clears the push counters held in static state in GCMIntentService.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.services.gcm.GCMIntentService;
import com.zentarix.client.ui.AllEventsListController;
import com.zentarix.client.ui.AppSettingsController;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.CloudArchivePromoController;
import com.zentarix.client.ui.LoginController;
import com.zentarix.client.ui.OverlayTutorialController;
import com.zentarix.client.ui.PlayerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import ru.obratec.camera.R;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends Fixture {

    @Before
    public void newProcess() {
        GCMIntentService.clearNotificationCounters(); // static: a test before may have left some
    }

    /** Runs the app until the condition holds, closing the overlay tutorials as a user does. */
    void until(BooleanSupplier condition) {
        // The message joins the top screen and every request the server got, so a timeout shows
        // where the app stopped; the budget is 10000 for host.runUntil.
        assertTrue("" + host.top() + server.requests(), host.runUntil(() -> {
            // The check runs on each poll, so a tutorial that appears at any point is closed
            // before the condition is tested on the screen beneath it.
            if (host.top() instanceof OverlayTutorialController)
                host.back();
            return condition.getAsBoolean();
        }, 10000));
    }

    <T extends Activity> T screen(Class<T> type) {
        until(() -> type.isInstance(host.top()));
        // until returns only once the top screen is of the type, so the cast matches what the wait
        // saw.
        return type.cast(host.top());
    }

    /** Logs in and waits for the cameras to show (the roster is then the app's). */
    Activity cameraList() {
        Activity list = login(LOGIN, PASSWORD);
        // The row's tag joins server id and camera id as "s101/0"; its presence means the roster
        // has loaded and been drawn.
        until(() -> list.getWindow().getDecorView().findViewWithTag("s101/0") != null);
        return list;
    }

    /** From the camera list, the drawer's "Events" item. */
    AllEventsListController openEvents() {
        Activity list = cameraList();
        // Drawer positions are Cameras 0, Events 1, Settings 2, Sign out 3.
        drawer(list, 1);
        return screen(AllEventsListController.class);
    }

    @Test
    public void eventsListShowsImagesLoadsMoreAtTheEndAndRetries() throws Exception {
        // Twelve events on s102 camera 0, each 3 h apart: i = 4 gives "-12h". With the data file's
        // events, the account then has the 18 that the paging below counts on.
        for (int i = 1; i <= 12; i++)
            server.addEvent("s102", "0", -3 * i + "h", "motion", "started");
        AllEventsListController events = openEvents();
        ListView rows = (ListView) events.findViewById(R.id.lstEvents);
        // The first page: 15 of the account's 18 events (and the footer), newest first, with images.
        until(() -> rows.getCount() == 16 && rows.getChildAt(0).findViewById(R.id.imgImage).isShown());
        View first = rows.getChildAt(0);
        assertEquals("Nursery (Home)", ((TextView) first.findViewById(R.id.txtCamera)).getText().toString());
        assertEquals(events.getString(R.string.txtEventMotionStarted), ((TextView) first.findViewById(R.id.txtEvent)).getText().toString());
        // Seeing an image request proves the rows load their pictures from the server and not only
        // their text.
        assertTrue(server.requests().toString(), server.requests().contains("GET /events/5.jpg"));

        // At the end of the list the next page is asked for; while the server is away it fails.
        server.stop();
        // Row 15 is the footer that follows the first 15 events; scrolling to it asks for the next
        // page while the server is down.
        rows.setSelection(15);
        View retry = events.findViewById(R.id.footer_retry);
        // The retry view shows only after that request has failed.
        until(retry::isShown);
        // Back again, a tap on the footer loads the rest.
        server.restart();
        ((View) retry.getParent()).performClick();
        // All 18 events plus the footer row.
        until(() -> rows.getCount() == 19);
    }

    @Test
    public void theEventsButtonOfThePlayerListsThatCamerasEvents() {
        // The camera is marked paid before login so the roster the app loads already carries it.
        server.setCameraPaid("s101", "0", true);
        Activity list = cameraList();
        list.getWindow().getDecorView().findViewWithTag("s101/0").performClick();
        screen(PlayerController.class).findViewById(R.id.btnAlerts).performClick();
        AllEventsListController events = screen(AllEventsListController.class);
        ListView rows = (ListView) events.findViewById(R.id.lstEvents);
        // Nursery's four events (not the Garden's of the same server), and the footer.
        until(() -> rows.getCount() == 5);
        // Each event row keeps its CameraEvent as the view tag, which is how these tests read what
        // a row shows.
        CameraEvent first = (CameraEvent) rows.getChildAt(0).getTag();
        assertEquals("s101 0", first.serverId() + " " + first.cameraId());
        // The subtitle names only the camera, where the all-events rows show "camera (server)".
        assertEquals("Nursery", events.getSupportActionBar().getSubtitle());
    }

    @Test
    public void anEventOfACameraWithArchiveOpensThePlayerInTheArchiveAtItsTime() {
        server.setCameraPaid("s101", "0", true);
        ListView rows = (ListView) openEvents().findViewById(R.id.lstEvents);
        until(() -> rows.getChildCount() > 1);
        // Scrolling first is needed because the ListView only has child views for the rows on
        // screen.
        rows.setSelection(5); // Nursery's motion 2 hours ago, when it recorded
        // The list gets time to lay out the scrolled rows.
        host.run(200);
        // Children are indexed from the first visible row: with the first visible at 3, position 5
        // is child 2.
        View row = rows.getChildAt(5 - rows.getFirstVisiblePosition());
        CameraEvent event = (CameraEvent) row.getTag();
        row.performClick();
        PlayerController player = screen(PlayerController.class);
        // The player receives the event time in milliseconds as its "time" extra.
        assertEquals(event.time(), player.getIntent().getLongExtra("time", 0));
        until(() -> server.requests().contains("GET /flv/archive"));
        // The archive request carries that time in seconds: 1700000000000 ms becomes
        // startTime=1700000000.
        assertTrue(server.lastQuery("GET /flv/archive"), server.lastQuery("GET /flv/archive").contains("startTime=" + event.time() / 1000));
    }

    @Test
    public void theArchiveStreamEndsWithItsRecordingAndTheNextRecordPlays() {
        server.setCameraPaid("s101", "0", true);
        // Truncating to whole seconds keeps every later division by 1000 exact, so the expected
        // startTime strings match.
        long now = System.currentTimeMillis() / 1000 * 1000;
        server.addRecording("s101", "0", now - 120000, 1);
        server.addRecording("s101", "0", now - 40000, 1);
        // The time goes in as absolute seconds here, rather than a relative form such as "-1m".
        server.addEvent("s101", "0", "" + (now - 63000) / 1000, "motion", "started"); // 3 s before the first ends
        ListView rows = (ListView) openEvents().findViewById(R.id.lstEvents);
        until(() -> rows.getChildCount() > 1);
        // Child 0 is the newest event, the one just added, since the test expects its time as the
        // first archive start.
        rows.getChildAt(0).performClick();
        PlayerController player = screen(PlayerController.class);
        until(() -> server.requests().contains("GET /flv/archive"));
        assertTrue(server.lastQuery("GET /flv/archive").contains("startTime=" + (now - 63000) / 1000));
        // When the first recording ends, the player asks for the archive again from the start of
        // the next one.
        until(() -> server.lastQuery("GET /flv/archive").contains("startTime=" + (now - 40000) / 1000));
        // The player stays on top through that switch and is not closed.
        assertEquals(PlayerController.class, host.top().getClass());
    }

    @Test
    public void anEventOfACameraWithoutArchiveShowsItsImageSavesItAndGoesLive() {
        server.setCameraPaid("s101", "0", true);
        // Paid but without archive: tapping an event has to take the promo path instead of the
        // player.
        server.setCameraArchive("s101", "0", false);
        ListView rows = (ListView) openEvents().findViewById(R.id.lstEvents);
        until(() -> rows.getChildCount() > 1);
        rows.getChildAt(0).performClick(); // Nursery's motion 20 minutes ago
        // Without an archive, the promo screen opens instead of the player.
        CloudArchivePromoController promo = screen(CloudArchivePromoController.class);
        ImageView image = (ImageView) promo.findViewById(R.id.preview_img);
        // The drawable is set only once the event image has been fetched.
        until(() -> image.isShown() && image.getDrawable() != null);
        assertEquals("Nursery (Home)", promo.getSupportActionBar().getSubtitle());

        // Share, then the menu's item: the image is saved as a snapshot.
        promo.onOptionsItemSelected(shadowOf(promo).getOptionsMenu().findItem(R.id.action_share));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.textShare).performClick();
        // The same popup holds the status line that reports the save.
        TextView saved = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.snapshotText);
        until(() -> promo.getString(R.string.vPlayer_snapshotSavedSuccessfully).equals(saved.getText().toString()));
        // The snapshot lands in "Video Snapshots" under the public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Video Snapshots");
        assertEquals(1, dir.listFiles().length);
        assertTrue(dir.listFiles()[0].length() > 0);

        // Going live from the promo opens the player with no time.
        promo.findViewById(R.id.go_live_button).performClick();
        PlayerController player = screen(PlayerController.class);
        // A "time" of 0, the same as the extra's absence, means live.
        assertEquals(0, player.getIntent().getLongExtra("time", 0));
        until(() -> server.requests().contains("GET /flv/live"));
    }

    @Test
    public void anEventOfACameraThatLeftTheAccountOpensNothing() {
        ListView rows = (ListView) openEvents().findViewById(R.id.lstEvents);
        until(() -> rows.getChildCount() > 2);
        // The camera leaves the app's copy of the s102 server while its event row is still listed.
        ZentaRixApplication.getServer("s102").objectRemove(0); // the Office's only camera, as a roster refresh leaves it
        View office = null;
        // The footer's tag is not a CameraEvent, so the instanceof test skips it; when several
        // rows match, the last one is kept.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getTag() instanceof CameraEvent && "s102".equals(((CameraEvent) rows.getChildAt(i).getTag()).serverId()))
                office = rows.getChildAt(i);
        // If no Office row were visible, office would stay null and the test would fail here.
        office.performClick();
        // The app gets time to open any screen before the check.
        host.run(500);
        assertTrue(host.top() instanceof AllEventsListController);
    }

    /** As the push service does: a GCM intent with its extras (name, value...) to the app's receiver. */
    static void gcm(String action, String... extras) {
        Context app = RuntimeEnvironment.getApplication();
        // The intent is addressed by class name to the GCM library's receiver, with the app's
        // package as its category, as a real push is.
        Intent intent = new Intent(action).setClassName(app, "com.google.android.gcm.GCMBroadcastReceiver").addCategory(app.getPackageName());
        // Extras come as name/value pairs: ("type", "motion", "event", "started") puts type=motion
        // and event=started. An odd count throws at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
    }

    /** The unread count on the drawer's "Events" item, or "" when it is hidden. */
    static String unread(Activity screen) {
        ListView drawer = (ListView) screen.findViewById(R.id.slidingMenu);
        // Child 1 of the drawer is the Events row; its third child, at index 2, is the counter.
        TextView counter = (TextView) ((ViewGroup) drawer.getChildAt(1)).getChildAt(2);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void theCameraListRegistersForPushOnTheServerAndLogOutRemovesIt() {
        Activity list = login(LOGIN, PASSWORD);
        // The push registration reaches the server after login, without any further step from the
        // user.
        until(() -> server.pushRegistrations(LOGIN).size() == 1);
        // The server stores the same ID that the GCM library keeps on the device.
        assertEquals(GCMRegistrar.getRegistrationId(list), server.pushRegistrations(LOGIN).get(0));

        drawer(list, 3); // Sign out, and Yes
        // Sign out asks first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen(LoginController.class);
        // The registration is removed first, then the session.
        until(() -> server.requests().stream().anyMatch(r -> r.startsWith("DELETE /public/sessions/")));
        // When the session delete is seen, the device delete must already be there.
        assertTrue(server.requests().contains("DELETE /public/user/devices/mobile"));
        assertEquals(Collections.emptyList(), server.pushRegistrations(LOGIN));
    }

    @Test
    public void aRegistrationErrorShowsTheAppsMessage() {
        Activity list = login(LOGIN, PASSWORD);
        // A registration intent carrying an "error" extra makes the app show its own text for that
        // error code.
        gcm("com.google.android.c2dm.intent.REGISTRATION", "error", "ACCOUNT_MISSING");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(list.getString(R.string.vEvents_errMsgErrGcmRegisterAccountMissing),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pushAlertsShowNotificationsCountedInTheDrawerAndOpenTheEvents() throws Exception {
        Activity list = login(LOGIN, PASSWORD);
        // addEvent returns the event time in seconds; the list later holds it in milliseconds,
        // hence time * 1000 below.
        long time = server.addEvent("s102", "0", "-1m", "motion", "started");
        gcm("com.google.android.c2dm.intent.RECEIVE", "type", "motion", "event", "started", "time", "" + time,
                "server", "s102", "camera", "0", "server_name", "Office", "camera_name", "Entrance");
        gcm("com.google.android.c2dm.intent.RECEIVE", "type", "sound", "event", "started", "time", "" + time,
                "server", "s101", "camera", "0", "server_name", "Home", "camera_name", "Nursery");
        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two unread in the drawer and two notifications, one for each push.
        until(() -> "2".equals(unread(list)) && shadowOf(nm).size() == 2);
        // Notifications are looked up by their type constant, which serves as the notification id.
        Notification motion = shadowOf(nm).getNotification(GCMIntentService.MOTION_EVENT_TYPE);
        String app = list.getString(R.string.app_name);
        assertEquals(list.getString(R.string.pushMessageMotionStarted, app), shadowOf(motion).getContentTitle());
        // The text joins server and camera names as "Office - Entrance" and gives a count of 1.
        assertEquals(list.getString(R.string.pushMessageEventText, "Office - Entrance", 1), shadowOf(motion).getContentText());
        assertEquals(list.getString(R.string.pushMessageSoundStarted, app),
                shadowOf(shadowOf(nm).getNotification(GCMIntentService.SOUND_EVENT_TYPE)).getContentTitle());

        // The notification's pending intent opens the events list.
        motion.contentIntent.send();
        AllEventsListController events = screen(AllEventsListController.class);
        ListView rows = (ListView) events.findViewById(R.id.lstEvents);
        until(() -> rows.getChildCount() > 1);
        assertEquals(time * 1000, ((CameraEvent) rows.getChildAt(0).getTag()).time());
        // Opening the events clears both the drawer counter and every posted notification.
        assertEquals("", unread(events));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pushesWithNotificationsOffOrOfAnUnknownTypePostNothing() {
        Activity list = login(LOGIN, PASSWORD);
        drawer(list, 2); // Settings: notifications off
        // The switch sits inside the notificationSwitch view, so find digs it out before the tap
        // turns notifications off.
        find(screen(AppSettingsController.class).findViewById(R.id.notificationSwitch), CompoundButton.class).performClick();
        host.back();
        gcm("com.google.android.c2dm.intent.RECEIVE", "type", "sensor-event", "event", "temperature", "time", "1700000000",
                "server", "s101", "camera", "0", "server_name", "Home", "camera_name", "Nursery");
        gcm("com.google.android.c2dm.intent.RECEIVE", "type", "battery", "event", "low", "time", "1700000000",
                "server", "s101", "camera", "0", "server_name", "Home", "camera_name", "Nursery");
        // The temperature alert is counted but not posted; the unknown one is neither.
        until(() -> "1".equals(unread(list)));
        // The extra second gives the second push time to be handled, so the count is checked after
        // both pushes.
        host.run(1000);
        assertEquals("1", unread(list));
        assertEquals(0, shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
