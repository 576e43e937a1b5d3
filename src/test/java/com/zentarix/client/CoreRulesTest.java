/*
 * Checks the client's core rules under Robolectric, so Android resources, preferences, parcels and
 * Uri work in a plain JVM test. The tests feed literal JSON replies to the real parsers and
 * compare the models or typed errors they return. They also cover error texts for each screen,
 * schedule writing, parcelling of sharing lists and the server roster, day and month bounds, name
 * ordering and web links. Some tests change process-wide state: the default time zone, the saved
 * roster, the session id and the API addresses. Only the time zone is put back, in a finally
 * block.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.zentarix.client.model.ApiServerUrls;
import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ErrorDescription.ErrorType;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.model.SharingUsers;
import com.zentarix.client.model.Schedule.Schedule;
import com.zentarix.client.model.Schedule.ScheduleDay;
import com.zentarix.client.model.Schedule.ScheduleInterval;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoCamera.NaOffOn;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.networking.RemoteWebServer;
import com.zentarix.client.parsing.CameraEventsResponseParser;
import com.zentarix.client.parsing.CamerasRosterResponseParser;
import com.zentarix.client.parsing.IrLedSettingsGetResponseParser;
import com.zentarix.client.parsing.JSONResponseHandler;
import com.zentarix.client.parsing.LoginResponseParser;
import com.zentarix.client.ui.CalendarController;
import com.zentarix.client.ui.LoginController;
import com.zentarix.client.utility.DateTimeHelper;
import com.zentarix.client.utility.StringWithNumbers;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.utility.WebResources;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import ru.obratec.camera.R;

/** Rules of the core the jobs rest on: replies, the saved roster, days, names, error texts, links. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Application context used to resolve the string resources that expected error texts are
     * compared against, and to read the preferences file the roster is saved into.
     */
    private final Context ctx = ZentaRixApplication.getContext();

    /**
     * Two servers, s2 listed before s1; s2 has no camera map and s1 has three cameras. Camera 10
     * carries every optional field, camera 9 only name, online and paid, and camera 2 is offline
     * with no paid flag. The malformed-roster test edits this text with replace, so the fragments
     * it matches (the cam 9 name and online pair, and the '9': key) must stay exactly as written.
     */
    private static final String ROSTER = "{'success':true,'response':{'servers':{'s2':{'name':'Shed','online':false},"
            + "'s1':{'name':'Home','online':true,'local_ip':'192.0.2.7/16','local_port':8080,'plugins':['ir_led','talk'],"
            + "'cameras':{'10':{'name':'Cam 10','online':true,'paid':true,'width':1280,'height':720,'alerts_mode':'AUTO',"
            + "'source_url':'rtsp://u:p@cloud/stream1','schedules':{'notifications':{'enabled':true}},"
            + "'services':{'notify>motion':{'channels':{'push':{'off':false}}},'notify>status':{'channels':{'push':{'off':true},'sms':{}}}}},"
            + "'9':{'name':'cam 9','online':true,'paid':true},'2':{'name':'Cam 2','online':false}}}}}}";

    /**
     * Swaps every single quote for a double quote so the literals in this class become valid JSON,
     * which means no reply here can contain a real single quote. Returns the handler's model; the
     * tests read a null result as failure.
     */
    private static Object parse(JSONResponseHandler parser, String reply) {
        return parser.handleResponse(reply.replace('\'', '"'));
    }

    /**
     * Asserts that the parse failed with a null result, then reads the error that the same handler
     * instance recorded, so the caller must pass a fresh parser for each reply.
     */
    private static ErrorDescription error(JSONResponseHandler parser, String reply) {
        assertNull(parse(parser, reply));
        return parser.getError();
    }

    @Test
    public void envelopeErrorsComeOutTypedWithTheCodesTexts() {
        // A success reply yields a session model with the id and user id taken from the response
        // object.
        SessionInfo si = (SessionInfo) parse(new LoginResponseParser(), "{'success':true,'response':{'session_id':'abc','user_id':42}}");
        assertEquals("abc", si.sessionId());
        assertEquals(42, si.userId());

        // A failure envelope becomes a logical error whose heading and message come from the app's
        // resources; the server's 'message' text is not what is shown.
        ErrorDescription auth = error(new LoginResponseParser(), "{'success':false,'response':{'code':10001,'message':'x'}}");
        assertEquals(ErrorType.ERR_LOGICAL, auth.type());
        assertEquals(ctx.getString(R.string.errTitleAuth), auth.heading());
        assertEquals(ctx.getString(R.string.errMsgAuth), auth.displayMessage());
        // The bad session on the roster is the one the camera list answers by logging in again.
        ErrorDescription bad = error(new CamerasRosterResponseParser(), "{'success':false,'response':{'code':10002}}");
        assertEquals(ErrorType.ERR_LOGICAL, bad.type());
        assertEquals(ErrorDescription.API_ERR_BAD_SESSION, bad.code());
        assertEquals(ctx.getString(R.string.errMsgBadSession), bad.displayMessage());
        // A failure from the events parser that carries this code is expected to come back as the
        // relogin constant.
        assertEquals(ErrorDescription.API_ERR_RELOGIN, error(new CameraEventsResponseParser(), "{'success':false,'response':{'code':10017}}").code());
        // A code with no dedicated text falls back to the unknown-error heading, and the displayed
        // message must still contain the numeric code.
        ErrorDescription other = error(new LoginResponseParser(), "{'success':false,'response':{'code':10013}}");
        assertEquals(ctx.getString(R.string.errTitleUnknownError), other.heading());
        assertTrue(other.displayMessage(), other.displayMessage().contains("10013"));

        // Broken replies: not JSON, no success flag, a required field missing.
        assertEquals(ErrorDescription.ERR_JSON_MALFORMED, error(new LoginResponseParser(), "<html>502</html>").code());
        // A reply without a success flag is a reply error rather than a logical one, and its code
        // is -1.
        ErrorDescription noFlag = error(new CamerasRosterResponseParser(), "{'response':{'servers':{}}}");
        assertEquals(ErrorType.ERR_REPLY, noFlag.type());
        assertEquals(-1, noFlag.code());
        // A success reply that lacks user_id fails as malformed JSON even though session_id is
        // present, instead of giving a session with a default user id.
        ErrorDescription noUser = error(new LoginResponseParser(), "{'success':true,'response':{'session_id':'abc'}}");
        assertEquals(ErrorType.ERR_REPLY, noUser.type());
        assertEquals(ErrorDescription.ERR_JSON_MALFORMED, noUser.code());
        // A plugin's failure is an error, not the IR light's state.
        assertEquals(ErrorType.ERR_REPLY, error(new IrLedSettingsGetResponseParser(), "{'success':false,'response':{'code':10002}}").type());
    }

    @Test
    public void errorTextsForTheArchiveScreensFollowTypeAndHttpCode() {
        // Code 10018 is read from the roster parser and then presented for the archive screen.
        // adjustErrorPresentation rewrites the description in place, choosing texts by the screen
        // class passed in.
        ErrorDescription logical = error(new CamerasRosterResponseParser(), "{'success':false,'response':{'code':10018}}");
        ErrorDescription.adjustErrorPresentation(logical, CalendarController.class, null);
        assertEquals(ctx.getString(R.string.errTitleNotPaid), logical.heading());
        assertEquals(ctx.getString(R.string.msgArchiveOther), logical.displayMessage());
        // A protocol error with HTTP status 404 on the archive screen gets the archive 404 text
        // and the default heading; the empty strings given to the constructor are replaced.
        ErrorDescription http = new ErrorDescription(ErrorType.ERR_PROTOCOL, 404, "", "", "");
        ErrorDescription.adjustErrorPresentation(http, CalendarController.class, null);
        assertEquals(ctx.getString(R.string.msgArchive404), http.displayMessage());
        assertEquals(ctx.getString(R.string.vError_txtTitleDefault), http.heading());
        // Other screens fill an empty text with the unknown error and its code.
        ErrorDescription empty = new ErrorDescription(ErrorType.ERR_REPLY, 502, "", "", "");
        // On the login screen an empty message becomes the unknown-error text formatted with 502,
        // and the detailed message is set to the same text.
        ErrorDescription.adjustErrorPresentation(empty, LoginController.class, null);
        assertEquals(ctx.getString(R.string.errMsgUnknownError, 502), empty.displayMessage());
        assertEquals(empty.displayMessage(), empty.detailedMessage());
    }

    @Test
    public void schedulesNameTheirDaysAndASaveLeavesThemAsTheyAre() throws Exception {
        // Tuesday to Saturday are five days in a row but not Monday to Friday, so the label built
        // for them must not be the weekdays label.
        List<ScheduleDay> tueToSat = new ArrayList<ScheduleDay>();
        for (int day = Calendar.TUESDAY; day <= Calendar.SATURDAY; day++)
            tueToSat.add(new ScheduleDay(day, ScheduleInterval.defaultInterval()));
        assertFalse(ctx.getString(R.string.vSchedule_txtWeekdays).equals(Schedule.daysStr(ctx, tueToSat)));

        // Friday 22:00 to Saturday 02:00 is one interval past midnight; writing it cuts a copy.
        Schedule overnight = Schedule.parse("notifications", new JSONObject(
                "{'week_days':{'fri':[[79200,86400,false]],'sat':[[0,7200,false]]},'enabled':true}".replace('\'', '"')));
        // Each rendering is taken twice. Equal second results show that neither toString nor
        // forWriting changes the stored schedule, although writing splits the interval that
        // crosses midnight.
        String shown = overnight.toString();
        String written = overnight.forWriting();
        assertEquals(shown, overnight.toString());
        assertEquals(written, overnight.forWriting());

        // An interval and its copy are one in a hash set.
        ScheduleInterval night = ScheduleInterval.defaultInterval();
        // Equality and hash code must agree between an interval and one made by the copy
        // constructor; otherwise the set would hold two entries.
        assertEquals(1, new HashSet<ScheduleInterval>(List.of(night, new ScheduleInterval(night))).size());
    }

    @Test
    public void anEmptySharingListLeavesTheRestOfItsParcelInPlace() {
        // Writes an empty sharing list followed by a sentinel int, then reads both back from
        // position zero. If reading the list consumed a different number of bytes than writing it
        // did, 42 would not be read back.
        Parcel parcel = Parcel.obtain();
        // Count 0 with every other argument null is the empty case, and writing it must succeed
        // despite the nulls.
        new SharingUsers(0, null, null, null, null, null, null).writeToParcel(parcel, 0);
        parcel.writeInt(42);
        parcel.setDataPosition(0);
        assertEquals(0, SharingUsers.CREATOR.createFromParcel(parcel).count());
        assertEquals(42, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void rosterFillsServersAndCamerasAndSurvivesTheAppsSaveAndLoad() {
        @SuppressWarnings("unchecked")
        ObjectsRoster<VideoServer> roster = (ObjectsRoster<VideoServer>) parse(new CamerasRosterResponseParser(), ROSTER);
        // Two servers are counted because s2 is kept even though it has no cameras.
        assertEquals(2, roster.objectCount());
        // The camera list keeps the roster through ZentaRixApplication, which parcels it into its preferences.
        ZentaRixApplication.updateRoster(roster);
        // Reads the stored text straight from the preferences file and key the application class
        // writes, defaulting to empty, and rebuilds it with the roster's parcel creator. The
        // checks below therefore test the saved copy, not the in-memory roster.
        String saved = ctx.getSharedPreferences("appData", Context.MODE_PRIVATE).getString("roster", "");
        @SuppressWarnings("unchecked")
        ObjectsRoster<VideoServer> loaded = Utils.unserializeParcelable(saved, ObjectsRoster.CREATOR);

        // Before any sort, servers keep the reply's key order: s2, then s1.
        assertEquals("[s2, s1]", java.util.Arrays.toString(ObjectsRoster.getIds(loaded)));
        VideoServer shed = loaded.objectAt(0), home = loaded.objectAt(1);
        assertEquals("Home", home.name());
        // The local address field, written as address/16, is split into the bare address and the
        // prefix length 16.
        assertEquals("192.0.2.7", home.localIp());
        assertEquals(16, home.localNetworkPrefix());
        // The plugin names become flags: ir_led and talk are present, and no motion detector
        // plugin is listed.
        assertTrue(home.hasIrLedPlugin() && home.hasPushToTalkPlugin() && !home.hasMotionDetectorPlugin());
        assertTrue("camera 2 is unpaid", home.hasNotPaidCameras());
        assertFalse(shed.isOnline());
        // A server without a cameras map is offline here and holds zero cameras, rather than
        // failing the roster.
        assertEquals(0, shed.objectCount());

        assertEquals(3, home.objectCount());
        // Cameras also keep reply order, with keys 10, 9, 2, so index 0 is camera 10.
        VideoCamera cam10 = home.objectAt(0), cam9 = home.objectAt(1);
        assertEquals(10, (int) cam10.id());
        assertTrue(cam10.isPaid() && cam10.connected());
        assertEquals(1280, cam10.width());
        assertEquals(VideoCamera.OffOnAuto.AUTO, cam10.alertsMode());
        // The local RTSP address keeps the source URL's credentials and path but replaces its host
        // with the server's local IP, without the prefix length.
        assertEquals("rtsp://u:p@192.0.2.7/stream1", cam10.localRtspURL());
        // The notifications schedule is present and enabled, so it reads On; the offline schedule
        // is absent, so it reads NotAvailable.
        assertEquals(NaOffOn.On, cam10.scheduleMuted());
        assertEquals(NaOffOn.NotAvailable, cam10.scheduleOffline());
        // Each notify service follows its push channel's off flag, inverted: false gives On and
        // true gives Off. The status service also lists an sms channel but no email channel.
        assertEquals(NaOffOn.On, cam10.notifyMotion());
        assertEquals(NaOffOn.Off, cam10.notifyStatus());
        assertTrue(cam10.notifyStatusHasSms() && !cam10.notifyStatusHasEmail());
        // A camera with only the required fields still gets every parcelled field.
        assertEquals("cam 9", cam9.name());
        // Missing optional fields fall back to defaults: width 0, sound NotAvailable and online
        // mode ON. With no services at all, the camera reports that no notifications are
        // available.
        assertEquals(0, cam9.width());
        assertEquals(NaOffOn.NotAvailable, cam9.notifySound());
        assertEquals(VideoCamera.OffOnAuto.ON, cam9.onlineMode());
        assertTrue(cam9.noNotifiesAvailable());

        // The list's order: online and paid first, then by name, any case, with numbers as numbers.
        home.objectSort();
        assertEquals("cam 9", home.objectAt(0).name());
        assertEquals("Cam 10", home.objectAt(1).name());
        assertEquals("Cam 2", home.objectAt(2).name());
        // Sorting the servers moves the online Home ahead of the offline Shed.
        loaded.objectSort();
        assertEquals("Home", loaded.objectAt(0).name());
    }

    @Test
    public void oneMalformedServerOrCameraDiscardsTheRoster() {
        // Dropping one camera's online field discards the whole reply as malformed, not only that
        // camera.
        ErrorDescription noOnline = error(new CamerasRosterResponseParser(), ROSTER.replace("'name':'cam 9','online':true", "'name':'cam 9'"));
        assertEquals(ErrorType.ERR_REPLY, noOnline.type());
        assertEquals(ErrorDescription.ERR_JSON_MALFORMED, noOnline.code());
        // A camera key that is not a number also fails the whole reply.
        assertEquals(ErrorType.ERR_REPLY, error(new CamerasRosterResponseParser(), ROSTER.replace("'9':", "'nine':")).type());
        // A response without a servers map fails too, whereas a server without cameras was
        // accepted above.
        assertEquals(ErrorType.ERR_REPLY, error(new CamerasRosterResponseParser(), "{'success':true,'response':{}}").type());
    }

    @Test
    public void eventsKeepOrderMapThePushVocabularyAndAcceptAnEmptyList() {
        // The reply lists events newest first, and the roster must keep that order. The type
        // constant depends on both the type and event fields: motion with started is known, while
        // motion with stopped maps to unknown.
        @SuppressWarnings("unchecked")
        ObjectsRoster<CameraEvent> events = (ObjectsRoster<CameraEvent>) parse(new CameraEventsResponseParser(), "{'success':true,'response':["
                + "{'type':'motion','event':'started','time':1700000100,'server':'s1','camera':'10','image':'http://127.0.0.1/e1.jpg'},"
                + "{'type':'network-status','event':'camera-offline','time':1700000050,'server':'s1','camera':'9'},"
                + "{'type':'sensor-event','event':'high','time':1700000000,'server':'s2','camera':'0','temperature':41},"
                + "{'type':'motion','event':'stopped','time':1699999999,'server':'s2','camera':'0'}]}");
        assertEquals(4, events.objectCount());
        CameraEvent first = events.objectAt(0);
        assertEquals(CameraEvent.MOTION_STARTED, first.type());
        // The reply gives seconds, so 1700000100 becomes 1700000100000 milliseconds.
        assertEquals(1700000100000L, first.time());
        assertEquals("10", first.cameraId());
        // The list fetches event images as "http://" + imageUrl.
        assertEquals("127.0.0.1/e1.jpg", first.imageUrl());
        assertEquals(CameraEvent.CAMERA_OFFLINE, events.objectAt(1).type());
        assertEquals(CameraEvent.TEMPERATURE_ALERT, events.objectAt(2).type());
        // A sensor-event with event high becomes a temperature alert and keeps its temperature,
        // 41.
        assertEquals(41, events.objectAt(2).temperature());
        assertEquals(CameraEvent.CAMERA_EVENT_UNKNOWN, events.objectAt(3).type());

        // No (more) events is an answer, not a failure: null would fail the request.
        assertEquals(0, ((ObjectsRoster<?>) parse(new CameraEventsResponseParser(), "{'success':true,'response':[]}")).objectCount());
        // An event that lacks its event and time fields fails the whole list, unlike the empty
        // list above.
        assertEquals(ErrorType.ERR_REPLY, error(new CameraEventsResponseParser(), "{'success':true,'response':[{'type':'motion','server':'s1','camera':'0'}]}").type());
    }

    @Test
    public void dayAndMonthBoundsFollowLocalDaysAcrossDaylightSaving() {
        // The current default zone is saved so the finally block can restore it; other tests
        // running in the same process read the default zone.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 29 March 2015 has 23 hours there.
            long noon = new GregorianCalendar(2015, Calendar.MARCH, 29, 12, 0).getTimeInMillis();
            // Start is local midnight and end is the day's last millisecond, so end minus start
            // plus one is the day's length: 23 hours on the day clocks go forward.
            long start = DateTimeHelper.getDayStartMark(noon), end = DateTimeHelper.getDayEndMark(noon);
            assertEquals(new GregorianCalendar(2015, Calendar.MARCH, 29).getTimeInMillis(), start);
            assertEquals(23 * 3600000L, end - start + 1);
            assertTrue(DateTimeHelper.belongToSameDay(start, end));
            // end plus one is the first millisecond of the next day.
            assertFalse(DateTimeHelper.belongToSameDay(end, end + 1));
            // In a leap year, the month end of the last February day is one millisecond before
            // local midnight on the first of March.
            assertEquals(new GregorianCalendar(2016, Calendar.MARCH, 1).getTimeInMillis() - 1,
                    DateTimeHelper.getMonthEndMark(new GregorianCalendar(2016, Calendar.FEBRUARY, 29, 23, 59).getTimeInMillis()));
            // The month start of any time within the month, here the end of the short day, is
            // local midnight on the first of that month.
            assertEquals(new GregorianCalendar(2015, Calendar.MARCH, 1).getTimeInMillis(), DateTimeHelper.getMonthStartMark(end));
            assertFalse(DateTimeHelper.belongToSameMonth(start, DateTimeHelper.getMonthEndMark(start) + 1));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void namesCompareWithTheirNumbersAsNumbers() {
        // Runs of digits compare as numbers, so 2 sorts before 10. In Camera 10 against Camera 9b,
        // 10 already beats 9, so the trailing b never matters.
        assertTrue(StringWithNumbers.compare("Camera 2", "Camera 10") < 0);
        assertTrue(StringWithNumbers.compare("Camera 10", "Camera 9b") > 0);
        // 7 and 007 are equal as numbers, so the following characters y and z decide.
        assertTrue(StringWithNumbers.compare("x7y", "x007z") < 0);
        // A name that is a prefix of another sorts first, whichever side it is passed on.
        assertTrue(StringWithNumbers.compare("Cam", "Cam 1") < 0);
        assertTrue(StringWithNumbers.compare("Cam 1", "Cam") > 0);
        // Longer than any integer type.
        assertTrue(StringWithNumbers.compare("n 99999999999999999999", "n 100000000000000000000") < 0);
        // Digit runs of equal length longer than any integer type still compare, and here only the
        // last digit differs.
        assertTrue(StringWithNumbers.compare("n 123456789012345678901", "n 123456789012345678900") > 0);
    }

    @Test
    public void webLinksJoinPrefixPathAndRedirectorData() throws Exception {
        // Sets the addresses the link builders read. The web prefix ends in a slash, and the
        // expected link below shows that it is not doubled before redirect.
        ApiServerUrls.setUrls("127.0.0.1", "127.0.0.1", "https://127.0.0.1/");
        // The session id stored here is the one the tariff link must carry in its data.
        ZentaRixApplication.updateSessionId("sid-7");
        String tariff = WebResources.getAdvancedTariffProposalUrl(ctx, WebResources.CAMERA_ADD_CLOUD_RECORDING_EVENT, "s1", "10");
        // The query must hold target, offer and the current language code in that order, with data
        // last.
        assertTrue(tariff, tariff.startsWith("https://127.0.0.1/redirect?target=my-tariff&offer=advanced&lang=" + Utils.getLanguageCode() + "&data="));
        // Uri decodes the data parameter, which must parse as JSON holding the session and the app
        // version under src, client, version.
        JSONObject data = new JSONObject(Uri.parse(tariff).getQueryParameter("data"));
        assertEquals("sid-7", data.getString("session"));
        assertEquals(ZentaRixApplication.getVersion(), data.getJSONObject("src").getJSONObject("client").getString("version"));
        // Only the pages of the account get the session.
        assertFalse(new JSONObject(Uri.parse(WebResources.getFaqUrl(ctx)).getQueryParameter("data")).has("session"));

        // The API's base address: the paths ("/public/...") follow it as they are.
        assertEquals("https://127.0.0.1", new RemoteWebServer("api", "127.0.0.1", 443, RemoteWebServer.WebServerProtocol.WSP_HTTPS).buildFullAddress());
        // Port 443 is left out for HTTPS above, while port 8080 is appended for HTTP. Neither
        // address gets a trailing slash, so paths are appended as given.
        assertEquals("http://127.0.0.1:8080", new RemoteWebServer("dir", "127.0.0.1", 8080, RemoteWebServer.WebServerProtocol.WSP_HTTP).buildFullAddress());
    }
}
