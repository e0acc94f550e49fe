/*
 * Resets the music transfer progress state and sets how often the music item reports progress. The
 * interval is 50 ms per unit of transfer size, doubled for Wi-Fi devices and clamped to 500–15000
 * ms.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItemRegistry;

public class MusicSyncUpdater extends TransferProgressTracker {
    @Override
    public void reset() {
        super.reset();
        IosSyncManager syncManager = IosSyncManager.getInstance();
        // Counters on the shared IosSyncManager are zeroed before the new interval is computed.
        syncManager.setTransferredBytes(0);
        syncManager.setRetryCount(0);
        TransferItem musicItem = TransferItemRegistry.getInstance().findItem(ContentType2.MUSIC);
        // The 50L multiplier makes this long arithmetic. A size of 100 gives 5000 ms, or 10000
        // over Wi-Fi, while 400 gives 20000, which is clamped to 15000.
        long updateInterval = musicItem.getTransferSize() * 50L;
        
        long delay;
        if(syncManager.isWifiDevice()){
           //double the interval for wifi devices
           updateInterval = 2 * updateInterval;
        }
        /**
         * Limit the interval to minimum one half second or maximum 15 seconds.
         */
        delay = Math.max(500, Math.min(15000, updateInterval));
        musicItem.setUpdateInterval(delay);
    }
}
