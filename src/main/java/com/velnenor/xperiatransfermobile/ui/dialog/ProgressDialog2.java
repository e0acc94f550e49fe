package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnenor.xperiatransfermobile.R;

/**
 * Yes/no dialog with its own layout. Later it can switch to a progress state with both buttons
 * disabled.
 */
public class ProgressDialog2 extends DialogBase {

    public ProgressDialog2 buildProgressDialog(Activity activity, int titleId, int messageId,
                                               DialogInterface.OnClickListener onClickListenerYes,
                                               DialogInterface.OnClickListener onClickListenerNo) {
        inflateContent(activity);
        setTitleRes(titleId);
        setTextRes(messageId);
        setPositiveButton(R.string.yes_button, onClickListenerYes);
        setNegativeButton(R.string.no_button, onClickListenerNo);
        // Cancelable until showProgressState is called.
        setCancelable(true);

        return this;
    }

    /**
     * Build the dialog with the passed message.
     *
     * @param activity            The activity to which the dialog should be added.
     * @param titleId             The id of the String for the title.
     * @param message             The String for the message.
     * @param positiveButtonText  The String id for the positive button.
     * @param negativeButtonText  The String id for the negative button.
     * @param onClickListenerYes  The positive button listener.
     * @param onClickListenerNo   The negative button listener.
     * @return the built dialog.
     */
    public ProgressDialog2 buildProgressDialogWithMessage(Activity activity,
        int titleId, String message, int positiveButtonText, int negativeButtonText,
        DialogInterface.OnClickListener onClickListenerYes,
        DialogInterface.OnClickListener onClickListenerNo) {

        inflateContent(activity);
        setTitleRes(titleId);
        setText(message);
        setPositiveButton(positiveButtonText, onClickListenerYes);
        setNegativeButton(negativeButtonText, onClickListenerNo);
        setCancelable(true);

        return this;
    }

    /**
     * Show state where there is a progress bar but disabled buttons.
     */
    public void showProgressState() {
        // Needs contentView from inflateContent, with the progress bar and both button ids present
        // in the layout.
        contentView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        // Made non-cancelable while in progress, so back cannot close it.
        setCancelable(false);
        contentView.findViewById(R.id.sony_dialog_negative_button).setEnabled(false);
        contentView.findViewById(R.id.sony_dialog_positive_button).setEnabled(false);
    }

    @Override
    public void inflateContent(Activity activity) {
        // Replaces the base layout, which is why the positive button setter is overridden too. The
        // null root means the view is attached later by the dialog.
        contentView = activity.getLayoutInflater().inflate(R.layout.sony_delete_dialog, null);
    }

    @Override
    public void setPositiveButton(int buttonTextId, DialogInterface.OnClickListener listener) {
        Button button = (Button) contentView.findViewById(R.id.sony_dialog_positive_button);
        button.setText(buttonTextId);
        // A plain view listener does not close the dialog, so the caller can switch to
        // showProgressState instead.
        button.setOnClickListener(new PositiveButtonClickListener(this, listener));
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new CancelKeyListener(this));
        return dialog;
    }
}
