/*
 * Gives settings screens a shared back-button rule: subclasses provide moveBack and saveSettings,
 * and onBackPressed chooses between them. EnumViewChangeable.isActivityChanged tells whether the
 * screen holds unsaved edits. If it does, a dialog offers save, leave without saving, or stay;
 * otherwise moveBack runs directly.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.obratec.camera.R;

public abstract class SafeSettingsActionBarActivity extends BaseActionBarActivity {

    public abstract void moveBack ();
    public abstract void saveSettings ();
    
    @Override
    public void onBackPressed() {
        // useAlert is fixed to true, so only the change check decides whether the dialog appears.
        boolean useAlert = true;
        boolean changed = EnumViewChangeable.isActivityChanged (SafeSettingsActionBarActivity.this);
        if (useAlert && changed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SafeSettingsActionBarActivity.this);
            builder.setTitle(null)
                    .setMessage(R.string.settingsChangedAlert_message)
                    .setPositiveButton(R.string.settingsChangedAlert_positiveButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Save leaves any navigation to the subclass's saveSettings;
                                    // the negative button below only closes the dialog and keeps
                                    // the user on the screen.
                                    saveSettings();
                                    dialog.cancel();
                                }
                            }).setNeutralButton(R.string.settingsChangedAlert_neutralButton, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    moveBack();
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            moveBack ();
        }
    }
}
