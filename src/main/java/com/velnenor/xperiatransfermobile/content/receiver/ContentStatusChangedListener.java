package com.velnenor.xperiatransfermobile.content.receiver;

import com.velnenor.xperiatransfermobile.content.ContentInformation;

/**
 * Listens to changes in the content and state information.
 */
public interface ContentStatusChangedListener {

    /**
     * Call when the content status change.
     *
     * @param contentInfo The content information.
     */
    void contentHasChanged(ContentInformation contentInfo);
}
