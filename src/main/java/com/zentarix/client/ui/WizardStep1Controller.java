/*
 * Shows the first setup-wizard screen: it sets the screen orientation, sets up the action bar and
 * fonts, and plays a looping fade on a lamp image. The Next menu action opens
 * WizardStep2Controller. Back and the home arrow close this screen with the mirrored slide pair.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class WizardStep1Controller extends BaseActionBarActivity {
	private final Logger mLog = Logger.getLogger(WizardStep1Controller.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		mLog.debug(null);
		
		// Replaces the default opening transition so this screen slides in from the right;
		// onBackPressed uses the left-hand pair for the way out.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

		setContentView(R.layout.wizard_step1);		
		uiConfigure();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed has finished the activity, so the pair applies to this
		// closing transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so both handled cases report the item as consumed; only the default
		// branch takes the superclass answer.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_next:
			Intent i = new Intent(this, WizardStep2Controller.class);
			startActivity(i);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wizard_steps_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}	
	
	private void actionBarSetup() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);		
		actionBar.setTitle(R.string.vSetup1_txtStep1);
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}

	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);
		Utils.forcePotrtaitOrientationForPhones(this);

		actionBarSetup();		
		
		TextView txtComment = (TextView) findViewById(R.id.txtComment);
		txtComment.setTypeface(Typefaces.getRobotoRegular(this));

		TextView txtMakeSureUsingWiFi = (TextView) findViewById(R.id.txtMakeSureUsingWiFi);
		txtMakeSureUsingWiFi.setTypeface(Typefaces.getRobotoRegular(this));

		mImgLamp = (ImageView) findViewById(R.id.imgLamp);

		// One cycle lasts 2200 ms: fadeIn goes from invisible to opaque over 0–1100 ms, and
		// fadeOut waits 1100 ms through its start offset, then fades back out over the next 1100
		// ms.
		Animation fadeIn = new AlphaAnimation(0.0f , 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1100);

		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setStartOffset(1100);
		fadeOut.setDuration(1100);

		// Passing false lets each child keep its own DecelerateInterpolator instead of sharing one
		// set on the AnimationSet.
		mAnimation = new AnimationSet(false);

		mAnimation.addAnimation(fadeIn);
		mAnimation.addAnimation(fadeOut);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {

			// Restarting the same set each time it ends makes the lamp blink in an endless loop
			// with no repeat count.
			public void onAnimationEnd(Animation animation) {
				mImgLamp.startAnimation(mAnimation);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		mImgLamp.startAnimation(mAnimation);		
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

	/**
	 * These are fields because the anonymous listener restarts mAnimation on mImgLamp after every
	 * cycle.
	 */
	private ImageView mImgLamp;
	private AnimationSet mAnimation;
}
