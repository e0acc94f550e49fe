/*
 * Builds a delete confirmation dialog on its own layout, which also holds a progress bar. initView
 * is overridden to inflate that layout into the inherited view field. Every later step, including
 * setPositiveButton and showProgress, looks up children of that view, so initView must run first.
 * Once deletion starts, showProgress locks the dialog, and the Back key then does nothing.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog for deleting content, with a progress indicator
 */
public class DeleteContentDialog extends SonyDialogBase {

    /**
     * Uses fixed Yes/No labels and resource-id text; the dialog stays cancelable until
     * showProgress runs.
     */
    public DeleteContentDialog build(Activity context,
                                     int title,
                                     int text,
                                     DialogInterface.OnClickListener positiveClickListener,
                                     DialogInterface.OnClickListener negativeClickListener) {
        initView(context);
        setTitle(title);
        setText(text);
        setPositiveButton(R.string.yes_button, positiveClickListener);
        setNegativeButton(R.string.no_button, negativeClickListener);
        setCancelable(true);
        return this;
    }

    /**
     * A variant that takes a ready-made text string and custom resource ids for both button
     * labels; it is otherwise the same as the build above.
     */
    public DeleteContentDialog build(Activity context,
            int title,
            String text,
            int positiveButtonTextResId,
            int negativeButtonTextResId,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnClickListener negativeClickListener) {
        initView(context);
        setTitle(title);
        setText(text);
        setPositiveButton(positiveButtonTextResId, positiveClickListener);
        setNegativeButton(negativeButtonTextResId, negativeClickListener);
        setCancelable(true);
        return this;
    }

    /**
     * Shows the progress bar and disables cancelling and both buttons, so the user can neither
     * dismiss the dialog nor press a button a second time while deletion runs. It needs the layout
     * to have been inflated by initView.
     */
    public void showProgress() {
        view.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        setCancelable(false);
        view.findViewById(R.id.sony_dialog_negative_button).setEnabled(false);
        view.findViewById(R.id.sony_dialog_positive_button).setEnabled(false);
    }

    /**
     * The inflated layout must contain progress_bar and both sony_dialog button ids, because other
     * methods look them up.
     */
    @Override
    public void initView(Activity activity) {
        view = activity.getLayoutInflater()
                .inflate(R.layout.sony_delete_dialog, null);
    }

    /**
     * Wires a plain view click to the dialog-style listener and makes the button visible. The
     * listener is called without a null check, so it must be non-null.
     */
    @Override
    public void setPositiveButton(int buttonString,
                           final DialogInterface.OnClickListener listener) {
        final Button button = (Button) view.findViewById(R.id.sony_dialog_positive_button);
        button.setText(buttonString);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                // Passes the current dialog from getDialog() together with BUTTON_POSITIVE, which
                // mimics a standard dialog button.
                listener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(android.content.DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction()
                            == KeyEvent.ACTION_UP)) {
                        // After showProgress has turned cancelling off, Back is still consumed but
                        // does nothing.
                        if (isCancelable()) {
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
