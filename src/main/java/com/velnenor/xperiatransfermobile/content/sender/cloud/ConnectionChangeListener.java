/*
 * After a chunk run ends, waits for a network the user allows and then starts the manifest upload
 * for the run's content. It removes itself from the connection monitor first, so this happens
 * once.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

class ConnectionChangeListener implements ConnectivityListener {
    final CloudUploader.ChunkUploadTask parent;

    ConnectionChangeListener(CloudUploader.ChunkUploadTask parent) {
        this.parent = parent;
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        switch (result) {
        case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
            // On mobile data with Wi-Fi required, nothing happens and the listener stays
            // registered for a later change.
            if (AppPreferences.isWifiRequired(parent.outer.context)) {
                break;
            }
            // on mobile data without the Wi-Fi requirement, continue as for Wi-Fi
        case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
            // Unregistering first keeps a later connectivity change from sending the manifest
            // again.
            ConnectionMonitor.getInstance(parent.outer.context).removeListeners(this);
            parent.uploadManifestFile(parent.chunkContent);
            parent.outer.listener.onItemAdded(null);
            break;
        default:
            break;
        }
    }
}
