/*
 * Updates the iCloud transfer screen's percentage and time-left labels on each progress callback,
 * and stamps the transfer start time on the first callback while analytics are available;
 * completion needs no handling.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.ProgressListener;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferTimeFormatter;

class ICloudProgressListener implements ProgressListener {
    final ICloudTransferActivity activity;

    ICloudProgressListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(int progress) {
        // The start time is set once: later callbacks see a non-zero value and keep it.
        if (activity.transferStartTime == 0 && TransferAnalytics.isAvailable()) {
            activity.transferStartTime = System.currentTimeMillis();
            if (!activity.timingStarted) {
                activity.timingStarted = true;
            }
        }
        activity.percentageView
                .setText(activity.getString(R.string.transfer_downloaded_percentage, progress / 10));
        activity.timeLeftView
                .setText(TransferTimeFormatter.formatTimeLeftWithSpeed(activity, activity.transferStartTime, progress / 10));
    }

    @Override
    public void onComplete() {
    }
}
