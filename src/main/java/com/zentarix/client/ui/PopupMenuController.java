/*
 * Shows the app's top-right drop-down menu with sign-out, all-events and add-camera entries.
 * onCreate reads the demo flag and session id and then builds the window. Demo mode hides the
 * events and add-camera entries. Each entry that leaves the menu opens its target screen and
 * finishes the popup with RESULT_CANCELED, as do a touch outside the window and the menu key.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class PopupMenuController extends BaseActivity
{
    private final Logger mLog = Logger.getLogger(PopupMenuController.class);
    
    /**
     * Read from the "isDemo" extra; it hides two entries and is passed to the logout helper.
     */
    private boolean mIsDemo = false;
	private String mSessionId = null;
	
	private static final String CACHE_PASSW = "password";
	
	private RelativeLayout mLoutShowEventsButton;
	private RelativeLayout mLoutAddCameraButton;
	private RelativeLayout mLoutSignOutButton;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mLog.debug(null);
		
		if (!parseIntent(getIntent())) {
			mLog.error("Not enough setup information supplied.");
			setResult(RESULT_CANCELED);
			finish();
		}
		
		setContentView(R.layout.popup_menu);		
		uiConfigure();
	}
		
	/**
	 * Reads both extras without checking them and always reports success; a missing session id
	 * stays null.
	 */
	private boolean parseIntent(Intent in) {
		boolean isComplete = true;		
		
		mIsDemo = in.getBooleanExtra("isDemo", false);
		mSessionId = in.getStringExtra("sessionId");
		
		return isComplete;
	}
    
    private void uiConfigure() {
		
		Utils.forceLandscapeOrientationForTV(this);		
		
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));		
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Pins the transparent, undimmed popup to the top-right corner, as a drop-down menu.
		wlp.gravity = Gravity.TOP | Gravity.RIGHT;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		
		mLoutSignOutButton = (RelativeLayout)findViewById(R.id.loutSignOutButton);
		mLoutSignOutButton.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    // The logout is handed to LogoutHelper with the session and demo flag; this
				    // listener does not close the popup itself.
				    LogoutHelper.requestLogout(PopupMenuController.this, mSessionId, mIsDemo);
				}
			}
		);
		
		mLoutShowEventsButton = (RelativeLayout)findViewById(R.id.loutShowEventsButton);
		mLoutShowEventsButton.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				Intent i = new Intent(PopupMenuController.this, AllEventsListController.class);
                startActivity(i);					
                setResult(RESULT_CANCELED);
                PopupMenuController.this.finish();
				}
			}
		);
		
		mLoutAddCameraButton = (RelativeLayout)findViewById(R.id.loutAddCameraButton);
		mLoutAddCameraButton.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    Intent i = new Intent(PopupMenuController.this, WizardZentarixServerController.class);			            	
	                mLog.debug("sending roster with server count:"+ZentaRixApplication.getRoster().objectCount());
	                // The wizard gets the ids of every object in the app's roster together with
	                // the session id.
	                String[] rosterIds = ObjectsRoster.getIds(ZentaRixApplication.getRoster());
	                i.putExtra("rosterIds", rosterIds);			                
	
	                i.putExtra("sessionId", mSessionId);
	                startActivity(i);                
	                // The popup reports RESULT_CANCELED even after it has opened another screen,
	                // so the caller takes no action of its own.
	                setResult(RESULT_CANCELED);
                    PopupMenuController.this.finish();                
				}
			}
		);
		
		// Each hidden entry also hides its divider, so no empty separator lines are left behind.
		if (mIsDemo)
        {
		    // hide events item, hide add-camera item
	        View divider = findViewById(R.id.dividerShowEventsButton);
	        divider.setVisibility(View.GONE);
	        mLoutShowEventsButton.setVisibility(View.GONE);
		
	        divider = findViewById(R.id.dividerAddCameraButton);
	        divider.setVisibility(View.GONE);
	        mLoutAddCameraButton.setVisibility(View.GONE);
		}
		
		onConfigurationChanged(getResources().getConfiguration());
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    	    	    
	    Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density  = getResources().getDisplayMetrics().density;
		float bottombar_height  = (density * 52) + 10;
		// With top gravity, this fraction of the screen height moves the menu down from the top
		// edge by 52 dp plus 10 px. At density 3 on a 2400 px tall screen, this is 166 / 2400,
		// about 0.069.
		float margin = bottombar_height / (float)outMetrics.heightPixels;
		
		wlp.verticalMargin = margin;
		
		window.setAttributes(wlp);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}

	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) {	    
	    Rect dialogBounds = new Rect();
	    getWindow().getDecorView().getHitRect(dialogBounds);
	    
	    // A first touch outside the window closes the menu as cancelled. The event is still passed
	    // on to the activity.
	    if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
	        setResult(RESULT_CANCELED);
	        finish();
	    }

        return super.dispatchTouchEvent(ev);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // the menu key closes the popup instead of showing an options menu
	    this.setResult(RESULT_CANCELED);
        finish();
		
		// Returning false means no options menu is shown.
		return false;
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Logs the start and stop of the popup and changes nothing else.
		mLog.debug(null);
	}
	
	@Override
	protected void onStop() {
		mLog.debug(null);
		super.onStop();
	}
}
