/*
 * Positive button of the delete-confirmation dialog; it starts deletion through deleteContent,
 * which relies on that dialog being current.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final CloudTransferResultActivity activity;
    ConfirmDeleteListener(CloudTransferResultActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.deleteContent();
    }
}
