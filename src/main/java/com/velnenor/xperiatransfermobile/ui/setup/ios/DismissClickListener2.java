package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Dismisses the dialog when one of its buttons is clicked.
 */
class DismissClickListener2 implements DialogInterface.OnClickListener {

    final ICloudEnterVerificationCodeActivity activity;

    /**
     * @param activity The activity the listener is attached to.
     */
    DismissClickListener2(ICloudEnterVerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button closes the dialog the same way, because the which argument is never
        // checked.
        dialog.dismiss();
    }
}
