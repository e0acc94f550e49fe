package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog for setting usage access for reading installed applications.
 */
public class UsageAccessDialog extends DialogBase {

    /**
     * The title and the message of usage access dialog is displayed. By tapping Settings button
     * Settings screen is opened for getting the usage access. By tapping Cancel button the
     * dialog is canceled.
     * @param activity The activity in which this dialog should be shown.
     */
    public UsageAccessDialog buildUsageAccessDialog(Activity activity) {
        // Default actions: Settings opens the system usage access screen, and Cancel cancels the
        // dialog.
        inflateContent(activity);
        setTitleRes(R.string.usage_access_permission_title);
        setTextRes(R.string.usage_access_permission_text);
        setPositiveButton(R.string.settings_button, new UsageAccessSettingsListener(this));
        setNegativeButton(R.string.cancel_button, new CancelListener(this));

        // setCancelable is not called here, so the base class default applies.
        return this;
    }

    /**
     * The title and the message of usage access dialog is displayed.
     * Customizable onClick listeners are used for positive and negative buttons.
     *
     * @param activity The activity in which this dialog should be shown.
     * @param navigateToSettings {@link android.content.DialogInterface.OnClickListener} with navigation to settings page.
     * @param cancel {@link android.content.DialogInterface.OnClickListener} for cancel button.
     */
    public UsageAccessDialog buildUsageAccessDialogWithListeners(Activity activity,
        DialogInterface.OnClickListener navigateToSettings, DialogInterface.OnClickListener cancel) {

        // Same title and text as buildUsageAccessDialog, but the caller supplies both button
        // actions.
        inflateContent(activity);
        setTitleRes(R.string.usage_access_permission_title);
        setTextRes(R.string.usage_access_permission_text);
        setPositiveButton(R.string.settings_button, navigateToSettings);
        setNegativeButton(R.string.cancel_button, cancel);

        return this;
    }
}
