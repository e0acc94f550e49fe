/*
 * Runs one extraction per start command through the base extraction service, encrypting with a key
 * from KeyManager2, and passes task removal on to a registered cloud listener.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.sdcard;

import android.content.Intent;

import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.crypto.KeyManager2;
import com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionService;

/**
 * The SD card extraction service.
 */
public class SdCardExtractionService extends BaseExtractionService {

    /**
     * Notified when the task is removed
     */
    private CloudStatusListener cloudListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Resets per-start state first, so a start without the extra, or with a null intent, runs
        // with contentId -1 rather than the previous run's value.
        contentId = -1;
        stopped = false;
        if (intent != null) {
            contentId = intent.getIntExtra("contentId", -1);
        }
        startExtraction(new AppEncryption(KeyManager2.getKey()));
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (cloudListener != null) {
            cloudListener.onFinished();
        }
    }

    @Override
    public void setCloudCallback(CloudStatusListener callback) {
        this.cloudListener = callback;
    }
}
