package com.velnenor.xperiatransfermobile.communication;

/**
 * Listener for connection and transfer events
 */
public interface CommunicationListener extends com.velnenor.xperiatransfermobile.communication
        .transfer.TransferListener {
    /**
     * WifiCommunicator sends onReady while connecting, onResume on connection done, onPause on
     * loss and onFinish on disconnect.
     */
    void onReady();
    void onResume();
    void onPause();
    void onFinish();
}
