package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.content.ContentType2;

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
    public abstract void onTypeSelected(ContentType2 type);

}
