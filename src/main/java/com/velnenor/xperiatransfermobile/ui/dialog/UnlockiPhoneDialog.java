package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * UnlockiPhone Dialog to present the user with instructions on how to unlock their iPhone.
 */
public class UnlockiPhoneDialog extends SonyDialogBase {

    /**
     * Build the dialog
     *
     * @param activity activity Instance
     * @param title dialog title
     * @param text dialog body
     * @param positiveButtonListener positive button listener
     * @return UnlockiPhoneDialog
     */
    public UnlockiPhoneDialog build(final Activity activity,
                               String title, String text,
                               DialogInterface.OnClickListener positiveButtonListener) {
        initView(activity);
        // Title and text arrive as resolved strings, so the caller supplies localized text.
        setTitle(title);
        setText(text);
        setPositiveButton(android.R.string.ok, positiveButtonListener);
        // The dialog is not cancelable, so OK is the only exit and its listener must be non-null.
        setCancelable(false);
        return this;
    }
}
