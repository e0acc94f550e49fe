/*
 * Runs the SD card backup inside the shared SD card transfer service. Starting a transfer requests
 * the wake lock and creates an SdCardBackupController that reports items and states back to this
 * service. Cancelling, destroying and removing the task each reach the controller.
 */
package com.velnenor.xperiatransfermobile.content.sender.sdcard;

import android.content.Intent;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentController.ContentRestoreListener;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferService;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * The SdCardBackupService runs the SD card backup and
 * holds a wake lock while it runs.
 */
public class SdCardBackupService extends SdCardTransferService
    implements CloudStatusListener, ContentRestoreListener {

    private SdCardBackupController backupController;

    @Override
    public void cancelTransfer() {
        super.cancelTransfer();
        if (backupController != null) {
            backupController.cancelBackup();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backupController != null) {
            backupController.clearListener();
            // Detaches the listener and callback so that guarded progress and state reports no
            // longer reach this destroyed service.
            backupController.setCallback((ContentRestoreListener) null);
        }
        AppPreferences.setLatestSenderTransferStatus(this, 0);
    }

    @Override
    public void startTransfer() {
        updateWakeLock(true);
        startBackup();
    }

    private void startBackup() {
        // This service acts as both the item listener and the state callback of the new
        // controller.
        backupController = new SdCardBackupController((TransferApplication) getApplication());
        backupController.setListener(this);
        backupController.setCallback(this);
        backupController.startBackup();
    }

    @Override
    public void onStateChanged(TransferStatus state, Object object) {
        // States from the controller, extraction and copy included, go to setTransferState.
        setTransferState(state, object);
    }

    @Override
    public void onRestoreProgressChanged() {
    }

    @Override
    public void onAllItemsTransferred() {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (backupController != null) {
            // onFinished also cancels the backup and broadcasts ON_TASK_REMOVED.
            backupController.onFinished();
        }
    }
}
