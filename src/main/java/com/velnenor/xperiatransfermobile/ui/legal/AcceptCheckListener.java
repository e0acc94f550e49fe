package com.velnenor.xperiatransfermobile.ui.legal;

import android.app.AlertDialog;
import android.widget.CompoundButton;

class AcceptCheckListener implements CompoundButton.OnCheckedChangeListener {
    final InitialDisclaimerActivity activity;

    AcceptCheckListener(InitialDisclaimerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        activity.accepted = checked;
        // The positive button follows the box, so accepting is possible only while it is
        // checked.
        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked);
    }
}
