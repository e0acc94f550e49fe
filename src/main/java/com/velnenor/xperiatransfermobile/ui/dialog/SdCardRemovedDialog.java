package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Non-cancelable alert that the SD card was removed, with a single OK whose caller-supplied
 * listener runs before ButtonClickListener dismisses the dialog.
 */
public class SdCardRemovedDialog extends DialogBase {

    public SdCardRemovedDialog configure(Activity activity,
            DialogInterface.OnClickListener positiveButtonListener) {
        inflateContent(activity);

        setTitleRes(R.string.xt_sd_card_removed_alert_title);
        setTextRes(R.string.xt_sd_card_removed_alert_body);
        setCancelable(false);
        setPositiveButton(android.R.string.ok, positiveButtonListener);

        return this;
    }
}
