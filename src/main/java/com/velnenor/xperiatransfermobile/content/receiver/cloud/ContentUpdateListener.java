/*
 * Forwards each item the chunk downloader reports as processed to the manager's callback as done,
 * and does nothing when no callback is set.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.ContentCallback;

class ContentUpdateListener implements ContentCallback {

    final CloudDownloadManager owner;

    ContentUpdateListener(CloudDownloadManager owner) {
        this.owner = owner;
    }

    @Override
    public void onItemProcessed(ContentItem item) {
        if (owner.callback != null) {
            owner.callback.onItemDone(item);
        }
    }
}
