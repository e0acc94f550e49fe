package com.velnenor.xperiatransfermobile.communication;

/**
 * Network connectivity callback listener definition
 * <br>
 * Implement this interface to get notified about internet connectivity changes
 *
 */
public interface ConnectivityListener {

    /**
     * Called when the internet connection state changes
     * <br>
     * A PRE_RESULT state is a prediction until the internet access is fully checked<br>
     * Once fully checked, the result will be
     * <code>ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI</code>,
     * <code>ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE</code> or
     * <code>ConnectionResult.RESULT_INTERNET_UNAVAILABLE</code>
     *
     * @param state
     *            internet availability & connection type state
     */
    void onConnectionChanged(ConnectionResult state);
}
