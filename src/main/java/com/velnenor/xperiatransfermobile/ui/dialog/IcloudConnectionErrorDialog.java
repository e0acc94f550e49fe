/*
 * Connection error dialog whose title and text come from fixed resources. The caller's OK listener
 * decides what the tap does, and configure returns the dialog for chaining.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class IcloudConnectionErrorDialog
        extends DialogBase {

    public IcloudConnectionErrorDialog configure(Activity activity, android.content.DialogInterface.OnClickListener okListener) {
        inflateContent(activity);
        setTitleRes(R.string.xt_connection_error_alert_title);
        setTextRes(R.string.error_no_icloud_connection);
        setPositiveButton(R.string.ok_button, okListener);
        return this;
    }
}
