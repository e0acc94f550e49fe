/*
 * Routes dialog button clicks to the verification-code activity's onDialogConfirmed, treating all
 * buttons alike.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Notifies the ICloudEnterVerificationCodeActivity when a dialog button is
 * clicked.
 */
class VerificationDialogClickListener implements DialogInterface.OnClickListener {

    final ICloudEnterVerificationCodeActivity activity;

    VerificationDialogClickListener(ICloudEnterVerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so positive, negative and neutral buttons all trigger the
        // same confirmation.
        activity.onDialogConfirmed();
    }
}
