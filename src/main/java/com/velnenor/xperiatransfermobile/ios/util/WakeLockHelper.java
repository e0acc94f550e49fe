/*
 * Holds one process-wide partial wake lock while a service works, plus a Wi-Fi lock when the sync
 * manager reports a Wi-Fi device. The static field makes both calls idempotent: repeated acquires
 * keep a single lock, and release acts only while a lock is held.
 */
package com.velnenor.xperiatransfermobile.ios.util;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

public class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock; // NOSONAR

    public static void acquireWakeLock(final Service service) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager)service.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running even while the screen may turn off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XTM_iOS");
            wakeLock.acquire();
            TransferLogger.verbose();

            if (IosSyncManager.getInstance().isWifiDevice()) {
                // We also need to make sure the WIFI network is not switched off during transfer
                TransferLogger.verbose("acquireWifiLock");
                ((TransferApplication)service.getApplication()).acquireWifiLock();
            }
        }
    }

    public static void releaseWakeLock(final Service service) {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field lets the next acquire create a fresh lock.
            wakeLock = null;
            TransferLogger.verbose();

            if (IosSyncManager.getInstance().isWifiDevice()) {
                TransferLogger.verbose("releaseWifiLock");
                ((TransferApplication)service.getApplication()).releaseWifiLock();
            }
        }
    }

}
