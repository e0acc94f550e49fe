/*
 * Queues a background job that records an app-start event sourced from Xperia Companion, naming
 * the entry point as a backup or a restore.
 */
package com.velnenor.xperiatransfermobile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

public class XCSendIddService extends JobIntentService {

    private static final String KEY_IS_BACKUP = "xc_is_backup";
    /**
     * Work enqueued for this service always uses this fixed job id.
     */
    private static final int JOB_ID = 3759;

    static void startXcSend(Context context, boolean isBackup) {
        Intent intent = new Intent();
        intent.putExtra(KEY_IS_BACKUP, isBackup);
        enqueueWork(context, XCSendIddService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // If the extra is missing, the request is treated as a backup.
        boolean isBackup = intent.getBooleanExtra(KEY_IS_BACKUP, true);
        IddReporter.setAppStartEvent(IddEventKeys.AppStartSource.FROM_XPERIA_COMPANION);
        IddReporter.setEntryPointName(isBackup ? "XC backup" : "XC restore");
        // The source and entry point must be set before the event is prepared.
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_APP_STARTED);
    }
}
