package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

/**
 * A ListDialog to show information to the user.
 */
public class MessageListDialog extends DialogBase {

    /**
     * Set by configure and read in onCreateDialog. A fragment the system recreates has no
     * configure call, so onCreate closes it.
     */
    private List<Integer> messageIds;
    DialogInterface.OnClickListener cancelListener;

    /**
     * Public constructor for DialogFragment instances.
     */
    public MessageListDialog() {}

    /**
     * Configures this dialog.
     *
     * @param activity the activity which the dialog
     *            shall be added onto.
     * @param titleId the title resource id
     * @param ids A list of text resource ids to show.
     * @param okListener the listener that should be notified
     *            when the positive button is pressed
     * @param cancelListener the listener that should be notified
     *            when the negative button is pressed
     * @return the configured dialog
     */
    public MessageListDialog configure(Activity activity, int titleId, List<Integer> ids,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {

        inflateContent(activity);

        setTitleRes(titleId);
        messageIds = ids;

        setPositiveButton(android.R.string.ok, okListener);
        setNegativeButton(android.R.string.cancel, cancelListener);

        // Kept so MessageListKeyListener can report a Back release through the same listener as
        // the cancel button.
        this.cancelListener = cancelListener;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Messages, content and listeners are not saved, so a recreated dialog is not shown.
        if (messageIds == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new MessageListKeyListener(this));

        // Each message is followed by a blank line, e.g. two ids give "A\n\nB\n\n". An empty list
        // gives empty text.
        StringBuilder builder = new StringBuilder();
        for (Integer id : messageIds) {
            builder.append(getString(id));
            builder.append("\n\n");
        }
        setText(builder.toString());

        return dialog;
    }
}
