package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Asks whether to stop a cloud upload in progress. Unlike the download variant, it shows no item
 * count.
 */
public class CloudStopUploadDialog extends DialogBase {

    /**
     * Creates a dialog to show when user is about to stop contents from being uploaded
     * @param activity
     *            The activity in which this dialog should be shown.
     * @param uploadListener
     *            The listener{@link DialogInterface.OnClickListener} for when stop upload button
     *            is clicked.
     * @param continueListener
     *            The listener{@link DialogInterface.OnClickListener} for when continue upload
     *            button is clicked.
     * @return dialog
     */
    public CloudStopUploadDialog buildStopUploadDialog(Activity activity,
        DialogInterface.OnClickListener uploadListener,
        DialogInterface.OnClickListener continueListener) {

        inflateContent(activity);
        setTitleRes(R.string.xt_cloud_stop_upload_dialog_title);
        setTextRes(R.string.xt_cloud_stop_upload_dialog_body);
        setPositiveButton(R.string.yes_button, uploadListener);
        setNegativeButton(R.string.no_button, continueListener);
        // Not cancelable, so one of the two listeners decides what happens next.
        setCancelable(false);

        return this;
    }
}
