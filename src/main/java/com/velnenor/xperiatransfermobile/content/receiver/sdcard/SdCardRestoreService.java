/*
 * Service that drives an SD card restore. startTransfer holds a wake lock, marks the transfer in
 * progress, stores receiver status 16 and runs an SdCardRestorer. The restorer reports back
 * through the listener methods here. Cancelling also cancels the restorer, and destroying the
 * service stores receiver status 0 again.
 */
package com.velnenor.xperiatransfermobile.content.receiver.sdcard;

import android.content.Intent;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferService;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

/**
 * SdCardRestoreService class to restore content from SD card.
 */
public class SdCardRestoreService extends SdCardTransferService {
    private SdCardRestorer restoreTask;

    @Override
    public void onRestoreProgressChanged() {
        listener.onRestoreProgressChanged();
    }

    @Override
    public void onAllItemsTransferred() {
        listener.onAllItemsTransferred();
        // State moves to RESTORING_IN_PROGRESS once every item has left its copy stage, while
        // imports may still be running.
        setTransferState(TransferStatus.RESTORING_IN_PROGRESS, null);
    }

    @Override
    public void cancelTransfer() {
        super.cancelTransfer();
        // restoreTask stays null until startTransfer runs, so an earlier cancel reaches only the
        // base class.
        if (restoreTask != null) {
            restoreTask.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppPreferences.setLatestReceiverTransferStatus(this, 0);
    }

    @Override
    public void startTransfer() {
        TransferLogger.debug("startTransfer");
        IddReporter.setCriticalTime(IddEventKeys.InterruptType.SWIPE_FROM_RECENT, true);
        updateWakeLock(true);
        setTransferState(TransferStatus.TRANSFER_IN_PROGRESS, null);
        AppPreferences.setLatestReceiverTransferStatus(this, 16);
        // Each call creates a fresh restorer and replaces the reference that cancelTransfer uses.
        restoreTask = new SdCardRestorer((TransferApplication) getApplication(), this);
        restoreTask.start();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Temporary files are cleaned before the base handling of the removed task runs.
        TempDirCleaner.getInstance().cleanup(this.getApplicationContext());
        super.onTaskRemoved(rootIntent);
    }
}
