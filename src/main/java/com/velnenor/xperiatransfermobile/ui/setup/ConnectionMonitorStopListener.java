/*
 * Dialog button handler for ContentListActivity that closes the current dialog and then asks the
 * shared ConnectionMonitor to re-evaluate connectivity.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

/**
 * OnClickListener which dismisses the dialog and refreshes the connection state.
 */
class ConnectionMonitorStopListener implements DialogInterface.OnClickListener {

    private final ContentListActivity activity;

    ConnectionMonitorStopListener(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissCurrentDialog();
        // The dialog is dismissed before this call because ConnectionResultListener returns early
        // while a dialog is showing, so a result from this refresh could otherwise be ignored.
        ConnectionMonitor.getInstance(activity.getApplicationContext()).refreshState();
    }
}
