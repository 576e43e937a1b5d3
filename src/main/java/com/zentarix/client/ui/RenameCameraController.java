/*
 * Edits a camera name in its own activity. startForResult opens it with the current name as an
 * extra, and the name is shown fully selected. Saving returns the trimmed text under the same key
 * with RESULT_OK, which the caller reads with extractName. Saving blank text, or calling moveBack,
 * returns RESULT_CANCELED with no data.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.IViewChangeable;

import ru.obratec.camera.R;

public final class RenameCameraController extends SafeSettingsActionBarActivity implements IViewChangeable {

    private static final String NAME_KEY = "name";
    private EditText mEdit;
    private String mInitialCameraName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent();
        // The extra must be present, because uiConfigure calls length() on it and isChanged calls
        // equals on it.
        mInitialCameraName = i.getStringExtra(NAME_KEY);

        setContentView(R.layout.camera_rename_settings);
        uiConfigure();
    }
    
    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);
        actionBarSetup();
        mEdit = (EditText)findViewById(R.id.cameraNameText);
        mEdit.setText(mInitialCameraName);
        // Selects the whole name so that typing replaces it.
        mEdit.setSelection(0, mInitialCameraName.length());
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                saveSettings();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.vSettings_txtRenameTitle);
        ab.setIcon(R.drawable.actionbar_appicon);
    }

    static String extractName(Intent i) {
        return i.getStringExtra(NAME_KEY);
    }

    static void startForResult(Activity a, String initialCameraName) {
        Intent i = new Intent(a, RenameCameraController.class);
        i.putExtra(NAME_KEY, initialCameraName);
        // The request code lets the caller tell this result apart from others in its
        // onActivityResult.
        a.startActivityForResult(i, CameraSettingsController.RENAME_CAMERA_DIALOG_RESULT);
    }

    @Override
    public void moveBack() {
        cancel();
    }

    @Override
    public void saveSettings() {
        String newName = mEdit.getText().toString().trim();
        // Text that is empty after trimming, such as three spaces, cancels instead of saving an
        // empty name.
        if ( newName.equals("") ) {
            cancel();
        } else {
            Intent intent = new Intent();
            intent.putExtra(NAME_KEY, newName);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean isChanged() {
        // Compares the untrimmed text, so "Door " against an initial "Door" counts as changed,
        // while empty text never counts as changed.
        String text = mEdit.getText().toString();
        return text.length() != 0 && !mInitialCameraName.equals(text);
    }
}
