package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

/**
 * OnClickListener for {@link CloudConnectionActivity}.
 */
class RetryConnectionListener implements DialogInterface.OnClickListener {

    final CloudConnectionActivity activity;

    final boolean useMobileData;

    /**
     * Constructs the RetryConnectionListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     * @param useMobileData True if mobile data should be used.
     */
    RetryConnectionListener(CloudConnectionActivity activity, boolean useMobileData) {
        this.activity = activity;
        this.useMobileData = useMobileData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The transfer mode is set first. Then the activity's connectionListener is unregistered
        // and receives no further connectivity events, and the uploaded content is deleted.
        activity.setTransferMode(useMobileData);
        ConnectionMonitor.getInstance(activity.getApplicationContext()).removeListeners(
                activity.connectionListener);
        activity.deleteExistingContent(useMobileData);
    }

}
