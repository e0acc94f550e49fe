/*
 * Wraps the caller's click listener for the traffic-cost allow button. It stores true through
 * AppPreferences.setCtaDataDisclaimer, then forwards the same dialog and button index to the
 * wrapped listener.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.util.AppPreferences;

class AllowTrafficListener implements DialogInterface.OnClickListener {
    final TrafficCostDialog dialog;
    final Activity activity;
    final DialogInterface.OnClickListener wrappedListener;

    AllowTrafficListener(TrafficCostDialog dialog, Activity activity,
        DialogInterface.OnClickListener wrappedListener) {
        this.dialog = dialog;
        this.activity = activity;
        this.wrappedListener = wrappedListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The choice is saved before forwarding, so it is already stored when the wrapped listener
        // runs. wrappedListener must be non-null.
        AppPreferences.setCtaDataDisclaimer(activity, true);
        this.wrappedListener.onClick(dialog, which);
    }
}
