/*
 * Builds a non-cancelable notice about an interrupted connection, with one OK button whose action
 * comes from the caller.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog showed when the connection is interrupted
 */
public class ConnectionInterruptedDialog extends SonyDialogBase {

    public ConnectionInterruptedDialog build(Activity context, DialogInterface.OnClickListener listener){
        initView(context);
        // Set before the content, so the OK button is the intended way out of this dialog.
        setCancelable(false);
        setTitle(R.string.xt_connection_error_alert_title);
        setText(R.string.xt_connection_error_alert_body);
        setPositiveButton(android.R.string.ok, listener);
        return this;
    }
}
