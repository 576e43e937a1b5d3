/*
 * Shows and edits three service addresses from ApiServerUrls: the API address, the streaming
 * address and the web URL prefix. Each field has a restore button that fills in a fixed default,
 * and one more button restores all three. The save menu item writes the three texts back through
 * ApiServerUrls.setUrls and closes the screen. isChanged compares the fields against the values
 * captured when the screen was built.
 */
package com.zentarix.client.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zentarix.client.model.ApiServerUrls;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.IViewChangeable;

import ru.obratec.camera.R;

public final class DebugSettingsController extends SafeSettingsActionBarActivity implements IViewChangeable {

    private final Logger mLog = Logger.getLogger(DebugSettingsController.class);

    /**
     * Values read from ApiServerUrls in uiConfigure; isChanged compares the edits against them.
     */
    private String mInitialApiUrl;
    private String mInitialStreamerUrl;
    private String mInitialWebUrl;
    private EditText mApiEdit;
    private EditText mStreamerEdit;
    private EditText mWebEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs the lifecycle step with a null message.
        mLog.debug(null);
        // Slides this screen in, paired with the reverse slide in moveBack.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        setContentView(R.layout.debug_settings);

        uiConfigure();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, the same path as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            
            case R.id.action_save:
                saveSettings();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.vAppSettings_txtDebugTitle);
        actionBar.setIcon(R.drawable.actionbar_appicon);
    }

    private void uiConfigure() {
        // TV devices are forced into landscape before the views are set up.
        Utils.forceLandscapeOrientationForTV(this);
        actionBarSetup();

        mApiEdit = (EditText) findViewById(R.id.apiUrlEdit);
        mInitialApiUrl = ApiServerUrls.getApiUrl();
        mApiEdit.setText(mInitialApiUrl);
        findViewById(R.id.restoreApiUrlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restore buttons change only the field text; nothing is stored until save.
                mApiEdit.setText("api.videoservice.example");
            }
        });

        mStreamerEdit = (EditText) findViewById(R.id.streamingUrlEdit);
        mInitialStreamerUrl = ApiServerUrls.getStreamerUrl();
        mStreamerEdit.setText(mInitialStreamerUrl);
        findViewById(R.id.restoreStreamUrlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStreamerEdit.setText("streaming.videoservice.example");
            }
        });

        mWebEdit = (EditText) findViewById(R.id.redirectUrlEdit);
        mInitialWebUrl = ApiServerUrls.getWebUrlPrefix();
        mWebEdit.setText(mInitialWebUrl);
        findViewById(R.id.restoreRedirectUrlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebEdit.setText("https://redirect.example/");
            }
        });
        // Fills all three fields with the same defaults the single restore buttons use.
        findViewById(R.id.restoreAllUrlsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApiEdit.setText("api.videoservice.example");
                mStreamerEdit.setText("streaming.videoservice.example");
                mWebEdit.setText("https://redirect.example/");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLog.debug(null);
    }

    @Override
    protected void onStop() {
        mLog.debug(null);
        super.onStop();
    }

    @Override
    public void moveBack() {
        // Closes the screen with the reverse slide animation and saves nothing.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void saveSettings() {
        // Stores the three texts exactly as typed, with no trimming or checks here, then leaves
        // the screen.
        ApiServerUrls.setUrls(mApiEdit.getText().toString(), mStreamerEdit.getText().toString(), mWebEdit.getText().toString());
        moveBack();
    }

    @Override
    public boolean isChanged() {
        // True if any field differs from its starting value. A field restored to a default that
        // equals its starting value counts as unchanged.
        return (!mInitialApiUrl.equals(mApiEdit.getText().toString())) ||
                (!mInitialStreamerUrl.equals(mStreamerEdit.getText().toString())) ||
                (!mInitialWebUrl.equals(mWebEdit.getText().toString()));
    }
}
