package com.velnenor.xperiatransfermobile.content.cloud;

/**
 * Listener for triggering the end of the delete content process.
 */
public interface CloudDeleteContentListener {

    /**
     * Triggers the end of the delete process and reports the success of it.
     *
     * @param result True if the delete was successful.
     */
    void onContentDeleted(boolean result);
}
