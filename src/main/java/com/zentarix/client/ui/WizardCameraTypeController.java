/*
 * First setup screen, where the user picks a camera type. It needs a roster id array and a
 * non-empty session id in the intent; without them it logs an error and calls finish, yet still
 * builds the screen. The first type opens WizardStartController with no extras, and the other type
 * forwards both extras to WizardZentarixServerController. Each choice logs its own event through
 * Utils before starting the next screen, and back navigation slides out to the left.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.SettingsItem;

import ru.obratec.camera.R;

public class WizardCameraTypeController extends BaseActionBarActivity {
  private final Logger mLog = Logger.getLogger(WizardCameraTypeController.class);

  /**
   * The roster ids and session id from the intent are kept only to forward them to the server
   * screen.
   */
  private String[] mRosterIds;
  private String mSessionId;

  private SettingsItem mItemCamType1;
  private SettingsItem mItemCamTypeOther;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLog.debug(null);

    if (!parseIntent(getIntent())) {
      mLog.error("Not enough setup information supplied.");
      finish();
      // @note do not return
    }

    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    setContentView(R.layout.wizard_camera_type);
    uiConfigure();
  }

  /**
   * Returns true only when rosterIds is present and sessionId is neither null nor empty. An empty
   * array of roster ids still passes.
   */
  private boolean parseIntent(Intent intent) {
    boolean result = false;

    mRosterIds = intent.getStringArrayExtra("rosterIds");
    if (mRosterIds != null) {
      mSessionId = intent.getStringExtra("sessionId");
      if (mSessionId != null && !mSessionId.equals("")) {
        result = true;
      }
    }

    return result;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The animation is set after super so it applies to the exit that the default back handling
    // starts.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home: {
        onBackPressed();
      } break;
      default: {
        result = super.onOptionsItemSelected(item);
      } break;
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.back_button_only_menu, menu);

    return super.onCreateOptionsMenu(menu);
  }

  private void actionBarSetup() {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    actionBar.setTitle(R.string.vSetupCamType_txtTitle);
    actionBar.setIcon(R.drawable.actionbar_appicon);
  }

  private void uiConfigure() {
    // Landscape is forced on TVs and portrait on phones.
    Utils.forceLandscapeOrientationForTV(this);
    Utils.forcePotrtaitOrientationForPhones(this);
    actionBarSetup();

    mItemCamType1 = (SettingsItem)findViewById(R.id.itemCamType1);
    mItemCamType1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Utils.tryLogFlurryEvent(
                WizardCameraTypeController.this,
                R.string.flurryEvent_WizardCameraType_ZentarixClicked);

        // This branch starts the next screen without the roster and session extras, unlike the
        // other branch.
        Intent i = new Intent(WizardCameraTypeController.this, WizardStartController.class);
        startActivity(i);
      }
    });

    mItemCamTypeOther = (SettingsItem)findViewById(R.id.itemCamTypeOther);
    mItemCamTypeOther.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Utils.tryLogFlurryEvent(
                WizardCameraTypeController.this,
                R.string.flurryEvent_WizardCameraType_OthersClicked);

        // The same extras are forwarded because WizardZentarixServerController checks them the same
        // way.
        Intent i = new Intent(WizardCameraTypeController.this, WizardZentarixServerController.class);
        i.putExtra("rosterIds", mRosterIds);
        i.putExtra("sessionId", mSessionId);
        startActivity(i);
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
}
