/*
 * Confirmation dialog for deleting cloud content, built on its own layout with close and delete
 * buttons. configureDeleteContent must run first, because it inflates the layout into contentView,
 * where setButton and showProgress find their views. Once deletion starts, showProgress locks the
 * dialog so it can neither be dismissed nor clicked again. onCreateDialog also attaches a
 * DeleteDialogKeyListener to the underlying dialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog for deleting the cloud content.
 */
public class CloudDeleteContentDialog extends SonyDialogBase
{
    public CloudDeleteContentDialog configureDeleteContent(Activity activity, int title, int message,
            DialogInterface.OnClickListener onRightButtonClickListener, DialogInterface.OnClickListener onLeftButtonClickListener)
    {
        // Must come before the setters, which look up their views in the freshly inflated
        // contentView.
        inflateLayout(activity);
        setHeader(title);
        setMessage(message);
        // Close goes on the right-hand button and delete on the second, left-hand one, matching
        // the listener parameter names.
        setButton(R.string.close, onRightButtonClickListener);
        setSecondButton(R.string.delete, onLeftButtonClickListener);
        setCancelable(true);
        return this;
    }

    /**
     * Show the progress bar to indicate to the user that there is an ongoing operation.
     */
    public void showProgress()
    {
        contentView.findViewById(R.id.dialog_progress_bar).setVisibility(View.VISIBLE);

        // Also stops the back key and outside touches from dismissing the dialog while the
        // operation runs.
        setCancelable(false);

        // Both buttons are disabled so the deletion cannot be repeated or closed partway.
        contentView.findViewById(R.id.cloud_info_dialog_close_btn).setEnabled(false);
        contentView.findViewById(R.id.cloud_info_dialog_delete_btn).setEnabled(false);
    }

    @Override
    public void inflateLayout(Activity activity)
    {
        contentView = activity.getLayoutInflater().inflate(R.layout.cloud_delete_dialog_fragment, null);
    }

    @Override
    public void setButton(int buttonText, final DialogInterface.OnClickListener listener)
    {
        // Replaces the base behaviour so that the listener is bound to this layout's close button,
        // wrapped in a DeleteButtonClickListener.
        Button button = (Button)contentView.findViewById(R.id.cloud_info_dialog_close_btn);
        button.setText(buttonText);
        button.setOnClickListener(new DeleteButtonClickListener(this, listener));
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnKeyListener(new DeleteDialogKeyListener(this));

        return dialog;
    }
}
