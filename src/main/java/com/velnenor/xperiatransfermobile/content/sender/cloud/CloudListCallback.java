/*
 * Receives the cloud's current content listing and stores each entry's files, keyed by its type
 * name, in the remoteItems map of the controller reached through the parent CloudInfoCallback.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.cloud.ContentListCallback;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.List;

/**
* Callback for getting the current listing of folders from the cloud asynchronously
*/
class CloudListCallback implements ContentListCallback {
    final CloudInfoCallback parent;

    CloudListCallback(CloudInfoCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onListLoaded(List<FileContentItem> list) {
        if (list != null) {
            for (FileContentItem item : list) {
                // A later entry with the same type name replaces the earlier one.
                parent.outer.remoteItems.put(item.getTypeName(), item.getFiles());
            }
        } else {
            // A null list leaves remoteItems as it was.
            TransferLogger.error("Received empty list, maybe internet connection was broken");
        }
    }
}
