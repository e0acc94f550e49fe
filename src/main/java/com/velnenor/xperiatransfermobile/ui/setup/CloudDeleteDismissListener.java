package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * DismissListener for {@link CloudDeleteResultHandler}.
 */
class CloudDeleteDismissListener implements DialogInterface.OnDismissListener {
    final CloudDeleteResultHandler resultHandler;

    /**
     * Constructs the CloudDeleteDismissListener instance.
     * @param resultHandler CloudDeleteResultHandler.
     */
    CloudDeleteDismissListener(CloudDeleteResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, by button, back or outside touch, so the follow-up step always
        // happens.
        resultHandler.activity.dismissCurrentDialog();
        // reconnect picks between reopening the select activity and checking the cloud content.
        if (resultHandler.reconnect) {
            resultHandler.activity.openSelectActivity(true);
        } else {
            resultHandler.activity.checkCloudContent();
        }
    }
}
