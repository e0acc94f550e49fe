package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

/**
 * Base for the app's custom-layout dialogs: inflateContent creates the content view, the setters
 * fill its title, image, text and buttons, and onCreateDialog wraps that view in an AlertDialog.
 * Calls must follow that order, since every setter looks up views inside contentView. Buttons
 * belong to the layout, not to the AlertDialog, and are wired through ButtonClickListener, which
 * reports the click and then dismisses the fragment.
 */
public class DialogBase extends DialogFragment {
    /**
     * Null until inflateContent runs; every setter and addButton would throw on it before then.
     */
    protected View contentView;

    /**
     * Each setter also makes its view visible, so parts never set keep whatever visibility the
     * layout gives them.
     */
    public void setTitleRes(int titleRes) {
        TextView titleView = (TextView) contentView.findViewById(R.id.sony_dialog_title);
        titleView.setText(titleRes);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        TextView titleView = (TextView) contentView.findViewById(R.id.sony_dialog_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setImageRes(int imageRes) {
        ImageView imageView = (ImageView) contentView.findViewById(R.id.sony_dialog_image);
        imageView.setImageResource(imageRes);
        imageView.setVisibility(View.VISIBLE);
    }

    public void setTextRes(int textRes) {
        TextView textView = (TextView) contentView.findViewById(R.id.sony_dialog_text);
        textView.setText(textRes);
        textView.setVisibility(View.VISIBLE);
    }

    public void setText(String text) {
        TextView textView = (TextView) contentView.findViewById(R.id.sony_dialog_text);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int titleRes, DialogInterface.OnClickListener listener) {
        addButton(true, titleRes, listener);
    }

    public void setNegativeButton(int titleRes, DialogInterface.OnClickListener listener) {
        addButton(false, titleRes, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The AlertDialog gets no title or buttons of its own; everything shown comes from
        // contentView.
        return new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .create();
    }

    public void inflateContent(Activity activity) {
        // Inflated with no parent, so the root's layout params are not resolved against a
        // container.
        contentView = activity.getLayoutInflater().inflate(R.layout.sony_dialog_base, null);
    }

    private void addButton(boolean isPositive, int titleRes,
            DialogInterface.OnClickListener listener) {
        int buttonId;
        int resultCode;
        // The result code matches the standard AlertDialog button constants, so listeners can test
        // which in the usual way.
        if (isPositive) {
            buttonId = R.id.sony_dialog_positive_button;
            resultCode = Dialog.BUTTON_POSITIVE;
        } else {
            buttonId = R.id.sony_dialog_negative_button;
            resultCode = Dialog.BUTTON_NEGATIVE;
        }
        Button button = (Button) contentView.findViewById(buttonId);
        button.setText(titleRes);
        // Calling this again for the same side replaces the earlier listener, since a view holds
        // one click listener.
        button.setOnClickListener(new ButtonClickListener(this, listener, resultCode));
        button.setVisibility(View.VISIBLE);
    }
}
