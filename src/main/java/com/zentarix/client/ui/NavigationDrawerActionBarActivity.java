/*
 * Base activity that sets up the support action bar and, on request, a left navigation drawer
 * backed by SlidingMenu. Subclasses call startInitActionBar after their layout is set, since it
 * looks up loutNavigationDrawer, and then finishInitActionBar, which either builds the drawer
 * toggle and SlidingMenu or locks the drawer closed; initActionBarOnly does both steps without a
 * drawer. Whether the toggle exists decides how the menu key and the home button behave, and the
 * SlidingMenu, when present, gets resume and pause calls.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import ru.obratec.camera.R;

public class NavigationDrawerActionBarActivity extends TrackingActionBarActivity {
	/**
	 * Every open, close and state check uses this side.
	 */
	private static final int WHICH_DRAWER = Gravity.LEFT;

	// navigation drawer
	private DrawerLayout mLoutNavigationDrawer;
	private ListView mNavigationDrawer;
	private ActionBarDrawerToggle mNavigationDrawerToggle;
	/**
	 * Handed to SlidingMenu; set by startInitActionBar, so that call must come before
	 * finishInitActionBar(true).
	 */
	private Class<? extends Activity> mActivityClass;

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onResume() {
		super.onResume();
		// mSlidingMenu exists only after navigationDrawerSetup, so screens without a drawer skip
		// these calls.
		if (mSlidingMenu != null) {
			mSlidingMenu.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (mSlidingMenu != null) {
			mSlidingMenu.onPause();
		}
		super.onPause();
	}

	private void toggleDrawer() {
		if (mLoutNavigationDrawer.isDrawerOpen(WHICH_DRAWER)) {
			mLoutNavigationDrawer.closeDrawer(WHICH_DRAWER);
		} else {
			mLoutNavigationDrawer.openDrawer(WHICH_DRAWER);
		}
	}
	
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    boolean handled = true;
		switch (keycode) {
        	// The menu key is consumed (true is returned) even when there is no drawer to toggle.
        	case KeyEvent.KEYCODE_MENU:
        		if (hasDrawer()) {
        			toggleDrawer();
        		}
        		break;
        	
	    	default: 
	    		handled = super.onKeyDown(keycode, e);	    		
	    		break;
    	}
    	return handled;
	}

	public View getActionBarView() {
		Window window = getWindow();
		View v = window.getDecorView();
		// The container id is looked up by name in the android package; getIdentifier returns 0
		// when no such id exists.
		int resId = getResources().getIdentifier("action_bar_container", "id", "android");
		return v.findViewById(resId);
	}
	
	private void actionBarSetup(final String title) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}

	public void setActionBarSubtitle(final String value) {
		getSupportActionBar().setSubtitle(value);
	}
	
	public void setActionBarSubtitle(final int resId) {
		setActionBarSubtitle(getString(resId));
	}
	
	public void startInitActionBar(final int titleId, Class<? extends Activity> clz) {
		startInitActionBar(getString(titleId), clz);
	}

	public void startInitActionBar(final String title, Class<? extends Activity> clz) {
		actionBarSetup(title);

		mActivityClass = clz;
		// May be null when the layout has no such view; lockDrawer checks for that.
		mLoutNavigationDrawer = (DrawerLayout) findViewById(R.id.loutNavigationDrawer);
	}

	public void initActionBarOnly(final String title, Class<? extends Activity> clz) {
		startInitActionBar(title, clz);
		finishInitActionBar(false);
	}

	public void finishInitActionBar(boolean enableNavigationDrawer) {
		if (enableNavigationDrawer) {
			navigationDrawerSetup();
		} else {
			lockDrawer();
		}
	}

	private void navigationDrawerSetup() {
		mNavigationDrawer = (ListView) findViewById(R.id.slidingMenu);

		// Opening or closing the drawer rebuilds the options menu through invalidateOptionsMenu.
		mNavigationDrawerToggle = new ActionBarDrawerToggle(
				this, mLoutNavigationDrawer,
				R.drawable.icon_menu,
				R.string.vSlidingMenu_openMenu,
				R.string.vSlidingMenu_closeMenu
		) {
			public void onDrawerClosed(View view) {
				ActivityCompat.invalidateOptionsMenu(NavigationDrawerActionBarActivity.this);
			}

			public void onDrawerOpened(View drawerView) {
				ActivityCompat.invalidateOptionsMenu(NavigationDrawerActionBarActivity.this);
			}
		};

		mLoutNavigationDrawer.setDrawerListener(mNavigationDrawerToggle);

		mSlidingMenu = new SlidingMenu(this, mActivityClass, mNavigationDrawer, mLoutNavigationDrawer);
	}

	private void lockDrawer() {
		if (mLoutNavigationDrawer != null) {
			mLoutNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncing after the state is restored makes the home indicator match whether the drawer is
		// open.
		if (mNavigationDrawerToggle != null) {
			mNavigationDrawerToggle.syncState();
		}
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mNavigationDrawerToggle != null) {
			mNavigationDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	private boolean hasDrawer() {
		return mNavigationDrawerToggle != null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a drawer, home goes back and the item is still passed to super; with one, the
		// toggle consumes home taps to open or close the drawer.
		if (!hasDrawer()) {
			if (item.getItemId() == android.R.id.home) {
				onBackPressed();
			}
		}
		else if (mNavigationDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
