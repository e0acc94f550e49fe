/*
 * Opens the app's store listing when the rate dialog's positive button is pressed, then dismisses
 * the dialog that was clicked.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;

/**
 * Opens the app's store page, as GoToStoreListener does, and closes the dialog.
 */
class RateAppPositiveListener implements DialogInterface.OnClickListener {
    final RateAppDialog dialog;
    final Activity activity;

    RateAppPositiveListener(RateAppDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The customization check picks between a fixed web page of another store and a market
        // details URI built from this app's package name.
        String uriString = CustomizationManager.shouldUseBaiduStore(activity.getApplicationContext()) ?
                "https://mobile.baidu.com/item?type=soft&docid=11637881"
                : ("market://details?id=" + activity.getPackageName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
        // This is the DialogInterface passed to onClick, which shadows the dialog field of the
        // same name.
        dialog.dismiss();
    }
}
