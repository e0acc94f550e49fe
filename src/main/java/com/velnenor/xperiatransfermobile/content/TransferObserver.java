/*
 * Callbacks for start, stop, and FileContentItem additions or removals.
 */
package com.velnenor.xperiatransfermobile.content;

public interface TransferObserver {

    void onStart();

    void onItemAdded(FileContentItem item);

    void onStop();

    void onItemRemoved(FileContentItem item);

}
