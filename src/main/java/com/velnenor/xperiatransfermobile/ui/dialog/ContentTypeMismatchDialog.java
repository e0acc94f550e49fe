package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;

/**
 * Notifies the user that the application is not up to date on one or both devices.
 * The user cannot click outside of the dialog body.
 *
 */
public class ContentTypeMismatchDialog extends DialogBase {

    /**
     * Build the dialog, return the instance.
     *
     * @param activity   The activity in which this dialog should be shown.
     * @param thisDevice Used for determining message body, true if user should update current
     *                   device whilst otherwise other device.
     * @param isDirectTransfer determines if Direct Transfer or other transfer
     * @return the built dialog
     */
    public final ContentTypeMismatchDialog buildContentTypeMismatchDialog(
            Activity activity, boolean thisDevice, boolean isDirectTransfer) {
        inflateContent(activity);
        setTitleRes(R.string.content_type_version_not_match_dialog_title);
        setTextRes(getBodyMessage(isDirectTransfer, thisDevice));
        // When this device must update, the button offers the update. Otherwise it only
        // acknowledges the message.
        setPositiveButton(thisDevice ? R.string.update_app_view_button_label
            : R.string.ok_button, new ContentTypeUpdateListener(this, thisDevice, activity));

        if (isDirectTransfer && thisDevice) {
            // The action only should be shown if direct transfer.
            // It should also only be shown if the update option is shown.
            setNegativeButton(R.string.do_not_update_app_view_button_label,
                new ContentTypeCancelListener(this));
        }

        return this;
    }

    /**
     * Touches outside are ignored, and back cancels through ContentTypeKeyListener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new ContentTypeKeyListener(this));
        return dialog;
    }

    /**
     * Picks one of four bodies from transfer kind and target device. For example, a cloud transfer
     * with forCurrentDevice false gives the xt_cloud other-device text.
     */
    private static int getBodyMessage(boolean isDirectTransfer, boolean forCurrentDevice) {
        int message;
        if (isDirectTransfer) {
            message = forCurrentDevice ?
                R.string.content_type_version_not_match_direct_this_device_dialog_text
                : R.string.content_type_version_not_match_direct_other_device_dialog_text;
        } else {
            message = forCurrentDevice ?
                R.string.content_type_version_not_match_xt_cloud_this_device_dialog_text
                : R.string.content_type_version_not_match_xt_cloud_other_device_dialog_text;
        }

        return message;
    }
}
