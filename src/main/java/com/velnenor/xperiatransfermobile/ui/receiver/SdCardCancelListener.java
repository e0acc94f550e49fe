/*
 * Dialog button handler that cancels an SD card transfer: it cancels the dialog, marks the
 * notification cancelled, resets the transfer service, flags the run as failed, cancels the
 * tracker's restore and requests temp directory cleanup, then opens the completed screen last.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

class SdCardCancelListener implements DialogInterface.OnClickListener {

    final SdCardTransferInProgressActivity activity;

    SdCardCancelListener(SdCardTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        activity.setNotificationForState(TransferStatus.TRANSFER_CANCELLED);
        activity.transferController.resetService(activity.getApplicationContext(), true);
        activity.somethingWentWrong = true;
        TransferProgressTracker.getInstance().cancelRestore();
        TempDirCleaner.getInstance().requestCleanup(activity.getApplicationContext(),
                activity.isSender, null);
        // The result is reported to analytics only when analytics is available, with true and zero
        // as arguments.
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackBackupResult(true, 0L);
        }
        // Only the receiving side records the cancelled status with IddReporter.
        if (!activity.isSender) {
            IddReporter.setCancelledStatus();
        }
        activity.openCompletedScreen();
    }
}
