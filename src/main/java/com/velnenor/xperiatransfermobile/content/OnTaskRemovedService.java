/*
 * Started by OnTaskRemovedReceiver. Each start reads AppPreferences.isUserSelectedSender and asks
 * TempDirCleaner for a cleanup for that role, passing a ServiceStopper built on this service. The
 * service keeps the superclass start mode and cannot be bound. onDestroy calls
 * TransferApplication.trackContext before the superclass teardown.
 */
package com.velnenor.xperiatransfermobile.content;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

public class OnTaskRemovedService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);

        boolean isSender = AppPreferences.isUserSelectedSender(getApplicationContext(), false);
        TempDirCleaner.getInstance().requestCleanup(this, isSender, new ServiceStopper(this));

        return result;
    }

    @Override
    public void onDestroy() {
        TransferApplication.trackContext(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
