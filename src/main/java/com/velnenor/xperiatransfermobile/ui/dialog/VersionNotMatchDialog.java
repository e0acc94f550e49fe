/*
 * Tells the user that the transferred content's version does not fit the installed app, with text
 * and buttons chosen from two flags. needUpdate decides whether the positive button is labelled
 * and wired to open the store. fromDirectFolder picks between the direct and cloud wording.
 * onCreateDialog turns off outside taps and makes the back key cancel.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;

/**
 * VersionNotMatchDialog
 *
 * Dialog for when version of transfered content do not fit with installed version on device
 */
public class VersionNotMatchDialog extends SonyDialogBase {

    private static final String BAIDU_URI = "https://mobile.baidu.com/item?type=soft&docid=11637881";
    private static final String MARKET_URI = "market://details?id=";

    public final VersionNotMatchDialog build(Activity activity, boolean needUpdate, boolean fromDirectFolder) {

        initView(activity);

        setTitle(R.string.content_type_version_not_match_dialog_title);

        final int messageResId;

        // Four cases, e.g. fromDirectFolder false with needUpdate true gives the cloud this-device
        // text, the update label and no negative button.
        if (fromDirectFolder) {
            if (needUpdate) {
                messageResId = R.string.content_type_version_not_match_direct_this_device_dialog_text;
            } else {
                messageResId = R.string.content_type_version_not_match_direct_other_device_dialog_text;
            }
        } else {
            if (needUpdate) {
                messageResId = R.string.content_type_version_not_match_xt_cloud_this_device_dialog_text;
            } else {
                messageResId = R.string.content_type_version_not_match_xt_cloud_other_device_dialog_text;
            }
        }
        setText(messageResId);

        final int positiveButtonText;
        if (needUpdate) {
            positiveButtonText = R.string.update_app_view_button_label;
        } else {
            positiveButtonText = R.string.ok_button;
        }
        // The listener gets needUpdate too, so only the update case opens the store; the OK case
        // just cancels.
        setPositiveButton(positiveButtonText, new VersionNotMatchPositiveListener(this, needUpdate, activity));

        // Only a direct transfer that needs an update gets a second button; the rest have one
        // button plus back.
        if (fromDirectFolder && needUpdate) {
            setNegativeButton(R.string.do_not_update_app_view_button_label, new VersionNotMatchNegativeListener(this));
        }

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new VersionNotMatchKeyListener(this));
        return dialog;
    }
}
