package com.velnenor.xperiatransfermobile.ui.setup;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/**
 * OnClickListener for {@link GoogleSignInActivity} that opens the CA privacy notice URL when the
 * CA privacy notice is clicked.
 */
class CaPrivacyNoticeClickListener implements View.OnClickListener {

    final GoogleSignInActivity activity;

    /**
     * Constructs the CaPrivacyNoticeClickListener instance.
     * @param activity Reference to {@code GoogleSignInActivity}.
     */
    CaPrivacyNoticeClickListener(GoogleSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Always opens the same URL, whatever the device variant or the clicked view. The string
        // is resolved from the activity's resources at click time.
        activity.openUrl(activity.getString(R.string.ca_privacy_notice_url));
    }
}
