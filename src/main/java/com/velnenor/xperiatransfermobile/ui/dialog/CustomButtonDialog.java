package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog with a caller-chosen title and text and one OK button, where releasing the back key runs
 * the OK listener instead of closing the dialog.
 */
public class CustomButtonDialog extends DialogBase {

    /**
     * Kept so BackKeyListener can call it on a back release; null until configure runs.
     */
    DialogInterface.OnClickListener okListener;

    public CustomButtonDialog configure (Activity activity, int titleRes, int textRes,
            DialogInterface.OnClickListener listener) {
        inflateContent(activity);
        setTitleRes(titleRes);
        setTextRes(textRes);
        setPositiveButton(android.R.string.ok, listener);
        this.okListener = listener;

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside taps are ignored, and the key listener turns back into the OK action, so back
        // alone never closes this dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new BackKeyListener(this));

        return dialog;
    }
}
