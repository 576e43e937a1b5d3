/*
 * Simple alert dialog in the NoHoloDialog style, with a title, a message and one button that
 * cancels it. It can hide the status bar: that choice is made in onCreate before the layout is
 * set, because Android requires window features to be requested before content is added.
 */
package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zentarix.client.utility.StatusBarHelper;

import ru.obratec.camera.R;

public class FullScreenDialog extends Dialog {

    private final boolean mHideStatusBar;
    private String mTitle;
    private String mMessage;

    public FullScreenDialog(Context context, String title, String message, boolean hideStatusBar) {
        super(context, R.style.NoHoloDialog);

        mHideStatusBar = hideStatusBar;
        mTitle = title;
        mMessage = message;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decide whether to show status bar
        showStatusBar(!mHideStatusBar);

        setContentView(R.layout.alert);

        // Button handler
        Button btn = (Button) findViewById(R.id.positiveButton);
        btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() dismisses the dialog and fires any cancel listener set by the caller.
                cancel();
            }
        });

        ((TextView) findViewById(R.id.title)).setText(mTitle);
        ((TextView) findViewById(R.id.message)).setText(mMessage);
    }

    private void showStatusBar(boolean value) {
        if (!value) {
            // Requesting no title removes the dialog's title area, while the status bar is hidden
            // through StatusBarHelper.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            StatusBarHelper.hideStatusBar(getWindow());
        } else {
            StatusBarHelper.showStatusBar(getWindow());
        }
    }

}
