/*
 * Dialog button handler that leaves the content list screen. It closes the dialog, unregisters the
 * given connectivity listener from ConnectionMonitor, and then performs a back press.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;

/**
 * OnClickListener which dismisses the dialog, removes the connectivity listener and goes back.
 */
class ConnectionStopClickListener implements DialogInterface.OnClickListener {
    final ContentListActivity activity;
    private final ConnectivityListener listener;

    ConnectionStopClickListener(ContentListActivity activity, ConnectivityListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.dismissCurrentDialog();
        // The listener is removed before going back so it stops reacting to connectivity results
        // for a screen that is closing.
        ConnectionMonitor.getInstance(activity.getApplicationContext()).removeListeners(listener);
        activity.onBackPressed();
    }
}
