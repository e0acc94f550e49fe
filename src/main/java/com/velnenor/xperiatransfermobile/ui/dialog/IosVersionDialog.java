package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * This is dialog to information application from iOS side does not support Android.
 */

public class IosVersionDialog extends DialogBase {

    /**
     * Public constructor for DialogFragment instances.
     */
    public IosVersionDialog() {}

    /**
     * This is dialog to information application from iOS side does not support Android.
     *
     * @param activity the activity which the dialog shall be added.
     * @param version the version of iOS application.
     * @param receiver the listener that will receive the dialog's activation events.
     * @return the built dialog
     */
    public IosVersionDialog build(Activity activity, int version,
            DialogInterface.OnClickListener receiver) {
        // Content is inflated first because the setters below fill views of it.
        inflateContent(activity);
        // Not cancelable, so the positive button is the way out.
        setCancelable(false);
        setTitleRes(R.string.ios_version_not_supported_title);
        // The version goes into the string's format argument as a decimal string, e.g. 7 becomes
        // "7".
        setText(String.format(
                activity.getApplicationContext().getResources()
                        .getString(R.string.ios_version_not_supported_info),
                Integer.toString(version)));
        setPositiveButton(R.string.ok_button, receiver);

        return this;
    }
}
