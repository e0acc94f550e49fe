package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

/**
 * Listener that passes the cancel action to the activity.
 */
class CancelActionClickListener implements DialogInterface.OnClickListener {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    CancelActionClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The action is passed as the string "cancel", whichever dialog button was pressed.
        activity.handleAction("cancel");
    }
}
