/*
 * Shows version information for one video server and lets the user start a firmware update.
 * onCreate requires "server" and "camera" parcelables in the intent and finishes at once without
 * them; otherwise uiConfigure inflates either an update-available layout or an up-to-date layout
 * into loutContent. On the update layout, the update button opens a confirmation, then updateFW
 * submits a firmware-update request to ServiceManager and opens ProgressController for a result.
 * onActivityResult turns that result into a message dialog, and after a successful start the
 * dialog's OK returns to the camera list.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class SoftwareUpdatesController extends BaseActionBarActivity {
    private final Logger mLog = Logger.getLogger(SoftwareUpdatesController.class);

    /**
     * Request code used for ProgressController and checked in onActivityResult.
     */
    private final int TRACK_FW_UPDATE = 0;

    /**
     * Tags passed to showMessage; only FW_UPDATE_STARTED triggers navigation when OK is pressed.
     */
    private final int FW_UPDATE_STARTED = 0;
    private final int FW_UPDATE_FAILED = 1;

    private VideoServer mServer;
    private VideoCamera mCamera;
    private boolean mCameraIsLocal;
    /**
     * Read from the intent's "updateAvailable" flag; it selects which layout uiConfigure inflates.
     */
    private boolean mServerUpdateAvailable;

    public SoftwareUpdatesController() {
        mServer = null;
        mCamera = null;
        mCameraIsLocal = false;
        mServerUpdateAvailable = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(null);

        // Without both parcelables the views would have no data to show, so the activity finishes
        // before any layout is set.
        if (!parseIntent(getIntent())) {
            mLog.error("Not enough setup information supplied.");
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            setContentView(R.layout.software_updates);
            uiConfigure();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the exit animation replaces the default one for this finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK reports a started update and RESULT_CANCELED a failure; any other result code
        // shows nothing.
        switch (requestCode) {
            case TRACK_FW_UPDATE:
                if (resultCode == Activity.RESULT_OK) {
                    showMessage("", getString(R.string.vUpdates_msgStarted), FW_UPDATE_STARTED);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    showMessage(getString(R.string.errTitleUnknownError), getString(R.string.vUpdates_msgFailed), FW_UPDATE_FAILED);
                }
                break;
        }
    }

    /**
     * Returns false if either parcelable is missing, and in that case the two boolean flags are
     * not read.
     */
    private boolean parseIntent(Intent in) {
        mServer = in.getParcelableExtra("server");
        mCamera = in.getParcelableExtra("camera");
        if (mServer == null || mCamera == null) {
            return false;
        }
        mCameraIsLocal = in.getBooleanExtra("cameraIsLocal", false);
        mServerUpdateAvailable = in.getBooleanExtra("updateAvailable", false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_button_only_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Enabling home-as-up makes the action bar show a home button, which onOptionsItemSelected
     * handles like Back.
     */
    private void actionBarSetup() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.vUpdates_txtTitle);
        actionBar.setIcon(R.drawable.actionbar_appicon);
    }

    /**
     * Each lookup is null-checked because the two inflated layouts need not contain the same
     * views.
     */
    private void setFont() {
        final Typeface regular = Typefaces.getRobotoRegular(this);

        final TextView txtMain = (TextView) findViewById(R.id.txtMain);
        if (txtMain != null) {
            txtMain.setTypeface(regular);
        }

        final TextView txtCurrent = (TextView) findViewById(R.id.txtCurrentVersion);
        if (txtCurrent != null) {
            txtCurrent.setTypeface(regular);
        }

        final TextView txtNew = (TextView) findViewById(R.id.txtNewVersion);
        if (txtNew != null) {
            txtNew.setTypeface(regular);
        }

        final TextView txtTitle = (TextView) findViewById(R.id.titleText);
        if (txtTitle != null) {
            txtTitle.setTypeface(regular);
        }
    }

    /**
     * Must run after setContentView, since it adds the inflated layout to loutContent and then
     * finds views inside it through the activity.
     */
    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);

        actionBarSetup();


        String strMain;
        String strCurrent;
        String strNew;

        LinearLayout loutContent = (LinearLayout)findViewById(R.id.loutContent);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mServerUpdateAvailable) {
            mLog.debug("Update available, level = " + mServer.updateLevel());
            LinearLayout loutUpdates = (LinearLayout) inflater.inflate(R.layout.software_updates_avail, null);
            loutContent.addView(loutUpdates);
            View button = loutUpdates.findViewById(R.id.btnUpdate);
            boolean couldUpgradeNow = false;

            // An update can only be started from here when the server has a firmware plugin;
            // otherwise the text only reports that a server update exists.
            if (mServer.hasFirmwarePlugin()) {
                strMain = getString(R.string.vUpdates_txtCameraUpdateAvailable, mServer.name());
                couldUpgradeNow = true;
            } else {
                strMain = getString(R.string.vUpdates_txtServerUpdateAvailable, mServer.name());
            }
            TextView txtTitle = (TextView) findViewById(R.id.titleText);
            txtTitle.setText(strMain);
            strCurrent = getString(R.string.vUpdates_txtCurrent, mServer.deviceModelAndVersion());
            strNew = getString(R.string.vUpdates_txtAvailable, mServer.availableVersion());
            TextView txtCurrent = (TextView)findViewById(R.id.txtCurrentVersion);
            txtCurrent.setText(strCurrent);
            TextView txtNew = (TextView)findViewById(R.id.txtNewVersion);
            txtNew.setText(strNew);
            // With no plugin, the warning and the update button are hidden; the click listener is
            // still attached but cannot be reached.
            if (!couldUpgradeNow) {
                (loutUpdates.findViewById(R.id.txtWarning)).setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog();
                }
            });
        } else {
            LinearLayout loutUpdates = (LinearLayout) inflater.inflate(R.layout.software_updates_up_to_date, null);
            loutContent.addView(loutUpdates);

            strCurrent = getString(R.string.vUpdates_txtVersion, mServer.deviceModelAndVersion());
            TextView txtCurrent = (TextView)findViewById(R.id.txtCurrentVersion);
            txtCurrent.setText(strCurrent);

            TextView txtMain = (TextView)findViewById(R.id.txtMain);
            // The up-to-date text depends on whether the server reports itself as a camera.
            txtMain.setText(mServer.isCamera() ?
                    getString(R.string.vUpdates_txtCameraUpToDate) : getString(R.string.vUpdates_txtServerUpToDate));
        }

        // Runs last so the views from the inflated layout are in the hierarchy when fonts are set.
        setFont();
    }

    /**
     * Collects the session, server and camera ids, the target version and the local address, port
     * and password for the service request.
     */
    private void updateFW() {
        Bundle args = new Bundle();
        args.putString("sessionId", ZentaRixApplication.sessionId());
        args.putString("server", mServer.id());
        args.putInt("camera", mCamera.id());
        args.putString("version", mServer.availableVersion());
        args.putString("localCameraIp", mServer.localIp());
        args.putInt("localCameraPort", mServer.localViewPort());
        args.putString("localCameraPassword", mServer.localViewPassword());

        Long trackedRequest;
        trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_FW_UPDATE, args, null);
        // Only a valid token opens the progress screen; an invalid one ends here with no message
        // to the user.
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            Intent i = new Intent(this, ProgressController.class);
            // Opened with "cancel" set to false and the request token, so ProgressController
            // follows that request and reports back under TRACK_FW_UPDATE.
            i.putExtra("cancel", false);
            i.putExtra("reqId", trackedRequest);
            i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
            startActivityForResult(i, TRACK_FW_UPDATE);
        }
    }

    /**
     * The dialog cannot be dismissed without pressing OK, so the started case always reaches its
     * navigation step.
     */
    private void showMessage(String title, String message, final int doing) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.vError_btnOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        switch (doing) {
                            case FW_UPDATE_STARTED: {
                                // CLEAR_TOP and SINGLE_TOP bring back an existing camera list
                                // instead of stacking a new one, and this screen then finishes.
                                Intent i = new Intent(SoftwareUpdatesController.this, CamerasListController.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(i);
                                SoftwareUpdatesController.this.finish();
                            }
                            break;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The update starts only from the positive button; the dialog cannot be cancelled by tapping
     * outside it.
     */
    private void confirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.vUpdates_msgConfirm))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.vUpdates_btnCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.vUpdates_btnUpgradeNow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        updateFW();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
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
