package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;

/**
 * Warns the user before canceling the transfer.
 */
public class CancelWarningDialog extends DialogBase {
    DialogInterface.OnClickListener cancelListener;

    /**
     * Shows a dialog, warning the user about canceling early.
     * The two body texts are put on separate lines.
     * @param activity The activity in which this dialog should be shown.
     * @param yesListener The click listener for the yes button.
     * @param noListener The click listener for the no button.
     */
    public CancelWarningDialog buildCancelWarningDialog(Activity activity,
        DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        inflateContent(activity);

        setTitleRes(R.string.xt_extract_alert_cancel_warning_title);

        String line1 = activity.getString(R.string.xt_extract_alert_cancel_warning_body);
        String line2 = activity.getString(R.string.xt_extract_alert_cancel_warning_body_2);
        // Two body strings with a blank line between them. For example, "A" and "B" become
        // "A\n\nB".
        String text = line1 + "\n\n" + line2;

        setText(text);
        setPositiveButton(R.string.yes_button, yesListener);
        setNegativeButton(R.string.no_button, noListener);

        // Stored so that back behaves like the no button through CancelWarningKeyListener.
        this.cancelListener = noListener;

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside are ignored, so only the buttons or back can close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new CancelWarningKeyListener(this));
        return dialog;
    }
}
