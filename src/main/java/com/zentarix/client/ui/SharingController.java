/*
 * Lets the user share one camera with other people: it lists the users it is shared with, adds a
 * user by email with live and/or archive rights, and edits or removes a user. The launching intent
 * supplies the server, camera, session id and sharing availability, and these decide whether
 * sharing is enabled and how many users are allowed. Each server call goes through
 * ServiceManager.runService and then a ProgressController started for result, so every reply comes
 * back in onActivityResult under GET_USERS, DELETE_USER or ADD_USER. The screen is always in one
 * of four modes; changeMode picks which scroll panel is visible and whether the add and save menu
 * actions show, and mMode stops a switch into the mode already active.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.SharingAvailability;
import com.zentarix.client.model.SharingUsers;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.InputItem;
import com.zentarix.client.widget.SettingsGroup;
import com.zentarix.client.widget.SettingsItem;
import com.zentarix.client.widget.SettingsToggleItem;

import java.util.ArrayList;

import ru.obratec.camera.R;

/**
 * Screen for the sharing settings of a single camera, reached from camera settings and returning
 * there through moveBack.
 */
public final class SharingController extends SafeSettingsActionBarActivity {

	// editing modes
	private static final int MODE_LIST  = 0;
	/**
	 * Each mode shows one of the four scroll panels; MODE_NEW and MODE_EDIT also switch the action
	 * bar title to the edit title.
	 */
	private static final int MODE_NEW   = 1;
	private static final int MODE_EDIT  = 2;
	private static final int MODE_EMPTY = 3;
	/**
	 * -1 matches no mode, so the first changeMode call always runs its switch.
	 */
	private int mMode = -1;
    private Menu mMenu;

    /**
     * Both stay null until onCreateOptionsMenu runs, which is why changeMode and updateUsersList
     * check them before use.
     */
    private MenuItem mBtnAdd;
    private MenuItem mBtnSave;

    private LinearLayout mLoutList;
    private Button mBtnAddNewUser;
    private Button mBtnRemoveUser;
    private Button mBtnTryAgain;
    private Button mBtnShareMonitor;

    private TextView mTxtTitle;
    private InputItem mEditEmail;
    private ScrollView mScrollUserAccess;
    private ScrollView mScrollNewUser;
    private ScrollView mScrollList;
    private ScrollView mScrollEmpty;
    private SettingsGroup mTxtNewUserTitle;

    private TextView mMessageLimitText;
  private TextView mMessageText;

  private final Logger mLog = Logger.getLogger(SharingController.class);

  private final int TRACK_GET_USERS   = 0;
  private final int TRACK_DELETE_USER = 1;
  private final int TRACK_ADD_USER    = 2;

  /**
   * Request codes for startActivityForResult, matched again in onActivityResult; they are also
   * passed to showMessage as its doing argument.
   */
  private final int GET_USERS         = 0;
  private final int DELETE_USER       = 1;
  private final int ADD_USER          = 2;

  private static final int USER_LIST_START_INDEX = 3;

  /**
   * Email of the user being added or saved; it is read back to build the not-found error text.
   */
  private String      mNewEmail               = "";

  private VideoServer mServer                 = null;

  private VideoCamera mCamera                 = null;

  private String      mSessionId              = null;

  private SharingAvailability mSharingAvailability = null;

  private SharingUsers mSharingUsers          = null;

  /**
   * Index into the parallel arrays of mSharingUsers for the user open in MODE_EDIT; only a list
   * row click sets it, after a bounds check.
   */
  private int         mSelectedUserIndex      = -1;

  /**
   * Decided in parseIntent; when false the screen stays in the empty mode with the not-available
   * text and no requests are made.
   */
  private Boolean     mEnabled                = false;

  /**
   * Maximum number of shared users; updateUsersList compares the user count with it to hide the
   * add action.
   */
  private int         mLimit					= 0;

  /**
   * Permission toggles as loaded on entering MODE_EDIT; saveSettings posts only when a toggle
   * differs from these.
   */
  private boolean		mLiveOldValue = false;
  private boolean		mArchiveOldValue = false;

  /**
   * Handles the reply of each ProgressController started for a request; requestCode tells which
   * request it was, and data may carry the result under reqResult or an ErrorDescription under
   * reqError.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
    case GET_USERS:
      if (resultCode == RESULT_OK) {
        // get users
        try {
          // A missing or unreadable extra leaves mSharingUsers null, which is treated below as an
          // empty list.
          mSharingUsers = data.getParcelableExtra("reqResult");
        }
        catch(IllegalArgumentException e) {
          mSharingUsers = null;
        }
        catch (final Exception e) {
          mLog.warn("error getting sharing users: " + e);
          mSharingUsers = null;
        }

        if (mSharingUsers == null) {
          // An empty placeholder lets later count() calls work instead of meeting null.
          mSharingUsers = new SharingUsers(0, null, null, null, null, null, null);
          changeMode(MODE_EMPTY);
        }
        else if (mSharingUsers.count() <= 0) {
          changeMode(MODE_EMPTY);
        }
        else {
          changeMode(MODE_LIST);
          updateUsersList();
        } // end of checks for size of get users result
      }
      else {
        mSharingUsers = new SharingUsers(0, null, null, null, null, null, null);
        changeMode(MODE_EMPTY);
        // A failed fetch reuses the empty panel but swaps the share button for a retry button that
        // calls requestUsersList again.
        mMessageText.setText(getString(R.string.vSharing_txtErrorGetUsers));
        mBtnShareMonitor.setVisibility(View.GONE);
        mBtnTryAgain.setVisibility(View.VISIBLE);
      }

      break;

    case DELETE_USER: {
      // Starts as 200 and is overwritten only when the reply carries an ErrorDescription; here it
      // is used only for logging.
      int code    = 200;
      if (resultCode == RESULT_OK) {
        mLog.debug("Sharing: delete user response code is OK");
      }
      else {
        mLog.debug("Sharing: delete user response failed");
        if(data != null) {
          final Bundle b = data.getExtras();
          if(b != null) {
            final ErrorDescription err = b.getParcelable("reqError");
            code = err.code();
            mLog.error("Sharing Error: delete user response code is " + code);
          }
        }
      }
      // Delete is started from edit mode, so this switch to list mode reloads the list whether the
      // delete worked or not.
      changeMode(MODE_LIST);
    } break;
    case ADD_USER: {
        int code    = 200;
        boolean userCanceled = false;
        if (resultCode == RESULT_OK) {
          mLog.debug("Sharing: add user response code is OK");
          // Coming from new or edit mode, entering list mode fetches the list again so the added
          // or changed user shows up.
          changeMode(MODE_LIST);
        }
        else {
          if(data != null) {
            final Bundle b = data.getExtras();
            if(b != null) {
              final ErrorDescription err = b.getParcelable("reqError");
              code = err.code();
              mLog.debug("Sharing Error: add user response code is " + code);
              // A cancel from the progress screen suppresses the error dialog.
              userCanceled = err.isCanceledByUser();
            }
          }
          if(!userCanceled) {
            // A not-found code names the typed address: the message is the email, a space, then
            // the not-found text.
            if(code == ErrorDescription.API_ERR_NOT_FOUND) {
              showMessage("Error", mNewEmail + " " + getString(R.string.vSharing_txtAddUserNotFound), ADD_USER);
            }
            else {
              showMessage("Error", getString(R.string.vSharing_txtAddUserError), ADD_USER);
            }
          }
        }
      } break;
    }
  }

  /**
   * Shows a modal dialog that only its OK button closes; doing selects a follow-up step after
   * closing, and for ADD_USER there is none.
   */
  private void showMessage(String title, String message, final int doing) {
    AlertDialog.Builder builder = new AlertDialog.Builder(SharingController.this);
    builder.setTitle(title)
      .setMessage(message)
      .setCancelable(false)
      .setNegativeButton(getString(R.string.vError_btnOk), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          dialog.cancel();
          switch(doing) {
            case ADD_USER:
              break;
          }
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Missing setup extras finish the activity before any layout is set; otherwise the UI is built
   * and the first list request is sent only when sharing is enabled.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLog.debug(null);
    if (!parseIntent(getIntent())) {
      mLog.error("Not enough setup information supplied.");
      finish();
    }
    else {
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

      setContentView(R.layout.sharing);
      uiConfigure();

      // With sharing disabled, uiConfigure has already put up the empty mode with the
      // not-available text, so no request is sent.
      if(mEnabled) requestUsersList();
    }
  }

  /**
   * Save action of edit mode: it posts the edited user's email again with the new rights through
   * the same add request, and only when a toggle changed.
   */
  @Override
  public void saveSettings() {
	  // The edited user's email is read from the title, which changeMode filled in on entering
	  // MODE_EDIT.
	  mNewEmail = (String) mTxtTitle.getText();
	  SettingsToggleItem itemLive = ( SettingsToggleItem ) findViewById( R.id.itemPermissionLiveEdit );
	  boolean hasLive = itemLive.isChecked();

	  SettingsToggleItem itemArchive = ( SettingsToggleItem ) findViewById( R.id.itemPermissionArchiveEdit );
	  boolean hasArchive = itemArchive.isChecked();

	  // Example: loaded live=true and archive=false; turning archive on posts {live, archive},
	  // while turning both off gives null and shows the choose-a-permission prompt instead of a
	  // request.
	  if (hasLive != mLiveOldValue || hasArchive != mArchiveOldValue) {
	     String[] rights = makeRightsArray(hasLive, hasArchive);
	     if(rights == null) {
	        showMessage("", String.format(getString(R.string.vSharing_txtPleaseAddPermissions), mNewEmail), ADD_USER);
	     }
	     else {
	        requestAddUser(mNewEmail, rights);
	     }
	  }
  }

  /** Checks correctness of incoming intent extra parameters.
   * @param in Incoming intent
   * @return <b>false</b> if not enough information supplied, <b>true</b> otherwise.
   */
  private boolean parseIntent(final Intent in) {
    boolean valid = true;
    mServer = in.getParcelableExtra("server");
    mCamera = in.getParcelableExtra("camera");
    mSessionId = in.getStringExtra("sessionId");
    mSharingAvailability = in.getParcelableExtra("reqSharingAvailability");

    // Server, camera and session id are all required; a null availability is allowed but leaves
    // sharing off unless billing rules below turn it on, and here they are skipped.
    if (mServer != null && mCamera != null && mSessionId != null) {

      // Baseline: enabled only for a paid camera whose availability is present and active.
      mEnabled = mCamera.isPaid() && mSharingAvailability != null && mSharingAvailability.active();

      if(mSharingAvailability != null) {
        int billver = mSharingAvailability.billingVersion();
        mLog.debug("Billing version: " + billver);

        // From billing version 5 an active camera right turns sharing on even when the baseline is
        // false, and the limit is the camera's own; for example, rightsLimit 4 gives mLimit 4.
        if(billver >= 5) {
          if ( mCamera.rightsActive()) {
            mEnabled = true;
          }
          mLimit = mCamera.rightsLimit();
          mLog.debug("Sharing user limit (billing version >= 5): " + mLimit);
        } else {
          // Older billing adds the account limit and the camera's boost, for example 3 + 2 = 5
          // users.
          mLimit = mSharingAvailability.limit() + mCamera.rightsBoostIncLimit();
          mLog.debug("Sharing user limit: " + mSharingAvailability.limit());
          mLog.debug("Sharing camera limit: " + mCamera.rightsBoostIncLimit());
          mLog.debug("Sharing total limit: " + mLimit);
        }

      } else {
        mLog.error("sharingAvailability is null");
      }

      mLog.debug("Sharing is " + (mEnabled ? "active" : "inactive"));
    }
    else {
      mLog.error("null object in intent's extra data");
      valid = false;
    }
    return valid;
  }

  /**
   * Home goes through onBackPressed, so it follows the same mode rules as the back key; unknown
   * items fall to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean bRet = true;

    switch (id) {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.action_add:
        changeMode( MODE_NEW );
        break;
      case R.id.action_save:
        saveSettings();
        break;
      default:
        bRet = super.onOptionsItemSelected(item);
        break;
    }

    return bRet;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.sharing_menu, menu);
    mMenu = menu;

    mBtnAdd = mMenu.findItem(R.id.action_add);
    mBtnSave = mMenu.findItem(R.id.action_save);

    // Save starts hidden because changeMode shows it only in edit mode.
    mBtnSave.setEnabled(false);
    mBtnSave.setVisible(false);

    // With sharing off, the add action stays hidden.
    if (!mEnabled) {
      mBtnAdd.setEnabled(false);
      mBtnAdd.setVisible(false);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Shows an up arrow on the action bar; a press on it reaches onOptionsItemSelected as
   * android.R.id.home.
   */
  private void actionBarSetup() {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.vSharing_txtTitle);
    actionBar.setIcon(R.drawable.actionbar_appicon);
  }
  /** Configures UI parts of activity and their behavior. */
  private void uiConfigure() {
    // Binds the views of the sharing layout and wires their listeners; it must run after
    // setContentView because every findViewById here depends on it.
    Utils.forceLandscapeOrientationForTV(this);
    actionBarSetup();

    mTxtTitle = (TextView) findViewById( R.id.txtTitle );
    mTxtNewUserTitle = (SettingsGroup) findViewById( R.id.titleNewUser );

    mScrollUserAccess = (ScrollView) findViewById( R.id.scrollUserAccess );
    mScrollNewUser = (ScrollView) findViewById( R.id.scrollNewUser );
    mScrollList = (ScrollView) findViewById( R.id.scrollList );
    mScrollEmpty = (ScrollView) findViewById( R.id.scrollEmpty );

    mLoutList = (LinearLayout) findViewById(R.id.loutList);

    mMessageLimitText = (TextView) findViewById(R.id.txtLimitMessage);

    mMessageText = (TextView) findViewById( R.id.txtMessage );
    mMessageText.setTypeface(Typefaces.getRobotoRegular(this));

    mBtnRemoveUser = (Button) findViewById(R.id.btnRemoveUser);
    mBtnRemoveUser.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // mSelectedUserIndex was set by the row click that opened edit mode, so it indexes the
        // same arrays used to build the list.
        final String userToDelete = mSharingUsers.emails()[mSelectedUserIndex];
        final AlertDialog.Builder builder = new AlertDialog.Builder(SharingController.this);
        builder.setMessage(String.format(getString(R.string.vSharing_txtRemoveUserRequestBody), userToDelete))
                .setPositiveButton(R.string.vSettings_btnDelete, new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int id) {
                    // The email was captured before the dialog, so the request names the user
                    // shown in the prompt.
                    requestDeleteUser(userToDelete);
                    mLog.debug("Sharing: requesting remove user " + mSelectedUserIndex + " with email & uid: " + mSharingUsers.emails()[mSelectedUserIndex] + " & " + mSharingUsers.uids()[mSelectedUserIndex]);
                    dialog.cancel();
                  }
                }).setNegativeButton(R.string.vSettings_btnNo, new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                  }
                });
        builder.setTitle(null);
        builder.create().show();
      }
    });

    mBtnShareMonitor = (Button) findViewById(R.id.shareMonitorButton);
    mBtnShareMonitor.setTypeface(Typefaces.getRobotoRegular(this));
    mBtnShareMonitor.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        changeMode(MODE_NEW);
      }
    });

    mBtnTryAgain = (Button) findViewById(R.id.tryAgainButton);
    mBtnTryAgain.setTypeface(Typefaces.getRobotoRegular(this));
    mBtnTryAgain.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        requestUsersList();
      }
    });


    mEditEmail = (InputItem) findViewById( R.id.editEmail );
    mEditEmail.addTextChangedListener(new TextWatcher() {
      // Tracks the last validity seen, so onEmailValid runs only when validity flips, for example
      // once when typing completes a valid address and again if the text is later broken.
      boolean mIsValid = false;
      @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

      }

      @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

      }

      @Override public void afterTextChanged(final Editable s) {
        final String email = s.toString();
        final boolean newValid = Utils.isEmailValid(email);
        if (newValid != mIsValid) {
          onEmailValid(newValid);
          mIsValid = newValid;
        }
      }
    });

    mBtnAddNewUser = (Button) findViewById(R.id.btnAddNewUser);
    mBtnAddNewUser.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        // The click checks the email again, so an invalid address does nothing even if the button
        // is enabled.
        mNewEmail = mEditEmail.getText().toString();
        if (Utils.isEmailValid(mNewEmail)) {
          mEditEmail.setHint(getString(R.string.vSharing_txtUserEmailHint));

          SettingsToggleItem itemLive = ( SettingsToggleItem ) findViewById( R.id.itemPermissionLiveAdd );
          boolean hasLive = itemLive.isChecked();

          SettingsToggleItem itemArchive = ( SettingsToggleItem ) findViewById( R.id.itemPermissionArchiveAdd );
          boolean hasArchive = itemArchive.isChecked();
          // The add form's toggles start as live on and archive off (set in changeMode), which
          // gives {"live"} unless the user changes them.
          String[] rights = makeRightsArray(hasLive, hasArchive);
          if(rights == null) {
            showMessage("", String.format(getString(R.string.vSharing_txtPleaseAddPermissions), mNewEmail), ADD_USER);
          }
          else {
            requestAddUser(mNewEmail, rights);
            mLog.debug("Sharing: requesting add user " + mNewEmail);
          }
        }
      }
    });

    // Disabled sharing forces the empty mode with the add action off and hides both buttons,
    // leaving only the not-available message.
    if(!mEnabled) {
      changeMode(MODE_EMPTY, true);
      mMessageText.setText(Html.fromHtml(getString(R.string.vSharing_notAvailable)));
      mBtnShareMonitor.setVisibility(View.GONE);
      mBtnTryAgain.setVisibility(View.GONE);
    }
  }

  /**
   * Enables/disables "ADD" button based on email being valid or not
   * @param isValid New email validity
   */
  private void onEmailValid(final boolean isValid) {
    // The add button is enabled only while the typed text passes Utils.isEmailValid.
    mBtnAddNewUser.setEnabled(isValid);
  }

  /**
   * Maps the two toggles to rights names: both give {live, archive}, one gives just that one, and
   * neither gives null, which callers answer with a prompt instead of a request.
   */
  private String[] makeRightsArray(boolean hasLive, boolean hasArchive) {
    String[] rights = null;
    if(hasLive && hasArchive){
      rights = new String[]{"live", "archive"};
    }
    else if(hasLive){
      rights = new String[]{"live"};
    }
    else if(hasArchive){
      rights = new String[]{"archive"};
    }
    return rights;
  }

    /** Updates contents of users list. */
    private void updateUsersList() {
      if (mSharingUsers == null) mLog.error("mSharingUsers == null");
      else if (mSharingUsers.count() > 0) {

        {
          // Only SettingsItem children are removed, so other views in the list layout stay; they
          // are collected first because removing while indexing would shift the later children.
          ArrayList<View> toRemove = new ArrayList<View>(mLoutList.getChildCount());
          for (int i = 0; i < mLoutList.getChildCount(); ++i) {
            View v = mLoutList.getChildAt(i);
            if (v instanceof SettingsItem) {
              toRemove.add(v);
            }
          }
          for(View view: toRemove) {
            mLoutList.removeView(view);
          }
        }

        mBtnShareMonitor.setVisibility(View.GONE);
        mBtnTryAgain.setVisibility(View.GONE);

        // Example: with limit 5, five users show the limit note and hide the add action; with four
        // users both flip back.
        if (mSharingUsers.count() >= mLimit)
          mMessageLimitText.setVisibility(View.VISIBLE);
        else
          mMessageLimitText.setVisibility(View.GONE);

        if (mBtnAdd != null) {
          final boolean belowLimit = mSharingUsers.count() < mLimit;
          mBtnAdd.setEnabled(belowLimit);
          mBtnAdd.setVisible(belowLimit);
        }

        final String[] emails = mSharingUsers.emails();
        final String[] invites = mSharingUsers.invites();
        final long[] uids = mSharingUsers.uids();

        // Each row's tag is its index into the parallel emails, invites and uids arrays, so the
        // click handler can find its user; entries with a non-null invite get no row.
        for (int i = 0; i < mSharingUsers.count(); i++) {
          if(invites[i] == null) {
            final SettingsItem si = new SettingsItem(this);
            si.setTag(i);
            si.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            si.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                int index = (Integer) v.getTag();
                mLog.debug("Sharing Controller: user clicked, uid: " + uids[index] + ", email: " + emails[index]);
                // The range check guards against a row whose index no longer fits the current
                // list.
                if(index >= 0 && index < mSharingUsers.count()) {
                  mSelectedUserIndex = index;
                  changeMode(MODE_EDIT);
                }
              }
            });
            si.setClickable(true);
            si.setText(emails[i]);
            si.setIcon(getResources().getDrawable(R.drawable.icon_ok));
            mLoutList.addView(si);
          }
          else {
            mLog.debug("Sharing Controller: skipping invited user " + emails[i]);
          }
        }
       mLoutList.invalidate();
      }
    }

  /**
   * Sends request to get users list.
   * This method is asynchronous. To retrieve the result of this operation override<br/>
   * <code>onActivityResult(final int requestId, final int resultCode, final Intent data)</code><br/>
   * method and setup your handler for this request on requestId == GET_USERS.
   */
  private void requestUsersList() {
    // The request identifies the camera by session id, server id and camera id.
    final Bundle b = new Bundle();
    b.putString("sessionId", mSessionId);
    b.putString("server", mServer.id());
    b.putInt("camera", mCamera.id());

    final Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_SHARING_GET_USERS, b, null);
    // When no token is issued the request is only logged, and no progress screen or result
    // follows.
    if (trackedRequest == RequestService.TOKEN_INVALID) mLog.error("invalid ServiceManager token");
    else {
      // The progress screen waits on the tracked request id and returns to onActivityResult under
      // GET_USERS.
      final Intent i = new Intent(this, ProgressController.class);
      i.putExtra("cancel", false);
      i.putExtra("reqId", trackedRequest);
      i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
      startActivityForResult(i, GET_USERS);
    }
  }

  private void changeMode(final int mode) {
    changeMode(mode, false);
  }
  /**
   * disableAddButton is an input, but list mode at the limit, new mode and edit mode force it
   * true; while the menu is still null the add and save actions are left unchanged.
   */
  private void changeMode(final int mode, boolean disableAddButton) {
    if(mMode != mode) {
      final ActionBar actionBar = getSupportActionBar();

      if((mode == MODE_NEW) || (mode == MODE_EDIT)) {
        actionBar.setTitle(R.string.vSharing_txtTitleEditUser);
      }
      else {
        actionBar.setTitle(R.string.vSharing_txtTitle);
      }

      switch (mode) {
        case MODE_LIST: {
          mTxtTitle.setText(R.string.vSharing_txtTitle);
          mScrollUserAccess.setVisibility(View.GONE);
          mScrollNewUser.setVisibility(View.GONE);
          mScrollList.setVisibility(View.VISIBLE);
          mScrollEmpty.setVisibility(View.GONE);
          // Entering list mode always reloads the list; the reply calls changeMode(MODE_LIST)
          // again, which the mMode guard turns into a no-op, and then updateUsersList redraws the
          // rows.
          requestUsersList();
          if(mSharingUsers != null && mSharingUsers.count() >= mLimit) {
            disableAddButton = true;
          }
        } break;

        case MODE_NEW: {

          // The add form resets on every entry: live on, archive off and an empty email field.
          SettingsToggleItem itemLive = ( SettingsToggleItem ) findViewById( R.id.itemPermissionLiveAdd );
          itemLive.setChecked( true );

          SettingsToggleItem itemArchive = ( SettingsToggleItem ) findViewById( R.id.itemPermissionArchiveAdd );
          itemArchive.setChecked( false );

          mEditEmail.setHint(getString(R.string.vSharing_txtUserEmailHint));
          // Clearing the text runs the watcher, which checks validity again and keeps the add
          // button in step.
          mEditEmail.setText("");

          mTxtNewUserTitle.setVisibility(View.VISIBLE);

          disableAddButton = true;

          mScrollUserAccess.setVisibility(View.GONE);
          mScrollNewUser.setVisibility(View.VISIBLE);
          mScrollList.setVisibility(View.GONE);
          mScrollEmpty.setVisibility(View.GONE);
        } break;

        case MODE_EDIT: {

          SettingsToggleItem itemLive = ( SettingsToggleItem ) findViewById( R.id.itemPermissionLiveEdit );
          // The old values are kept so saveSettings can tell whether anything changed.
          mLiveOldValue = mSharingUsers.hasAccessToLiveVideo( mSelectedUserIndex );
          itemLive.setChecked( mLiveOldValue );

          SettingsToggleItem	itemArchive = ( SettingsToggleItem ) findViewById( R.id.itemPermissionArchiveEdit );
          mArchiveOldValue = mSharingUsers.hasAccessToArchiveVideo( mSelectedUserIndex );
          itemArchive.setChecked( mArchiveOldValue );

          SettingsItem item = ( SettingsItem ) findViewById( R.id.itemUserEdited );
          mTxtTitle.setText( mSharingUsers.emails()[mSelectedUserIndex] );


          disableAddButton = true;

          mScrollUserAccess.setVisibility(View.VISIBLE);
          mScrollNewUser.setVisibility(View.GONE);
          mScrollList.setVisibility(View.GONE);
          mScrollEmpty.setVisibility(View.GONE);
        } break;
        case MODE_EMPTY: {

          mScrollUserAccess.setVisibility(View.GONE);
          mScrollNewUser.setVisibility(View.GONE);
          mScrollList.setVisibility(View.GONE);
          mScrollEmpty.setVisibility(View.VISIBLE);
          mMessageText.setVisibility(View.VISIBLE);
          mBtnShareMonitor.setVisibility(View.VISIBLE);
          mBtnTryAgain.setVisibility(View.GONE);
        }break;
        default: mLog.error("unknown mode");
      }
      // The mode is recorded after the switch, so a reply arriving later sees the new mode.
      mMode = mode;

      if (mBtnAdd != null) {
         mBtnAdd.setEnabled(!disableAddButton);
         mBtnAdd.setVisible(!disableAddButton);
      }
      if (mBtnSave != null) {
         // Save exists only in edit mode.
         mBtnSave.setEnabled(mode == MODE_EDIT);
         mBtnSave.setVisible(mode == MODE_EDIT);
      }
    }
  }

  /**
   * Deletion uses the same sharing post request as adding, with null rights; its reply comes back
   * under DELETE_USER.
   */
  private void requestDeleteUser(final String email) {
    final Bundle b = new Bundle();
    b.putString("sessionId", mSessionId);
    b.putString("server", mServer.id());
    b.putInt("camera", mCamera.id());
    b.putString("email", email);
    b.putStringArray("rights", null);
    final Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_SHARING_POST, b, null);
    if (trackedRequest == RequestService.TOKEN_INVALID) {
      mLog.error("invalid ServiceManager token");
    }
    else {
      final Intent i = new Intent(this, ProgressController.class);
      i.putExtra("cancel", false);
      i.putExtra("reqId", trackedRequest);
      i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
      startActivityForResult(i, DELETE_USER);
    }
  }

  /**
   * Also handles saving edited rights from saveSettings; the reply comes back under ADD_USER.
   */
  private void requestAddUser(final String email, final String[] rights) {
    final Bundle b = new Bundle();
    b.putString("sessionId", mSessionId);
    b.putString("server", mServer.id());
    b.putInt("camera", mCamera.id());
    b.putString("email", email);
    b.putStringArray("rights", rights);
    final Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_SHARING_POST, b, null);
    if (trackedRequest == RequestService.TOKEN_INVALID) {
      mLog.error("invalid ServiceManager token");
    }
    else {
      final Intent i = new Intent(this, ProgressController.class);
      i.putExtra("cancel", false);
      i.putExtra("reqId", trackedRequest);
      i.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
      startActivityForResult(i, ADD_USER);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    mLog.debug(null);
  }

  @Override protected void onStop() {
    mLog.debug(null);
    super.onStop();
  }

  /**
   * In edit mode the back key goes to the superclass handling; in every other mode moveBack
   * decides.
   */
  @Override
  public void onBackPressed() {
    if (mMode == MODE_EDIT) {
      super.onBackPressed();
    } else {
      moveBack();
    }
  }

  /**
   * New and edit modes return to the list, which also reloads it; any other mode reopens camera
   * settings for the same camera and closes this screen.
   */
  @Override
  public void moveBack() {
    if ((mMode == MODE_NEW) || (mMode == MODE_EDIT) ) {
      changeMode(MODE_LIST);
    } else {
      final Intent i = new Intent(this, CameraSettingsController.class);
      i.putExtra("camera", mCamera);
      // CLEAR_TOP with SINGLE_TOP brings an existing camera settings activity to the front and
      // clears the activities above it, instead of creating a second one.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(i);
      finish();
      // The left-slide animation reverses the right-slide entry set in onCreate.
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
  }

}
