package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.custom.ContentTypeListener;

/**
 * Shows the storage dialog when a content type is selected.
 */
class ContentListRefreshListener implements ContentTypeListener {

    final ContentListActivity activity;

    /**
     * Constructor to set used variables
     * 
     * @param contentListActivity ContentListActivity
     */
    ContentListRefreshListener(ContentListActivity contentListActivity) {
        activity = contentListActivity;
    }

    @Override
    public void onTypeSelected(ContentType2 type) {
        // The selected type is ignored, and every selection opens the same storage dialog.
        activity.showStorageDialog();
    }
}
