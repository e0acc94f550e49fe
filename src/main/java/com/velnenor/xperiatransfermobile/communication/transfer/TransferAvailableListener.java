package com.velnenor.xperiatransfermobile.communication.transfer;

/**
 * Interface for transfer launch
 */
public interface TransferAvailableListener {

    /**
     * Method to be called when transfers become available or cancelled
     */
    void transferAvailabilityChanged();
}
