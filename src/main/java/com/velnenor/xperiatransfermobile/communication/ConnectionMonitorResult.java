/*
 * Lists the results a connection monitor passes to ConnectionMonitorListener, which may receive
 * several of them in turn.
 */
package com.velnenor.xperiatransfermobile.communication;

/**
 * ConnectionMonitorResult produced from the ConnectionMonitor.
 */
public enum ConnectionMonitorResult {
    RESULT_NONE,
    RESULT_INTERNET_UNAVAILABLE,
    PRE_RESULT_INTERNET_AVAILABLE_VIA_WIFI,
    PRE_RESULT_INTERNET_AVAILABLE_VIA_MOBILE,
    RESULT_INTERNET_AVAILABLE_VIA_WIFI,
    RESULT_INTERNET_AVAILABLE_VIA_MOBILE
}
