package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessTokenManager;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.HashSet;

/**
 * Resets the shared preferences used by cloud.
 *
 */
public class CloudPreferenceDestroyer {

    /**
     * Resets the XTCloud share preference relevant for upload operation.
     *
     * @param context the context
     */
    public static void resetUpload(Context context) {
        // Upload state is cleared field by field; the shared progress counters are cleared last
        // through resetProgress.
        XTPreferences.setXTCloudUploadInProgress(context, false);
        XTPreferences.setXTCloudLastContentChecksum(context, null);
        XTPreferences.setXTCloudUsedStorage(context, 0);
        XTPreferences.setXTCloudContentToTransfer(context, new HashSet<Integer>());
        resetProgress(context);
    }

    /**
     * Resets the XTCloud share preference relevant for download operation.
     *
     * @param context the context
     */
    public static void resetDownload(Context context) {
        XTPreferences.setXTCloudDownloadInProgress(context, false);
        XTPreferences.setXTCloudProgressContentProcessedSize(context, 0);
        XTPreferences.setXTCloudDownloadedChunks(context, new HashSet<Integer>());
        XTPreferences.setXTCloudContentLeftToTransfer(context, new HashSet<Integer>());
        resetProgress(context);
    }

    /**
     * Resets all the XTCloud share preferences.
     *
     * @param context the context
     */
    public static void resetAll(Context context) {
        // Both reset methods already call resetProgress. Their order does not matter, because they
        // write separate keys and both set the shared progress values to zero.
        resetDownload(context);
        resetUpload(context);
        resetProgress(context);
    }

    /**
     * Progress counters are common to upload and download, so both directions reset them.
     */
    private static void resetProgress(Context context) {
        XTPreferences.setXTCloudProgressTotalProcessedSize(context, 0);
        XTPreferences.setXTCloudProgressContentProcessedSize(context, 0);
        XTPreferences.setXTCloudProgressTotalTransferSize(context, 0);
    }

    /**
     * Logs out a XTPC user from the cloud account.
     *
     * @param context the application context
     */
    public static void logOutFromCloud(Context context) {
        // The stored account name becomes empty and the stored token is replaced by one with null
        // data. The manager's token is then cleared, so neither keeps the old token, and any
        // transfer state is wiped.
        XTPreferences.setAccountName(context, "");
        XTPreferences.setAccessToken(context,
                new AccessToken(null, 0, 0L));
        AccessTokenManager.getInstance(context).clearAccessToken();
        resetAll(context);
    }
}
