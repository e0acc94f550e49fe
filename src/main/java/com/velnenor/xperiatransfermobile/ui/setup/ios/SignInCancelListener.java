package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Listens for cancellation of a dialog, cancels and disconnects, then
 * dismisses the dialog.
 */
class SignInCancelListener implements DialogInterface.OnCancelListener {

    final ICloudSignInActivity activity;

    /**
     * @param activity The activity the listener is attached to.
     */
    SignInCancelListener(ICloudSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with back or an outside tap, has the same effect as
        // ConfirmClickListener: cancel, disconnect, then dismiss.
        activity.cancelAndDisconnect();
        dialog.dismiss();
    }
}
