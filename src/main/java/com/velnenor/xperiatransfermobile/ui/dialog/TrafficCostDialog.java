/*
 * Builds a traffic-cost disclaimer that cannot be cancelled, with allow and deny buttons. Both
 * buttons wrap the same caller listener, each first storing true or false through AppPreferences
 * and then forwarding the click.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class TrafficCostDialog extends DialogBase {

    public TrafficCostDialog buildTrafficCostDialog(Activity activity,
        DialogInterface.OnClickListener listener) {
        inflateContent(activity);
        setTitleRes(R.string.dont_change_settings_dialog_title);
        setTextRes(R.string.idd_disclaimer_checkbox_traffic_cost_text);
        setCancelable(false);
        // The caller's listener must be non-null, because both wrappers call it without a check.
        setPositiveButton(R.string.allow_button,
            new AllowTrafficListener(this, activity, listener));
        setNegativeButton(R.string.deny_button,
            new DenyTrafficListener(this, activity, listener));
        return this;
    }
}
