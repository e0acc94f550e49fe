package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

public class UploadFailedDialog extends DialogBase {

    /**
     * Dialog shown to inform the user that content could not be uploaded.
     * @param activity
     *            The activity object the dialog is built for.
     * @param tryAgainListener
     *            The Listener that will be called when try again is clicked.
     * @param retrySkipItem
     *            The listener that will be called when the negative button is clicked.
     * @param tryAgainTextId
     *            The String id for try again button message.
     * @param retrySkipItemTextId
     *            The String id for retry and skip item button message.
     */
    public UploadFailedDialog buildUploadFailedDialog(Activity activity,
         DialogInterface.OnClickListener tryAgainListener,
         DialogInterface.OnClickListener retrySkipItem, int tryAgainTextId,
         int retrySkipItemTextId) {

        // The event is recorded when the dialog is built, not when it is shown.
        TransferAnalytics.getInstance().trackEvent(
            TransferAnalytics.getInstance().getTransferTypeName(),
            "warning", "upload failed");

        inflateContent(activity);
        setTitleRes(R.string.xt_connection_error_alert_title);
        setTextRes(R.string.error_could_not_upload_content);
        // Both button labels come from the caller. The negative button runs retrySkipItem.
        setPositiveButton(tryAgainTextId, tryAgainListener);
        setNegativeButton(retrySkipItemTextId, retrySkipItem);
        // Not cancelable, so the user must pick one of the two actions.
        setCancelable(false);

        return this;
    }
}
