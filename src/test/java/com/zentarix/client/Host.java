package com.zentarix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Collections;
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

        /** Android creates a bound service and hands its binder to the connection. */
        @Override
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            sCurrent.bind(service, conn);
            return super.bindService(service, conn, flags);
        }

        @Override
        protected void unbindService(ServiceConnection conn) {
            super.unbindService(conn);
            sCurrent.unbind(sCurrent.mBindings.remove(conn));
        }

        @Override
        protected boolean stopService(Intent name) {
            sCurrent.unbind(sCurrent.componentOf(name, true));
            return super.stopService(name);
        }
    }

    /**
     * Android sends an activity's result when it calls finish(), a copy made through a Parcel: a
     * later setResult changes nothing, and the caller shares no object with it.
     */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        @Override
        @Implementation
        protected void setResult(int resultCode, Intent data) {
            if (!isFinishing())
                super.setResult(resultCode, data);
        }

        @Override
        @Implementation
        protected void setResult(int resultCode) {
            if (!isFinishing())
                super.setResult(resultCode);
        }

        @Override
        @Implementation
        protected void finish() {
            if (!isFinishing())
                super.setResult(getResultCode(), copy(getResultIntent()));
            super.finish();
        }
    }

    /**
     * The intent as the receiving side gets it from Android: its extras copied through a Parcel.
     * A ResultReceiver is a binder, the same object on both sides (Robolectric's Parcel drops it).
     */
    static Intent copy(Intent intent) {
        if (intent == null)
            return null;
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(Host.class.getClassLoader());
            Bundle extras = intent.getExtras();
            for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet())
                if (extras.get(key) instanceof ResultReceiver)
                    copy.putExtra(key, (ResultReceiver) extras.get(key));
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        /** Paused under another activity; stopped too when that one covers it. */
        boolean paused, stopped;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> mStack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;
    /** The services bound, by connection; the host of the running test, for the shadow. */
    private final Map<ServiceConnection, String> mBindings = new HashMap<>();
    /** The starts that no activity of the app answers (the store, a browser, the system's screens), oldest first. */
    private final List<Intent> mElsewhere = new ArrayList<>();
    private static Host sCurrent;

    public Host() {
        sCurrent = this;
    }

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

    /** The newest activity of the given class on the stack, or null. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = mStack.size() - 1; i >= 0; i--)
            if (type.isInstance(mStack.get(i).controller.get()))
                return type.cast(mStack.get(i).controller.get());
        return null;
    }

    /**
     * The newest start with the given action that went out of the app, once what the app asked
     * is carried out: no start the app makes after it can take its place.
     */
    public Intent startedElsewhere(String action) {
        run(0);
        for (int i = mElsewhere.size() - 1; i >= 0; i--)
            if (action.equals(mElsewhere.get(i).getAction()))
                return mElsewhere.get(i);
        return null;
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

    /** The user leaves the app (Home): the top activity pauses and stops, and stays where it is. */
    public void home() {
        Entry e = mStack.get(mStack.size() - 1);
        e.controller.windowFocusChanged(false).pause().stop();
        e.paused = e.stopped = true;
        run(0);
    }

    /** The user comes back (the app's task brought to the front): the top activity restarts. */
    public void reopen() {
        Entry e = mStack.get(mStack.size() - 1);
        e.controller.restart().resume().windowFocusChanged(true);
        e.paused = e.stopped = false;
        run(0);
    }

    private void step() {
        settle();
        try {
            Thread.sleep(15); // the app's own threads: network, AsyncTask, IntentService
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        settle(); // what the timers just asked is carried out to the end too
    }

    /** Runs the main looper and carries out what it asks until nothing is left (20 passes at most). */
    private void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!carryOut())
                break;
        }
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
        ShadowActivity.IntentForResult next;
        // Robolectric logs each start in two lists: the starts come from the one with request
        // codes, and the other is emptied, so none is started twice and none is left behind to
        // be read later in place of a newer one. It hands back the newest first: the starts are made in the order the app asked. What
        // an activity started here starts in its onCreate waits for the next pass, its caller.
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        while ((next = shadowApp.getNextStartedActivityForResult()) != null)
            starts.add(0, next);
        shadowApp.clearNextStartedActivities();
        for (ShadowActivity.IntentForResult each : starts) {
            start(each.intent, caller, caller == null ? -1 : each.requestCode);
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
        intent = copy(intent);
        String name = componentOf(intent, false);
        if (name == null) {
            mElsewhere.add(intent); // nothing in this app answers: the system's own screens are not here
            return null;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty())
                destroy(mStack.remove(mStack.size() - 1));
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).controller.get().getClass().getName().equals(name)) {
                    boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
                    boolean wasTop = i == mStack.size() - 1;
                    while (mStack.size() > i + (singleTop ? 1 : 0))
                        destroy(mStack.remove(mStack.size() - 1));
                    if (singleTop) { // the instance left on top gets the intent
                        Entry found = mStack.get(i);
                        if (wasTop)
                            found.controller.pause();
                        found.controller.newIntent(intent);
                        if (found.stopped)
                            found.controller.restart();
                        found.paused = found.stopped = false;
                        return found.controller.resume().windowFocusChanged(true).get();
                    }
                    break;
                }
            }
        }
        Entry below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.windowFocusChanged(false).pause(); // the new top takes the window focus
            below.paused = true;
            if (covers(name)) { // a dialog-like or translucent one leaves it visible: paused, not stopped
                below.controller.stop();
                below.stopped = true;
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(name).asSubclass(Activity.class), intent);
        Entry entry = new Entry(controller, requestCode >= 0 ? caller : null, requestCode);
        mStack.add(entry);
        controller.create();
        // Android goes on only with an activity that did not finish in onCreate
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
        return controller.get();
    }

    private void finish(Entry e, boolean wasTop) {
        mStack.remove(e);
        Activity gone = e.controller.get();
        Entry now = wasTop && !mStack.isEmpty() ? mStack.get(mStack.size() - 1) : null;
        if (now != null && now.controller.get().isFinishing())
            now = null;
        if (now != null && now.stopped)
            now.controller.restart(); // as Android: restarted before it gets the result, resumed after
        if (e.caller != null && mStack.contains(e.caller)) {
            ShadowActivity s = shadowOf(gone);
            shadowOf(e.caller.controller.get())
                    .callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
        }
        if (now != null) {
            now.controller.resume().windowFocusChanged(true);
            now.paused = now.stopped = false;
        }
        destroy(e);
    }

    private void destroy(Entry e) {
        try {
            if (!e.paused)
                e.controller.pause();
            if (!e.stopped)
                e.controller.stop();
            e.controller.destroy();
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
        controller.withIntent(copy(intent)).startCommand(0, ++mStartId);
    }

    /** As Android on bindService: the service is created once and gives its binder to the connection. */
    private void bind(Intent intent, ServiceConnection conn) {
        String name = componentOf(intent, true);
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(load(name).asSubclass(Service.class), intent).create();
            mServices.put(name, controller);
        }
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), name), controller.get().onBind(intent));
        mBindings.put(conn, name);
    }

    /** A bound service ends when stopped or unbound with no binding left (it is not started). */
    private void unbind(String name) {
        if (name != null && !mBindings.containsValue(name) && mServices.containsKey(name))
            mServices.remove(name).destroy();
    }

    /** Whether the activity's window hides the one below (a floating or translucent one does not). */
    private boolean covers(String name) {
        try {
            int theme = app().getPackageManager().getActivityInfo(new ComponentName(app(), name), 0).getThemeResource();
            Resources.Theme t = app().getResources().newTheme();
            t.applyStyle(theme, true);
            TypedArray a = t.obtainStyledAttributes(new int[] { android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent });
            boolean covers = !a.getBoolean(0, false) && !a.getBoolean(1, false);
            a.recycle();
            return covers;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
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
