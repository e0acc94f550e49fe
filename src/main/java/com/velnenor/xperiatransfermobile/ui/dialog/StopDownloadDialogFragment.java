/*
 * Asks before stopping a cloud download and shows the number of files left; because it is not
 * cancellable, it closes through the caller's yes or no listener, and the base then dismisses it.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog to ask the user before stopping the download of the cloud selection
 */
public class StopDownloadDialogFragment extends SonyDialogBase {

    public StopDownloadDialogFragment build(final Activity activity, DialogInterface.OnClickListener positiveButtonListener,
        DialogInterface.OnClickListener negativeButtonListener, int filesLeft) {
        initView(activity);
        setTitle(R.string.xt_cloud_stop_download_dialog_title);
        // filesLeft fills the format argument of the body string, so a value of 3 puts 3 into its
        // placeholder.
        final String body = activity.getResources().getString(R.string.xt_cloud_stop_download_dialog_body, filesLeft);
        setText(body);
        setPositiveButton(R.string.yes_button, positiveButtonListener);
        setNegativeButton(R.string.no_button, negativeButtonListener);
        setCancelable(false);
        return this;
    }
}
