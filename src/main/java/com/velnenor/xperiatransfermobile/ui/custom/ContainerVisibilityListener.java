/*
 * Once the content list reports that its items are loaded, makes the activity's item list
 * container visible.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/* package */ class ContainerVisibilityListener implements ContentListCallbacks.ItemsLoadedListener {

    final ContentItemListActivity activity;

    /* package */ ContainerVisibilityListener(ContentItemListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemsLoaded() {
        // The container is looked up by id on each call, so it must be present in the activity's
        // current layout.
        activity.findViewById(R.id.content_item_list_container).setVisibility(View.VISIBLE);
    }
}
