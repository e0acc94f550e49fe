/*
 * Not enough space dialog with one OK button whose listener comes from the caller. Cancelling is
 * off, so the dialog stays until that button is used.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class NotEnoughSpaceDialog extends DialogBase {

    public NotEnoughSpaceDialog configure(Activity activity, DialogInterface.OnClickListener onClickListener) {
        inflateContent(activity);
        setTitleRes(R.string.xt_extract_alert_not_enough_space_title);
        setTextRes(R.string.xt_extract_alert_not_enough_space_body);
        setPositiveButton(android.R.string.ok, onClickListener);
        setCancelable(false);
        return this;
    }

}
