/*
 * Feeds connectivity changes into a SignInTask, setting its connected flag to true for internet
 * over mobile or Wi-Fi and to false for any other ConnectionResult.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;

class SignInConnectionListener implements ConnectivityListener {

    /**
     * The task whose flag is written for as long as the listener stays registered.
     */
    final GoogleSignInHelper.SignInTask task;

    SignInConnectionListener(GoogleSignInHelper.SignInTask task) {
        this.task = task;
    }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {
        task.connected = connectionResult == ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE
                || connectionResult == ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI;
    }
}
