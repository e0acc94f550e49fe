/*
 * Launches an external activity that detects a USB host, passing a wait time of 60 and whether to
 * show a waiting dialog; constructing the object starts the launch at once. Both launch and
 * isAvailable first resolve that exact component, so on devices without it nothing starts.
 */
package com.velnenor.xperiatransfermobile.communication.socket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class UsbHostDetector {

    private Activity activity;

    private boolean showWaitingDialog = false;

    public UsbHostDetector(Activity activity, boolean showWaitingDialog) {
        this.activity = activity;
        this.showWaitingDialog = showWaitingDialog;
        launch();
    }

    public static boolean isAvailable(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.sonyericsson.usbux", "com.sonyericsson.usbux.dialogs.UsbHostDetectActivity");
        // MATCH_DEFAULT_ONLY restricts the lookup to activities that accept the default category.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (resolveInfo != null);
    }

    private void launch() {
        Intent intent = buildIntent();
        if(intent != null) {
            activity.startActivity(intent);
        }
    }

    private Intent buildIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.sonyericsson.usbux",
                "com.sonyericsson.usbux.dialogs.UsbHostDetectActivity");
        intent.putExtra("com.sonyericsson.usbux.extra.WAIT_TIME", 60);
        intent.putExtra("com.sonyericsson.usbux.extra.SHOW_WAITING_DIALOG", showWaitingDialog);
        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null result means the component is absent, and launch then skips startActivity instead
        // of failing.
        return (resolveInfo == null ? null : intent);
    }
}
