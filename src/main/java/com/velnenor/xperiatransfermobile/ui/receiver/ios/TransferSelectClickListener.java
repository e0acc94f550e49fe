/*
 * Button handler that passes the items selected in the activity's item manager to the transfer
 * screen's permission request.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;

class TransferSelectClickListener implements View.OnClickListener {
    final TransferActivity activity;

    TransferSelectClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.requestPermissionsFor(activity.itemManager.getSelectedItems());
    }
}
