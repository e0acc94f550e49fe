/*
 * Retry button of the no-internet and no-wifi dialogs. It dismisses the current dialog and
 * unregisters the listener it was given. That listener comes from handleConnectionDialog's
 * argument, not from the activity's field.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;

class RetryClickListener implements DialogInterface.OnClickListener {
    final CloudTransferResultActivity activity;
    final ConnectivityListener connectionEvent;
    RetryClickListener(CloudTransferResultActivity activity, ConnectivityListener connectionEvent) {
        this.activity = activity;
        this.connectionEvent = connectionEvent;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.dismissCurrentDialog();
        // Removing the listener means a later press of the delete button registers it anew.
        ConnectionMonitor.getInstance(activity.getApplicationContext()).
                removeListeners(connectionEvent);
    }
}
