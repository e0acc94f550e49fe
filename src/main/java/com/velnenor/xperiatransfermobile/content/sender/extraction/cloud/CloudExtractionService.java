/*
 * Runs cloud extraction as a started service. Each start command reads an optional content id and
 * asks CloudKeyLoader to load keys, with this service as the listener. When the keys arrive, it
 * builds the encryption from them and starts the inherited extraction. A null key map ends in an
 * error outcome instead.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.cloud;

import android.app.Service;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.content.cloud.CloudKeyLoader;
import com.velnenor.xperiatransfermobile.content.cloud.CloudKeysListener;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionService;
import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Extraction service that extracts content from the cloud service.
 *
 */
public class CloudExtractionService extends BaseExtractionService implements CloudKeysListener {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both inherited fields are reset on every start, because the same running instance can
        // receive several start commands.
        contentId = -1;
        stopped = false;

        if (intent != null) {
            contentId =  intent.getIntExtra("contentId", -1);
        }
        // The flag is true only when no content id was given, which includes a null intent.
        new CloudKeyLoader(this, this).loadKeys(contentId == -1);

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onKeys(Map<String, String> keys) {
        // A null map means no keys, so extraction fails instead of running.
        if (keys != null) {
            startExtraction(
                    new AppEncryption(keys.get("encryptionKey").getBytes(Charset.forName("UTF-8"))
                    )
            );
        } else {
            TransferLogger.error("Cloud keys were null, will not extract content");
            onTransferError(ExtractionManager.ExtractionOutcome.ERROR);
        }
    }
}
