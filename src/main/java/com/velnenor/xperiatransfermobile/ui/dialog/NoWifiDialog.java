package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

public class NoWifiDialog extends DialogBase {

    /**
     * Uses Continue and Cancel as the default labels.
     */
    public NoWifiDialog configure(Activity activity, DialogInterface.OnClickListener onClickListener,
            android.content.DialogInterface.OnClickListener onclicklistener1) {
        return configure(activity, onClickListener, onclicklistener1, R.string.xt_continue_button, R.string.cancel_button);
    }

    public NoWifiDialog configure(Activity activity,
                                  android.content.DialogInterface.OnClickListener onclicklistener, DialogInterface.OnClickListener onclicklistener1,
                                  int positiveTextRes, int negativeTextRes) {

        // Recorded each time configure runs, before any content exists, whether or not the dialog
        // is then shown.
        TransferAnalytics.getInstance().trackEvent(TransferAnalytics.getInstance().getTransferTypeName(),
                "warning", "no wifi");

        inflateContent(activity);
        setTitleRes(R.string.xt_no_wifi_title);
        setTextRes(R.string.xt_no_wifi_body);
        // Back presses and outside taps do not close it; the user must pick one of the two
        // buttons.
        setCancelable(false);
        setPositiveButton2(positiveTextRes, onclicklistener);
        setNegativeButton2(negativeTextRes, onclicklistener1);
        return this;
    }

}
