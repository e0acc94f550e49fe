/*
 * Stand-in for the maker's analytics library com.velnenor.analytics.AnalyticsConsent (not
 * published). No consent is ever given: the user is never opted in.
 */
package com.velnenor.analytics;

import android.content.Context;

public class AnalyticsConsent {
    public static boolean isOptedIn(Context context) {
        return false;
    }
}
