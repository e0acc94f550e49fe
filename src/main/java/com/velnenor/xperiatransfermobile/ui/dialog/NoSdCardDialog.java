/*
 * SD card missing dialog with a title, an image, a body and an OK that cancels it; configure
 * returns the dialog for chaining.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class NoSdCardDialog extends DialogBase {

    public NoSdCardDialog configure(Activity activity) {
        inflateContent(activity);
        setTitleRes(R.string.xt_no_sd_card_alert_title);
        setImageRes(R.drawable.no_sd_card);
        setTextRes(R.string.xt_no_sd_card_alert_body);
        setPositiveButton(android.R.string.ok, new NoSdCardCancelListener(this));
        return this;
    }
}
