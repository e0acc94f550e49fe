package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Yes/no dialog with an optional title and custom button labels. Back behaves like the no button.
 */
public class ConfirmDialog extends DialogBase {
    DialogInterface.OnClickListener cancelListener;

    /**
     * Shows a dialog with a title and a message, with {@link android.R.string#yes} and
     * {@link android.R.string#no} buttons.
     * @param activity The activity in which this dialog should be shown.
     * @param titleId The resource ID of the title.
     * @param messageId The resource ID of the message.
     * @param yesListener The click listener for the yes button.
     * @param noListener The click listener for the no button.
     */
    public ConfirmDialog buildConfirmDialog(Activity activity,
        int titleId, int messageId,
        DialogInterface.OnClickListener yesListener,
        DialogInterface.OnClickListener noListener) {
        // -1 selects the framework yes and no labels for both buttons.
        return buildConfirmDialogWithButtons(activity, titleId, messageId, yesListener, -1,
            noListener, -1);
    }

    /**
     * Shows a dialog with a title and a message, with buttons.
     * @param activity The activity in which this dialog should be shown.
     * @param titleId The resource ID of the title, or -1 for no title.
     * @param messageId The resource ID of the message.
     * @param onClickListenerYes The click listener for the positive button.
     * @param yesButtonTextId The resource ID of the positive button, or -1 for
     *     {@link android.R.string#yes}.
     * @param onClickListenerNo The click listener for the negative button.
     * @param noButtonTextId The resource ID of the negative button, or -1 for
     *     {@link android.R.string#no}.
     */
    public ConfirmDialog buildConfirmDialogWithButtons(Activity activity,
                                                int titleId, int messageId,
                                                DialogInterface.OnClickListener onClickListenerYes,
                                                int yesButtonTextId,
                                                DialogInterface.OnClickListener onClickListenerNo,
                                                int noButtonTextId) {

        inflateContent(activity);

        // Passing -1 leaves the title unset.
        if (titleId != -1) {
            setTitleRes(titleId);
        }

        setTextRes(messageId);
        setPositiveButton(
            yesButtonTextId == -1 ? android.R.string.yes : yesButtonTextId,
            onClickListenerYes);
        setNegativeButton(
            noButtonTextId == -1 ? android.R.string.no : noButtonTextId,
            onClickListenerNo);

        // Stored so that ConfirmKeyListener can run the no action on back, as onClick(dialog,
        // KEYCODE_BACK).
        this.cancelListener = onClickListenerNo;

        return this;
    }

    /**
     * Touches outside are ignored, so only the buttons or back can close it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new ConfirmKeyListener(this));
        return dialog;
    }
}
