/*
 * Resets the cloud transfer preferences in groups. clearSessionState covers the upload flags,
 * checksum, used storage and pending content. clearCloudState covers the download flags, processed
 * size, chunks and remaining content. clearAll runs both, and resetAccount also drops the account
 * and token before clearing everything. Every group ends with clearTimestamps, so any reset leaves
 * the total, processed and transfer sizes at zero.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import java.util.HashSet;

public class CloudSettingsReset {

    public static void clearSessionState(Context context)
    {
        AppPreferences.setXtcloudUploadInProgress(context, false);
        AppPreferences.setXtcloudContentChecksum(context, null);
        AppPreferences.setXtcloudUsedCloudStorage(context, 0);
        // Stores a new empty set rather than null, so readers of the pending content get an empty
        // collection.
        AppPreferences.setXtcloudContentToTransfer(context, new HashSet<String>());

        clearTimestamps(context);
    }

    public static void clearCloudState(Context context)
    {
        AppPreferences.setXtcloudDownloadInProgress(context, false);
        AppPreferences.setXtcloudContentProcessedSize(context, 0);
        AppPreferences.setXtcloudDownloadedChunks(context, new HashSet<String>());
        AppPreferences.setXtcloudContentLeft(context, new HashSet<String>());

        clearTimestamps(context);
    }

    public static void clearAll(Context context)
    {
        clearCloudState(context);
        clearSessionState(context);

        clearTimestamps(context);
    }

    private static void clearTimestamps(Context context)
    {
        AppPreferences.setXtcloudTotalSize(context, 0);
        AppPreferences.setXtcloudContentProcessedSize(context, 0);
        AppPreferences.setXtcloudTotalTransferSize(context, 0);
    }

    public static void resetAccount(Context context)
    {
        AppPreferences.setAccountName(context, "");
        // Overwrites the saved token with one holding null and zeros. TokenManager's own
        // clearToken then runs, and the full preference clear follows.
        AppPreferences.saveAccessToken(context, new AccessToken(null, 0, 0));
        TokenManager.getInstance(context).clearToken();
        clearAll(context);
    }

}
