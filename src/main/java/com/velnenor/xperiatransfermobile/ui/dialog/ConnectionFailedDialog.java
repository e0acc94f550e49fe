/*
 * Builds a connection-failed alert with a fixed title and body and an OK button bound to the
 * caller's listener. When the framework then creates the Dialog, it turns off closing by taps
 * outside the window.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;

/**
 * A dialog showing the message
 * {@link com.velnenor.xperiatransfermobile.R.string#xt_connection_failed_alert_body}.
 */
public class ConnectionFailedDialog extends DialogBase {
    public ConnectionFailedDialog buildConnectionFailedDialog(
            Activity activity,
            DialogInterface.OnClickListener listener) {

        inflateContent(activity);
        setTitleRes(R.string.xt_connection_failed_alert_title);
        setTextRes(R.string.xt_connection_failed_alert_body);
        setPositiveButton(android.R.string.ok, listener);

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only touches outside the window are disabled here. Back-key handling is left as
        // super.onCreateDialog set it up, since this class adds no key listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
