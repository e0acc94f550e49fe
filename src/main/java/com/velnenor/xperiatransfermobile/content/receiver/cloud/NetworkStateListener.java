/*
 * For one removed item, waits until the device is online again, then gives up on that item and
 * carries on with the rest.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.content.FileContentItem;

class NetworkStateListener implements ConnectivityListener {

    final CloudDownloadManager outer;
    final FileContentItem content;

    NetworkStateListener(CloudDownloadManager outer, FileContentItem content) {
        this.outer = outer;
        this.content = content;
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        switch (result) {
            // Either kind of internet drops the item from pending, lowers the count and clears its
            // type's pending app data, then cancels if nothing is pending or starts the next
            // queued item.
            case RESULT_INTERNET_AVAILABLE_VIA_MOBILE :
            //$FALL-THROUGH$
            case RESULT_INTERNET_AVAILABLE_VIA_WIFI :
                outer.pendingContent.remove(content);
                outer.remainingCount--;
                outer.importer.clearAppDataPending(content.getContentType());
                if (outer.pendingContent.isEmpty()) {
                    outer.callback.cancel();
                } else if (!outer.contentQueue.isEmpty()) {
                    outer.startDownload(outer.contentQueue.pop());
                }
                //$FALL-THROUGH$
            case RESULT_INTERNET_UNAVAILABLE :
                // Reached after the online cases and on no internet, so one of these results
                // unregisters the listener; any other result keeps it.
                ConnectionMonitor.getInstance(outer.context).removeListeners(NetworkStateListener.this);
                break;
            default :
        }
    }
}
