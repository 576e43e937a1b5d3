package com.zentarix.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zentarix.client.ui.CamerasListController;
import com.zentarix.client.ui.LoginController;
import com.zentarix.client.ui.OverlayTutorialController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start, not a test: run it with {@code mvn -B -q test -Dtest=StartApp [-Dlogin=... -Dpassword=...]}.
 * The stand-in server with stubs/server/data.txt, the app pointed at it (Fixture), the manifest's
 * launcher activity launched through the host; each screen it reaches is printed (activity and
 * visible texts) and saved as a PNG under target/screens/. Given -Dlogin and -Dpassword, they are
 * typed into the login screen, its button is pressed and the camera list that comes back is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends Fixture {

    private final File mDir = new File("target/screens");
    private int mCount;
    private Object mShown;
    private Activity mOpaque; // the last full screen, seen under a translucent or floating one

    @Test
    public void start() {
        mDir.mkdirs();
        for (File old : mDir.listFiles())
            old.delete();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.launch(launcher);
        host.runUntil(() -> watch() instanceof LoginController, 5000);
        String login = System.getProperty("login");
        if (login == null)
            return;
        typeAndLogin(login, System.getProperty("password", ""));
        show(host.top(), "typed in");
        host.runUntil(() -> watch() instanceof CamerasListController || error() != null, 15000);
        if (error() != null) {
            show(error(), "error");
            return;
        }
        // the roster and its previews come in; the first start puts a tutorial overlay on top
        host.runUntil(() -> watch() instanceof OverlayTutorialController, 5000);
        if (host.top() instanceof OverlayTutorialController) {
            tap(host.top()); // as the user does, to read the list under it
            host.runUntil(() -> watch() instanceof CamerasListController, 2000);
        }
        host.run(2000);
        show(host.top(), "with previews");
    }

    /** Shows the top activity when it is new; gives it. */
    private Activity watch() {
        Activity top = host.top();
        if (top != null && top != mShown)
            show(top, null);
        return top;
    }

    /** The error dialog the login screen shows, if any. */
    private Dialog error() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void tap(Activity a) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /** Prints the screen (an activity or a dialog window) with its texts and saves its PNG. */
    private void show(Object screen, String note) {
        mShown = screen;
        boolean isDialog = screen instanceof Dialog;
        View decor = isDialog ? ((Dialog) screen).getWindow().getDecorView()
                : ((Activity) screen).getWindow().getDecorView();
        boolean over = isDialog || seeThrough((Activity) screen);
        String name = isDialog ? "AlertDialog" : screen.getClass().getSimpleName();
        File png = new File(mDir, String.format("%02d-%s%s.png", ++mCount, name, note == null ? "" : "-" + note.replace(' ', '-')));
        System.out.println();
        System.out.println("== " + name + (note == null ? "" : " (" + note + ")") + "  -> " + png.getPath());
        for (String text : texts(decor))
            System.out.println("   " + text);
        View base = over && mOpaque != null ? mOpaque.getWindow().getDecorView() : decor;
        if (!over)
            mOpaque = (Activity) screen;
        if (base.getWidth() == 0 || decor.getWidth() == 0)
            return; // not laid out: nothing to draw
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (base != decor) {
            base.draw(canvas);
            if (decor.getWidth() < base.getWidth() || decor.getHeight() < base.getHeight()) {
                canvas.drawColor(0x99000000); // a floating window dims what is behind it, centred
                canvas.translate((base.getWidth() - decor.getWidth()) / 2f, (base.getHeight() - decor.getHeight()) / 2f);
            }
        }
        decor.draw(canvas);
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean seeThrough(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating });
        boolean result = t.getBoolean(0, false) || t.getBoolean(1, false);
        t.recycle();
        return result;
    }
}
