/*
 * Help screen with a navigation drawer, where each row opens another screen: the tutorial, the FAQ
 * web page, legal information or the feedback form. The action bar setup is opened by
 * startInitActionBar before the rows are wired and closed by finishInitActionBar after. Leaving
 * through Back goes through close, which plays a slide transition.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.utility.WebResources;

import ru.obratec.camera.R;

public class HelpController extends NavigationDrawerActionBarActivity {
	private final Logger mLog = Logger.getLogger(HelpController.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		mLog.debug(null);

        setContentView(R.layout.help);
        uiConfigure();
    }

	private void close() {
		finish();
		// Called after finish so that these slide animations replace the default exit transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only a back button is shown in the menu.
		getMenuInflater().inflate(R.menu.back_button_only_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);

        startInitActionBar(R.string.vSlidingMenu_helpItem, HelpController.class);

		findViewById(R.id.itemTutorial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HelpController.this, TutorialController.class);
				startActivity(intent);
			}
		});

        // FAQ
        findViewById(R.id.itemFaq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The FAQ address comes from WebResources and opens in WebViewController under the
                // FAQ title.
                WebViewController.start(HelpController.this, WebResources.getFaqUrl(HelpController.this), R.string.vHelp_txtFaq);
            }
        });

        // Legal information
        findViewById(R.id.itemLegal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(HelpController.this, LegalController.class);
                startActivity(intent);
            }
        });

        // Feedback
        findViewById(R.id.itemContactUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the feedback form through its static start helper, which adds no extras.
                FeedbackController.start(HelpController.this);
            }
        });

        finishInitActionBar(true);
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
