/*
 * Handles the disclaimer dialog's positive button: it cancels the dialog, then signals the host
 * through the owner's callback.onCancel.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final DisclaimerHelper owner;
    ConfirmClickListener(DisclaimerHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        owner.callback.onCancel();
    }
}
