package com.velnenor.xperiatransfermobile.content.receiver.sdcard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by SdCardRestoreListActivity while it builds the restore list from the SD card backup,
 * and stopped by it once the user leaves the list or continues to the restore. It holds no state;
 * it only keeps the process marked as running a service during that time.
 */
public class SdCardRestoreContentListService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
