package com.zentarix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part, for tests and the start: Robolectric records startActivity and startService
 * and carries out neither. This starts the activities the app starts (results handed back to
 * onActivityResult), runs the services it starts (implicit actions resolved through the
 * manifest), and lets the app's threads and loopers run.
 */
public final class Host {

    /**
     * Android lets an app that targets SDK 20 or lower start a service by an implicit intent (the
     * app's only routing); Robolectric refuses every implicit service intent.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ImplicitServiceIntents extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
                super.validateServiceIntent(service);
        }
    }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> mStack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the activity that the intent names or resolves to, as the launcher would. */
    public Activity launch(Intent intent) {
        Activity started = start(intent, null, -1);
        run(0);
        return started;
    }

    /** The activity on top of the stack, or null when none is left. */
    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /** Runs the app for the given simulated time, carrying out what it asks of Android. */
    public void run(long millis) {
        long done = 0;
        do {
            step();
            done += 50;
        } while (done < millis);
    }

    /** Runs the app until the condition holds or the simulated time runs out; tells which. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t <= maxMillis; t += 50) {
            step();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Presses back on the top activity. */
    public void back() {
        top().onBackPressed();
        run(0);
    }

    private void step() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!carryOut())
                break;
        }
        try {
            Thread.sleep(15); // the app's own threads: network, AsyncTask, IntentService
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        carryOut();
    }

    /** One pass over what the app asked since the last: services, activities, finishes. */
    private boolean carryOut() {
        boolean any = false;
        ShadowApplication shadowApp = shadowOf(app());
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            startService(service);
            any = true;
        }
        Entry caller = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        while (true) {
            Intent intent;
            int requestCode = -1;
            if (caller != null) {
                ShadowActivity.IntentForResult next = shadowOf(caller.controller.get()).getNextStartedActivityForResult();
                if (next == null)
                    break;
                intent = next.intent;
                requestCode = next.requestCode;
            } else if ((intent = shadowApp.getNextStartedActivity()) == null) {
                break;
            }
            start(intent, caller, requestCode);
            any = true;
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry e = mStack.get(i);
            if (e.controller.get().isFinishing()) {
                finish(e, i == mStack.size() - 1);
                any = true;
            }
        }
        return any;
    }

    private Activity start(Intent intent, Entry caller, int requestCode) {
        String name = componentOf(intent, false);
        if (name == null)
            return null; // nothing in this app answers: the system's own screens are not here
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty())
                destroy(mStack.remove(mStack.size() - 1));
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).controller.get().getClass().getName().equals(name)) {
                    while (mStack.size() > i)
                        destroy(mStack.remove(mStack.size() - 1));
                    break;
                }
            }
        }
        Entry below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && !below.controller.get().isFinishing())
            below.controller.pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(name).asSubclass(Activity.class), intent);
        Entry entry = new Entry(controller, requestCode >= 0 ? caller : null, requestCode);
        mStack.add(entry);
        controller.setup();
        return controller.get();
    }

    private void finish(Entry e, boolean wasTop) {
        mStack.remove(e);
        Activity gone = e.controller.get();
        if (e.caller != null && mStack.contains(e.caller)) {
            ShadowActivity s = shadowOf(gone);
            shadowOf(e.caller.controller.get())
                    .callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
        }
        if (wasTop && !mStack.isEmpty()) {
            Entry now = mStack.get(mStack.size() - 1);
            if (!now.controller.get().isFinishing())
                now.controller.restart().resume();
        }
        destroy(e);
    }

    private void destroy(Entry e) {
        try {
            e.controller.pause().stop().destroy();
        } catch (RuntimeException alreadyGone) {
            // an activity that finished in onCreate never started
        }
    }

    private void startService(Intent intent) {
        String name = componentOf(intent, true);
        if (name == null)
            return;
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(load(name).asSubclass(Service.class), intent).create();
            mServices.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    /** The class an intent names, or that the manifest's intent filters resolve it to. */
    private String componentOf(Intent intent, boolean service) {
        ComponentName c = intent.getComponent();
        if (c != null)
            return c.getClassName();
        ResolveInfo info = service ? app().getPackageManager().resolveService(intent, 0)
                : app().getPackageManager().resolveActivity(intent, 0);
        if (info == null)
            return null;
        return service ? info.serviceInfo.name : info.activityInfo.name;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
