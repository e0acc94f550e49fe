/*
 * Runs the cloud upload as a service that owns one CloudUploadController. It creates the
 * controller on restart or on a resume with none, cancels it when connection monitoring stops, and
 * detaches from it on destroy. The controller reports state back here, and extraction and transfer
 * progress become EXTRACTING and UPLOADING UI states.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.cloud.CloudTransferService;
import com.velnenor.xperiatransfermobile.content.ContentController.ContentRestoreListener;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

public class UploadService extends CloudTransferService implements ContentRestoreListener {

    private CloudUploadController uploader;

    @Override
    public void stopConnectionMonitoring() {
        super.stopConnectionMonitoring();
        if (uploader != null) {
            // Cancelling the controller here also covers releaseConnectionMonitor, which delegates
            // to this method.
            uploader.cancel();
        }
    }

    @Override
    public void releaseConnectionMonitor() {
        stopConnectionMonitoring();
    }

    @Override
    public void resumeTransfer() {
        updateLocks(true);
        if (uploader != null) {
            uploader.resume();
        } else {
            showForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uploader != null) {
            // Listeners are removed so that the controller no longer calls back into a destroyed
            // service.
            uploader.removeListener();
            uploader.setTransferListener((ContentRestoreListener) null);
        }
        AppPreferences.setLatestSenderTransferStatus(this, 0);
    }

    @Override
    public void restartTransfer() {
        updateLocks(true);
        // Always builds a new controller, replacing any earlier reference held in uploader.
        showForegroundNotification();
    }

    private void showForegroundNotification() {
        // Creates and starts the controller, registering this service as both its listener and its
        // transfer listener.
        uploader = new CloudUploadController((TransferApplication) getApplication());
        uploader.setListener(this);
        uploader.setTransferListener(this);
        uploader.start();
    }

    public void onPause() {

    }

    @Override
    public void onStateChanged(TransferStatus status, Object state) {
        switch (status) {
        case EXTRACTION_IN_PROGRESS:
            updateState(TransferState.EXTRACTING);
            break;
        case TRANSFER_IN_PROGRESS:
            updateState(TransferState.UPLOADING);
            break;
        // Other statuses, including EXTRACTION_DONE, leave the UI state unchanged.
        default:
            break;
        }
    }

}
