/*
 * Carries the CloudTransferService instance through binding so CloudServiceConnection can call it
 * directly; a plain Binder like this works only within one process.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.os.Binder;

public class CloudTransferBinder extends Binder
{
    private CloudTransferService service;

    public CloudTransferBinder(CloudTransferService service)
    {
        this.service = service;
    }

    public CloudTransferService getService()
    {
        return service;
    }
}
