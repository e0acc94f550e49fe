package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * A dialog with a title and message, and an ok button.
 */
public class DismissableDialog extends DialogBase {
    private DialogInterface.OnDismissListener mDismissListener;

    /**
     * Creates a dialog with a title and message, and an ok button.
     * @param activity The activity in which this dialog should be shown.
     * @param titleId The resource ID of the title.
     * @param messageId The resource ID of the message.
     * @param listener The click listener for the ok-button.
     * @param dismissListener The dismiss listener that will be triggered.
     */
    public DismissableDialog buildDismissableDialog(Activity activity,
        int titleId, int messageId,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnDismissListener dismissListener) {

        inflateContent(activity);
        setTitleRes(titleId);
        setTextRes(messageId);
        setPositiveButton(R.string.ok_button, listener);
        // Cancelable, so back also closes it and still reaches mDismissListener.
        setCancelable(true);
        this.mDismissListener = dismissListener;

        return this;
    }

    /**
     * Runs after base handling on every dismissal, whether by button or back. A null
     * dismissListener here throws.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mDismissListener.onDismiss(dialog);
    }
}
