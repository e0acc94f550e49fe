/*
 * Button handler that hands the items selected in the activity's item manager to the iCloud
 * screen's permission request step.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;

class ICloudSelectClickListener implements View.OnClickListener {
    final ICloudTransferActivity activity;

    ICloudSelectClickListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.requestPermissionsFor(activity.itemManager.getSelectedItems());
    }
}
