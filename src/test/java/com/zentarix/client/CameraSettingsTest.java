/*
 * Walks a signed-in user from the camera list through the player into a camera's settings screens
 * and their sub-screens. Each test changes settings and checks the value the test server stored,
 * read with server.setting by server id, camera id and key. openPlayer logs in, clears the list's
 * tutorial and opens one camera, and openSettings then taps the player's settings button. toggle,
 * flip, touch and drag act on widgets, while saveBackTo or save press a menu action and wait for
 * the expected screen. Waits use host.runUntil, bounded by WAIT simulated ms. Calling
 * server.setCameraPaid first decides which rows the settings screen shows.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentarix.client.model.IrLedSettings;
import com.zentarix.client.model.Schedule.ScheduleDay;
import com.zentarix.client.ui.AlertNotificationsSettingsController;
import com.zentarix.client.ui.CameraSettingsController;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.IrLedSettingsController;
import com.zentarix.client.ui.MotionAreaController;
import com.zentarix.client.ui.MotionSettingsController;
import com.zentarix.client.ui.OverlayTutorialController;
import com.zentarix.client.ui.PlayerController;
import com.zentarix.client.ui.PopupCameraSettingsController;
import com.zentarix.client.ui.RenameCameraController;
import com.zentarix.client.ui.ScheduleController;
import com.zentarix.client.ui.ScheduleDaysSpinner;
import com.zentarix.client.ui.ScheduleSettingsController;
import com.zentarix.client.ui.RotationSettingsController;
import com.zentarix.client.ui.SharingController;
import com.zentarix.client.ui.SoftwareUpdatesController;
import com.zentarix.client.ui.SoundDetectorSettingsController;
import com.zentarix.client.ui.TemperatureSettingsController;
import com.zentarix.client.utility.WebResources;
import com.zentarix.client.widget.PullToRefreshLinearLayout;
import com.zentarix.client.widget.RangeSeekBar;
import com.zentarix.client.widget.SettingsItem;
import com.zentarix.client.widget.SettingsToggleItem;

import de.ankri.views.Switch;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import ru.obratec.camera.R;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends Fixture {

    /** Simulated ms a step may take: a request to the stand-in and its screens. */
    static final long WAIT = 10000;

    PlayerController openPlayer(String serverId, String cameraId) {
        return openPlayer(LOGIN, PASSWORD, serverId, cameraId);
    }

    /** Logs in and opens the camera from the list. */
    PlayerController openPlayer(String login, String password, String serverId, String cameraId) {
        Activity list = login(login, password);
        // The list's tutorial comes over it once the roster is in; a touch closes it.
        await(OverlayTutorialController.class).onTouchEvent(null);
        // The list fills once the roster arrives. The row is found by its tag, so the wait ends
        // only when that camera's row exists and the list is on top again.
        assertTrue(host.runUntil(() -> host.top() == list && item(list, serverId, cameraId) != null, WAIT));
        PullToRefreshLinearLayout.resetItemClickLocked(); // a static an earlier test's pull leaves set
        item(list, serverId, cameraId).performClick();
        return await(PlayerController.class);
    }

    /** ... and taps the player's settings button. */
    Activity openSettings(String serverId, String cameraId) {
        return openSettings(LOGIN, PASSWORD, serverId, cameraId);
    }

    Activity openSettings(String login, String password, String serverId, String cameraId) {
        openPlayer(login, password, serverId, cameraId).findViewById(R.id.btnTopSettings).performClick();
        return await(CameraSettingsController.class);
    }

    static View item(Activity list, String serverId, String cameraId) {
        // Rows are tagged "serverId/cameraId", for example "s101/0". findViewWithTag returns null
        // while the row is missing, and the waits rely on that.
        return list.getWindow().getDecorView().findViewWithTag(serverId + "/" + cameraId);
    }

    /** Presses a button of the dialog on screen. */
    void dialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // The work the button click posts is run here, before the caller checks the next screen.
        host.run(0);
    }

    /**
     * A name of only spaces is not sent, since only one name request is counted in the end, and "
     * Nursery 2 " is stored trimmed. After going back to the list, a pull refreshes it so the
     * row's title shows the new name.
     */
    @Test
    public void renameSavesTheNameAndRefusesAnEmptyOne() {
        server.setCameraPaid("s101", "0", true);
        openSettings("s101", "0").findViewById(R.id.itemRename).performClick();
        type(await(RenameCameraController.class).findViewById(R.id.cameraNameText), "  ");
        menu(R.id.action_save);
        await(CameraSettingsController.class).findViewById(R.id.itemRename).performClick();
        type(await(RenameCameraController.class).findViewById(R.id.cameraNameText), " Nursery 2 ");
        menu(R.id.action_save);
        assertTrue(host.runUntil(() -> "Nursery 2".equals(server.setting("s101", "0", "name")), WAIT));
        assertEquals(1, server.requests().stream().filter(r -> r.equals("POST /public/roster/s101/0/name")).count());
        await(CameraSettingsController.class); // the rename's progress screen ignores back
        host.back();
        await(PlayerController.class);
        host.back();
        Activity list = await(CamerasListController.class);
        pull(list);
        assertTrue(host.runUntil(() -> ((TextView) item(list, "s101", "0").findViewById(R.id.txtTitle)).getText().toString().equals("Nursery 2"), WAIT));
    }

    /**
     * These rows show on a paid camera and stay hidden on an unpaid one. Both tests check every
     * entry and name a failing row by its resource entry name.
     */
    static final int[] PAID_ROWS = { R.id.itemUpdates, R.id.itemIrLed, R.id.itemShare, R.id.itemRotation,
            R.id.itemStreamInBkg, R.id.itemMotion, R.id.itemSound, R.id.itemTemperature, R.id.videoQuality };

    static String alt(Activity screen, int item) {
        // Reads the secondary text view inside a settings row, where the row shows its current
        // state, such as "On" or "Off".
        return ((TextView) screen.findViewById(item).findViewById(R.id.altText)).getText().toString();
    }

    /**
     * The detector rows fill in after their background loads, so the wait checks all three states
     * together before the visibility checks. A paid camera hides the set-up item, and the alerts
     * group stays hidden.
     */
    @Test
    public void paidOwnedCameraShowsEveryRowWithTheDetectorStates() {
        server.setCameraPaid("s101", "0", true);
        Activity settings = openSettings("s101", "0");
        // each detector row loads its state in the background
        assertTrue(host.runUntil(() -> alt(settings, R.id.itemMotion).equals("On") && alt(settings, R.id.itemSound).equals("Off")
                && alt(settings, R.id.itemTemperature).equals("Off"), WAIT));
        for (int row : PAID_ROWS)
            assertTrue(settings.getResources().getResourceEntryName(row), settings.findViewById(row).isShown());
        assertFalse(settings.findViewById(R.id.setUp).isShown());
        assertFalse(settings.findViewById(R.id.alertsGroupLayout).isShown());
    }

    @Test
    public void unpaidCameraOffersItsOwnerTheSetUpItemThatOpensThePayPage() {
        // Without setCameraPaid, the owner sees rename and delete but none of the paid rows, plus
        // a set-up hint. Set-up opens the pay URL outside the app, which host.startedElsewhere
        // catches as an ACTION_VIEW intent.
        Activity settings = openSettings("s101", "0");
        assertTrue(settings.findViewById(R.id.itemRename).isShown() && settings.findViewById(R.id.itemDelete).isShown());
        for (int row : PAID_ROWS)
            assertFalse(settings.getResources().getResourceEntryName(row), settings.findViewById(row).isShown());
        assertTrue(settings.findViewById(R.id.setUpHint).isShown());
        settings.findViewById(R.id.setUp).performClick();
        Intent page = host.startedElsewhere(Intent.ACTION_VIEW);
        assertEquals(WebResources.getPayUrl(settings), page.getDataString());
    }

    @Test
    public void cameraInactiveForAnotherReasonOpensTheTariffPage() {
        // A camera of another account, inactive for a tariff reason, opens the tariff URL built
        // from "camera-configure" and that camera's ids instead of the pay page.
        Activity settings = openSettings("dave@example.com", "dave123", "s301", "1"); // inactive: tariff
        settings.findViewById(R.id.setUp).performClick();
        assertEquals(WebResources.getTariffUrl(settings, "camera-configure", "s301", "1"),
                host.startedElsewhere(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void deletingTheOnlyCameraRemovesItsServerFromTheAccountAndTheList() {
        // Camera 0 is the only camera on s102, so confirming the delete removes s102's own name
        // from the server while s101 keeps "Home". The list then shows s101's row and no s102 row.
        server.setCameraPaid("s102", "0", true);
        openSettings("s102", "0").findViewById(R.id.itemDelete).performClick();
        dialog(AlertDialog.BUTTON_POSITIVE);
        Activity list = await(CamerasListController.class);
        assertTrue(host.runUntil(() -> item(list, "s101", "0") != null && item(list, "s102", "0") == null, WAIT));
        assertEquals(null, server.setting("s102", null, "name"));
        assertEquals("Home", server.setting("s101", null, "name"));
    }

    @Test
    public void firmwareScreenShowsTheNewVersionAndStartsTheUpdate() {
        // The update screen shows the new 2.2.0 next to the current 2.1.0. Confirming starts the
        // update, the started message arrives in a new dialog, and the server records 2.2.0.
        // Dismissing that dialog returns to the camera list.
        server.setCameraPaid("s101", "0", true);
        openSettings("s101", "0").findViewById(R.id.itemUpdates).performClick();
        Activity updates = await(SoftwareUpdatesController.class);
        assertTrue(text(updates, R.id.txtNewVersion), text(updates, R.id.txtNewVersion).contains("2.2.0"));
        assertTrue(text(updates, R.id.txtCurrentVersion).contains("2.1.0"));
        updates.findViewById(R.id.btnUpdate).performClick();
        dialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(updates.getString(R.string.vUpdates_msgStarted)), WAIT));
        assertEquals("2.2.0", server.setting("s101", null, "version"));
        dialog(AlertDialog.BUTTON_NEGATIVE);
        await(CamerasListController.class);
    }

    @Test
    public void anOlderFirmwareIsNoUpdateAndTheVersionNamesTheModel() {
        // On s301 the offered firmware is not newer than the installed one, so the screen says it
        // is up to date. The current version line puts the model name ahead of the number.
        server.setCameraPaid("s301", "0", true);
        openSettings("dave@example.com", "dave123", "s301", "0").findViewById(R.id.itemUpdates).performClick();
        Activity updates = await(SoftwareUpdatesController.class);
        assertEquals(updates.getString(R.string.vUpdates_txtServerUpToDate), text(updates, R.id.txtMain));
        assertEquals("Version: Acme C310 3.1.0", text(updates, R.id.txtCurrentVersion));
    }

    /** Taps the n-th state of a multi-state toggle. */
    static void toggle(Activity screen, int id, int n) {
        ((ViewGroup) screen.findViewById(id)).getChildAt(n).performClick();
    }

    /**
     * Index of the selected state of a multi-state toggle, the same index that toggle clicks.
     */
    static int value(Activity screen, int id) {
        return ((MultiStateToggleButton) screen.findViewById(id)).getValue();
    }

    @Test
    public void irLightModeIsSavedAndReadBack() {
        // The mode toggle opens at index 2, auto. Choosing index 1 stores "on", and reopening the
        // screen shows index 1 again.
        server.setCameraPaid("s101", "0", true);
        Activity settings = openSettings("s101", "0");
        settings.findViewById(R.id.itemIrLed).performClick();
        Activity ir = await(IrLedSettingsController.class);
        assertEquals(2, value(ir, R.id.multiButtonIrMode)); // auto
        toggle(ir, R.id.multiButtonIrMode, 1);
        saveBackTo(settings);
        assertEquals("on", server.setting("s101", "0", "ir_led"));
        settings.findViewById(R.id.itemIrLed).performClick();
        assertEquals(1, value(await(IrLedSettingsController.class), R.id.multiButtonIrMode));
    }

    /** Taps the switch of a settings toggle row. */
    static void flip(Activity screen, int row) {
        // The Switch is looked up inside the row, so the click goes to the same widget a user
        // taps.
        find(screen.findViewById(row), Switch.class).performClick();
    }

    @Test
    public void sharingAddsAUserWithTheChosenRightsRefusesABadEmailAndRemovesTheShare() {
        // The monitor button shows the new-user form. An address with no dot leaves Add disabled,
        // and clicking it still sends no share request after 500 ms. An unknown account is named
        // in a not-found alert. With archive flipped on, the share is stored as "live,archive",
        // the user appears as a row and the form goes away. Removing the user and confirming
        // deletes the share and shows the empty view.
        server.setCameraPaid("s101", "0", true);
        openSettings("s101", "0").findViewById(R.id.itemShare).performClick();
        Activity sharing = await(SharingController.class);
        sharing.findViewById(R.id.shareMonitorButton).performClick();
        assertTrue(texts(sharing.getWindow().getDecorView()).contains(str(R.string.lay_new_user)));
        type(sharing.findViewById(R.id.editEmail), "bob@example");
        assertFalse(sharing.findViewById(R.id.btnAddNewUser).isEnabled());
        sharing.findViewById(R.id.btnAddNewUser).performClick();
        host.run(500);
        assertFalse(server.requests().contains("POST /public/roster/share"));
        type(sharing.findViewById(R.id.editEmail), "nobody@example.com"); // no such account
        ShadowAlertDialog.reset(); // the player's firmware offer
        sharing.findViewById(R.id.btnAddNewUser).performClick();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, WAIT));
        assertEquals("nobody@example.com " + sharing.getString(R.string.vSharing_txtAddUserNotFound),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dialog(AlertDialog.BUTTON_NEGATIVE);
        type(sharing.findViewById(R.id.editEmail), "bob@example.com");
        flip(sharing, R.id.itemPermissionArchiveAdd);
        sharing.findViewById(R.id.btnAddNewUser).performClick();
        assertTrue(host.runUntil(() -> "live,archive".equals(server.setting("s101", "0", "share:bob@example.com")), WAIT));
        ViewGroup users = sharing.findViewById(R.id.loutList);
        assertTrue(host.runUntil(() -> host.top() == sharing && find(users, SettingsItem.class) != null, WAIT));
        assertEquals("bob@example.com", find(users, SettingsItem.class).getText());
        assertFalse(texts(sharing.getWindow().getDecorView()).contains(str(R.string.lay_new_user)));
        find(users, SettingsItem.class).performClick();
        sharing.findViewById(R.id.btnRemoveUser).performClick();
        dialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> server.setting("s101", "0", "share:bob@example.com") == null, WAIT));
        assertTrue(host.runUntil(() -> host.top() == sharing && sharing.findViewById(R.id.scrollEmpty).isShown(), WAIT));
    }

    @Test
    public void rotationIsSavedAndShownNextTime() {
        // The angle toggle starts at index 0. Index 1 is stored as "180" and shown again the next
        // time the screen opens.
        server.setCameraPaid("s101", "0", true);
        Activity settings = openSettings("s101", "0");
        settings.findViewById(R.id.itemRotation).performClick();
        Activity rotation = await(RotationSettingsController.class);
        assertEquals(0, value(rotation, R.id.multiButtonAngle));
        toggle(rotation, R.id.multiButtonAngle, 1);
        saveBackTo(settings);
        assertEquals("180", server.setting("s101", "0", "rotation"));
        settings.findViewById(R.id.itemRotation).performClick();
        assertEquals(1, value(await(RotationSettingsController.class), R.id.multiButtonAngle));
    }

    /** Waits for the screen; the first time, its tutorial comes over it and a touch closes it. */
    <T extends Activity> T awaitPastTutorial(Class<T> screen) {
        // The overlay's own onTouchEvent is called with null, which closes it without building a
        // MotionEvent.
        await(OverlayTutorialController.class).onTouchEvent(null);
        return await(screen);
    }

    /** Drags a finger across a view, from one point to another, in view coordinates. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        // Three points, start, middle and end, so the view gets one move halfway before the last
        // one. The events are stamped 0, 10, 20 and 40 ms, all with a down time of 0.
        float[][] path = { { x0, y0 }, { (x0 + x1) / 2, (y0 + y1) / 2 }, { x1, y1 } };
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i < path.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, path[i][0], path[i][1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void motionAreaSensitivityAndOffAreSaved() {
        // The drag starts one pixel inside the view's bottom-right corner and ends just past its
        // middle, so the saved area is half each way: 6 of 12 cells wide and 4 of 8 high. After
        // saving, the motion screen calls the area partial. Sensitivity index 2 is stored as
        // "high", and turnOffAgain expects index 2 to be kept.
        server.setCameraPaid("s101", "0", true);
        Activity settings = openSettings("s101", "0");
        assertTrue(host.runUntil(() -> alt(settings, R.id.itemMotion).equals("On"), WAIT));
        settings.findViewById(R.id.itemMotion).performClick();
        Activity motion = awaitPastTutorial(MotionSettingsController.class);
        motion.findViewById(R.id.btnSelectArea).performClick();
        View area = await(MotionAreaController.class).findViewById(R.id.selectionWidget);
        // the full 12x8 area: its bottom-right corner dragged to the middle
        drag(area, area.getWidth() - 1, area.getHeight() - 1, area.getWidth() / 2 + 1, area.getHeight() / 2 + 1);
        menu(R.id.action_save);
        assertTrue(host.runUntil(() -> "6".equals(server.setting("s101", "0", "motion.width")), WAIT));
        assertEquals("4", server.setting("s101", "0", "motion.height"));
        assertTrue(host.runUntil(() -> host.top() == motion, WAIT));
        assertEquals(motion.getString(R.string.vMotionSettings_txtDetectionAreaPartial), text(motion, R.id.txtDetectionArea));
        toggle(motion, R.id.multiButtonSensitivity, 2);
        saveBackTo(settings);
        assertEquals("high", server.setting("s101", "0", "motion.sensitivity"));
        turnOffAgain(settings, R.id.itemMotion, MotionSettingsController.class, 2, "motion");
    }

    @Test
    public void soundDetectionIsTurnedOnWithASensitivityAndOff() {
        // Flipping the detector on brings up this screen's tutorial, which is closed before the
        // sensitivity is set. Index 3 is stored as "4" and the row reads On. turnOffAgain then
        // expects index 3 to be kept.
        server.setCameraPaid("s101", "0", true);
        Activity settings = openSettings("s101", "0");
        assertTrue(host.runUntil(() -> alt(settings, R.id.itemSound).equals("Off"), WAIT));
        settings.findViewById(R.id.itemSound).performClick();
        flip(await(SoundDetectorSettingsController.class), R.id.itemOnOff);
        Activity sound = awaitPastTutorial(SoundDetectorSettingsController.class);
        toggle(sound, R.id.multiButtonSensitivity, 3);
        saveBackTo(settings);
        assertEquals("true", server.setting("s101", "0", "sound.enabled"));
        assertEquals("4", server.setting("s101", "0", "sound.sensitivity"));
        assertEquals("On", alt(settings, R.id.itemSound));
        turnOffAgain(settings, R.id.itemSound, SoundDetectorSettingsController.class, 3, "sound");
    }

    /** Opens the detector again, finds the sensitivity it kept, turns it off and saves. */
    void turnOffAgain(Activity settings, int item, Class<? extends Activity> screen, int sensitivity, String detector) {
        settings.findViewById(item).performClick();
        Activity again = await(screen);
        assertEquals(sensitivity, value(again, R.id.multiButtonSensitivity));
        flip(again, R.id.itemOnOff);
        saveBackTo(settings);
        // The server key is built from the detector name on s101 camera 0, the camera both callers
        // open.
        assertEquals("false", server.setting("s101", "0", detector + ".enabled"));
        assertEquals("Off", alt(settings, item));
    }

    /** Saves the screen on top and waits until the settings are back on top. */
    void saveBackTo(Activity settings) {
        menu(R.id.action_save);
        // host.top() == settings compares instances, so the save must return to the same settings
        // activity, not a new one.
        assertTrue(host.runUntil(() -> host.top() == settings, WAIT));
    }

    /** A finger put down on a view at x, lifted at once. */
    static void touch(View view, float x) {
        // Down and up at the same x and y = 10, stamped 0 and 10 ms, make a tap with no move.
        // RangeSeekBar picks the nearer thumb on the down event and moves it to x at once.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void temperatureRangeIsSavedInCelsiusAndShownInTheChosenScale() {
        server.setCameraPaid("s101", "0", true);
        Activity settings = openSettings("s101", "0");
        assertTrue(host.runUntil(() -> alt(settings, R.id.itemTemperature).equals("Off"), WAIT));
        settings.findViewById(R.id.itemTemperature).performClick();
        flip(await(TemperatureSettingsController.class), R.id.itemOnOff);
        Activity temperature = awaitPastTutorial(TemperatureSettingsController.class);
        RangeSeekBar range = find(temperature.findViewById(R.id.loutRange), RangeSeekBar.class);
        touch(range, 0); // the lower thumb to the left end, 10 °C
        touch(range, range.getWidth() / 2); // the upper thumb to the middle, 20 °C
        toggle(temperature, R.id.multiButtonTempearatureScale, 0); // °F
        saveBackTo(settings);
        assertEquals("10", server.setting("s101", "0", "sensors.lower"));
        assertEquals("20", server.setting("s101", "0", "sensors.upper"));
        assertEquals("On", alt(settings, R.id.itemTemperature));
        settings.findViewById(R.id.itemTemperature).performClick();
        Activity again = await(TemperatureSettingsController.class);
        assertEquals(again.getString(R.string.vTemperatureSettings_txtCurrentRange, "50", "68"),
                find(again.findViewById(R.id.txtSafeTemperatureDescription), TextView.class).getText().toString());
    }

    @Test
    public void backgroundSoundSwitchKeepsThePlayerStreamingWhenTheUserLeaves() {
        // Turning on background streaming, going back to the player and pressing home leaves a
        // notification. The first notification posted must carry the streaming text.
        server.setCameraPaid("s101", "0", true);
        flip(openSettings("s101", "0"), R.id.itemStreamInBkg);
        host.back();
        Activity player = await(PlayerController.class);
        host.home();
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(player.getString(R.string.vSettings_streamInBgNotificationText),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    /** Starts a screen of the hidden alerts group from the settings screen, with its extras. */
    Activity startFromSettings(Activity settings, Class<? extends Activity> screen) {
        // The settings intent's extras are copied, so the started screen gets the same extras it
        // would get from the settings screen.
        settings.startActivity(new Intent(settings, screen).putExtras(settings.getIntent()));
        return await(screen);
    }

    static boolean checked(Activity screen, int row) {
        // The row is cast to SettingsToggleItem, so this works only on toggle rows.
        return ((SettingsToggleItem) screen.findViewById(row)).isChecked();
    }

    @Test
    public void alertChannelsAreSavedPerTypeAndAnOffDetectorIsOfferedFirst() {
        // Both alert rows start checked. Turning motion off stores both its push and email off
        // keys, and turning sound off stores its push key. Turning sound back on while the sound
        // detector itself is off shows the sensor-off dialog instead, and it leaves the row
        // unchecked and the stored key unchanged. That dialog's positive button opens the
        // detector's settings.
        server.setCameraPaid("s101", "0", true);
        Activity alerts = startFromSettings(openSettings("s101", "0"), AlertNotificationsSettingsController.class);
        assertTrue(checked(alerts, R.id.motionCheck) && checked(alerts, R.id.soundCheck));
        flip(alerts, R.id.motionCheck);
        assertTrue(host.runUntil(() -> "true".equals(server.setting("s101", "0", "notify>motion.push.off")), WAIT));
        assertEquals("true", server.setting("s101", "0", "notify>motion.email.off"));
        await(AlertNotificationsSettingsController.class); // past the save's progress screen
        flip(alerts, R.id.soundCheck);
        assertTrue(host.runUntil(() -> "true".equals(server.setting("s101", "0", "notify>sound.push.off")), WAIT));
        await(AlertNotificationsSettingsController.class);
        flip(alerts, R.id.soundCheck); // back on: the sound detector itself is off
        assertTrue(host.runUntil(() -> host.top() == alerts && ShadowAlertDialog.getLatestAlertDialog() != null && str(R.string.vAlert_txtSoundSensorOffTitle)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), WAIT));
        assertFalse(checked(alerts, R.id.soundCheck));
        assertEquals("true", server.setting("s101", "0", "notify>sound.push.off"));
        dialog(AlertDialog.BUTTON_POSITIVE);
        await(SoundDetectorSettingsController.class);
    }

    /** The hidden alerts group's schedule row: what its click runs, on the settings screen. */
    ScheduleSettingsController openSchedule(Activity settings) throws Exception {
        // The method is private, so it is found by name and parameter types and made accessible. A
        // rename or signature change there fails here with NoSuchMethodException.
        Method request = CameraSettingsController.class.getDeclaredMethod("requestScheduleList", String.class, int.class);
        request.setAccessible(true);
        request.invoke(settings, "notifications", 10); // its TRACK_GET_NOTIFICATIONS_SCHEDULE_LIST
        return await(ScheduleSettingsController.class);
    }

    /** Picks a time in the picker that the entry's start or end row opens. */
    void pickTime(Activity entry, int row, int hour, int minute) {
        entry.findViewById(row).performClick();
        // The latest dialog is taken as the picker the row just opened. updateTime sets the time
        // and the positive button confirms it.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** The entry's repeat row: exactly the given days ticked, then back. */
    void pickDays(Activity entry, String... names) {
        entry.findViewById(R.id.repeatSettingsItem).performClick();
        ViewGroup days = (ViewGroup) await(ScheduleDaysSpinner.class).findViewById(R.id.daysMultiSelectorLayout);
        for (boolean tick : new boolean[] { true, false }) // the last ticked day can't be unticked
            for (int i = 0; i < days.getChildCount(); i++) {
                SettingsToggleItem day = (SettingsToggleItem) days.getChildAt(i);
                // A day is clicked only when its tick differs from the pass's target and matches
                // whether it is wanted. The true pass ticks the missing wanted days and the false
                // pass unticks the unwanted ones. Since the wanted days are already ticked by
                // then, none of the unwanted days is ever the last one left.
                if (day.isChecked() != tick && tick == Arrays.asList(names).contains(((ScheduleDay) day.getTag()).name()))
                    day.performClick();
            }
        // Back must return to the same entry screen instance.
        host.back();
        assertEquals(entry, await(ScheduleController.class));
    }

    /** Saves the entry; the list screen gets it and PUTs the schedule. */
    void save(Activity schedule, int action) {
        // PUTs are counted before the action, so the wait needs exactly one more, made with the
        // schedule list on top.
        long puts = server.requests().stream().filter(r -> r.startsWith("PUT")).count();
        menu(action);
        assertTrue(host.runUntil(() -> host.top() == schedule && server.requests().stream().filter(r -> r.startsWith("PUT")).count() == puts + 1, WAIT));
    }

    @Test
    public void notificationScheduleIsEditedAndReadBack() throws Exception {
        server.setCameraPaid("s101", "0", true);
        Activity settings = openSettings("s101", "0");
        Activity schedule = openSchedule(settings);
        flip(schedule, R.id.byTimeCheck);
        schedule.findViewById(R.id.byTimeAddButton).performClick();
        Activity entry = await(ScheduleController.class);
        pickTime(entry, R.id.startTimeItem, 8, 30);
        pickTime(entry, R.id.endTimeItem, 18, 15);
        pickDays(entry, "mon", "wed", "fri");
        save(schedule, R.id.action_add);
        String week = server.setting("s101", "0", "schedule.notifications");
        String muted = "[[0,30600,true],[30600,65700,false],[65700,86400,true]]";
        for (String day : new String[] { "mon", "wed", "fri" })
            assertTrue(week, week.contains("\"" + day + "\":" + muted));
        assertTrue(week, week.contains("\"tue\":[[0,86400,true]]"));

        ViewGroup rows = (ViewGroup) schedule.findViewById(R.id.byTimeScheduleLayout);
        rows.getChildAt(0).performClick(); // only the days change
        pickDays(await(ScheduleController.class), "mon", "fri");
        save(schedule, R.id.action_save);
        week = server.setting("s101", "0", "schedule.notifications");
        assertTrue(week, week.contains("\"wed\":[[0,86400,true]]") && week.contains("\"fri\":" + muted));

        rows.getChildAt(0).performClick(); // only the end changes
        Activity edit = await(ScheduleController.class);
        pickTime(edit, R.id.endTimeItem, 8, 30); // as the start: refused, and the entry stays open
        menu(R.id.action_save);
        // The refused save is given 500 ms, after which the entry must still be on top.
        host.run(500);
        assertEquals(edit, host.top());
        // 17:00 gives 17 × 3600 = 61200, so Monday's middle span now ends there.
        pickTime(edit, R.id.endTimeItem, 17, 0);
        save(schedule, R.id.action_save);
        assertTrue(server.setting("s101", "0", "schedule.notifications").contains("\"mon\":[[0,30600,true],[30600,61200,false],[61200,86400,true]]"));

        host.back();
        ViewGroup read = (ViewGroup) openSchedule(await(CameraSettingsController.class)).findViewById(R.id.byTimeScheduleLayout);
        // The reopened list loads from the server, so waiting for one row shows that the stored
        // schedule is read back. Its texts name Monday and Friday and the 8:30 AM to 5:00 PM span.
        assertTrue(host.runUntil(() -> read.getChildCount() == 1, WAIT));
        assertEquals(List.of("Mon, Fri", "8:30 AM \u2013 5:00 PM"), texts(read.getChildAt(0)));
    }

    /** The player's quick settings popup, with the extras the player gives it (request code 2). */
    Activity openPopup(Activity player, int irState) {
        // The player's own extras go along with the IR state, wrapped in IrLedSettings, and
        // quality 0. The popup's result intent is read later from its shadow.
        player.startActivityForResult(new Intent(player, PopupCameraSettingsController.class).putExtras(player.getIntent())
                .putExtra("reqIrLedSettings", new IrLedSettings(irState)).putExtra("videoQualitySettings", 0), 2);
        return await(PopupCameraSettingsController.class);
    }

    @Test
    public void quickPopupChangesTheQualityAndTheIrLight() {
        server.setCameraPaid("s101", "0", true);
        Activity player = openPlayer("s101", "0");
        Activity popup = openPopup(player, 2);
        assertEquals("Low ", text(popup, R.id.txtVideoQualitySetting));
        assertEquals("Auto ", text(popup, R.id.txtIrLedSetting));
        popup.findViewById(R.id.loutVideoQualityButton).performClick();
        popup.findViewById(R.id.radioVideoQualityState3).performClick();
        popup.findViewById(R.id.btnDone).performClick();
        assertEquals(2, shadowOf(popup).getResultIntent().getIntExtra("videoQualitySettings", -1));
        assertTrue(host.runUntil(() -> host.top() == player, WAIT));
        popup = openPopup(player, 2);
        popup.findViewById(R.id.loutIrLedButton).performClick();
        popup.findViewById(R.id.radioIrLedState2).performClick();
        popup.findViewById(R.id.btnDone).performClick();
        assertTrue(host.runUntil(() -> host.top() == player, WAIT));
        assertEquals("on", server.setting("s101", "0", "ir_led"));
        assertEquals(1, ((IrLedSettings) shadowOf(popup).getResultIntent().getParcelableExtra("reqIrLedSettings")).state());
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        server.setCameraPaid("s101", "0", true);
        Activity settings = openSettings("s101", "0");
        assertTrue(host.runUntil(() -> alt(settings, R.id.itemSound).equals("Off"), WAIT));
        settings.findViewById(R.id.itemSound).performClick();
        flip(await(SoundDetectorSettingsController.class), R.id.itemOnOff);
        Activity sound = awaitPastTutorial(SoundDetectorSettingsController.class);
        host.back();
        assertEquals(sound.getString(R.string.settingsChangedAlert_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dialog(AlertDialog.BUTTON_NEGATIVE); // stay
        assertEquals(sound, host.top());
        host.back();
        dialog(AlertDialog.BUTTON_POSITIVE); // save
        assertTrue(host.runUntil(() -> host.top() == settings, WAIT));
        assertEquals("true", server.setting("s101", "0", "sound.enabled"));
        settings.findViewById(R.id.itemIrLed).performClick();
        await(IrLedSettingsController.class);
        ShadowAlertDialog.reset();
        host.back(); // nothing changed: leaves at once
        assertEquals(settings, host.top());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
