/*
 * Confirms the cancel-restore dialog, choosing both the analytics event and the exit path from the
 * current transfer state. Preparing and restoring each log a cancelled event, and restoring also
 * cancels pending imports. After that, every state stops sync and resets the transfer counters. A
 * restoring session then shows the completed screen, while any other state reports an early cancel
 * and finishes.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferState;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

/**
 * Listener for the button at the cancel restore dialog.
 */
class CancelRestoreClickListener implements DialogInterface.OnClickListener {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    CancelRestoreClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TransferState state = activity.getTransferState();
        String event = null;
        String eventValue = "cancelled";
        switch (state) {
        case STATE_PREPARING_TRANSFER:
            event = "iOS: preparing";
            break;
        case STATE_RESTORING:
            event = "iOS: finishing";
            activity.restoreHandler.cancelImports();
            break;
        default:
            break;
        }

        // event stays null for every state other than the two cases, and isEmpty treats null as
        // empty, so nothing is tracked then.
        if (!TextUtils.isEmpty(event)) {
            TransferAnalytics.getInstance().trackEvent(event, "status", eventValue);
        }

        dialog.cancel();
        activity.stopSync();
        activity.transferSettings.setTransferActive(false);
        activity.transferSettings.setTransferredCount(0);
        activity.transferSettings.setTransferredSize(0L);
        // The state read at the start picks the exit path, so the same value drives both the
        // analytics choice and this branch.
        if (state == TransferState.STATE_RESTORING) {
            activity.showTransferCompleted(true);
        } else {
            activity.notifyCancelledBeforeRestore();
            activity.finish();
        }
    }
}
