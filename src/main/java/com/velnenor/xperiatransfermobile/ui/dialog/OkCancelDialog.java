/*
 * General two-button dialog. The caller gives the title and text resources and the listeners for
 * both buttons, the OK and cancel labels are fixed, and cancelling is turned off.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class OkCancelDialog extends DialogBase {

    public OkCancelDialog configure(Activity activity, int iconTitleRes, int textRes,
                                    DialogInterface.OnClickListener positiveOnClickListener,
                                    DialogInterface.OnClickListener negativeOnClickListener) {
        inflateContent(activity);
        // The icon title resource is used as the plain title.
        setTitleRes(iconTitleRes);
        setTextRes(textRes);
        setPositiveButton(R.string.ok_button, positiveOnClickListener);
        setNegativeButton(R.string.cancel_button, negativeOnClickListener);
        setCancelable(false);
        return this;
    }
}
