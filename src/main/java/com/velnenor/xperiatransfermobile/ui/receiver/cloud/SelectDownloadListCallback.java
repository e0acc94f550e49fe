/*
 * Passes a loaded cloud file list, together with the access key it was requested with, on to the
 * activity's cloud content fetch.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.cloud.ContentListCallback;

import java.util.List;

class SelectDownloadListCallback implements ContentListCallback {

    final SelectDownloadActivity activity;

    /**
     * Held so the same key reaches fetchCloudContent with the list.
     */
    final String key;

    SelectDownloadListCallback(SelectDownloadActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void onListLoaded(List<FileContentItem> result) {
        activity.fetchCloudContent(key, result);
    }
}
