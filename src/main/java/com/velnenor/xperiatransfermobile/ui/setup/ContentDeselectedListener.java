/*
 * Forwards each content type reported through the ContentTypeListener callback to
 * ContentListActivity.showUnavailableDialog and does nothing else with it.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.custom.ContentTypeListener;

/**
 * Shows the unavailable dialog for a type of content.
 */
class ContentDeselectedListener implements ContentTypeListener {

    private final ContentListActivity activity;

    ContentDeselectedListener(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTypeSelected(ContentType2 type) {
        activity.showUnavailableDialog(type);
    }
}
