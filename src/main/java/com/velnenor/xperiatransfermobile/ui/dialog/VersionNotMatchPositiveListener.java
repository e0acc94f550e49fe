/*
 * Positive button of the version mismatch dialog: when an update is needed it first opens a store
 * page, then it cancels the dialog in every case.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;

class VersionNotMatchPositiveListener implements DialogInterface.OnClickListener {

    final VersionNotMatchDialog dialog;

    final boolean needUpdate;

    final Activity activity;

    VersionNotMatchPositiveListener(VersionNotMatchDialog dialog, boolean needUpdate,
            Activity activity) {
        this.dialog = dialog;
        this.needUpdate = needUpdate;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, int which) {
        if (needUpdate) {
            final String uri;
            boolean shouldUseBaiduStore = CustomizationManager.shouldUseBaiduStore(activity
                    .getApplicationContext());
            if (shouldUseBaiduStore) {
                uri = "https://mobile.baidu.com/item?type=soft&docid=11637881";
            } else {
                final String packageName = dialog.getActivity().getPackageName();
                uri = "market://details?id=" + packageName;
            }
            dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        // Runs on both paths, so the OK case and the update case both end by cancelling the
        // dialog.
        dialogInterface.cancel();
    }
}
