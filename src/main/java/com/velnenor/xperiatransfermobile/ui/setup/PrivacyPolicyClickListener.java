package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/**
 * OnClickListener for {@link GoogleSignInActivity} that opens the privacy policy URL when the
 * Privacy policy is clicked.
 */
class PrivacyPolicyClickListener implements View.OnClickListener {

    final GoogleSignInActivity activity;

    /**
     * Constructs the PrivacyPolicyClickListener instance.
     * @param activity Reference to {@code GoogleSignInActivity}.
     */
    PrivacyPolicyClickListener(GoogleSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Devices with a regional policy choose between the US and the general policy URL. All
        // other devices get gp_privacy_policy_url. The clicked view is not used.
        if (DeviceManager.hasRegionalPrivacyPolicy()) {
            if (DeviceManager.isUsVariant()) {
                activity.openUrl(activity.getString(R.string.us_privacy_policy_url));
            } else {
                activity.openUrl(activity.getString(R.string.privacy_policy_url));
            }
        } else {
            activity.openUrl(activity.getString(R.string.gp_privacy_policy_url));
        }
    }
}
