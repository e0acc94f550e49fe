/*
 * Opens the activity's popup menu when a view is tapped and hands it the tapped view.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

/* package */ class PopupMenuClickListener implements View.OnClickListener {
    final ContentItemListActivity activity;

    /* package */ PopupMenuClickListener(ContentItemListActivity itemListActivity) {
        activity = itemListActivity;
    }

    @Override
    public void onClick(View view) {
        activity.showPopupMenu(view);
    }
}
