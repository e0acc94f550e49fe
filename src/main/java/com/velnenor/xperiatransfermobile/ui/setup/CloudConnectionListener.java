/*
 * Maps each connectivity result onto a dialog shown by the owning activity, passing this listener
 * along to the show method. Each handled case first checks the activity's currentDialog and
 * returns early when it is already of a certain dialog type, so repeated events for the same state
 * do not call the show method again.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.ui.dialog.NoInternetDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoWifiDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * ConnectivityListener for {@link CloudConnectionActivity}.
 */
class CloudConnectionListener implements ConnectivityListener {

    final CloudConnectionActivity activity;

    /**
     * Constructs the CloudConnectionListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     */
    CloudConnectionListener(CloudConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        switch (result) {
            case RESULT_INTERNET_UNAVAILABLE:
                if (activity.currentDialog instanceof NoInternetDialog) {
                    return;
                }
                activity.showCancelDialog(activity.continueListener, this);
                break;
            case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                if (activity.currentDialog instanceof NoWifiDialog) {
                    return;
                }
                // On mobile data nothing is shown unless the stored preference says Wi-Fi is
                // required.
                if (AppPreferences.isWifiRequired(activity)) {
                    activity.showConnectDialog(activity.cancelListener, this);
                }
                break;
            case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                // While a ProgressDialog2 is current, a Wi-Fi result is ignored. For example, a
                // second Wi-Fi event arriving during it makes no further call.
                if (activity.currentDialog instanceof ProgressDialog2) {
                    return;
                }
                activity.showDeleteUploadedDialog(false);
                break;
            // Any other result leaves the current dialog as it is.
            default:
                break;
        }
    }

}
