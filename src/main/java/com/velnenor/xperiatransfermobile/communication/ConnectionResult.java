package com.velnenor.xperiatransfermobile.communication;

/**
 * Define an internet connection state (result)
 * and the type of connection: MOBILE or WIFI
 *
 */
public enum ConnectionResult {

    /**
     * indicates no internet detection started yet
     */
    RESULT_NONE,
    /**
     * indicates no internet connection
     */
    RESULT_INTERNET_UNAVAILABLE,
    /**
     * indicates WiFi is connected, internet access not checked yet (only interim state)
     */
    PRE_RESULT_INTERNET_AVAILABLE_VIA_WIFI,
    /**
     * indicates mobile data is connected, internet access not checked yet (only interim state)
     */
    PRE_RESULT_INTERNET_AVAILABLE_VIA_MOBILE,
    /**
     * indicates the internet is reachable via WiFi
     */
    RESULT_INTERNET_AVAILABLE_VIA_WIFI,
    /**
     * indicates the internet is reachable via mobile data
     */
    RESULT_INTERNET_AVAILABLE_VIA_MOBILE,
}
