/*
 * Handles the popup menu's mark-all item. The activity's current menu title decides whether every
 * list item is selected or cleared.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.velnenor.xperiatransfermobile.R;

/* package */ class MarkAllMenuListener implements PopupMenu.OnMenuItemClickListener {
    final ContentItemListActivity activity;

    /* package */ MarkAllMenuListener(ContentItemListActivity itemListActivity) {
        activity = itemListActivity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any title other than mark_all clears all selections.
        if (activity.menuSelectAllTitle == R.string.mark_all) {
            activity.listFragment.selectAll(true);
        } else {
            activity.listFragment.selectAll(false);
        }
        // The selection text is refreshed after the change, and returning true marks the click as
        // handled.
        activity.updateSelectionText();
        return true;
    }
}
