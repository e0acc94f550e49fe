/*
 * Reacts to the end of a cloud deletion started after a checksum mismatch. It logs whether content
 * was removed and clears the stored cloud checksum, so the next uploaded chunk stores the current
 * one.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.cloud.PauseListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class ChecksumMismatchListener implements PauseListener {
    final CloudUploader.ChunkUploadTask parent;

    ChecksumMismatchListener(CloudUploader.ChunkUploadTask parent) {
        this.parent = parent;
    }

    @Override
    public void onPauseChanged(boolean cloudCleaned) {
        TransferLogger.debug("Checksum mismatch detected, content deleted from cloud? " + cloudCleaned);
        AppPreferences.setXtcloudContentChecksum(parent.outer.context, null);
    }
}
