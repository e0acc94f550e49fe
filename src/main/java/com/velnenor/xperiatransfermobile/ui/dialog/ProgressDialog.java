package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

/**
 * A progress dialog with an optional message, built afresh in onCreateDialog from the progress
 * layout rather than from the base content view. The configure methods only record the message
 * resource, cancel listener and cancelability; onCreateDialog applies them, and
 * ProgressDialogKeyListener reads cancelable and cancelListener on each back release. setProgress
 * rewrites the message text while the dialog is showing.
 */
public class ProgressDialog extends DialogBase {

    /**
     * A string resource id, or -1 for no message; 0 when never configured, which onCreateDialog
     * also turns into -1.
     */
    private int messageResId;
    DialogInterface.OnCancelListener cancelListener;
    /**
     * Read by ProgressDialogKeyListener on every back release and applied to the fragment when the
     * dialog is created.
     */
    boolean cancelable = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_progress_text);
        // The lookup throws NotFoundException for an id that resolves to no string, which marks it
        // as no message instead of failing in setText.
        try {
            getResources().getString(messageResId);
        } catch (Resources.NotFoundException e) {
            messageResId = -1;
        }

        if (messageResId != -1) {
            textView.setText(messageResId);
        } else {
            // Without a message the bar is re-laid out to the center of the layout instead of
            // keeping its place beside the text.
            textView.setVisibility(View.GONE);
            View indicator = view.findViewById(R.id.dialog_progress_bar);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            indicator.setLayoutParams(params);
        }

        AlertDialog progressDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setOnKeyListener(new ProgressDialogKeyListener(this))
                .create();

        // Outside taps never close it; only back, through the key listener, or code can.
        progressDialog.setCanceledOnTouchOutside(false);
        // Applied here so the value from configureCancelable takes effect each time the dialog is
        // created.
        setCancelable(cancelable);
        return progressDialog;
    }

    public ProgressDialog configure(Activity activity,
                                    DialogInterface.OnCancelListener onCancelListener) {
        // Uses the connecting message; the given listener replaces the normal cancel when back is
        // released.
        return configureWithMessage(activity, onCancelListener, R.string.connecting);
    }

    public ProgressDialog configureCancelable(Activity activity, boolean cancelable) {
        this.cancelable = cancelable;
        // Example: configureCancelable(activity, false) gives no message, a centered bar and a
        // dialog that back cannot close.
        return configureWithMessage(activity, null, -1);
    }

    public ProgressDialog configureWithMessage(Activity activity,
                                               DialogInterface.OnCancelListener onCancelListener,
                                               int messageResId) {
        this.messageResId = messageResId;
        contentView = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        this.cancelListener = onCancelListener;
        return this;
    }

    public void setProgress(double progress) {
        // Valid only while the dialog exists, since getDialog() is null before creation and after
        // dismissal.
        TextView progressText = (TextView) getDialog().findViewById(R.id.dialog_progress_text);
        // The fraction is scaled and truncated, e.g. 0.456 becomes 45 in the formatted text.
        progressText.setText(
                getString(R.string.icloud_loading_backups_text, (int) (progress * 100)));
    }

}
