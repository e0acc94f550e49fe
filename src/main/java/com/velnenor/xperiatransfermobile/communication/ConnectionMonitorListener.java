package com.velnenor.xperiatransfermobile.communication;

/**
 * Class for receiving the connection monitor's result.
 */

public interface ConnectionMonitorListener {

    /**
     * Receives the result from the connection monitor. This might be invoked several times.
     *
     * @param result the connectivity result
     */
    public void onConnectivityResult(ConnectionMonitorResult result);
}
