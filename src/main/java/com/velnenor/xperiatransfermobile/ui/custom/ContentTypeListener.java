package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.content.ContentCategory;

/**
 * Callback for a content category picked in the list.
 */
public interface ContentTypeListener {
    /**
     * Content selected.
     * 
     * @param type
     *            The content type that was selected
     */
    public abstract void onTypeSelected(ContentCategory type);

}
