package com.velnenor.xperiatransfermobile.communication.transfer;

/**
 * Notifies when an asynchronous action finishes.
 */
public interface TransferCallback {
    /**
     * This method is called when an asynchronous action finishes
     */
    void onComplete();
}
