/*
 * Shows a video quality picker whose starting selection comes from the VALUE_KEY extra (3 when
 * absent) and reports the choice back through the activity result code. The hint label under the
 * toggle follows each selection change through the listener set in uiConfigure. Saving returns the
 * selected index as the result code, while moveBack returns RESULT_OK, which VideoQualityHelper
 * treats as no change. Slide animations are applied on entry and again in finish, so exits that go
 * through finish slide out.
 */
package com.zentarix.client.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.SettingsLabel;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

import ru.obratec.camera.R;

public final class VideoQualityAppSettingsController extends SafeSettingsActionBarActivity {
  private final Logger mLog = Logger.getLogger(VideoQualityAppSettingsController.class);
  /**
   * The caller passes the currently stored quality index under this key, and the same index picks
   * the entry in the hint array.
   */
  public static final String VALUE_KEY = "VALUE_KEY";

  private MultiStateToggleButton mQualityButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLog.debug(null);

    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    setContentView(R.layout.app_settings_quality);
    uiConfigure();
  }

  private void actionBarSetup() {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    actionBar.setTitle(R.string.vPopupCameraSettings_txtVideoQuality);
    actionBar.setIcon(R.drawable.actionbar_appicon);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.settings_menu, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.action_save: {
        saveSettings();
      } break;
      case android.R.id.home: {
        onBackPressed();
      } break;
      default: {
        result = super.onOptionsItemSelected(item);
      } break;
    }

    return result;
  }
  
  private void uiConfigure() {

    Utils.forceLandscapeOrientationForTV(this);
    actionBarSetup();

    // The index must be in range for videoQualitiesHints, because the next lookup indexes that
    // array directly.
    final int currentValue = getIntent().getIntExtra(VALUE_KEY, 3);

    mQualityButton = (MultiStateToggleButton)findViewById(R.id.multiButtonQuality);

    final String hint = getResources().getStringArray(R.array.videoQualitiesHints)[currentValue];
    final SettingsLabel hintItem = (SettingsLabel)findViewById(R.id.txtQualitiesVariantDescription);
    hintItem.setText(hint);

    mQualityButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
      @Override
      public void onValueChanged(int value) {
        // A value of -1 comes through when nothing is selected and would be out of range for the
        // hint array, so it is skipped.
        if (value != -1) {
          final String text = getResources().getStringArray(R.array.videoQualitiesHints)[value];
          hintItem.setText(text);
        }
      }
    });

    // The listener is already attached, so each of these calls can refresh the hint, and the last
    // one leaves both the selection and the hint on currentValue.
    mQualityButton.setValue(0);
    mQualityButton.setValue(1);
    mQualityButton.setValue(currentValue);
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
  public void finish() {
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    super.finish();
  }

  @Override
  public void moveBack() {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void saveSettings() {
    // The quality index travels as the result code. Because RESULT_OK is -1, a toggle value of -1
    // reaches the caller as no change.
    setResult(mQualityButton.getValue());
    finish();
  }
}
