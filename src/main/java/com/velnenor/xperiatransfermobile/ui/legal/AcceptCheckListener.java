package com.velnenor.xperiatransfermobile.ui.legal;

import android.widget.CompoundButton;

class AcceptCheckListener implements CompoundButton.OnCheckedChangeListener {
    final InitialDisclaimerActivity activity;

    AcceptCheckListener(InitialDisclaimerActivity legal) {
        activity = legal;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        activity.accepted = checked;
        // getButton(-1) is the positive button, so accepting is possible only while the box is
        // checked.
        activity.dialog.getButton(-1).setEnabled(checked);
    }
}
