/*
 * Builds a confirm-or-cancel dialog whose title and button labels can be replaced with other
 * resources, where -1 stands for the defaults. The negative listener is handed to the base button
 * and also kept in a field, so the Back key can reuse it once the dialog exists. Outside touches
 * are disabled, which leaves the two buttons and Back as the only ways to respond.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Implementation of the Cancel operation dialog
 */
public class CancelCurrentOperationDialogFragment extends SonyDialogBase {
    /**
     * Kept only for the Back key handler in onCreateDialog; it is the same object given to the
     * negative button.
     */
    OnClickListener mNegativeClickListener;

    public CancelCurrentOperationDialogFragment build(Activity context, int title, int text,
            OnClickListener listener, OnClickListener negativeClickListener) {
        // Passing -1 for both labels selects the android yes/no defaults in the full build below.
        return  build(context, title, text,
                listener, -1, negativeClickListener, -1);
    }

    public CancelCurrentOperationDialogFragment build(Activity context, int title, int text,
                                                      OnClickListener positiveClickListener,
                                                      int positiveStringId,
                                                      OnClickListener negativeClickListener,
                                                      int negativeStringId) {
        initView(context);
        // A title of -1 skips setTitle entirely. For example, build(ctx, -1, textId, ok, no) shows
        // only text with Yes/No buttons.
        if (title != -1) {
            setTitle(title);
        }
        setText(text);
        // A label id of -1 falls back to android.R.string.yes here and to android.R.string.no for
        // the negative button.
        setPositiveButton(positiveStringId == -1 ? android.R.string.yes : positiveStringId,
                positiveClickListener);
        setNegativeButton(negativeStringId == -1 ? android.R.string.no : negativeStringId,
                negativeClickListener);
        // Stored after the button is set up; it may be null, and the key handler checks for that.
        mNegativeClickListener = negativeClickListener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back key acts as the negative button, or cancels if there is none.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up event is handled. Returning true consumes it, so the dialog's
                // own Back handling does not also run.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (mNegativeClickListener != null) {
                        // The listener receives KEYCODE_BACK as its which value, not a dialog
                        // button constant.
                        mNegativeClickListener.onClick(dialog, keyCode);
                    } else {
                        dialog.cancel();
                    }
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }
}
