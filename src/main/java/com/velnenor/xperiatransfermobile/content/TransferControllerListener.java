package com.velnenor.xperiatransfermobile.content;

import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.content.cloud.OnTaskRemovedListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;

/**
 * Also receives task-removal and import callbacks through the extended interfaces.
 */
public interface TransferControllerListener extends OnTaskRemovedListener, ImportListener {

    /**
     * Receives the information regarding the file transfer progress.
     *
     * @param contentInformation - class that stores the information
     * about the progress of the transfer.
     */
    void onFileTransferProgress(@NonNull ContentInformation contentInformation);

    /**
     * Overload that receives the aggregate snapshot: totals, percentages and seconds left.
     */
    void onFileTransferProgress(@NonNull ContentProgressResult contentProgressResult);

    /**
     * Will be called when transfer of one content type is completed.
     *
     * @param contentInformation - class that stores the
     * information about the transfer.
     */
    void onContentTransferred(@NonNull ContentInformation contentInformation);

    /**
     * Failure counterpart of onContentTransferred for a single content type.
     */
    void onContentTransferFailed(@NonNull ContentInformation contentInformation);

    /**
     * Will be called when all selected data items is transferred.
     */
    void onAllTransfersComplete();

    /**
     * Separate callback from onAllTransfersComplete. Implementers handle both.
     */
    void onAllTransferFilesTransferred();

    void onServiceConnected();
}
