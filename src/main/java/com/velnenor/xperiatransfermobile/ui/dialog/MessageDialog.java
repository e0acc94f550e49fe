package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * A dialog with a custom title and message, and an ok button.
 */
public class MessageDialog extends DialogBase {
    /**
     * Creates a dialog with a custom title and message, and an ok button.
     * @param activity The activity in which this dialog should be shown.
     * @param title The title to show.
     * @param message The message to show.
     * @param listener The click listener for the ok-button.
     */
    public MessageDialog buildMessageDialog(Activity activity, String title, String message,
        DialogInterface.OnClickListener listener) {

        inflateContent(activity);
        setTitle(title);
        setText(message);
        setPositiveButton(android.R.string.ok, listener);
        // Not cancelable, so the user can only leave through the ok button and its listener.
        setCancelable(false);

        return this;
    }
}
