/*
 * Shows a splash screen with the app version and, after 2000 ms, opens LoginController and closes
 * itself. The delayed hand-off is posted in onStart and removed in onStop, so it only fires while
 * the screen is visible. An instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT closes at once
 * without showing anything.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class SplashActivity extends BaseActivity {

    private final Logger mLog = Logger.getLogger(SplashActivity.class);

    private final Handler mHandler = new Handler();
    private Runnable mHandOff;

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the task is only being brought to the front, this instance finishes before any
        // layout is set or any hand-off is created.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.splash);
        Utils.forceLandscapeOrientationForTV(this);
        Utils.forcePotrtaitOrientationForPhones(this);

        TextView txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
        txtAppVersion.setText("v. " + ZentaRixApplication.getVersion());

        // The hand-off is posted in onStart and removed in onStop, so a recreated instance does not open
        // LoginController a second time.
        mHandOff = new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, LoginController.class);
                startActivity(i);

                // close this activity
                finish();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart restarts the full delay, so the timer counts from the most recent time the
        // screen became visible.
        mHandler.postDelayed(mHandOff, SPLASH_TIME_OUT);

        // The start event is attempted on every onStart, and only the debug message depends on
        // whether it was logged.
        if(Utils.tryLogFlurryEvent(this, R.string.flurryEvent_StartApplication)) {
            mLog.debug("logged start event to Flurry");
        }
        else {
            mLog.debug("no need to log start event to Flurry");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mHandOff);
    }
}
