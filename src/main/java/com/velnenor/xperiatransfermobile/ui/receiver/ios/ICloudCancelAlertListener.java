/*
 * Dialog button handler that, on any button, asks the iCloud transfer screen to dismiss its
 * pending dialog, tagging the request with "cancel".
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

class ICloudCancelAlertListener implements DialogInterface.OnClickListener {
    final ICloudTransferActivity activity;

    ICloudCancelAlertListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissPendingDialog("cancel");
    }
}
