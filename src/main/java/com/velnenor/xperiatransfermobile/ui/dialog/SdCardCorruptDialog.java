package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Non-cancelable alert that the SD card is corrupt; its only exit is the OK button, which calls
 * the caller's listener before ButtonClickListener dismisses it.
 */
public class SdCardCorruptDialog extends DialogBase {

    public SdCardCorruptDialog configure(Activity activity,
            DialogInterface.OnClickListener okClickListener) {
        inflateContent(activity);

        setTitleRes(R.string.sd_card_corrupt_dialog_title);
        setTextRes(R.string.sd_card_corrupt_dialog_text);
        setPositiveButton(R.string.ok_button, okClickListener);
        setCancelable(false);

        return this;
    }
}
