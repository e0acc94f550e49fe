/*
 * Tells the user there is no internet connection during iOS app matching, and logs an analytics
 * event every time it is configured. It cannot be cancelled, so the user must pick one of two
 * buttons: turn on Wi-Fi or continue without apps.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.Analytics;

/**
 * Notifies the user that there is no internet connection during the iOS apps matching step.
 */
public class NoInternetConnectionForAppMatchingDialogFragment extends SonyDialogBase
{
    public NoInternetConnectionForAppMatchingDialogFragment configureNoInternet(Activity activity,
            DialogInterface.OnClickListener onClickTurnOnWifi, DialogInterface.OnClickListener onClickSkipApps)
    {
        // The event is sent here, when the dialog is configured, not when it is shown.
        Analytics.getInstance().sendEvent("iOS: apps matching", "status", "no internet");

        initView(activity);
        setTitle(R.string.no_internet_connection_ios_dialog_title);
        setText(R.string.no_internet_connection_ios_dialog_body);
        this.setCancelable(false);
        setPositiveButton(R.string.no_internet_connection_ios_dialog_turn_on_wifi, onClickTurnOnWifi);
        setNegativeButton(R.string.no_internet_connection_ios_dialog_cont_without_apps, onClickSkipApps);
        return this;
    }
}
