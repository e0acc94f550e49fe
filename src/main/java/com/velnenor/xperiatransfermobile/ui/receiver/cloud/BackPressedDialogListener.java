/*
 * Handles a click on the no-content dialog by cancelling it and then sending the screen back, as a
 * Back press would.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.content.DialogInterface;

class BackPressedDialogListener implements DialogInterface.OnClickListener {

    final DownloadPreparationListener parent;

    BackPressedDialogListener(DownloadPreparationListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // The activity is reached through the preparation listener and its parse callback.
        parent.parent.activity.onBackPressed();
    }

}
