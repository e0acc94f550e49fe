package com.velnenor.xperiatransfermobile.ios.util;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * This class is used to manage a partial wake lock that keeps the CPU running.
 */
public class WakeLockUtil {
    /**
     * Shared by every caller. Non-null means the lock is currently held.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Acquires a wake lock if it's not already locked.
     *
     * @param service The service that acquires the wake lock.
     */
    public static void acquireWakeLock(Service service) {
        // A second acquire does nothing, so a single release always frees the lock.
        if (mWakeLock == null) {
            PowerManager powerManager = ((PowerManager) service.getSystemService(Context.POWER_SERVICE));
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XTM_iOS");
            mWakeLock.acquire();
            TransferLog.v();
            // The Wi-Fi lock follows lastDeviceWasWifi() as read at each call. Release does not
            // remember whether acquire took it.
            if (CommandCenter.getInstance().lastDeviceWasWifi()) {
                TransferLog.v("acquireWifiLock");
                TransferApplication application = (TransferApplication) service.getApplication();
                application.acquireWifiLock();
            }
        }
    }

    /**
     * Release the wake lock.
     *
     * @param service The service that has acquired the wake lock and in which service we are currently executing
     *            in.
     */
    public static void releaseWakeLock(Service service) {
        if (mWakeLock != null) {
            mWakeLock.release();
            // Clearing the field lets the next acquire create and hold a new lock.
            mWakeLock = null;
            TransferLog.v();
            if (CommandCenter.getInstance().lastDeviceWasWifi()) {
                TransferLog.v("releaseWifiLock");
                TransferApplication application = (TransferApplication) service.getApplication();
                application.releaseWifiLock();
            }
        }
    }
}
