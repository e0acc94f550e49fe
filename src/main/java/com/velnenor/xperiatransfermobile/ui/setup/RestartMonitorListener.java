/*
 * Dialog button handler that unregisters the activity's connectionListener from the
 * ConnectionMonitor. It does not dismiss any dialog or change preferences.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

/**
 * OnClickListener for {@link CloudConnectionActivity}.
 */
class RestartMonitorListener implements DialogInterface.OnClickListener {

    final CloudConnectionActivity activity;

    /**
     * Constructs the RestartMonitorListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     */
    RestartMonitorListener(CloudConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // After this, that listener gets no further connectivity results until it is added again.
        ConnectionMonitor.getInstance(activity.getApplicationContext()).removeListeners(
                activity.connectionListener);
    }

}
