package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.custom.ContentTypeListener;

/**
 * Opens the item list when a type of content is selected.
 */
class ContentSelectedListener implements ContentTypeListener {

    private final ContentListActivity activity;

    ContentSelectedListener(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTypeSelected(ContentType2 type) {
        // Selecting a content type opens its item list directly; no other state changes here.
        activity.openContentItemList(type);
    }
}
