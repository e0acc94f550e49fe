package com.velnenor.xperiatransfermobile.restore;

import com.velnenor.xperiatransfermobile.content.ContentItem;

/**
 * The listener for import events.
 */
public interface ImportListener {

    /**
     * Called when an importer has finished importing all data for a content item successfully.
     *
     * @param item the content item that had it's import job finished
     */
    void onImportDone(ContentItem item);

    /**
     * Called when an importer has failed to import all data for a content item.
     *
     * @param item the content item that had it's import job finished
     */
    void onImportFailed(ContentItem item);

    /**
     * Called when an importer has been cancelled.
     * Any data imported for this content item type may not be complete.
     *
     * @param item the content item that had it's import job cancelled
     */
    void onImportCancelled(ContentItem item);

    /**
     * Called when an import has started or its progress for a content item has been updated.
     *
     * @param item the content item whose import progress changed
     */
    void onImportStarted(ContentItem item);
}
