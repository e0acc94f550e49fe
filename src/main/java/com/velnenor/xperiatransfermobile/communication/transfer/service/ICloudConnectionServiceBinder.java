package com.velnenor.xperiatransfermobile.communication.transfer.service;

import android.os.Binder;

/**
 * Binder for the iCloud connection service.
 */
public class ICloudConnectionServiceBinder extends Binder {

    private ICloudConnectionService mServiceInstance;

    /**
     * Instantiates an iCloud connection service binder.
     *
     * @param serviceInstance
     *            The {@link ICloudConnectionService} service.
     */
    public ICloudConnectionServiceBinder(ICloudConnectionService serviceInstance) {
        mServiceInstance = serviceInstance;
    }

    /**
     * Gets the service instance.
     *
     * @return The {@link ICloudConnectionService} service.
     */
    public ICloudConnectionService getService() {
        // Returns the instance passed to the constructor; the binder holds nothing else, so a null
        // given there comes back as null.
        return mServiceInstance;
    }
}
