/*
 * No Wi-Fi dialog with two caller-supplied listeners and cancelling turned off, so the user has to
 * choose a button. The short overload uses continue and cancel labels, and the long one takes any
 * label resources. Each configure call records one analytics event under the current transfer type
 * name.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

public class NoWifiDialog extends DialogBase {

    public NoWifiDialog configure(Activity activity, DialogInterface.OnClickListener positiveListener,
            android.content.DialogInterface.OnClickListener negativeListener) {
        // Continue, not retry, is the default positive label here.
        return configure(activity, positiveListener, negativeListener, R.string.xt_continue_button, R.string.cancel_button);
    }

    public NoWifiDialog configure(Activity activity,
                                  android.content.DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                  int positiveTextRes, int negativeTextRes) {

        TransferAnalytics.getInstance().trackEvent(TransferAnalytics.getInstance().getTransferTypeName(),
                "warning", "no wifi");

        inflateContent(activity);
        setTitleRes(R.string.xt_no_wifi_title);
        setTextRes(R.string.xt_no_wifi_body);
        setCancelable(false);
        setPositiveButton(positiveTextRes, positiveListener);
        setNegativeButton(negativeTextRes, negativeListener);
        return this;
    }

}
