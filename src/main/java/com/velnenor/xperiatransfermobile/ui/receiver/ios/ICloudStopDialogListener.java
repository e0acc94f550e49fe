/*
 * Dialog button handler that, on any button, reports to the iCloud screen that item loading ended
 * by calling onItemsLoaded with false.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

class ICloudStopDialogListener implements DialogInterface.OnClickListener {
    final ICloudTransferActivity activity;

    ICloudStopDialogListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onItemsLoaded(false);
    }
}
