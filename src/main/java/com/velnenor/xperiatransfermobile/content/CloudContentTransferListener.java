package com.velnenor.xperiatransfermobile.content;

/**
 * Listener for callbacks during a cloud content transfer.
 */
public interface CloudContentTransferListener {
    /**
     * Called when a file download and merging to content provider has completed successfully.
     * @param chunkInformation the handled chunk
     */
    void onContentTransferHandled(ContentChunkInformation chunkInformation);

    /**
     * Called when moving a chunk for a specific content is failed.
     */
    void onTransferFailed();

    /**
     * Called when a chunk cannot be downloaded.
     * @param chunkInformation the chunk that could not be downloaded
     */
    void onUnableToDownload(final ContentChunkInformation chunkInformation);

    /**
     * Called if there is not enough storage left on device that the transfer could be completed.
     */
    void onInsufficientStorageLeft();

}
