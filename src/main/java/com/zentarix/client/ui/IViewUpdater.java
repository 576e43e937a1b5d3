package com.zentarix.client.ui;

import android.view.View;

/**
 * Changes one list row's view; AllEventsListAdapter.updateItem runs it on the UI thread.
 */
public interface IViewUpdater {
    void updateView(View itemView);
}
