package com.zentarix.client.ui.Popups.Popovers;

import android.view.View;

/**
 * Receives the item view tapped in a CustomPopupMenu. The popup is already dismissed by then.
 */
public interface ICustomPopupMenuListener
{
    void onCustomPopupMenuClicked(View view);
}
