package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Listens for a dialog button click, cancels and disconnects, then
 * dismisses the dialog.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    final ICloudSignInActivity activity;

    /**
     * @param activity The ICloudSignInActivity the listener is associated
     *                 with.
     */
    ConfirmClickListener(ICloudSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This runs for any button because which is ignored. Cancelling and disconnecting come
        // first, then the dialog is dismissed.
        activity.cancelAndDisconnect();
        dialog.dismiss();
    }
}
