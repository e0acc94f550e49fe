package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.content.ContentInformation;

/**
 * Callback used to listen to changes in the content selection.
 */
public interface ContentSelectionListener {
    /**
     * Called when content selection is changed.
     *
     * @param information
     *         is the details related to the content change.
     */
    void onSelectionChanged(ContentInformation information);
}
