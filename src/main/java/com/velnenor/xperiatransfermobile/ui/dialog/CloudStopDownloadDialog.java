package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Asks whether to stop a cloud download in progress. The body text tells the user how many items
 * are still left.
 */
public class CloudStopDownloadDialog extends DialogBase {
    /**
     * Creates a dialog to show when user is about to stop contents from being downloaded
     * @param activity
     *            The activity in which this dialog should be shown.
     * @param downloadListener
     *            The listener{@link DialogInterface.OnClickListener} for when stop download button
     *            is clicked.
     * @param continueListener
     *            The listener{@link DialogInterface.OnClickListener} for when continue download
     *            button is clicked.
     * @param numberOfItemsRemaining
     *            The number of items that are remaining to be downloaded.
     * @return dialog
     */
    public CloudStopDownloadDialog buildStopDownloadDialog(Activity activity,
        DialogInterface.OnClickListener downloadListener,
        DialogInterface.OnClickListener continueListener, int numberOfItemsRemaining) {

        inflateContent(activity);
        setTitleRes(R.string.xt_cloud_stop_download_dialog_title);
        // The remaining count is a format argument, so the body resource needs a matching
        // placeholder.
        setText(activity.getResources().getString(R.string.xt_cloud_stop_download_dialog_body,
            numberOfItemsRemaining));
        setPositiveButton(R.string.yes_button, downloadListener);
        setNegativeButton(R.string.no_button, continueListener);
        // Not cancelable, so the user has to answer yes or no.
        setCancelable(false);

        return this;
    }
}
