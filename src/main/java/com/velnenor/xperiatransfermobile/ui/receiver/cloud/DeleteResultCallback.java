/*
 * Receives the outcome of the cloud deletion started by deleteContent. In both outcomes it
 * unregisters connectionEvent and dismisses the progress dialog. On true it logs an ok event and
 * shows a completion dialog whose listeners dismiss it and hide the delete controls. On false it
 * only logs a failed event and shows nothing further.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.content.cloud.PauseListener;
import com.velnenor.xperiatransfermobile.ui.dialog.DismissableDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

class DeleteResultCallback implements PauseListener {
    /**
     * Package-visible so that DeleteConfirmListener and DeleteDismissListener can reach the
     * activity.
     */
    final CloudTransferResultActivity activity;
    final ProgressDialog2 dialog;
    DeleteResultCallback(CloudTransferResultActivity activity, ProgressDialog2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onPauseChanged(boolean status) {
        ConnectionMonitor.getInstance(activity.getApplicationContext()).
                removeListeners(activity.connectionEvent);
        if (dialog != null) {
            // Dismissing with state loss allowed keeps this working even if the result arrives
            // after the activity saved its state.
            dialog.dismissAllowingStateLoss();
        }
        if (status) {
            // Analytics calls are skipped entirely when TransferAnalytics is unavailable.
            if (TransferAnalytics.isAvailable()) {
                TransferAnalytics.getInstance().trackEvent(
                        TransferAnalytics.getInstance().getTransferTypeName(),
                        "transfer completed delete content", "ok");
            }
            DismissableDialog dismissableDialog = new DismissableDialog().buildDismissableDialog(activity, R.string.cloud_delete_uploaded_complete_dialog_title,
                    R.string.cloud_delete_uploaded_complete_dialog_text, new DeleteConfirmListener(this),
                    new DeleteDismissListener(this));
            activity.showDialogFragment(dismissableDialog);
        } else {
            if (TransferAnalytics.isAvailable()) {
                TransferAnalytics.getInstance().trackEvent(
                        TransferAnalytics.getInstance().getTransferTypeName(),
                        "transfer completed delete content", "failed");
            }
        }
    }
}
