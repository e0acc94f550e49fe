package com.velnenor.xperiatransfermobile.ui.receiver;

/**
 * This class is used for keeping track of all the sub task states during Cloud transfer
 */
public enum CloudTransferState {
    /**
     * Transfer has not started
     */
    INITIAL,
    /**
     * A .cb file is being extracted
     */
    EXTRACTING,
    /**
     * Content is being uploaded to the cloud
     */
    UPLOADING,
    /**
     * Content is being downloaded
     */
    DOWNLOADING,
    /**
     * Content is being restored
     */
    RESTORING,
    /**
     * Transfer is paused
     */
    PAUSED,
    /**
     * Transfer is stopped
     */
    STOPPED,
    /**
     * Transfer is finished
     */
    FINISHED,
}
