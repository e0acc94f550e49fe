/*
 * Callback that receives a single boolean result from an operation.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

public interface FlagCallback {
    void onResult(boolean result);
}
