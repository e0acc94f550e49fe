/*
 * No internet dialog with two caller-supplied listeners and cancelling turned off, so the user has
 * to pick a button. The short overload fills in retry and cancel labels, and the long one takes
 * any label resources. Each configure call records one analytics event.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

public class NoInternetDialog extends DialogBase {

    public NoInternetDialog configure(Activity activity, DialogInterface.OnClickListener positiveListener,
            android.content.DialogInterface.OnClickListener negativeListener) {
        return configure(activity, positiveListener, negativeListener, R.string.error_btn_retry, R.string.cancel_button);
    }

    public NoInternetDialog configure(Activity activity,
                                      DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                      int positiveTextRes, int negativeTextRes) {

        // The event is logged before any content is set up, under the current transfer type name
        // with "warning" and "no internet".
        TransferAnalytics.getInstance().trackEvent(TransferAnalytics.getInstance().getTransferTypeName(),
                "warning", "no internet");

        inflateContent(activity);
        setTitleRes(R.string.xt_connection_error_alert_title);
        setTextRes(R.string.error_no_internet);
        setPositiveButton(positiveTextRes, positiveListener);
        setNegativeButton(negativeTextRes, negativeListener);
        setCancelable(false);
        return this;
    }

}
