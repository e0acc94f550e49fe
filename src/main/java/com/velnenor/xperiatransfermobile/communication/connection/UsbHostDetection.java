/*
 * Starts an external USB host-detection activity, if the device has one, as soon as the object is
 * constructed. isUsbHostDetectionNeeded only checks whether that activity resolves. The
 * constructor builds an explicit Intent carrying a wait time and a show-dialog flag and starts it
 * from the given Activity. It does nothing when the Intent does not resolve.
 */
package com.velnenor.xperiatransfermobile.communication.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Handle the process of hostdetection.
 */
public class UsbHostDetection {

    private Activity mActivity;
    private boolean mShowDialog;

    /**
     * Constructor for hostdetect.
     *
     * @param activity Activity to use.
     * @param showDialog boolean indicating if dialog should be active.
     */
    public UsbHostDetection(Activity activity, boolean showDialog) {
        mActivity = activity;
        mShowDialog = showDialog;
        // Construction itself launches the activity, so the object should be created only from a
        // live Activity.
        enableUsbHostDetect();
    }

    /**
     * Boolean for whether hostdetection is needed.
     *
     * @param context Context to use.
     * @return boolean indicating if hostdetection is needed.
     */
    public static boolean isUsbHostDetectionNeeded(Context context) {
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, CLASS_NAME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // resolveActivity with MATCH_DEFAULT_ONLY returns null when no matching activity is
        // installed, so true means the detection activity exists.
        return resolveInfo != null ? true : false;
    }

    private static final String PACKAGE_NAME = "com.sonyericsson.usbux";

    private static final String CLASS_NAME = "com.sonyericsson.usbux.dialogs.UsbHostDetectActivity";

    private static final String EXTRA_WAIT_TIMEOUT = "com.sonyericsson.usbux.extra.WAIT_TIME";

    private static final int EXTRA_WAIT_TIMEOUT_VALUE = 60;

    private static final String EXTRA_SHOW_WAITING_DIALOG = "com.sonyericsson.usbux.extra"
            + ".SHOW_WAITING_DIALOG";

    private void enableUsbHostDetect() {
        Intent intent = createUsbHostDetectIntent();
        if (intent != null) {
            mActivity.startActivity(intent);
        }
    }

    private Intent createUsbHostDetectIntent() {
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, CLASS_NAME);
        intent.putExtra(EXTRA_WAIT_TIMEOUT, EXTRA_WAIT_TIMEOUT_VALUE);
        // The flag comes straight from the constructor argument.
        intent.putExtra(EXTRA_SHOW_WAITING_DIALOG, mShowDialog);
        ResolveInfo resolveInfo = mActivity.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Resolution is checked first so that startActivity is never called for a missing
        // activity, which would throw ActivityNotFoundException.
        if (resolveInfo == null) {
            return null;
        } else {
            return intent;
        }
    }
}
