package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

/**
 * Asks the user to rate the app: the positive button goes to RateAppPositiveListener, which is
 * given the dialog and the activity, and the negative button just closes the dialog.
 */
public class RateAppDialog extends DialogBase {

    public RateAppDialog configure(final Activity activity) {
        inflateContent(activity);

        setTitleRes(R.string.xt_rate_this_app_title);
        setTextRes(R.string.xt_rate_this_app_body);
        setPositiveButton(R.string.xt_rate_this_app_positive_button,
                new RateAppPositiveListener(this, activity));
        setNegativeButton(R.string.xt_rate_this_app_negative_button,
                new RateLaterListener(this));

        return this;
    }
}
