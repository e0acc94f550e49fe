package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.content.ContentItem;

/**
 * Callback for a single content item picked in the list.
 */
public interface ContentItemListener {
    /**
     * Content item selected.
     * 
     * @param item
     *            The item that was selected
     */
    public abstract void onItemSelected(ContentItem item);
}
