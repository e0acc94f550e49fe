package com.velnenor.xperiatransfermobile.ui.legal;

import android.app.Activity;
import android.content.DialogInterface;

class AcceptClickListener implements DialogInterface.OnClickListener {
    final InitialDisclaimerActivity activity;

    AcceptClickListener(InitialDisclaimerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The acceptance is stored before RESULT_OK is set, so the caller can rely on it.
        activity.storeAcceptance();
        activity.setResult(Activity.RESULT_OK, null);
        activity.finish();
    }
}
