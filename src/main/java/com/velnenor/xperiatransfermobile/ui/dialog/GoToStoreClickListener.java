/*
 * Handles the update dialog's positive button by opening a store page for the app, then passing
 * the same click on to the dialog's OK listener if one was given. The store is chosen again on
 * every click from the application context, not fixed when the dialog was built.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;

class GoToStoreClickListener implements DialogInterface.OnClickListener {

    final UpdateAppDialog dialog;

    final Activity activity;

    GoToStoreClickListener(UpdateAppDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        String uri;
        boolean baiduStore = CustomizationManager.shouldUseBaiduStore(activity
                .getApplicationContext());
        if (baiduStore) {
            uri = "https://mobile.baidu.com/item?type=soft&docid=11637881";
        } else {
            final String packageName = dialog.getActivity().getPackageName();
            uri = "market://details?id=" + packageName;
        }
        // The store intent starts before the OK listener runs, so that listener sees the store
        // already launched; a null listener just skips forwarding.
        dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        if (dialog.mOkClickListener != null) {
            dialog.mOkClickListener.onClick(dialogInterface, which);
        }
    }
}
