/*
 * Shows the legal information screen. Its Terms of Use and Privacy Policy items open their URLs in
 * WebViewController, and the third-party licences item is hidden. The Up button and the hardware
 * back button both leave through close(), so every exit plays the same slide-left animation.
 */
package com.zentarix.client.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.utility.WebResources;

import ru.obratec.camera.R;

public class LegalController extends BaseActionBarActivity {

	private final Logger mLog = Logger.getLogger(LegalController.class);
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fix the screen orientation
		Utils.forceLandscapeOrientationForTV(this);
		//
		this.mLog.debug(null);
		// common setup
		this.setContentView(R.layout.help_legal);
		// Runs after setContentView because it looks up views in the help_legal layout.
		this.uiConfigure();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.back_button_only_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// UP
		case android.R.id.home: {
			// force fall-back
			this.close();
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// force fall-back
		this.close();
	}

	/**
	 * overridePendingTransition is called right after finish(), so the slide-left pair replaces
	 * the default exit animation.
	 */
	private void close() {
		// exit screen
		this.finish();
		// animation for correct handling
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	private void actionBarSetup() {
		final ActionBar actionBar = this.getSupportActionBar();
		// common behaviour
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// screen specific
		actionBar.setTitle(R.string.vHelp_txtLegal);
		// default
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}
	
	/**
	 * Each item opens WebViewController with a URL from WebResources and a string resource for the
	 * page title.
	 */
	private void uiConfigure() {
		this.actionBarSetup();
		// Terms of Use
		this.findViewById(R.id.itemTerms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WebViewController.start(LegalController.this, WebResources.getTosUrl(LegalController.this), R.string.vHelp_txtTerms);
			}
		});
		// Privacy Policy
		this.findViewById(R.id.itemPrivacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WebViewController.start(LegalController.this, WebResources.getPrivacyUrl(LegalController.this), R.string.vHelp_txtPrivacy);
			}
		});
		// 3rd Parties Licences
		this.findViewById(R.id.item3rdParty).setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();	
		this.mLog.debug(null);
	}

	@Override
	protected void onStop() {
		this.mLog.debug(null);
		super.onStop();
	}
}
