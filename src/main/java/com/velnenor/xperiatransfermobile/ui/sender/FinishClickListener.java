/*
 * Dialog button handler that finishes SenderTransferActivity without calling cancel on the dialog,
 * so no cancel listener of the dialog fires.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Listener for finishing the activity.
 */
class FinishClickListener implements DialogInterface.OnClickListener {

    final SenderTransferActivity activity;

    /**
     * @param activity the SenderTransferActivity.
     */
    FinishClickListener(SenderTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
