package com.velnenor.xperiatransfermobile.ui.legal;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/**
 * Link in the legal text that opens the terms of use.
 */
class TermsLinkListener implements View.OnClickListener {

    final InitialDisclaimerActivity activity;

    TermsLinkListener(InitialDisclaimerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openUrl(activity.getString(R.string.terms_of_use_url));
    }
}
