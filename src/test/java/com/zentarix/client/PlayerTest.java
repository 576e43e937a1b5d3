/*
 * Robolectric tests of the camera player and the screens it opens. Each test sets the state of the
 * test `server` first, opens the player through the camera list, acts on its views, and checks
 * what the views show and which requests the server logged. Screens change only through `Host`,
 * which carries out the app's starts and finishes and advances simulated time in 50 ms steps. So
 * every wait is a `runUntil` over simulated milliseconds, and every touch is a series of
 * synthesized `MotionEvent`s.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentarix.client.model.AppSettings;
import com.zentarix.client.ui.AllEventsListController;
import com.zentarix.client.ui.CalendarController;
import com.zentarix.client.ui.CameraSettingsController;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.OverlayTutorialController;
import com.zentarix.client.ui.PlayerController;
import com.zentarix.client.ui.PopupLullabyController;
import com.zentarix.client.ui.PushToTalkController;
import com.zentarix.client.ui.SoftwareUpdatesController;
import com.zentarix.client.ui.VideoQualityAppSettingsController;
import com.zentarix.client.ui.VideoQualityHelper;
import com.zentarix.client.utility.DateTimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import ru.obratec.camera.R;

/**
 * `host`, `server`, `LOGIN`, `PASSWORD` and the helpers `login`, `count`, `str`, `texts`, `find`,
 * `await` and `drawer` are not declared here, so they come from `Fixture`.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends Fixture {

    CamerasListController list() {
        // The default account, waiting for the cell tagged "s101/0".
        return list(LOGIN, PASSWORD, "s101/0");
    }

    /** Logs in, waits for the camera of the tag and closes the first-run tutorial over the camera list. */
    CamerasListController list(String login, String password, String tag) {
        // Cell tags are "serverId/cameraId", the same form `tap` builds, so the wait below ends
        // once the roster has drawn that camera.
        CamerasListController list = login(login, password);
        // runUntil checks after each 50 ms step, so 5000 allows at most 101 steps before the
        // assertion fails.
        assertTrue(host.runUntil(() -> list.getWindow().getDecorView().findViewWithTag(tag) != null, 5000));
        // The tutorial is started over the list, so back finishes it; `Host.back` runs one settle
        // pass, which pops it and resumes the list.
        if (host.top() instanceof OverlayTutorialController)
            host.back();
        return list;
    }

    /** A finger on the camera in the list (through the list's pull-to-refresh layer); gives the player. */
    PlayerController tap(Activity list, String serverId, String cameraId) {
        // Recorded so the wait cannot be met by a player that was already on top; it needs a new
        // PlayerController.
        Activity before = host.top();
        // tapOn dispatches to the root view, so any layer over the cell sees the touch first, as a
        // real finger's would.
        tapOn(list.getWindow().getDecorView().findViewWithTag(serverId + "/" + cameraId));
        assertTrue(host.runUntil(() -> host.top() instanceof PlayerController && host.top() != before, 5000));
        return (PlayerController) host.top();
    }

    PlayerController open(String serverId, String cameraId) {
        return tap(list(), serverId, cameraId);
    }

    /** Video on screen: no loading or error layer, the pause control in place. */
    static BooleanSupplier plays(Activity player) {
        // btnPause is checked with getVisibility, its own flag, not isShown, so the check does not
        // depend on whether the video's buttons are on screen; the two layers must not be shown at
        // all.
        return () -> !player.findViewById(R.id.loutVideoLoader).isShown() && !player.findViewById(R.id.loutVideoError).isShown()
                && player.findViewById(R.id.btnPause).getVisibility() == View.VISIBLE;
    }

    PlayerController openPlaying(String serverId, String cameraId) {
        PlayerController player = open(serverId, cameraId);
        // On timeout the failure message is the list of requests the server received.
        assertTrue(server.requests().toString(), host.runUntil(plays(player), 5000));
        return player;
    }

    static Uri last(String query) {
        // A bare query string gets a "?" so Uri can parse it; "server=s101&camera=0" becomes
        // "?server=s101&camera=0", whose getQueryParameter("camera") is "0".
        return Uri.parse("?" + query);
    }

    static void tapOn(View view) {
        int[] at = new int[2];
        // Window coordinates of the view's top-left, the same frame the root view receives events
        // in.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // Two equal xs give a DOWN and an UP at one point, a tap; a 200x80 view at (100, 300) is
        // tapped at (200, 340).
        touchAt(view.getRootView(), at[1] + view.getHeight() / 2f, x, x);
    }

    /** A finger across the middle of the view: down at the first x, moving through the others, up at the last. */
    static void touch(View view, float... xs) {
        // Coordinates in the view's own frame, at half its height.
        touchAt(view, view.getHeight() / 2f, xs);
    }

    static void touchAt(View view, float y, float... xs) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // With n xs, the first event is DOWN, the last is UP and those between are MOVE; with
            // a single x only a DOWN is sent.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event i is stamped 40 ms after the down time, so (20, 80, 140, 200, 200) is a DOWN
            // at 20, three MOVEs and an UP at 200 after 160 ms.
            MotionEvent e = MotionEvent.obtain(down, down + 40L * i, action, xs[i], y, 0);
            view.dispatchTouchEvent(e);
            // Each obtained event goes back to the pool once dispatched.
            e.recycle();
        }
    }

    @Test
    public void watchLive() {
        // Paid camera, so the player is not locked; compare the next test, where only camera 1 is
        // paid.
        server.setCameraPaid("s101", "0", true);
        PlayerController player = openPlaying("s101", "0");
        // The query of the latest live-stream request.
        Uri url = last(server.lastQuery("GET /flv/live"));
        assertEquals("s101", url.getQueryParameter("server"));
        assertEquals("0", url.getQueryParameter("camera"));
        assertNotNull(url.getQueryParameter("sessionId"));
        assertEquals("1", url.getQueryParameter("q")); // auto: this connection and device get the middle quality
        assertEquals("Live (web)", text(player, R.id.txtLiveStatus));
        player.findViewById(R.id.loutPlayer).performClick(); // a tap on the video shows its buttons
        assertTrue(player.findViewById(R.id.btnPause).isShown());
    }

    @Test
    public void unpaidCameraStaysLockedAndOfflineCameraShowsItsState() {
        // Only camera 1 is paid, so camera 0 must show the lock; camera 1 is then opened to see
        // its offline message instead.
        server.setCameraPaid("s101", "1", true);
        PlayerController player = open("s101", "0");
        assertTrue(host.runUntil(() -> player.findViewById(R.id.loutLock).isShown(), 3000));
        host.back();
        // Back finishes the player; Host pops it and resumes the list, which the new tap starts
        // from.
        assertTrue(host.runUntil(() -> host.top() instanceof CamerasListController, 3000));
        Activity garden = tap(host.top(), "s101", "1");
        assertTrue(host.runUntil(() -> garden.findViewById(R.id.txtVideoMsg).isShown(), 3000));
        assertEquals("The camera is disconnected.", text(garden, R.id.txtVideoMsg));
        assertFalse(garden.findViewById(R.id.loutLock).isShown());
        // Neither the locked nor the offline camera may ask for a live stream.
        assertEquals(0, count("GET /flv/live"));
    }

    @Test
    public void archiveFromTheTimeline() {
        server.setCameraPaid("s101", "0", true);
        long now = System.currentTimeMillis();
        // The midpoint between the day's start and now, so the whole recording lies earlier today.
        long start = (DateTimeHelper.getDayStartMark(now) + now) / 2; // earlier today
        server.addRecording("s101", "0", start, 10);
        PlayerController player = openPlaying("s101", "0");
        View timeline = player.findViewById(R.id.timeline);
        long t = start + 5 * 60000; // five minutes into the recording
        playArchiveAt(player, "s101", t);
        Uri url = last(server.lastQuery("GET /flv/archive"));
        // Within 60 s: the time comes from a pixel on the timeline, so it is only as exact as one
        // pixel's share of the day.
        assertEquals(t / 1000, Long.parseLong(url.getQueryParameter("startTime")), 60);
        assertEquals("1", url.getQueryParameter("speed"));
        assertEquals("Archive", text(player, R.id.txtLiveStatus));
        assertTrue(player.findViewById(R.id.btnLive).isShown());

        ((Spinner) player.findViewById(R.id.spArchSpeed)).setSelection(2);
        // A new speed makes the player ask for the archive again, the second archive request.
        assertTrue(host.runUntil(() -> count("GET /flv/archive") == 2, 3000));
        url = last(server.lastQuery("GET /flv/archive"));
        assertEquals("4", url.getQueryParameter("speed"));
        long from = Long.parseLong(url.getQueryParameter("startTime"));
        // At position 2 the speed is 4, and endTime is 4 * 3600 seconds after startTime.
        assertEquals(from + 4 * 3600, Long.parseLong(url.getQueryParameter("endTime")));

        // three days back nothing was recorded
        for (int day = 1; day <= 3; day++) {
            // Captured before each swipe so the wait needs a request newer than it.
            int asked = count("GET /servers/s101/cameras/0/timeline");
            // A drag to the right, x rising from 20 to 200, which is expected to move the timeline
            // one day back and load it.
            touch(timeline, 20, 80, 140, 200, 200);
            assertTrue(host.runUntil(() -> count("GET /servers/s101/cameras/0/timeline") > asked, 3000));
        }
        assertTrue(host.runUntil(() -> player.findViewById(R.id.txtArchRecordsMsg).isShown(), 3000));
        assertEquals("No records for this day.", text(player, R.id.txtArchRecordsMsg));
    }

    /** Taps the player's timeline at a recorded time of today; the archive plays from there. */
    void playArchiveAt(PlayerController player, String serverId, long t) {
        View timeline = player.findViewById(R.id.timeline);
        // The timeline must be loaded and its loader gone before the tap, or the tap lands on the
        // loading layer.
        assertTrue(host.runUntil(() -> count("GET /servers/" + serverId + "/cameras/0/timeline") > 0 && !player.findViewById(R.id.loutArchLoader).isShown(), 3000));
        long dayStart = DateTimeHelper.getDayStartMark(t), dayEnd = DateTimeHelper.getDayEndMark(t);
        // 16 scaled pixels are kept free at each end of the timeline.
        float edge = 16 * timeline.getResources().getDisplayMetrics().scaledDensity;
        // The day maps linearly onto the inner width; with width 1000, scaledDensity 1 and t at
        // noon, x = 16 + 968 * 0.5 = 500.
        float x = edge + (timeline.getWidth() - 2 * edge) * (t - dayStart) / (float) (dayEnd - dayStart);
        touch(timeline, x, x);
        // Exactly one archive request: the tap is the first to ask for the archive.
        assertTrue(host.runUntil(() -> count("GET /flv/archive") == 1, 3000));
        assertTrue(host.runUntil(plays(player), 3000));
    }

    @Test
    public void aServerWithoutArchiveSpeedsPlaysItsArchiveAtOne() {
        server.setCameraPaid("s301", "0", true);
        long now = System.currentTimeMillis(), start = (DateTimeHelper.getDayStartMark(now) + now) / 2;
        server.addRecording("s301", "0", start, 10);
        // This account's list is waited on for the s301 camera, on another server.
        PlayerController player = tap(list("dave@example.com", "dave123", "s301/0"), "s301", "0");
        assertTrue(host.runUntil(plays(player), 5000));
        playArchiveAt(player, "s301", start + 5 * 60000);
        ((Spinner) player.findViewById(R.id.spArchSpeed)).setSelection(2);
        // Half a second for the refusal dialog to be shown.
        host.run(500);
        assertEquals(player.getString(R.string.errMsgNoArcSpeed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The spinner is set back to its first position and no second archive request is made.
        assertEquals(0, ((Spinner) player.findViewById(R.id.spArchSpeed)).getSelectedItemPosition());
        assertEquals(1, count("GET /flv/archive"));
    }

    /** The day cell of the calendar's month grid with the given number. */
    static View dayCell(Activity calendar, int day) {
        // Children of the month table; the loop starts at 1, so the first child is skipped.
        ViewGroup rows = calendar.findViewById(R.id.port_tblMonthDays);
        for (int i = 1; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                if (text(row.getChildAt(j), R.id.txtNum).equals(String.valueOf(day)))
                    return row.getChildAt(j);
        }
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void calendarMarksRecordedDaysAndGivesOneToThePlayer() {
        server.setCameraPaid("s101", "0", true);
        Calendar day = new GregorianCalendar();
        day.add(Calendar.MONTH, -1);
        // From the first of last month, the loop moves to its first Sunday, a day number from 1 to
        // 7, so sunday + 1 is always a Monday of that same month.
        day.set(Calendar.DAY_OF_MONTH, 1);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            day.add(Calendar.DAY_OF_MONTH, 1);
        // Noon keeps the recording well inside that day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        int sunday = day.get(Calendar.DAY_OF_MONTH);
        server.addRecording("s101", "0", day.getTimeInMillis(), 30);
        PlayerController player = openPlaying("s101", "0");
        player.findViewById(R.id.btnChooseDay).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof CalendarController, 3000));
        Activity calendar = host.top();
        // The calendar's first request must be answered before the month is changed.
        assertTrue(host.runUntil(() -> count("GET /servers/s101/cameras/0/calendar") == 1, 3000));
        String thisMonth = text(calendar, R.id.port_txtMonthTitle);
        calendar.findViewById(R.id.port_imgMonthBck).performClick();
        // A day with a recording gets a click listener; the day after it, with none, must not.
        assertTrue(host.runUntil(() -> dayCell(calendar, sunday).hasOnClickListeners(), 3000));
        assertFalse(dayCell(calendar, sunday + 1).hasOnClickListeners());
        String lastMonth = text(calendar, R.id.port_txtMonthTitle);
        View window = calendar.getWindow().getDecorView();
        int width = window.getWidth();
        // A right-to-left swipe across 80% of the window; the month title changes at once, with no
        // run.
        touch(window, width * 0.9f, width * 0.5f, width * 0.1f, width * 0.1f); // swipe left: the next month
        assertEquals(thisMonth, text(calendar, R.id.port_txtMonthTitle));
        touch(window, width * 0.1f, width * 0.5f, width * 0.9f, width * 0.9f);
        assertEquals(lastMonth, text(calendar, R.id.port_txtMonthTitle));
        assertTrue(host.runUntil(() -> dayCell(calendar, sunday).hasOnClickListeners(), 3000));
        View cell = dayCell(calendar, sunday);
        Rect seen = new Rect();
        // The cell is fully visible horizontally before it is tapped, so tapOn's centre lands
        // inside it.
        assertTrue(cell.getGlobalVisibleRect(seen) && seen.width() == cell.getWidth()); // the whole Sunday column is on screen
        tapOn(cell);
        // The calendar finishes; Host hands its result to the player, which was its caller, then
        // resumes it.
        assertTrue(host.runUntil(() -> host.top() == player, 3000));
        // The expected timeline startTime, in seconds, is the chosen day's start.
        long dayStart = DateTimeHelper.getDayStartMark(day.getTimeInMillis()) / 1000;
        assertTrue(host.runUntil(() -> String.valueOf(dayStart).equals(
                last(server.lastQuery("GET /servers/s101/cameras/0/timeline")).getQueryParameter("startTime")), 3000));
        assertTrue(host.runUntil(() -> !player.findViewById(R.id.loutArchLoader).isShown(), 3000));
        assertFalse(player.findViewById(R.id.txtArchRecordsMsg).isShown());
    }

    @Test
    public void qualityFromThePlayerAndFromTheSettingsScreen() {
        server.setCameraPaid("s101", "0", true);
        PlayerController player = openPlaying("s101", "0");
        ((Spinner) player.findViewById(R.id.spQuality)).setSelection(1); // Low
        // A changed quality restarts the stream, the second live request; Low is sent as q=0.
        assertTrue(host.runUntil(() -> count("GET /flv/live") == 2, 3000));
        assertEquals("0", last(server.lastQuery("GET /flv/live")).getQueryParameter("q"));
        // The choice is also stored: quality 0.
        assertEquals(0, VideoQualityHelper.getVideoQuality(player));

        player.onOptionsItemSelected(shadowOf(player).getOptionsMenu().findItem(R.id.action_settings));
        assertTrue(host.runUntil(() -> host.top() instanceof CameraSettingsController, 3000));
        host.top().findViewById(R.id.videoQuality).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof VideoQualityAppSettingsController, 3000));
        Activity quality = host.top();
        ((ViewGroup) quality.findViewById(R.id.multiButtonQuality)).getChildAt(3).performClick(); // Auto
        quality.onOptionsItemSelected(shadowOf(quality).getOptionsMenu().findItem(R.id.action_save));
        assertTrue(host.runUntil(() -> host.top() instanceof CameraSettingsController, 3000));
        // Saved as 3, which the player reads back.
        assertEquals(3, VideoQualityHelper.getVideoQuality(player));
        host.back();
        // Back on the player, the stream starts again with the new setting: the third live
        // request, with q=1 as in watchLive.
        assertTrue(host.runUntil(() -> host.top() == player && count("GET /flv/live") == 3, 3000));
        assertEquals("1", last(server.lastQuery("GET /flv/live")).getQueryParameter("q"));
    }

    @Test
    public void snapshotIsSavedAndShown() throws Exception {
        server.setCameraPaid("s101", "0", true);
        PlayerController player = openPlaying("s101", "0");
        player.findViewById(R.id.btnSnapshot).performClick();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Video Snapshots");
        // Exactly one file appears in the public Pictures folder's "Video Snapshots".
        assertTrue(host.runUntil(() -> dir.list() != null && dir.list().length == 1, 3000));
        File shot = new File(dir, dir.list()[0]);
        assertTrue(shot.getName().endsWith(".png"));
        // The file's first four bytes read as ISO-8859-1, one char per byte, must match the
        // standard PNG signature.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(shot.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
        // The latest popup window, where the confirmation text is expected.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(host.runUntil(() -> texts(popup).contains("Snapshot saved"), 3000));
    }

    /**
     * The talk screen's hint after a successful send.
     */
    static final String SENT = "Your message was sent to the camera.";

    /** Taps the player's talk button; gives the talk screen. */
    Activity talk(PlayerController player) {
        // The talk screen is started by the player and ends on top of it.
        player.findViewById(R.id.btnPushToTalk).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PushToTalkController, 3000));
        return host.top();
    }

    @Test
    public void pushToTalkSendsTheRecording() {
        server.setCameraPaid("s101", "0", true);
        PlayerController player = openPlaying("s101", "0");
        Activity ptt = talk(player);
        assertFalse(texts(ptt.getWindow().getDecorView()).contains(SENT));
        ptt.findViewById(R.id.btnStart).performClick();
        // The server stores talk.bytes once a recording has arrived.
        assertTrue(host.runUntil(() -> server.setting("s101", "0", "talk.bytes") != null, 5000));
        Uri query = last(server.lastQuery("POST /talk"));
        assertEquals("8000", query.getQueryParameter("sampleRate"));
        assertEquals("s16le", query.getQueryParameter("sampleFormat"));
        assertTrue(Integer.parseInt(server.setting("s101", "0", "talk.bytes")) > 0);
        assertTrue(host.runUntil(() -> text(ptt, R.id.txtHint).equals(SENT), 3000));
        assertTrue(host.runUntil(() -> host.top() == player, 20000)); // it shows the mark for 2 s, then closes
    }

    @Test
    public void aSendThatFailsAfterTheCountdownLeavesTheTalkScreenReadyToRecordAgain() {
        server.setCameraPaid("s101", "0", true);
        PlayerController player = openPlaying("s101", "0");
        Activity ptt = talk(player);
        // Reads block on this latch, so no sound is delivered until the test releases it.
        CountDownLatch speaking = new CountDownLatch(1); // the microphone gives sound until the countdown is over
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    speaking.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Each read reports the full requested size as read.
                return sizeInBytes;
            }
        });
        ConnectivityManager cm = (ConnectivityManager) ptt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network is kept so it can be restored at 797.
        shadowOf(cm).setActiveNetworkInfo(null); // the recording is sent with no network
        ptt.findViewById(R.id.btnStart).performClick();
        // Sixteen simulated seconds for the countdown to run out while the microphone is held.
        host.run(16000);
        // Releasing the reads lets the recording be sent, with no network.
        speaking.countDown();
        assertTrue(host.runUntil(() -> text(ptt, R.id.txtHint).equals(str(R.string.vPushToTalk_txtHintErrorSending)), 3000));
        // With the network back, the same screen must record and send again.
        shadowOf(cm).setActiveNetworkInfo(network);
        ptt.findViewById(R.id.btnStart).performClick();
        // The countdown shows a number above 1 again, so a new recording has begun.
        assertTrue(host.runUntil(() -> Integer.parseInt(text(ptt, R.id.txtCountDown)) > 1, 3000)); // a new countdown
        assertTrue(host.runUntil(() -> text(ptt, R.id.txtHint).equals(SENT), 5000));
    }

    @Test
    public void lullabyPlaysAtAVolumeAndStops() {
        server.setCameraPaid("s101", "0", true);
        PlayerController player = openPlaying("s101", "0");
        player.findViewById(R.id.btnLullaby).performClick();
        // The lullaby screen shows after the plugin is asked once.
        assertTrue(host.runUntil(() -> host.top() instanceof PopupLullabyController, 5000));
        Activity popup = host.top();
        assertEquals(1, count("GET /plugin/lullaby"));
        // Choosing song 2 makes it play on the camera.
        popup.findViewById(R.id.lullaby2).performClick();
        assertTrue(host.runUntil(() -> text(popup, R.id.txtSongTitle).equals("Twinkle, Twinkle, Little Star"), 3000));
        assertEquals("true", server.setting("s101", "0", "lullaby.playing"));
        assertEquals("2", server.setting("s101", "0", "lullaby.song"));
        SeekBar volume = find(popup.findViewById(R.id.volumeSlider), SeekBar.class);
        // The track spans the slider's width minus its paddings; positions are fractions of that
        // span.
        float left = volume.getPaddingLeft(), span = volume.getWidth() - left - volume.getPaddingRight();
        // A drag from 50% to 80% of the track, ending with the volume at 80.
        touch(volume, left + span * 0.5f, left + span * 0.65f, left + span * 0.8f, left + span * 0.8f);
        assertTrue(host.runUntil(() -> "80".equals(server.setting("s101", "0", "lullaby.volume")), 3000));
        // A tap on the song that is playing stops it with one DELETE.
        popup.findViewById(R.id.lullaby2).performClick(); // the song that plays: stop
        assertTrue(host.runUntil(() -> "false".equals(server.setting("s101", "0", "lullaby.playing")), 3000));
        assertEquals(1, count("DELETE /plugin/lullaby"));
        popup.findViewById(R.id.btnDone).performClick();
        assertTrue(host.runUntil(() -> host.top() == player, 3000));
    }

    @Test
    public void sensorsShowInTheScaleOfTheSettings() {
        // Celsius, so the temperature is expected as "24°C".
        AppSettings.setTemperatureScaleFahrenheit(RuntimeEnvironment.getApplication(), false);
        PlayerController player = open("s101", "0");
        assertTrue(host.runUntil(() -> text(player, R.id.txtTemperature).equals("24°C"), 3000));
        assertEquals("38%", text(player, R.id.txtHumidity));
        // One sensors request is enough for both values.
        assertEquals(1, count("GET /plugin/sensors"));
    }

    @Test
    public void newerFirmwareIsOffered() {
        server.setCameraPaid("s101", "0", true);
        open("s101", "0");
        // A firmware offer dialog appears over the player.
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New software is available for Home.", shadowOf(offer).getMessage().toString());
        // Accepting it opens the software updates screen.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SoftwareUpdatesController, 3000));
    }

    @Test
    public void playerFollowsTheRosterAndTheListFollowsThePlayer() {
        server.setCameraPaid("s101", "1", true);
        CamerasListController list = list();
        // The list has loaded camera 1 as offline; the server now reports it online.
        server.setCameraOnline("s101", "1", true); // after the list has it offline
        PlayerController player = tap(list, "s101", "1");
        assertTrue(host.runUntil(plays(player), 5000));
        // The player plays the camera the list had as offline, with one live request.
        assertEquals(1, count("GET /flv/live"));
        int rosters = count("GET /public/roster");
        host.back(); // the camera came online while watched: the list asks for the roster again
        assertTrue(host.runUntil(() -> host.top() == list && count("GET /public/roster") > rosters, 3000));
    }

    @Test
    public void liveEndsWhenTheCameraGoesOffline() {
        server.setCameraPaid("s101", "0", true);
        PlayerController player = openPlaying("s101", "0");
        server.setCameraOnline("s101", "0", false);
        // the stream ends; the player asks for it again, and the camera's answer is no video
        assertTrue(host.runUntil(() -> player.findViewById(R.id.loutVideoError).isShown(), 10000));
        assertEquals(str(R.string.msgVideoError), text(player, R.id.txtVideoMsg));
        assertTrue(count("GET /flv/live") > 1);
    }

    @Test
    public void aCameraSharedWithAnotherAccountPlaysThereAsItsRightsAllow() {
        // The camera is paid by its owner and opened from another account.
        server.setCameraPaid("s201", "0", true); // its owner pays
        CamerasListController list = list("dave@example.com", "dave123", "s201/0");
        PlayerController player = tap(list, "s201", "0");
        assertTrue(host.runUntil(plays(player), 5000));
        // A shared camera shows no alerts button, and its cloud recording text says access is
        // denied.
        assertFalse(player.findViewById(R.id.btnAlerts).isShown());
        assertEquals(str(R.string.msgCloudRecordingAccessDenied), text(player, R.id.txtCloudRecordingDisabledLearnMore)); // live only
        player.findViewById(R.id.btnTopSettings).performClick();
        Activity settings = await(CameraSettingsController.class);
        assertTrue(settings.findViewById(R.id.itemRename).isShown());
        // Rename is offered; sharing and setup are not.
        assertFalse(settings.findViewById(R.id.itemShare).isShown() || settings.findViewById(R.id.setUp).isShown());
        host.back();
        // The first back closes the settings, the second the player.
        host.back();
        // Drawer item 1 opens the events list, with the tutorial first shown over it.
        drawer(await(CamerasListController.class), 1);
        await(OverlayTutorialController.class);
        host.back();
        ListView rows = (ListView) await(AllEventsListController.class).findViewById(R.id.lstEvents);
        // The shared camera's one event, plus the list's footer row.
        assertTrue(host.runUntil(() -> rows.getCount() == 2, 5000)); // its event, and the footer
        assertEquals("Counter", text(rows.getChildAt(0), R.id.txtCamera));
    }

    @Test
    public void removedCameraTakesThePlayerBackToTheList() {
        CamerasListController list = list();
        // Removed on the server after the list has drawn it.
        server.removeCamera("s101", "1"); // elsewhere, after the list has it
        tapOn(list.getWindow().getDecorView().findViewWithTag("s101/1"));
        // The player goes back, and the list no longer holds the cell.
        assertTrue(host.runUntil(() -> host.top() == list && list.getWindow().getDecorView().findViewWithTag("s101/1") == null, 5000));
        // Proof that the player was opened before it gave up.
        assertTrue(server.requests().contains("GET /servers/s101/cameras/1/timeline")); // the player was there
    }

    @Test
    public void soundGoesOnInTheBackgroundWhenTheCameraSettingIsOn() {
        server.setCameraPaid("s101", "0", true);
        PlayerController player = openPlaying("s101", "0");
        player.onOptionsItemSelected(shadowOf(player).getOptionsMenu().findItem(R.id.action_settings));
        assertTrue(host.runUntil(() -> host.top() instanceof CameraSettingsController, 3000));
        // The background stream setting is switched on in the camera settings.
        find(host.top().findViewById(R.id.itemStreamInBkg), CompoundButton.class).performClick();
        host.back();
        assertTrue(host.runUntil(() -> host.top() == player, 3000));
        assertTrue(host.runUntil(plays(player), 5000));
        int streams = count("GET /flv/live");
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // Home pauses and stops the player without finishing it.
        host.home();
        host.run(1000);
        assertEquals("The video keeps playing in the background.",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        host.reopen(); // from the notification
        host.run(1000);
        // Back in front, the notification is removed.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // No new live request: the stream kept running across home and reopen.
        assertEquals(streams, count("GET /flv/live"));
        assertTrue(plays(player).getAsBoolean());
    }

    @Test
    public void referrerLaunchPlaysTheNamedCameraWithoutASession() throws Exception {
        // The launch data is Base64 of a query string naming the camera.
        String content = Base64.encodeToString("serverid=s101&cameraid=0&cameraname=Nursery&width=1280&height=720".getBytes("UTF-8"), Base64.NO_WRAP);
        // Base64 can hold '+', '/' and '=', so it is URL-encoded before going into the referrer.
        Activity player = host.launch(new Intent(RuntimeEnvironment.getApplication(), PlayerController.class)
                .putExtra("referrer", "utm_source=tv&utm_content=" + URLEncoder.encode(content, "UTF-8")));
        assertTrue(host.runUntil(plays(player), 5000));
        Uri url = last(server.lastQuery("GET /flv/live"));
        assertEquals("s101", url.getQueryParameter("server"));
        // The stream is asked for without a session.
        assertEquals(null, url.getQueryParameter("sessionId"));
        assertEquals("Nursery", ((PlayerController) player).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void malformedReferrerIsNoLaunch() {
        // "%zz" is not a valid percent escape.
        host.launch(new Intent(RuntimeEnvironment.getApplication(), PlayerController.class).putExtra("referrer", "utm_content=%zz"));
        host.run(500);
        // The player finishes during launch, so Host's stack is empty and top gives null.
        assertEquals(null, host.top());
        // Not one request reaches the server.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void trialIsOfferedForAFreeTariff() {
        server.setCameraPaid("s102", "0", true);
        // A trial is offered for this camera.
        server.offerTrial("s102", "0", false);
        openPlaying("s102", "0");
        // After one tariffs request, the offer dialog is given up to 12 s.
        assertTrue(host.runUntil(() -> count("GET /servers/s102/cameras/0/tariffs") == 1, 3000));
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 12000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try cloud recording for free.", shadowOf(offer).getMessage().toString());
    }
}
