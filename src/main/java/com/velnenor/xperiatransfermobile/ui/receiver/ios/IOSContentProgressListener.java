package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.content.Content;

/**
 * Listener for the iOS restore progress
 */
public interface IOSContentProgressListener {
    /**
     * Gets called when the restore progress updates
     *
     * @param type     Content type of the restore progress
     * @param progress The new progress
     */
    void onContentProgress(Content type, long progress);
}
