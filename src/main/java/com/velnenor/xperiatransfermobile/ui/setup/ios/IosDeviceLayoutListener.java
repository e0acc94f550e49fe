/*
 * One-shot layout listener that, after a layout pass, gives the cable and cloud option views
 * matching heights and then unregisters itself.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.ViewTreeObserver;

import com.velnenor.xperiatransfermobile.R;

class IosDeviceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final IOSSelectSourceActivity activity;

    IosDeviceLayoutListener(IOSSelectSourceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        ViewTreeObserver viewTreeObserver = activity.findViewById(R.id.device_mode_ios).getViewTreeObserver();
        // Removing a listener from an observer that is no longer alive throws, so both the height
        // sync and the removal run only while it is alive.
        if (viewTreeObserver.isAlive()) {
            activity.syncOptionHeights(R.id.device_mode_ios, R.id.device_mode_cloud);
            activity.removeLayoutListener(viewTreeObserver, this);
        }
    }
}
