package com.zentarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zentarix.client.ui.LoginController;
import com.zentarix.client.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.obratec.camera.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsVersionThenLogin() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.obratec.camera");
        Host host = new Host();
        Activity splash = host.launch(launcher);
        assertTrue(splash instanceof SplashActivity);
        TextView version = splash.findViewById(R.id.txtAppVersion);
        assertEquals("v. " + ZentaRixApplication.getVersion(), version.getText().toString());
        assertTrue(host.runUntil(() -> host.top() instanceof LoginController, 5000));
    }
}
