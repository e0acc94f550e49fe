/*
 * Opens this app's store page from the version-conflict dialog, then calls the dialog's optional
 * storeCallback with the same dialog and button index.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;


class GoToStoreListener implements DialogInterface.OnClickListener {
    final VersionConflictDialog dialog;
    final Activity activity;

    GoToStoreListener(VersionConflictDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String uriString = CustomizationManager.shouldUseBaiduStore(activity.getApplicationContext()) ?
            "https://mobile.baidu.com/item?type=soft&docid=11637881"
            : ("market://details?id=" + this.dialog.getActivity().getPackageName());

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        this.dialog.startActivity(goToMarket);

        // storeCallback may be null and is skipped in that case. When set, it runs only after the
        // store intent has been started.
        if (this.dialog.storeCallback != null) {
            this.dialog.storeCallback.onClick(dialog, which);
        }
    }
}
