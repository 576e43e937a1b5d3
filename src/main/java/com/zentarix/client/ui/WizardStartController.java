/*
 * Intro screen of the setup wizard. It shows two text blocks with fonts from Typefaces and a menu
 * whose next action opens WizardStep1Controller. It keeps no state, slides in from the right on
 * create, and leaves with a slide-left animation on back or the home arrow.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class WizardStartController extends BaseActionBarActivity {
  private final Logger mLog = Logger.getLogger(WizardStartController.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLog.debug(null);

    // This is set right after super.onCreate so the entry uses the slide-right animations.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    setContentView(R.layout.wizard_start);
    uiConfigure();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home: {
        onBackPressed();
      } break;

      // This screen is not finished here, so it stays on the back stack and back from step 1
      // returns to it.
      case R.id.action_next: {
        Intent i = new Intent(this, WizardStep1Controller.class);
        startActivity(i);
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
    inflater.inflate(R.menu.wizard_steps_menu, menu);

    return super.onCreateOptionsMenu(menu);
  }

  private void actionBarSetup() {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    actionBar.setTitle(R.string.vSetup0_txtTitle);
    actionBar.setIcon(R.drawable.actionbar_appicon);
  }

  private void uiConfigure() {
    Utils.forceLandscapeOrientationForTV(this);
    Utils.forcePotrtaitOrientationForPhones(this);
    actionBarSetup();

    TextView txtBeforeStart = (TextView)findViewById(R.id.txtBeforeStart);
    // The heading gets the medium face and the note the regular face, both loaded through
    // Typefaces.
    txtBeforeStart.setTypeface(Typefaces.getRobotoMedium(this));

    TextView txtNote = (TextView)findViewById(R.id.txtNote);
    txtNote.setTypeface(Typefaces.getRobotoRegular(this));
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
