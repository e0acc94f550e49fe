package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class ConnectionErrorDialog extends DialogBase {

    /**
     * A not cancelable dialog displaying connection error message
     * @param activity
     *             The activity the dialog is built for
     * @param okListener
     *             The listener when ok is clicked
     */
    public ConnectionErrorDialog buildConnectionErrorDialog(Activity activity,
                                            DialogInterface.OnClickListener okListener) {
        inflateContent(activity);
        // Not cancelable, so ok is the only way out and okListener decides what follows.
        setCancelable(false);
        setTitleRes(R.string.xt_connection_error_alert_title);
        setTextRes(R.string.xt_connection_error_alert_body);
        setPositiveButton(android.R.string.ok, okListener);

        return this;
    }
}
