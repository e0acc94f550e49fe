/*
 * Turns each processed content item into an onItemStarted call on the owning restorer's service
 * callback, and does nothing while that callback is null.
 */
package com.velnenor.xperiatransfermobile.content.receiver.sdcard;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.ContentCallback;

class SdCardRestoreCallback implements ContentCallback {
    final SdCardRestorer owner;

    SdCardRestoreCallback(SdCardRestorer sdCardRestoreTask) {
        owner = sdCardRestoreTask;
    }

    @Override
    public void onItemProcessed(ContentItem item) {
        if (owner.serviceCallback != null) {
            owner.serviceCallback.onItemStarted(item);
        }
    }
}
