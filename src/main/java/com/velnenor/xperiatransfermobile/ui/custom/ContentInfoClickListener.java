package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.content.Content;

/**
 * Interface for content handlers to use when the content information needs to be shown
 */
public interface ContentInfoClickListener {
    /**
     * Called when the info view for a content item has been clicked.
     *
     * @param content
     *            the content belonging to the clicked content.
     */
    void onContentInfoClicked(Content content);
}
