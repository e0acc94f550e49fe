/*
 * Turns each progress event reported through ContentCallback into onItemStarted on the
 * controller's current listener, which is read at each call so a cleared listener silences it.
 */
package com.velnenor.xperiatransfermobile.content.sender.sdcard;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.ContentCallback;

class SdCardBackupProgressListener implements ContentCallback {

    final SdCardBackupController controller;

    SdCardBackupProgressListener(SdCardBackupController callback) {
        this.controller = callback;
    }

    @Override
    public void onItemProcessed(ContentItem item) {
        if (controller.listener != null) {
            controller.listener.onItemStarted(item);
        }
    }
}
