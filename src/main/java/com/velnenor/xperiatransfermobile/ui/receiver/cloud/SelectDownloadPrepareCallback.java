/*
 * Once the cloud content list has loaded, records that preparation started on the receiver and
 * asks the activity to fetch the cloud home with the same key. The loaded list itself is not used.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.cloud.ContentListCallback;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.util.List;

class SelectDownloadPrepareCallback implements ContentListCallback {

    final SelectDownloadResponseListener parent;

    final String key;

    SelectDownloadPrepareCallback(SelectDownloadResponseListener parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public void onListLoaded(List<FileContentItem> result) {
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_PREPARE_STARTED_ON_RECEIVER);
        // The key is the token from the response listener that created this callback.
        parent.activity.fetchCloudHome(key);
    }

}
