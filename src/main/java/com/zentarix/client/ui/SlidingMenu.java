/*
 * Builds and drives the navigation drawer that several activities share: it fills a ListView with
 * four entries (monitors, events, settings, sign out), starts the matching activity when one is
 * tapped, and keeps a counter on the events entry current. The constructor records how each
 * entry's title-array index maps to its list position, and the click listener uses that map to
 * decide what a tap means. The owning activity must call onResume and onPause so that the
 * broadcast receiver carrying new event counts is registered only while the activity is in front.
 * A static helper also shows a rate-us dialog with store, cancel and feedback buttons.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.services.gcm.CommonUtilities;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.obratec.camera.R;

public class SlidingMenu  {
    private final Logger mLog = Logger.getLogger(SlidingMenu.class);

	/**
	 * Owning activity; used for resources, view lookups, starting other screens and registering
	 * the receiver.
	 */
	private Activity mActivity;
	/**
	 * Class of the owning screen; tapping the entry for this same screen does not start a second
	 * copy of it.
	 */
	private Class<? extends Activity>	mActivityClass;
	private ListView mNavigationDrawer;
	private DrawerLayout mLoutNavigationDrawer;
	private SlidingMenuListAdapter mNavigationDrawerAdapter;
	private ArrayList<SlidingMenuListAdapter.SlidingMenuItem> mSlidingMenuItems;
	/**
	 * Kept separately so count updates can change this entry without searching the list.
	 */
	private SlidingMenuListAdapter.SlidingMenuItem mEventsItem;

    /**
     * Indices into the title and icon resource arrays, not list positions; only 0, 1, 2 and 6 are
     * placed in the list.
     */
    private final int SLIDING_MENU_MONITORS_INDEX = 0;
    private final int SLIDING_MENU_EVENTS_INDEX = 1;
    private final int SLIDING_MENU_SETTINGS_INDEX = 2;
    private final int SLIDING_MENU_RATE_INDEX = 3;
    private final int SLIDING_MENU_HELP_INDEX = 4;
    private final int SLIDING_MENU_TUTORIAL_INDEX = 5;
    private final int SLIDING_MENU_SIGN_OUT_INDEX = 6;

    /**
     * Maps a title-array index to the list position where that entry was added, e.g. SIGN_OUT (6)
     * maps to position 3.
     */
    private Map<Integer, Integer> mMenuItemActualIndices;

    /**
     * Stops a second registerReceiver in onResume and an unregister in onPause when nothing is
     * registered.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Shows the count as text and shows the badge only when it is positive: 5 gives "5" with the
     * badge visible, while 0 leaves the text "0" but hidden. Nothing is done in demo mode or once
     * the activity is finishing.
     */
    private void updateEventsCount(final int count) {
        if (mActivity.isFinishing() || ZentaRixApplication.isDemo()) {
            return;
        }
        // The adapter and item changes are posted to the UI thread because list data must only
        // change there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEventsItem.setCount(Integer.toString(count));

                if (count > 0) {
                    mEventsItem.setCounterVisibility(true);
                } else {
                    mEventsItem.setCounterVisibility(false);
                }
                // Without this the ListView keeps drawing the old counter.
                mNavigationDrawerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Receives count broadcasts while registered; a missing "events_count" extra reads as 0 and
     * clears the badge.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLog.debug("broadcast message received");
            int count;
            // If the intent has no extras, getExtras returns null and getInt throws; the catch
            // logs it and leaves the counter unchanged.
            try {
                Bundle b = intent.getExtras();
                count = b.getInt("events_count");
                updateEventsCount(count);
            } catch (Exception ex) {
                mLog.error("exception updating events counter: " + ex);
                ex.printStackTrace();
            }
        }
    };

    private SlidingMenu() {
	}

    /**
     * Expects the title and icon arrays to hold at least seven entries, since index 6 is read, and
     * the activity layout to contain txtAppVersion.
     */
    public SlidingMenu(Activity activity, Class<? extends Activity> ownerClass, ListView list, DrawerLayout drawer) {
        mActivity = activity;
        mActivityClass = ownerClass;
        mNavigationDrawer = list;
        mLoutNavigationDrawer = drawer;

        String[] menuTitles = mActivity.getResources().getStringArray(R.array.vSlidingMenu_items);
        TypedArray menuIcons = mActivity.getResources().obtainTypedArray(R.array.vSlidingMenu_icons);

        // Incremented after each add, so list positions run 0 to 3 in the order the entries are
        // added.
        int index = 0;
        mMenuItemActualIndices = new HashMap<Integer, Integer>();
        mSlidingMenuItems = new ArrayList<SlidingMenuListAdapter.SlidingMenuItem>();
        mSlidingMenuItems.add(new SlidingMenuListAdapter.SlidingMenuItem(
                menuTitles[SLIDING_MENU_MONITORS_INDEX],
                menuIcons.getResourceId(SLIDING_MENU_MONITORS_INDEX, -1)));
        mMenuItemActualIndices.put(SLIDING_MENU_MONITORS_INDEX, index++);

        // Built with extra arguments, which give it a counter that starts at 0.
        mEventsItem = new SlidingMenuListAdapter.SlidingMenuItem(
                menuTitles[SLIDING_MENU_EVENTS_INDEX],
                menuIcons.getResourceId(SLIDING_MENU_EVENTS_INDEX, -1),
                true,
                0);
        mSlidingMenuItems.add(mEventsItem);
        mMenuItemActualIndices.put(SLIDING_MENU_EVENTS_INDEX, index++);

        mSlidingMenuItems.add(new SlidingMenuListAdapter.SlidingMenuItem(
                menuTitles[SLIDING_MENU_SETTINGS_INDEX],
                menuIcons.getResourceId(SLIDING_MENU_SETTINGS_INDEX, -1)));
        mMenuItemActualIndices.put(SLIDING_MENU_SETTINGS_INDEX, index++);

        mSlidingMenuItems.add(new SlidingMenuListAdapter.SlidingMenuItem(
                menuTitles[SLIDING_MENU_SIGN_OUT_INDEX],
                menuIcons.getResourceId(SLIDING_MENU_SIGN_OUT_INDEX, -1)));
        mMenuItemActualIndices.put(SLIDING_MENU_SIGN_OUT_INDEX, index++);

        // The TypedArray must be recycled once every icon id has been read; getResourceId gives -1
        // for a missing icon.
        menuIcons.recycle();

        mNavigationDrawerAdapter = new SlidingMenuListAdapter(mActivity.getApplicationContext(), mSlidingMenuItems);
        mNavigationDrawer.setAdapter(mNavigationDrawerAdapter);

        TextView txtAppVersion = (TextView)mActivity.findViewById(R.id.txtAppVersion);
        // Label text, a space and then the application version.
        txtAppVersion.setText(mActivity.getResources().getString(R.string.vSlidingMenu_appVersion) + " " + ZentaRixApplication.getVersion());

        setupOnClickListener();
    }

    /**
     * Run from the owner's onResume. It re-marks the current screen, registers the receiver once,
     * then shows the count saved in preferences, defaulting to 0, so counts that arrived while
     * paused still appear.
     */
    public void onResume() {
        selectItemForActivity(mActivityClass);
        if (!isReceiverRegistered) {
            mLog.debug("registering receiver");
            mActivity.registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_UPDATED_EVENTS_COUNT_ACTION));
            isReceiverRegistered = true;
        }
        int count = mActivity.getSharedPreferences("notificationsCount", Context.MODE_PRIVATE).getInt("notificationsCount", 0);
        updateEventsCount(count);
    }

    /**
     * Run from the owner's onPause. It resets the flag even if unregistering throws, so the next
     * onResume registers again.
     */
    public void onPause() {
        if (isReceiverRegistered) {
            try {
                mLog.debug("unregistering receiver");
                mActivity.unregisterReceiver(mHandleMessageReceiver);
            } catch (IllegalArgumentException e) {
                // no such receiver registered
            }
            isReceiverRegistered = false;
        }
    }

    /**
     * Gives the drawer row to highlight for a screen class. Any other class gives -1.
     */
    private int class2index(Class<? extends Activity> _class) {
        if (_class == CamerasListController.class) {
            return 0;
        }
        if (_class == AllEventsListController.class) {
            return 1;
        }
        if (_class == AppSettingsController.class) {
            return 2;
        }
        if (_class == HelpController.class) {
            return 4;
        }

        return -1;
    }

    public void selectItemForActivity(Class<? extends Activity> ownerClass) {
        mLog.debug("selectItemForActivity called");
        mNavigationDrawer.setItemChecked(class2index(ownerClass), true);
    }

    private void setupOnClickListener() {
        // A tap is matched by comparing the boxed position with each map value. Indices that were
        // never put in the map give null from get, and equals(null) is false, so those branches do
        // not match.
        mNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                final Integer position = pos;
                Intent i;
                if (position.equals(mMenuItemActualIndices.get(SlidingMenu.this.SLIDING_MENU_MONITORS_INDEX))) {
                    // Returns to the camera list with CLEAR_TOP and SINGLE_TOP, passing login and
                    // session, then finishes this activity.
                    if (mActivityClass != CamerasListController.class) {
                        i = new Intent(mActivity, CamerasListController.class);
                        i.putExtra("login", ZentaRixApplication.userEmail());
                        i.putExtra("session", ZentaRixApplication.sessionInfo());
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mActivity.startActivity(i);
                        mActivity.finish();
                    }
                } else
                if (position.equals(mMenuItemActualIndices.get(SlidingMenu.this.SLIDING_MENU_EVENTS_INDEX))) {
                    // In demo mode an alert is shown instead of the events list, even when that
                    // list is the current screen.
                    if (ZentaRixApplication.isDemo()) {
                        DemoAlert.showForEvents(mActivity);
                    } else if (mActivityClass != AllEventsListController.class) {
                        i = new Intent(mActivity, AllEventsListController.class);
                        mActivity.startActivity(i);
                    }
                } else
                if (position.equals(mMenuItemActualIndices.get(SlidingMenu.this.SLIDING_MENU_SETTINGS_INDEX))) {
                    if (mActivityClass != AppSettingsController.class) {
                        i = new Intent(mActivity, AppSettingsController.class);
                        i.putExtra("login", ZentaRixApplication.userEmail());
                        i.putExtra("sessionId", ZentaRixApplication.sessionId());
                        i.putExtra("isDemo", ZentaRixApplication.isDemo());
                        mActivity.startActivity(i);
                    }
                } else if (position.equals(mMenuItemActualIndices.get(SlidingMenu.this.SLIDING_MENU_RATE_INDEX))) {
                    FeedbackController.start(mActivity);
                } else if (position.equals(mMenuItemActualIndices.get(SlidingMenu.this.SLIDING_MENU_TUTORIAL_INDEX))) {
                    if (mActivityClass != TutorialController.class) {
                        i = new Intent(mActivity, TutorialController.class);
                        mActivity.startActivity(i);
                    }
                } else if (position.equals(mMenuItemActualIndices.get(SlidingMenu.this.SLIDING_MENU_HELP_INDEX))) {
                    if (mActivityClass != HelpController.class) {
                        i = new Intent(mActivity, HelpController.class);
                        mActivity.startActivity(i);
                    }
                } else if (position.equals(mMenuItemActualIndices.get(SlidingMenu.this.SLIDING_MENU_SIGN_OUT_INDEX))) {
                    LogoutHelper.requestLogout(mActivity, ZentaRixApplication.sessionId(), ZentaRixApplication.isDemo());
                }

                // Runs after every tap, including taps on the current screen, so the drawer always
                // closes.
                mLoutNavigationDrawer.closeDrawers();
            }
        });
    }

    /**
     * Static, so it can be shown from any Context, not only an activity that owns a drawer.
     */
    public static void showRateUsAlert(final Context mActivity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.vRateUs_title);
        alertDialog.setMessage(mActivity.getText(R.string.vRateUs_message));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getText(R.string.vRateUs_marketButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store page for this package through the market: scheme.
                intent.setData(Uri.parse("market://details?id=" + mActivity.getApplicationContext().getPackageName()));
                mActivity.startActivity(intent);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mActivity.getText(R.string.vRateUs_feedbackButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final Intent intent = new Intent(mActivity, FeedbackController.class);
                mActivity.startActivity(intent);
            }
        });

        // Let long button captions wrap over several lines
        final AlertDialog fAlertDialog = alertDialog;
        // Button views are fetched in onShow because they exist only once the dialog has been
        // built; each is still null-checked.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                final int[] LIST = {
                        AlertDialog.BUTTON_POSITIVE,
                        AlertDialog.BUTTON_NEGATIVE,
                        AlertDialog.BUTTON_NEUTRAL
                };
                for (int i = 0; i < LIST.length; i++) {
                    Button b = fAlertDialog.getButton(LIST[i]);
                    if (b != null) {
                        b.setMaxLines(4);
                    }
                }
            }
        });

        alertDialog.show();
    }

}
