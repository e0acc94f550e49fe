/*
 * Dialog button handler that closes the current dialog and asks the shared ConnectionMonitor to
 * re-evaluate connectivity.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

/**
 * The Connection retry listener.
 */
class RetryConnectionListener2 implements DialogInterface.OnClickListener {

    final CloudDeviceModeActivity activity;

    /**
     * Constructor to set used variables
     * 
     * @param cloudDeviceModeActivity CloudDeviceModeActivity
     */
    RetryConnectionListener2(CloudDeviceModeActivity cloudDeviceModeActivity) {
        activity = cloudDeviceModeActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first matters because the connectivity handlers in this package act only when
        // no dialog is showing, so a refreshed state can lead them to their next step.
        activity.dismissCurrentDialog();
        ConnectionMonitor monitor = ConnectionMonitor.getInstance(
                activity.getApplicationContext());
        monitor.refreshState();
    }
}
