/*
 * Dialog button handler that only cancels the dialog, leaving the SD card transfer and the
 * activity's state unchanged.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class SdCardDismissListener implements DialogInterface.OnClickListener {

    final SdCardTransferInProgressActivity activity;

    SdCardDismissListener(SdCardTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
