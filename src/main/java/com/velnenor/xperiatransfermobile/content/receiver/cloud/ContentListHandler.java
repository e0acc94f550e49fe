/*
 * Receives the cloud content list, builds the manager's queue from it, and only then loads the
 * keys, because the keys handler pops its first item from that queue.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.cloud.ContentListCallback;

import java.util.List;

class ContentListHandler implements ContentListCallback {

    final KeysResponseHandler owner;

    ContentListHandler(KeysResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onListLoaded(List<FileContentItem> kvpListResult) {
        owner.owner.prepareContent(kvpListResult);
        owner.owner.loadContentList();
    }
}
