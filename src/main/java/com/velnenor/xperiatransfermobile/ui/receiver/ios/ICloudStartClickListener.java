/*
 * Button handler on the iCloud transfer screen whose only action is to show the cancel
 * confirmation dialog.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;

class ICloudStartClickListener implements View.OnClickListener {
    final ICloudTransferActivity activity;

    ICloudStartClickListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showCancelDialog();
    }
}
