/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.AnalyticsReceiver (not served
 * on Maven Central). It takes the dispatch broadcast and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AnalyticsReceiver", "dispatch request ignored: " + intent.getAction());
    }
}
