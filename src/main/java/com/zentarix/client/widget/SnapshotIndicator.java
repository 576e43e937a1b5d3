/*
 * Shows a popup that reports the progress and outcome of saving a video snapshot. takeSnapshot
 * opens the popup, picks a timestamped PNG path in a "Video Snapshots" folder under the shared
 * Pictures directory, and runs the ISnapshotMaker on a new thread. The result is posted back to
 * the UI thread, which rescans the file into the media store on success and shows a done or error
 * state. The popup is a QuickAction holding this view, and a Handler message dismisses it a fixed
 * time after the result appears.
 */
package com.zentarix.client.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentarix.client.ui.ISnapshotMaker;
import com.zentarix.client.ui.Popups.Popovers.QuickAction;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.obratec.camera.R;

public class SnapshotIndicator extends LinearLayout {
    private static final String SNAPSHOT_DIRECTORY = "Video Snapshots";
    private static final String SNAPSHOT_FILENAME_PREFIX = "";
    private static final String SNAPSHOT_FILENAME_EXTENSION = ".png";
    private static final int HIDE_SNAPSHOT_MESSAGE = 1;
    /**
     * Milliseconds between showing the result and dismissing the popup.
     */
    private static final long HIDE_SNAPSHOT_TIMEOUT = 2500;
    private final Logger mLog = Logger.getLogger(SnapshotIndicator.class);
    
    private final TextView mText;
    private final ImageView mIcon;
    private final ProgressBar mProgressBar;
    private final ViewGroup mContent;
    private QuickAction mQuickAction;
    private int width = 0;

    private Activity mActivity;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
             switch (msg.what) {
             case HIDE_SNAPSHOT_MESSAGE:
                 if (mQuickAction != null) {
                     mQuickAction.dismiss();
                 }
                 break;
             }
         }
     };    
    
    public SnapshotIndicator(Activity activity) {
        super(activity);

        mActivity = activity;
        
        // Inflated without a parent and then added below, so the layout's root becomes the single
        // child of this LinearLayout.
        mContent = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.snapshot_saving, null);
        // Posted so the width is read after layout, since right after inflation it would still be
        // 0.
        mContent.post(new Runnable() {
			@Override
			public void run() {
				width = mContent.getWidth();
			}
		});
        mText = (TextView) mContent.findViewById(R.id.snapshotText);
        mIcon = (ImageView) mContent.findViewById(R.id.snapshotIcon);
        mProgressBar = (ProgressBar) mContent.findViewById(R.id.snapshotProgressBar);
        
        addView(mContent);
    }

    public void setText(String text) {
        mText.setText(text);
    }
    
    public void showProgress() {
        mIcon.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        setText(mActivity.getString(R.string.vPlayer_snapshotInProgress));
    }
    
    public void showDone(String text) {
        mIcon.setVisibility(View.VISIBLE);
        mIcon.setImageResource(R.drawable.done);
        mProgressBar.setVisibility(View.GONE);
        setText(text);
    }
    
    /**
     * Hides both the icon and the spinner, leaving only the text.
     */
    public void showError(String text) {
    	mProgressBar.setVisibility(View.GONE);
    	mIcon.setVisibility(View.GONE);
        setText(text);
    }
    
    public void setPopupDone(boolean success) {
    	if (success)
    		showDone(getContext().getString(R.string.vPlayer_snapshotSavedSuccessfully));
    	else
    		showError(getContext().getString(R.string.vPlayer_snapshotGeneralError));
    	// showPopup turns touch-outside closing off while work runs, and it is turned back on here
    	// once a result is shown.
    	if (mQuickAction != null)
    		mQuickAction.setTouchOutsideClosable(true);
        // Clearing first keeps a single pending hide, so the popup stays up the full 2500 ms after
        // the latest result.
        mHandler.removeMessages(HIDE_SNAPSHOT_MESSAGE);
        mHandler.sendEmptyMessageDelayed(HIDE_SNAPSHOT_MESSAGE, HIDE_SNAPSHOT_TIMEOUT);
    }
    
    public void showPopup() {
    	// Without this, a hide queued by an earlier snapshot would dismiss the new popup early.
    	mHandler.removeMessages(HIDE_SNAPSHOT_MESSAGE);
    	View ap = Utils.getActivityRootView(mActivity);
    	// Only one popup is kept: the old one is dismissed before this view goes into a new one.
    	if (mQuickAction != null)
    		mQuickAction.dismiss();
    	mQuickAction = new QuickAction(mActivity, true);
    	mQuickAction.setTouchOutsideClosable(false);
    	mQuickAction.setView(this);
        mQuickAction.show(ap);
    }
    
    private static String getSnapshotFilename() {
        @SuppressLint("SimpleDateFormat")
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.US);
        Date now = new Date(System.currentTimeMillis());
        return dateFormat.format(now) + SNAPSHOT_FILENAME_EXTENSION;
    }

    public void takeSnapshot(final ISnapshotMaker snapshotMaker) {
    	showPopup();
        final File picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File parentDir = new File(picturesPath, SNAPSHOT_DIRECTORY);
        File file = null;
        // mkdirs returns false when the folder already exists, so isDirectory covers that case;
        // file stays null only if neither call succeeds.
        if (parentDir.mkdirs() || parentDir.isDirectory()) {
            file = new File(parentDir, getSnapshotFilename());
        }
        
        if (file == null) {
            mLog.warn("Cannot access Pictures directory");
            // The popup is already showing, so the error appears in it and is dismissed on the
            // usual timeout.
            setPopupDone(false);
            return;
        }

        showProgress();
        
        mLog.debug("Saving snapshot to file: " + file);
        final File f = file;
        // makeSnapshot runs off the UI thread, and its boolean result is the only signal of
        // success.
        new Thread(new Runnable() {
			@Override
			public void run() {
		        final boolean success = snapshotMaker.makeSnapshot(f);
		        // Views and the media rescan are touched only on the UI thread, hence the hop back
		        // to it.
		        mActivity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                if (success) {
		                    // save snapshot to device gallery
		                	Utils.rescanMediaInPath(mActivity, f);
		                }
		                mLog.info((success ? "Successfully saved snapshot to: " : "Could not take snapshot: ") + f);
		                
		                setPopupDone(success);
		            }
		        });
			}
		}).start();
    }
}
