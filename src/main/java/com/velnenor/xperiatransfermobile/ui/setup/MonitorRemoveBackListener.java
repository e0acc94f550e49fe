package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;

/**
 * OnClickListener for {@link CloudConnectionActivity} that removes the associated listener and
 * triggers back pressed on the activity.
 */
class MonitorRemoveBackListener implements DialogInterface.OnClickListener {

    final CloudConnectionActivity activity;

    final ConnectivityListener connection;

    /**
     * Constructs the MonitorRemoveBackListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     * @param connection The connection listener to remove.
     */
    MonitorRemoveBackListener(CloudConnectionActivity activity, ConnectivityListener connection) {
        this.activity = activity;
        this.connection = connection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity itself is passed to getInstance here, while
        // MonitorRemoveBackContextListener passes the application context. Otherwise the two
        // behave the same.
        ConnectionMonitor.getInstance(activity).removeListeners(connection);
        // The listener is removed before back navigation, so it gets no events while the activity
        // leaves.
        activity.onBackPressed();
    }

}
