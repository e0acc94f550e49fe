/*
 * Single-callback interface signalling that a cloud operation has finished.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

public interface CloudStatusListener
{
    void onFinished();
}
