package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.Analytics;

public class NoInternetConnectionDialogFragment extends SonyDialogBase {

    /**
     * To build NoInternetConnectionDialogFragment.
     *
     * @param activity The activity associated with the dialog.
     * @param retryListener The listener for the retry button.
     * @param continueListener The listener for the skip button.
     * @return The built NoInternetConnectionDialogFragment.
     */
    public NoInternetConnectionDialogFragment build(
            Activity activity,
            DialogInterface.OnClickListener retryListener,
            DialogInterface.OnClickListener continueListener) {

        // The event is sent each time build() runs, whether or not the dialog is then shown.
        Analytics.getInstance().sendEvent("iOS: apps matching", "status", "no internet");
        initView(activity);
        setTitle(R.string.error_no_internet);
        setText(R.string.error_no_internet_no_apps_matching);

        // Not cancelable, so the user has to pick retry or skip.
        setCancelable(false);
        setPositiveButton(R.string.error_btn_retry, retryListener);
        setNegativeButton(R.string.error_btn_skip, continueListener);

        return this;
    }
}
