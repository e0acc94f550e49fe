/*
 * Click handler that dismisses the activity's current dialog, sets its pendingOtherAccess flag,
 * and then calls openAppSettings.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

class ContentBaseStartListener implements View.OnClickListener {
    private final ContentBaseActivity activity;

    ContentBaseStartListener(ContentBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissCurrentDialog();
        activity.pendingOtherAccess = true;
        activity.openAppSettings();
    }

}
