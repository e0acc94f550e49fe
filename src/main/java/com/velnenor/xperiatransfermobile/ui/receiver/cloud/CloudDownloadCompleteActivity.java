/*
 * Final screen after a cloud download: on creation it stores receiver transfer status 33 in
 * AppPreferences and reports itself as step 5.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.os.Bundle;

import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Download has finished.
 */
public class CloudDownloadCompleteActivity extends FinishActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.setLatestReceiverTransferStatus(this, 33);
    }

    @Override
    protected int getStepNumber() {
        // One step after the result screen, which reports 4.
        return 5;
    }
}
