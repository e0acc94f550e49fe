package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.xperiatransfermobile.content.ContentItem;

/**
 * Listener to notify about the restore state
 */
public interface ImportListener {
    /**
     * Called when the progress changes
     */
    void onRestoreProgressChanged();

    /**
     * Called when the restore is done
     */
    void onImportDone(ContentItem item);

    /**
     * Called when the restore has failed
     */
    void onImportFailed(ContentItem item);

    /**
     * Called when the restore has been canceled
     */
    void onImportCanceled();
}
