/*
 * Relays changes in internet availability to the transfer activity, but only while the activity
 * holds a connectivity checker.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;

/**
 * Notifies the activity when internet availability changes.
 */
class ConnectionStateListener implements ConnectivityListener {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    ConnectionStateListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionChanged(final ConnectionResult result) {
        // Both internet-available results and the unavailable result make the same argument-free
        // onConnectivityChanged call, so the activity has to read the new state itself. Any other
        // result is ignored.
        switch (result) {
            case RESULT_INTERNET_AVAILABLE_VIA_MOBILE :
            case RESULT_INTERNET_AVAILABLE_VIA_WIFI :
                // With no checker set on the activity, the change is dropped rather than
                // forwarded.
                if (activity.connectivityChecker != null) {
                    activity.onConnectivityChanged();
                }
                break;

            case RESULT_INTERNET_UNAVAILABLE:
                if (activity.connectivityChecker != null) {
                    activity.onConnectivityChanged();
                }
                break;

            default:
                break;
        }
    }
}
