/*
 * Handles the positive button of the content-type mismatch dialog. When the update is for this
 * device it opens the app's store page, and in both cases it then cancels the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;


/**
 * Listener to use when user clicks on the Update button on the "content type mismatch" dialog.
 *
 */
class ContentTypeUpdateListener implements DialogInterface.OnClickListener {
    final ContentTypeMismatchDialog dialog;
    final boolean thisDevice;
    final Activity activity;

    ContentTypeUpdateListener(ContentTypeMismatchDialog dialog,
                              boolean thisDevice, Activity activity) {
        this.dialog = dialog;
        this.thisDevice = thisDevice;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (thisDevice) {
            String uriString = CustomizationManager.shouldUseBaiduStore(activity.getApplicationContext()) ? "https://mobile.baidu.com/item?type=soft&docid=11637881" : ("market://details?id=" + this.dialog.getActivity().getPackageName());

            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            // The intent is started through the fragment. getActivity() on the line above must
            // already be non-null when the click arrives.
            this.dialog.startActivity(goToMarket);
        }
        // Cancel runs in both branches, so for the other device the OK button only closes the
        // dialog.
        dialog.cancel();
    }
}
