/*
 * Carries the parsed backup information on to home-transfer preparation. The parse result arrives
 * through onFailure with a file descriptor: a null descriptor is only logged. Otherwise the
 * information file is read into the shared files list, the expiry date and days left are stored,
 * and preparation starts with a listener that keeps a reference back here. onResult and onDone do
 * nothing.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.communication.cloud.FileDescriptor2;
import com.velnenor.xperiatransfermobile.content.ResultCallback;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.BackupDateFormatter;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.metadata.InformationFile;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class SelectDownloadParseCallback implements ResultCallback {

    final SelectDownloadActivity activity;

    /**
     * This list is filled by readInformationFile and later matched against the content list by
     * DownloadPreparationListener.
     */
    final List files;

    SelectDownloadParseCallback(SelectDownloadActivity activity, List files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void onResult(Map<String, String> result) {
    }

    @Override
    public void onFailure(FileDescriptor2 item) {
        if (item == null) {
            TransferLogger.error("Failed to parse file");
        } else {
            // A read failure is only logged, and the expiry and preparation steps still run with
            // whatever the list holds.
            try {
                InformationFile.readInformationFile(files, item.getFile(),
                        activity.getApplicationContext());
            } catch (IOException e) {
                TransferLogger.error("Failed to parse file", e);
            }

            // The expiry date is derived from the remote file name.
            String expiry = BackupDateFormatter.formatExpiryDate(item.getRemoteName());
            AppPreferences.setXtcloudExpirationDate(activity, expiry);
            activity.daysLeft = BackupDateFormatter.getDaysUntilExpiry(item);

            activity.prepareHomeTransfer(files, new DownloadPreparationListener(this));
        }
    }

    @Override
    public void onDone() {
    }

}
