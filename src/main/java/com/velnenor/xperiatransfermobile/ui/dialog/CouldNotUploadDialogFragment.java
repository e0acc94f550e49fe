/*
 * Builds a non-cancelable upload-failure dialog with caller-chosen button labels and actions, and
 * records an analytics event while it is built. The short overload fills in Retry and Cancel
 * labels.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.Analytics;

/**
 * Dialog which notifies the user when a upload error has occurred.
 */
public class CouldNotUploadDialogFragment extends SonyDialogBase {

    /**
     * The analytics event fires on every call to build, whether or not the dialog is then shown.
     */
    public CouldNotUploadDialogFragment build(Activity context,
                                              DialogInterface.OnClickListener positiveClickListener,
                                              DialogInterface.OnClickListener negativeClickListener,
                                              int positiveStringId,
                                              int negativeStringId) {

        // Uses the transfer category from the Analytics singleton, with the action "warning" and
        // the label "upload failed".
        Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                "warning", "upload failed");
        initView(context);
        setTitle(R.string.xt_connection_error_alert_title);
        setText(R.string.error_could_not_upload_content);
        setPositiveButton(positiveStringId,
                positiveClickListener);
        setNegativeButton(negativeStringId,
                negativeClickListener);
        // Turns off cancelling so the user has to pick one of the two buttons.
        setCancelable(false);
        return this;
    }

    public CouldNotUploadDialogFragment build(Activity context,
                                              DialogInterface.OnClickListener positiveClickListener,
                                              DialogInterface.OnClickListener negativeClickListener) {
        // Defaults the positive label to Retry and the negative label to Cancel.
        return build(context, positiveClickListener, negativeClickListener,
                R.string.error_btn_retry, R.string.cancel_button);
    }
}
