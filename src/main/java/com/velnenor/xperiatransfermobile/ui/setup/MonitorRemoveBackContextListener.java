package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;

/**
 * OnClickListener for {@link CloudConnectionActivity} that removes the associated listener and
 * triggers back pressed on the activity.
 */
class MonitorRemoveBackContextListener implements DialogInterface.OnClickListener {

    final CloudConnectionActivity activity;

    final ConnectivityListener connection;

    /**
     * Constructs the MonitorRemoveBackContextListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     * @param connection The connection listener to remove.
     */
    MonitorRemoveBackContextListener(CloudConnectionActivity activity,
            ConnectivityListener connection) {
        this.activity = activity;
        this.connection = connection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The application context is passed to the shared ConnectionMonitor instead of the
        // activity.
        ConnectionMonitor.getInstance(activity.getApplicationContext()).removeListeners(connection);
        // Unregistering comes first, so no connectivity events arrive during back navigation. The
        // dialog itself is not dismissed here.
        activity.onBackPressed();
    }

}
