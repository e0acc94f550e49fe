/*
 * Backup side of SD card content selection, always run as the sender. The activity listens to its
 * own SdCardExtractionController, and a CleanupFinishedCallback is queued with TempDirCleaner in
 * onCreate and again on each resume while loadingStarted is false. EXTRACTION_IN_PROGRESS and
 * EXTRACTION_DONE each post a notification; DONE also starts a speed test whose
 * BackupListUiCallback carries the extraction data on. Back cancels the extraction, while
 * continuing stops it before the base class moves on.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.os.Bundle;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.content.sender.extraction.sdcard.SdCardExtractionController;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

/**
 * Content of this device to back up to the SD card. The list is read by the SD card extraction
 * service once old temporary data is cleaned up, and is shown after the speed test.
 */
public class SdCardBackupListActivity extends SdCardSelectContentActivity
        implements ContentController.ContentRestoreListener {

    /**
     * While false, each onResume queues another cleanup callback.
     */
    boolean loadingStarted;

    /**
     * Owned by this screen; onBackPressed cancels its extraction and onContinueTransfer stops it.
     */
    final SdCardExtractionController sdCardHandler = new SdCardExtractionController();

    /**
     * True from onPause until the next onResume begins.
     */
    private boolean resumePending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the extra is in place for anything the base class reads
        // there; this screen is always the sender.
        getIntent().putExtra("isSender", true);
        super.onCreate(savedInstanceState);
        sdCardHandler.setListener(this);
        TempDirCleaner.getInstance().runWhenCleanedUp(new CleanupFinishedCallback(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        resumePending = true;
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume so the flag is already false during the base class's
        // resume work.
        resumePending = false;
        super.onResume();
        if (!loadingStarted) {
            TempDirCleaner.getInstance().runWhenCleanedUp(new CleanupFinishedCallback(this));
        }
    }

    final boolean isResumePending() {
        return resumePending;
    }

    @Override
    public void onStateChanged(TransferStatus status, Object data) {
        if (status == TransferStatus.EXTRACTION_DONE) {
            mNotificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_READY_FOR_TRANSFER, true);
            // The listener is set before the test starts, so it is in place before the test can
            // report.
            TransferProgressTracker.getInstance().setSpeedTestListener(new BackupListUiCallback(this, data));
            TransferProgressTracker.getInstance().startSpeedTest(getApplicationContext());
        } else if (status == TransferStatus.EXTRACTION_IN_PROGRESS) {
            mNotificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_PREPARING, true);
        }
    }

    @Override
    public void onBackPressed() {
        sdCardHandler.cancelExtraction(getApplicationContext());
        super.onBackPressed();
    }

    @Override
    protected void onContinueTransfer() {
        sdCardHandler.stopExtraction(getApplicationContext());
        super.onContinueTransfer();
    }
}
