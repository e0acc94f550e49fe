/*
 * Asks before stopping a cloud upload, with a fixed title and body; because it is not cancellable,
 * it closes only through a button, where the caller's yes or no listener runs and the base then
 * dismisses it.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog to ask the user before stopping the upload of the cloud selection
 */
public class StopUploadDialogFragment extends SonyDialogBase {

    public StopUploadDialogFragment build(final Activity activity, DialogInterface.OnClickListener positiveButtonListener,
        DialogInterface.OnClickListener negativeButtonListener) {
        initView(activity);
        setTitle(R.string.xt_cloud_stop_upload_dialog_title);
        setText(R.string.xt_cloud_stop_upload_dialog_body);
        setPositiveButton(R.string.yes_button, positiveButtonListener);
        setNegativeButton(R.string.no_button, negativeButtonListener);
        setCancelable(false);
        return this;
    }
}
