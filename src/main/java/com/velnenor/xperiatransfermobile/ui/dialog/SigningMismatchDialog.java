package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;

/**
 * This Dialog will be shown when we have differences in application signing
 */

public class SigningMismatchDialog extends DialogBase {
    DialogInterface.OnClickListener okListener;

    /**
     * Public constructor for DialogFragment instances.
     */
    public SigningMismatchDialog() {}

    /**
     * Configures this dialog.
     * @param activity The activity which the dialog shall be added onto.
     * @param receiver the receiver for the okListener.
     * @return dialog
     */
    public SigningMismatchDialog configure(Activity activity,
            DialogInterface.OnClickListener receiver) {
        inflateContent(activity);
        setTitleRes(R.string.signing_mismatch_dialog_title);
        setTextRes(R.string.signing_mismatched_dialog_user_build_text);

        setPositiveButton(android.R.string.ok, receiver);
        // Kept so SigningMismatchKeyListener can call the same listener as the OK button.
        okListener = receiver;

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches are ignored, and every key press is routed to the OK listener. The OK
        // listener's action is therefore the only path out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new SigningMismatchKeyListener(this));

        return dialog;
    }
}
