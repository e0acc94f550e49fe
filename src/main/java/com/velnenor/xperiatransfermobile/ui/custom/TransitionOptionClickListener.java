/*
 * Click handler that dismisses the activity's current dialog and opens app settings. It then sets
 * one pending-access flag on the activity, chosen by its action id.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

class TransitionOptionClickListener implements View.OnClickListener {
    private final int actionId;
    private final TransitionActivity activity;

    TransitionOptionClickListener(TransitionActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        activity.dismissCurrentDialog();
        activity.openAppSettings();

        // Ids 1001 to 1004 set the storage, location, camera or phone flag; for example, 1003 sets
        // pendingCameraAccess. Any other id sets no flag, so only the dismiss and the settings
        // call happen.
        switch (actionId) {
            case 1001:
                activity.pendingStorageAccess = true;
                break;
            case 1002:
                activity.pendingLocationAccess = true;
                break;
            case 1003:
                activity.pendingCameraAccess = true;
                break;
            case 1004:
                activity.pendingPhoneAccess = true;
                break;
            default:
                // Do nothing
                break;
        }
    }

}
