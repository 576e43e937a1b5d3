package com.zentarix.client;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarix.client.model.ApiServerUrls;
import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.LoginController;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.obratec.camera.R;
import standin.StandInServer;

/**
 * The tests' common start: the stand-in server with stubs/server/data.txt, the app pointed at
 * it through its own hosts setting, and the app launched from its launcher through the host.
 */
public abstract class Fixture {

    public static final String LOGIN = "alice@example.com";
    public static final String PASSWORD = "alice123";

    protected StandInServer server;
    protected final Host host = new Host();

    @Before
    public void startServer() throws Exception {
        if (Boolean.getBoolean("showLog"))
            ShadowLog.stream = System.out;
        server = StandInServer.start(new File("stubs/server/data.txt"));
        pointAtStandIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** As the debug settings screen does: every host of the app on this machine. */
    public static void pointAtStandIn() {
        ApiServerUrls.setUrls(StandInServer.HOST, StandInServer.HOST, "https://" + StandInServer.HOST + "/");
    }

    /** Launches the app from its launcher and waits for the login screen. */
    public Activity startApp() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.launch(launcher);
        assertTrue(host.runUntil(() -> host.top() instanceof LoginController, 5000));
        return host.top();
    }

    /** Types the credentials into the login screen and presses its button. */
    public void typeAndLogin(String login, String password) {
        Activity screen = host.top();
        type(screen.findViewById(R.id.edtLogin), login);
        type(screen.findViewById(R.id.edtPasswd), password);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    /** From the launcher to the camera list of the given account (its first tutorial overlay may come on top). */
    public CamerasListController login(String login, String password) {
        startApp();
        typeAndLogin(login, password);
        assertTrue(host.runUntil(() -> host.find(CamerasListController.class) != null, 15000));
        return host.find(CamerasListController.class);
    }

    /** Types into the text field inside a view, as the keyboard would. */
    public static void type(View view, String text) {
        EditText edit = find(view, EditText.class);
        edit.requestFocus();
        edit.setText(text);
    }

    /** The texts a user sees in a view's tree, in layout order (a password field as dots). */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown() || view.isLaidOut() && view.getHeight() == 0)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView t = (TextView) view;
            boolean secret = t.getTransformationMethod() instanceof PasswordTransformationMethod;
            out.add(secret ? t.getText().toString().replaceAll(".", "\u2022") : t.getText().toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The first view of the given type in a view's tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Runs the app until the given screen is on top. */
    public <T extends Activity> T await(Class<T> screen) {
        boolean shown = host.runUntil(() -> screen.isInstance(host.top()), 30000);
        assertTrue(host.top() + " " + server.requests(), shown);
        return screen.cast(host.top());
    }

    /** Taps a menu item of the top screen, with the menu it builds. */
    public void menu(int id) {
        Activity a = host.top();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(id));
        host.run(0);
    }

    public static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** How many times the stand-in server got the request, e.g. "GET /public/roster". */
    public int count(String request) {
        return Collections.frequency(server.requests(), request);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the drawer's item at the position (Cameras, Events, Settings, Sign out), as a finger does. */
    public static void drawer(Activity screen, int position) {
        ListView items = (ListView) screen.findViewById(R.id.slidingMenu);
        items.performItemClick(items.getChildAt(position), position, position);
    }

    /** A pull down the camera list, as a finger does. */
    public static void pull(Activity list) {
        View pull = list.findViewById(R.id.loutCamerasPullToRefreshContainer);
        for (int y = 0; y <= 400; y += 40)
            pull.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 10, 400, 0));
    }
}
