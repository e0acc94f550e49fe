package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * This is a dialog to information that you should not change the local device and its
 * settings during the transfer that unexpected behavior occurs.
 */

public class DontChangeSettingsDialog extends DialogBase {

    /**
     * Public constructor for DialogFragment instances.
     */
    public DontChangeSettingsDialog() {}

    /**
     * Configures this dialog.
     * @param activity The activity which the dialog shall be added onto.
     * @param receiver the listener for the positive button.
     * @return this dialog
     */
    public DontChangeSettingsDialog configure(Activity activity,
            DialogInterface.OnClickListener receiver) {
        // Content is inflated first because the setters below fill views of it.
        inflateContent(activity);
        setTitleRes(R.string.dont_change_settings_dialog_title);
        setTextRes(R.string.dont_change_settings_dialog_text);
        setPositiveButton(android.R.string.ok, receiver);
        // Not cancelable, so the user has to confirm with OK.
        setCancelable(false);

        return this;
    }
}
