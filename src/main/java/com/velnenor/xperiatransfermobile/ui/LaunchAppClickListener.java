/*
 * Launches a transferred app through its launcher intent when a row on the finish screen is
 * clicked.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.content.Intent;
import android.view.View;

import com.velnenor.libxtadditionals.apps.Application;

/**
 * Launches a transferred application.
 */
class LaunchAppClickListener implements View.OnClickListener {

    final FinishActivity activity;
    final Application application;

    LaunchAppClickListener(FinishActivity activity, Application application) {
        this.activity = activity;
        this.application = application;
    }

    @Override
    public void onClick(View v) {
        // The launch intent is looked up at click time; if the package has no launchable activity
        // or is gone, the click does nothing.
        Intent launchApp = activity.getPackageManager().getLaunchIntentForPackage(
                application.getPackageName());

        if (launchApp == null) {
            return;
        }
        activity.startActivity(launchApp);
    }
}
