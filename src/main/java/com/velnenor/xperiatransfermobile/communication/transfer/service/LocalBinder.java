/*
 * Binder that gives whoever holds it direct access to its ICloudConnectionService through
 * getService.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import android.os.Binder;

public class LocalBinder extends Binder {
    private ICloudConnectionService service;

    public LocalBinder(ICloudConnectionService service) {
        this.service = service;
    }

    public ICloudConnectionService getService() {
        return service;
    }
}
