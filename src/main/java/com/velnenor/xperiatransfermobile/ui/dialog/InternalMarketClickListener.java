/*
 * Tries to launch a fixed internal market package. With no launch intent, it shows a plain alert
 * whose OK button dismisses the owning fragment and finishes the activity. Otherwise it finishes
 * the activity and starts the market from the fragment.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velnenor.xperiatransfermobile.R;

/**
 * Opens the internal market, or tells the user that it is not installed.
 */
class InternalMarketClickListener implements DialogInterface.OnClickListener {
    final DialogFragment dialog;
    final Activity activity;

    InternalMarketClickListener(DialogFragment dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String packageName = "com.velnenor.internalmarket";
        PackageManager pm = activity.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity, and that selects the alert branch.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            // Not installed
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.alert_internal_market_not_installed_title);
            builder.setMessage(R.string.alert_internal_market_not_installed_description)
                   .setPositiveButton(android.R.string.ok,
                       new InternalMarketNotInstalledListener(this));
            builder.show();

        } else {
            activity.finish();
            this.dialog.startActivity(launchIntent);
        }
    }
}
