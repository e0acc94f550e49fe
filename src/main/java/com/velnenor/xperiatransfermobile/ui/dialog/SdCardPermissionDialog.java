package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import com.velnenor.xperiatransfermobile.R;

/**
 * Non-cancelable prompt about SD card access whose title, text and positive label depend on the
 * SDK level. The positive button opens the matching screen through SdCardPermissionClickListener,
 * and the negative button calls the caller's listener.
 */
public class SdCardPermissionDialog extends DialogBase {

    public SdCardPermissionDialog configure(Activity activity,
            DialogInterface.OnClickListener cancelListener) {
        inflateContent(activity);

        int positiveButton;
        int titleRes;
        int textRes;

        // Example: above P the OK label with the permission title and message is used; on P and
        // below, the Settings label, the removed-card title and the permission-needed text.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            positiveButton = R.string.ok_button;
            titleRes = R.string.sd_card_permission_dialog_title_text;
            textRes = R.string.sd_card_permission_dialog_message_text;
        } else {
            positiveButton = R.string.settings_button;
            titleRes = R.string.xt_sd_card_removed_alert_title;
            textRes = R.string.sd_card_permission_needed_dialog_text;
        }
        setTitleRes(titleRes);
        setTextRes(textRes);
        setPositiveButton(positiveButton, new SdCardPermissionClickListener(this, activity));
        setNegativeButton(R.string.cancel_button, cancelListener);

        setCancelable(false);

        return this;
    }

}
