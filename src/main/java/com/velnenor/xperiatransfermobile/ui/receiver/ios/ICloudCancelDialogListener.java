/*
 * Confirms a cancel on the iCloud transfer screen: it clears the stored receiver transfer status,
 * then either ends or restarts the flow when no connection service is bound, or stops the
 * service's work and closes the screen when one is.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferState;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

class ICloudCancelDialogListener implements DialogInterface.OnClickListener {
    final ICloudTransferActivity activity;

    ICloudCancelDialogListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reset first so the stored status reads 0 whichever branch follows.
        AppPreferences.setLatestReceiverTransferStatus(activity, 0);
        if (activity.connectionService == null) {
            // With no service, step 4 or later counts as a cancelled transfer and ends it; earlier
            // steps start the iCloud transfer again.
            if (activity.stepIndex >= 4) {
                IddReporter.setCancelledStatus();
                activity.finishTransfer(true);
            } else {
                activity.startIcloudTransfer();
            }
        } else {
            // Only STATE_RESTORING aborts the restore. Every other state cancels the session and
            // closes the screen.
            switch (activity.connectionService.getServiceState()) {
                case STATE_RESTORING:
                    activity.connectionService.abortTransfer();
                    IddReporter.setCancelledStatus();
                    activity.finishTransfer(true);
                    break;
                default:
                    activity.connectionService.cancelSession();
                    activity.finish();
                    break;
            }
            activity.handleTransferState(TransferState.STATE_CANCELLED);
        }
    }
}
