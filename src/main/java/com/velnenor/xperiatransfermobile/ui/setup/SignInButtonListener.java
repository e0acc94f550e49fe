/*
 * View click handler that builds a PersonalDataDialog configured for GoogleSignInActivity and
 * shows it through the activity's dialog-fragment helper. A new dialog is created on every click.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.view.View;

import com.velnenor.xperiatransfermobile.ui.dialog.DialogBase;
import com.velnenor.xperiatransfermobile.ui.dialog.PersonalDataDialog;

/**
 * Click listener that shows the personal data dialog.
 */
class SignInButtonListener implements View.OnClickListener {

    private final GoogleSignInActivity activity;

    SignInButtonListener(GoogleSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        DialogBase dialog = new PersonalDataDialog().configure(activity);
        activity.showDialogFragment(dialog);
    }
}
