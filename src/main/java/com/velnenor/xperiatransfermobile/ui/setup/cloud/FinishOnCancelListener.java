package com.velnenor.xperiatransfermobile.ui.setup.cloud;

import android.content.DialogInterface;

/**
 * Finish the {@link PrepareDevicesCloudActivity} when the login dialog is cancelled.
 * 
 */
class FinishOnCancelListener implements DialogInterface.OnCancelListener {

    final PrepareDevicesCloudActivity activity;

    /**
     * See {@link FinishOnCancelListener}.
     * 
     * @param activity the prepare devices activity
     */
    FinishOnCancelListener(PrepareDevicesCloudActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Finishing leads to onPause, which removes any queued retry and clears loginPending.
        activity.finish();
    }
}
