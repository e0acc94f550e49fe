package com.velnenor.xperiatransfermobile.ui.legal;

import android.view.View;

import com.velnenor.xperiatransfermobile.ui.dialog.PersonalDataDialog;

/**
 * Link in the legal text that shows the personal data dialog.
 */
class PersonalDataLinkListener implements View.OnClickListener {

    final InitialDisclaimerActivity activity;

    PersonalDataLinkListener(InitialDisclaimerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showDialogFragment(new PersonalDataDialog().configure(activity));
    }
}
