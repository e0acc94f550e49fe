/*
 * Forwards each processed content item to the controller's listener as onItemDone, and does
 * nothing when no listener is set.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.ContentCallback;

/**
 * Callback for content extraction.
 */
class ContentExtractionCallback implements ContentCallback {
    final CloudUploadController outer;

    ContentExtractionCallback(CloudUploadController outer) {
        this.outer = outer;
    }

    @Override
    public void onItemProcessed(ContentItem item) {
        if (outer.listener != null) {
            outer.listener.onItemDone(item);
        }
    }
}
