/*
 * Combines the general transfer, task-removal and import callbacks with cloud-specific events:
 * resume or pause pressed in a notification, a pause from the service, cloud transfer state
 * changes, low storage and a failed information-file transfer.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.TransferControllerListener;
import com.velnenor.xperiatransfermobile.content.cloud.OnTaskRemovedListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferState;

public interface CloudTransferControllerListener extends TransferControllerListener, OnTaskRemovedListener, ImportListener {
    void onNotificationResumePressed();

    void onNotificationPausePressed();

    void onPausedFromService();

    void onStateChanged(CloudTransferState cloudTransferState);

    void onInsufficientStorageLeft();

    void onInformationFileTransferFailed();
}
