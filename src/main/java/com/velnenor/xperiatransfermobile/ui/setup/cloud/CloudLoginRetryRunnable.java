package com.velnenor.xperiatransfermobile.ui.setup.cloud;

/**
 * Runnable that starts the cloud login.
 * 
 */
class CloudLoginRetryRunnable implements Runnable {

    final PrepareDevicesCloudActivity activity;

    /**
     * See {@link CloudLoginRetryRunnable}.
     * 
     * @param activity the prepare devices activity
     */
    CloudLoginRetryRunnable(PrepareDevicesCloudActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs on the activity's handler. loginPending stays true until a login callback clears
        // it.
        activity.startCloudLogin();
    }
}
