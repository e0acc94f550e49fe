/*
 * OK button of the deletion-complete dialog that DeleteResultCallback builds; it reaches the
 * activity through the owning callback and dismisses its current dialog.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteResultCallback owner;
    DeleteConfirmListener(DeleteResultCallback owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        owner.activity.dismissCurrentDialog();
    }
}
