/*
 * Runs the receiver's cloud download as a service. Stopping connection monitoring pauses the
 * manager and releasing the monitor suspends it; resumeTransfer() continues with the existing
 * manager and its queue, while restartTransfer() always builds a new one that starts from the
 * saved preferences.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.cloud.CloudTransferService;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

/**
 * Service that downloads transferred content from the cloud and imports it on this device.
 */
public class DownloadService extends CloudTransferService {

    private CloudDownloadManager downloadManager;

    @Override
    public void stopConnectionMonitoring() {
        super.stopConnectionMonitoring();
        if (downloadManager != null) {
            downloadManager.pause();
        }
    }

    @Override
    public void releaseConnectionMonitor() {
        super.releaseConnectionMonitor();
        if (downloadManager != null) {
            downloadManager.suspend();
        }
    }

    @Override
    public void resumeTransfer() {
        updateLocks(true);
        // Created only once, so later resumes keep the queue and the item pushed back by
        // suspend().
        if (downloadManager == null) {
            TransferApplication application = (TransferApplication) getApplication();
            downloadManager = new CloudDownloadManager(application, this);
        }
        downloadManager.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppPreferences.setLatestReceiverTransferStatus(this, 0);
    }

    @Override
    public void restartTransfer() {
        IddReporter.setCriticalTime(IddEventKeys.InterruptType.SWIPE_FROM_RECENT, true);
        updateLocks(true);
        updateState(TransferState.DOWNLOADING);
        // restartTransfer() records status 16 and onDestroy() resets it to 0.
        AppPreferences.setLatestReceiverTransferStatus(this, 16);
        TransferApplication application = (TransferApplication) getApplication();
        downloadManager = new CloudDownloadManager(application, this);
        downloadManager.start();
    }

    @Override
    public void onAllItemsTransferred() {
        listener.onAllItemsTransferred();
    }
}
