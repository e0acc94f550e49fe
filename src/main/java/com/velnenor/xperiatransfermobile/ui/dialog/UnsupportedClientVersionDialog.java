/*
 * Reuses the version-conflict dialog's buttons and back-key handling but swaps in an
 * unsupported-client title and a body formatted with the app name. The parent's builder calls
 * populateText after inflating content, so this text replaces the parent's.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.Context;

import com.velnenor.xperiatransfermobile.R;

public class UnsupportedClientVersionDialog extends VersionConflictDialog {
    @Override
    protected void populateText(Context context){
        setTitleRes(R.string.error_title_cloud_unsupported_client_version);
        String appName = context.getString(R.string.app_name);
        setText(String.format(context.getString(R.string.error_body_cloud_unsupported_client_version),appName));
    }
}
