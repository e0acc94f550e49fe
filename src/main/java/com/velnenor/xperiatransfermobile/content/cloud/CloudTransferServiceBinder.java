/*
 * Hands the bound CloudTransferService to clients: the constructor stores the reference and
 * getService returns that same reference unchanged.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.os.Binder;

/**
 * Binder class for CloudTransferService.
 */
public class CloudTransferServiceBinder extends Binder {

    private CloudTransferService mService;

    public CloudTransferServiceBinder(CloudTransferService service) {
        mService = service;
    }

    public CloudTransferService getService() {
        return mService;
    }
}
