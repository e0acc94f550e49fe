/*
 * Receives the outcome of deleting the over-limit content type from the cloud. Whatever the pause
 * flag says, it logs the flag with the type name and ends the session through the controller's
 * listener.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.cloud.PauseListener;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Callback for tracking the status of cloud item deletion
 */
class StorageLimitCallback implements PauseListener {
    final CloudUploadController outer;
    final ContentItem offendingContent;

    StorageLimitCallback(CloudUploadController outer, ContentItem offendingContent) {
        this.outer = outer;
        this.offendingContent = offendingContent;
    }

    @Override
    public void onPauseChanged(boolean pause) {
        TransferLogger.debug("Deleted offending content "
                + offendingContent.getContentType().name() + "? " + pause);
        outer.listener.cancel();
    }
}
