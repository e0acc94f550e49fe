package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.cloud.PauseListener;
import com.velnenor.xperiatransfermobile.ui.dialog.DismissableDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.HashSet;

/**
 * Handles the result of deleting cloud content.
 */
class CloudDeleteResultHandler implements PauseListener {
    final CloudConnectionActivity activity;

    final ProgressDialog2 dialog;

    final boolean reconnect;

    /**
     * Constructs the CloudDeleteResultHandler instance.
     * @param activity {@code CloudConnectionActivity} calling the method.
     * @param dialog Dialog shown with progress.
     * @param reconnect True if a reconnect should be done, false if activity should be finished
     */
    CloudDeleteResultHandler(CloudConnectionActivity activity, ProgressDialog2 dialog,
            boolean reconnect) {
        this.activity = activity;
        this.dialog = dialog;
        this.reconnect = reconnect;
    }

    @Override
    public void onPauseChanged(boolean result) {
        // A true result counts as a successful delete. False is logged and reported as a failure.
        if (result) {
            // Analytics is optional. Events are sent only when it is available.
            if (TransferAnalytics.isAvailable()) {
                TransferAnalytics.getInstance().trackEvent(
                        TransferAnalytics.getInstance().getTransferTypeName(),
                        "transfer mode delete content",
                        "ok");
            }

            if (dialog != null) {
                // dismissAllowingStateLoss lets the progress dialog close even after the activity
                // state has been saved. It may be null.
                dialog.dismissAllowingStateLoss();
            }

            // Empties both stored content sets and clears both in-progress flags, so saved state
            // no longer refers to the deleted cloud content.
            AppPreferences.setXtcloudContentToTransfer(activity, new HashSet<>());
            AppPreferences.setXtcloudContentLeft(activity, new HashSet<>());
            AppPreferences.setXtcloudUploadInProgress(activity, false);
            AppPreferences.setXtcloudDownloadInProgress(activity, false);

            // Whether to reconnect or finish is decided in CloudDeleteDismissListener when this
            // dialog closes, so the button listener does nothing.
            DismissableDialog deleteUploadComplete = new DismissableDialog()
                    .buildDismissableDialog(activity,
                            R.string.cloud_delete_uploaded_complete_dialog_title,
                            R.string.cloud_delete_uploaded_complete_dialog_text,
                            new NoOpClickListener(this),
                            new CloudDeleteDismissListener(this));
            activity.showDialogFragment(deleteUploadComplete);
        } else {
            TransferLogger.error("Failed to delete cloud content");
            if (TransferAnalytics.isAvailable()) {
                TransferAnalytics.getInstance().trackEvent(
                        TransferAnalytics.getInstance().getTransferTypeName(),
                        "transfer mode delete content",
                        "failed");
            }
            // On failure the cloud content is checked directly. Stored preferences are left as
            // they were and no completion dialog is shown.
            activity.checkCloudContent();
        }
    }
}
