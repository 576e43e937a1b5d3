/*
 * Robolectric tests of the app's start-up as the launcher starts it, using the host, login helper
 * and credentials that Fixture provides. The first two tests follow the splash screen: it shows
 * the version and then opens the login screen on its own, but not after a back press, and only
 * once the app is reopened after a home press. The third test checks what start-up wires in: log4j
 * appenders, HockeySDK's crash handler once the camera list opens, Flurry events for each screen,
 * and the camera list's poll interval as the network type changes.
 */
package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.LoginController;
import com.zentarix.client.ui.SplashActivity;

import net.hockeyapp.android.ExceptionHandler;

import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.TelnetAppender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import ru.obratec.camera.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Fixture {

    @Test
    public void launcherShowsVersionThenLogin() {
        // The launch intent comes from the package manager, so the test starts whatever activity
        // the manifest marks as launcher, as a home-screen tap would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.obratec.camera");
        Activity splash = host.launch(launcher);
        assertTrue(splash instanceof SplashActivity);
        TextView version = splash.findViewById(R.id.txtAppVersion);
        // If getVersion() returned "1.2", the label would have to read exactly "v. 1.2".
        assertEquals("v. " + ZentaRixApplication.getVersion(), version.getText().toString());
        // No input is given, so the splash must hand over to LoginController by itself within 5000
        // ms of host time.
        assertTrue(host.runUntil(() -> host.top() instanceof LoginController, 5000));
    }

    @Test
    public void leavingTheSplashOpensNoLoginUntilTheUserComesBack() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.obratec.camera");
        host.launch(launcher);
        // A back press on the splash must stop its pending hand-over: after 3000 ms no
        // LoginController exists at all.
        host.back();
        host.run(3000);
        assertNull(host.find(LoginController.class));
        host.launch(launcher);
        // A home press only pauses the splash: it stays on top without opening login until
        // reopen() brings the app back.
        host.home();
        host.run(3000);
        assertTrue(host.top() instanceof SplashActivity);
        host.reopen();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginController, 5000));
    }

    @Test
    public void startUpPartsLogReportCrashesCountEventsAndFollowTheNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The log: the file <external storage>/<app name>/applog.txt; a telnet server on port 7080 only in a debuggable build.
        List<Object> appenders = Collections.list(Logger.getRootLogger().getAllAppenders());
        // The test build is not debuggable, so the root logger must not carry a TelnetAppender.
        assertFalse(ZentaRixApplication.isDebug(app));
        assertTrue(appenders.stream().noneMatch(a -> a instanceof TelnetAppender));
        String file = ZentaRixApplication.getLogPath(app);
        assertTrue(appenders.stream().anyMatch(a -> a instanceof RollingFileAppender && ((RollingFileAppender) a).getFile().equals(file)));
        // The file already holds the memory-limit line, so start-up logs to it before any test
        // code runs.
        assertTrue(new String(Files.readAllBytes(Paths.get(file))).contains("App memory space limit"));

        // Counting the events first limits the check to those logged from here on; containsAll
        // ignores their order and any repeats.
        int before = FlurryAgent.getLoggedEvents().size();
        login(LOGIN, PASSWORD);
        host.run(500);
        // The camera list registers HockeySDK's crash handler; Flurry recorded the start and the screens.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        List<String> events = FlurryAgent.getLoggedEvents();
        assertTrue(events.subList(before, events.size()).containsAll(List.of("StartApplication",
                "open_SplashActivity", "open_LoginController", "open_CamerasListController")));

        // A switch to mobile data reaches ConnectionChangeReceiver: the roster is polled every 60 s, on Wi-Fi every 30 s.
        network(app, ConnectivityManager.TYPE_MOBILE);
        assertEquals(60000, CamerasListController.getActualUpdInterval());
        // Switching back to Wi-Fi after mobile data checks that the interval follows each change,
        // not just the first one.
        network(app, ConnectivityManager.TYPE_WIFI);
        assertEquals(30000, CamerasListController.getActualUpdInterval());
    }

    /**
     * Sets the active network to the given type and sends the system's connectivity broadcast; the
     * callers read the result right after, so the receiver must have run within host.run(0).
     */
    private void network(Application app, int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(0);
    }
}
