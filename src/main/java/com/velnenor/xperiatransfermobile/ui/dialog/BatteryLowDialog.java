/*
 * Low battery dialog with a title, a body and an OK button that cancels it.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class BatteryLowDialog extends DialogBase {

    public BatteryLowDialog configure(Activity activity) {
        inflateContent(activity);
        setTitleRes(R.string.xt_extract_alert_battery_error_title);
        try {
            // The body resource is formatted with the value 25; if formatting throws, the
            // unformatted resource text is shown instead.
            setText(activity.getString(R.string.xt_extract_alert_battery_error_body, new Object[]
                    {
                            Integer.valueOf(25)
                    }));
        }
        catch (Exception ex) {
            setText(activity.getString(R.string.xt_extract_alert_battery_error_body));
        }
        setPositiveButton(android.R.string.ok, new BatteryLowOkListener(this));
        return this;
    }

}
