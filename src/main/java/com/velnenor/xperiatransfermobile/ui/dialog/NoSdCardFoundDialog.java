/*
 * SD card not found dialog with a caller-supplied OK listener. Cancelling is turned off, so that
 * button is the only way out that this code sets up.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class NoSdCardFoundDialog
        extends DialogBase {

    public NoSdCardFoundDialog configure(Activity activity, android.content.DialogInterface.OnClickListener okListener) {
        inflateContent(activity);
        setTitleRes(R.string.no_sd_card_found_title);
        setTextRes(R.string.no_sd_card_found_text);
        setPositiveButton(R.string.ok_button, okListener);
        setCancelable(false);
        return this;
    }
}
