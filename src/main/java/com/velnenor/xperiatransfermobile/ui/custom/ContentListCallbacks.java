/*
 * Contract a content list offers its host: bulk selection, loading items with a callback once
 * loading completes, and toggling whether row checkboxes appear enabled.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.res.Resources;

import com.velnenor.xperiatransfermobile.content.SelectableItem;

import java.util.List;

public interface ContentListCallbacks {
    interface ItemsLoadedListener {
        void onItemsLoaded();
    }

    void selectAll(boolean select);

    void loadItems(android.content.res.Resources resources, List<SelectableItem> items, ContentListCallbacks.ItemsLoadedListener listener);

    void setCheckboxesEnabled(boolean enabled);
}
