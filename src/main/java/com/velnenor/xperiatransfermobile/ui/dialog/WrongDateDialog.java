/*
 * Wrong date dialog with a cancel button that dismisses it and a positive button that opens the
 * system date settings. Cancelling by any other means is turned off.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class WrongDateDialog extends DialogBase {

    public WrongDateDialog configure(Activity activity) {
        inflateContent(activity);
        setTitleRes(R.string.xt_wrong_date_on_device_error_alert_title);
        setTextRes(R.string.xt_wrong_date_on_device_error_alert_body);
        setNegativeButton(R.string.cancel_button, new WrongDateCancelListener(this));
        setPositiveButton(R.string.xt_wrong_date_on_device_error_alert_go_to_settings_button, new WrongDateSettingsListener(this));
        setCancelable(false);
        return this;
    }
}
