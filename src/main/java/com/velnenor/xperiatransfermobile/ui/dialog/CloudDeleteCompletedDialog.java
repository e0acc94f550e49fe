/*
 * Builds a one-button notice with caller-supplied title and text, and relays the dialog's
 * dismissal to a caller listener. The base dismissal runs first, then the stored listener is
 * called.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog showed when selected cloud content is deleted
 */
public class CloudDeleteCompletedDialog extends SonyDialogBase {

    private OnDismissListener mOnDismissListener;

    public CloudDeleteCompletedDialog build(Activity context,
                                            int title,
                                            int text,
                                            DialogInterface.OnClickListener listener,
                                            OnDismissListener dismissListener){
        initView(context);
        setTitle(title);
        setText(text);
        setPositiveButton(R.string.ok_button, listener);
        // Left cancelable, so the dialog can close without the OK button; onDismiss still reports
        // that.
        setCancelable(true);
        mOnDismissListener = dismissListener;
        return this;
     }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called unconditionally, so build must have received a non-null dismiss listener.
        mOnDismissListener.onDismiss(dialog);
    }
}
