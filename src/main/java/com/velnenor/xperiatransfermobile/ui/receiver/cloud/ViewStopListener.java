/*
 * Delete button handler on the receiver's result screen. It registers the activity's
 * connectionEvent with ConnectionMonitor and shows no dialog itself.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.view.View;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

class ViewStopListener implements View.OnClickListener {
    final CloudTransferResultActivity activity;
    ViewStopListener(CloudTransferResultActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        ConnectionMonitor.getInstance(
                activity.getApplicationContext()).addListener(activity.connectionEvent);
    }
}
