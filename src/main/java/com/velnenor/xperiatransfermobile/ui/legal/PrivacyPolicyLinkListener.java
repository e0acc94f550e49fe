/*
 * Opens one of three privacy policy URLs from string resources through the disclaimer activity,
 * chosen by device variant.
 */
package com.velnenor.xperiatransfermobile.ui.legal;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/**
 * Link in the legal text that opens the privacy policy.
 */
class PrivacyPolicyLinkListener implements View.OnClickListener {

    final InitialDisclaimerActivity activity;

    PrivacyPolicyLinkListener(InitialDisclaimerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Devices with a regional policy get the US URL on US variants and the general one
        // otherwise; all other devices get the gp URL.
        if (DeviceManager.hasRegionalPrivacyPolicy()) {
            activity.openUrl(activity.getString(DeviceManager.isUsVariant()
                    ? R.string.us_privacy_policy_url : R.string.privacy_policy_url));
        } else {
            activity.openUrl(activity.getString(R.string.gp_privacy_policy_url));
        }
    }
}
