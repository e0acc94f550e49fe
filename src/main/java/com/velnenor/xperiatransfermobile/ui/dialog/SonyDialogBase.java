package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

/**
 * Base class for Sony dialogs
 */
public class SonyDialogBase extends DialogFragment {
    /**
     * This is null until initView runs. Every setter and onCreateDialog use it, so build methods
     * must call initView first.
     */
    protected View view;

    /**
     * Method for setting the title of the dialog with a string resource
     */
    public void setTitle(int titleRes) {
        // Each setter shows its own element. Elements that are never set keep the visibility the
        // layout gives them.
        TextView title = (TextView) view.findViewById(R.id.sony_dialog_title);
        title.setText(titleRes);
        title.setVisibility(View.VISIBLE);
    }

    /**
     * Method for setting the title of the dialog with a string
     */
    public void setTitle(String title) {
        TextView titleView = (TextView) view.findViewById(R.id.sony_dialog_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Method for setting the image in the dialog with a resource
     */
    public void setImage(int imageRes) {
        ImageView image = (ImageView) view.findViewById(R.id.sony_dialog_image);
        image.setImageResource(imageRes);
        image.setVisibility(View.VISIBLE);
    }

    /**
     * Method for setting the text of the dialog with a string resource
     */
    public void setText(int textRes) {
        TextView text = (TextView) view.findViewById(R.id.sony_dialog_text);
        text.setText(textRes);
        text.setVisibility(View.VISIBLE);
    }

    /**
     * Method for setting the text of the dialog with a string
     */
    public void setText(String text) {
        TextView textView = (TextView) view.findViewById(R.id.sony_dialog_text);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Method for setting the click listener of the button and the title.
     */
    public void setPositiveButton(int buttonRes, DialogInterface.OnClickListener positiveButtonListener) {
        enableButton(true, buttonRes, positiveButtonListener);
    }

    /**
     * Method for setting the click listener of the button and the title.
     */
    public void setNegativeButton(int buttonRes, DialogInterface.OnClickListener negativeButtonListener) {
        enableButton(false, buttonRes, negativeButtonListener);
    }

    /**
     * Creates the dialog around the inflated base view
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view comes from build, not from here, so the fragment must be built before it is
        // shown.
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    /**
     * Method that should be called at the beginning of the sub-dialogs build.
     */
    public void initView(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // No parent is given. The view becomes the dialog's content through setView.
        view = inflater.inflate(R.layout.sony_dialog_base, null);
    }

    /**
     * Enables the Button
     */
    private void enableButton(boolean isPositive, int buttonRes, final DialogInterface.OnClickListener listener) {
        // Calling this again for the same side replaces the button text and the listener.
        Button button;
        final int which;
        if (isPositive) {
            button = (Button) view.findViewById(R.id.sony_dialog_positive_button);
            which = Dialog.BUTTON_POSITIVE;
        } else {
            button = (Button) view.findViewById(R.id.sony_dialog_negative_button);
            which = Dialog.BUTTON_NEGATIVE;
        }

        button.setText(buttonRes);
        // Clicks go through this wrapper instead of AlertDialog's own buttons. It passes
        // getDialog() and the matching BUTTON_ code so that listeners written for AlertDialog keep
        // working.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(getDialog(), which);
                // The dialog is always dismissed after the listener, so listeners need not close
                // it. A null listener throws before this line is reached.
                dismiss();
            }
        });

        button.setVisibility(View.VISIBLE);
    }
}
