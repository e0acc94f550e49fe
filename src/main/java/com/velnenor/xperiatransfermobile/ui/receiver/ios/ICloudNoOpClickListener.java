/*
 * Dialog button handler for the iCloud transfer screen; its click performs no action.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

class ICloudNoOpClickListener implements DialogInterface.OnClickListener {
    final ICloudTransferActivity activity;

    ICloudNoOpClickListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Do nothing
    }
}
