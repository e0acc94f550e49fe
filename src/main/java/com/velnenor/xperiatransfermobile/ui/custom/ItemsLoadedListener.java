package com.velnenor.xperiatransfermobile.ui.custom;

/**
 * Interface for content handlers to notified when all data has been loaded.
 */
public interface ItemsLoadedListener {
    /**
     * is called when all content items has been loaded.
     */
    void contentLoaded();
}
