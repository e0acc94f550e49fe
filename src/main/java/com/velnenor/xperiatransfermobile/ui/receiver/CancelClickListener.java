/*
 * Handles the negative button of the disclaimer dialog by cancelling the dialog without calling
 * the owner's DialogCallback.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final DisclaimerHelper owner;
    CancelClickListener(DisclaimerHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
