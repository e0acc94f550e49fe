/*
 * Keeps the update dialog's buttons and back handling but always shows the cloud version message,
 * with the app name formatted into the body.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.Context;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog to inform user that application need to be updated
 */
public class UpdateAppForCloudDialog extends UpdateAppDialog {

    protected void initText(Context context) {
        final int titleResId = R.string.error_title_cloud_unsupported_client_version;
        final int bodyResId = R.string.error_body_cloud_unsupported_client_version;
        final String appName = context.getString(R.string.app_name);

        setTitle(titleResId);
        String bodyRawText = context.getString(bodyResId);
        // The body is a format string, e.g. "Update %s" with app name "Transfer" gives "Update
        // Transfer"; a body that needs more arguments makes String.format throw.
        setText(String.format(bodyRawText, appName));
    }
}
