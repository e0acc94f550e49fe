/*
 * Keeps one shared battery watcher that turns ACTION_BATTERY_CHANGED broadcasts into start, stop
 * and release callbacks on NetworkCallbacks listeners. It registers itself for the broadcast when
 * the first listener is added and unregisters when the last one is removed. Each broadcast is
 * reduced by computeLevel to one of three levels. Listeners are called only when that level
 * differs from the stored one.
 */
package com.velnenor.xperiatransfermobile.receivers;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class monitors the battery and notifies NetworkCallbacks based on the battery level.
 */
public class BatteryLevelMonitor extends BroadcastReceiver {

    /**
     * The singleton is created lazily, so every caller of getInstance shares this object and its
     * listener set.
     */
    private static BatteryLevelMonitor instance;
    private Context appContext;
    /**
     * This is the last computed level; a callback fires only when a broadcast moves it to a
     * different value.
     */
    private BatteryLevel level;
    /**
     * Duplicate adds are ignored, and notifyListeners iterates over a snapshot, so a callback may
     * add or remove listeners while it runs.
     */
    private CopyOnWriteArraySet<NetworkCallbacks> listeners;

    /**
     * Battery fraction at or below which, when not charging, NetworkCallbacks
     * get onRelease().
     */
    public static double alertThreshold = 0.10;
    /**
     * Battery fraction at or below which, when not charging, NetworkCallbacks
     * get onStop() until alertThreshold is reached.
     */
    public static double lowThreshold = 0.24;

    enum BatteryLevel {
        LEVEL_OK,
        LEVEL_ALERT,
        LEVEL_LOW;
    }

    private static final IntentFilter batteryFilter =
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    public static BatteryLevelMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryLevelMonitor(context);
        }
        return instance;
    }

    private BatteryLevelMonitor(Context context) {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold on to the caller's context.
        appContext = context.getApplicationContext();
        level = BatteryLevel.LEVEL_OK;
        listeners = new CopyOnWriteArraySet<>();
    }

    public void addListener(NetworkCallbacks listener) {
        // Registration happens only on the change from zero to one listener.
        // ACTION_BATTERY_CHANGED is sticky, so the current battery intent reaches onReceive right
        // after registering. A new first listener is therefore told at once if the battery is
        // already at the ALERT or LOW level. Nothing is sent at OK, because level starts at
        // LEVEL_OK.
        if (listeners.add(listener) && listeners.size() == 1) {
            appContext.registerReceiver(this, batteryFilter);
        }
    }

    public void removeListener(NetworkCallbacks listener) {
        // When the last listener leaves, level is reset to LEVEL_OK so the next registration
        // compares against a known baseline. A failed unregister is only logged.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            level = BatteryLevel.LEVEL_OK;
            try {
                appContext.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                TransferLogger.error("Trying to unregister already unregistered "
                        + "BatteryLevelListener");
            }
        }
    }

    /**
     * Unlike removeListener, this neither unregisters the receiver nor resets level.
     */
    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryLevel newLevel = computeLevel(intent);
        // An unchanged level returns early, so each listener gets one callback per transition
        // rather than one per broadcast.
        if (level == newLevel) {
            return;
        }
        level = newLevel;
        getInstance(context).notifyListeners();
    }

    /**
     * Computes, based on the Battery Intent,
     * which BatteryLevel value correctly describes the current state
     * @param intent sticky broadcast of Intent.ACTION_BATTERY_CHANGED
     * @return the current BatteryLevel
     */
    private BatteryLevel computeLevel(Intent intent) {
        boolean plugged = DeviceManager.isBatteryCharging(intent);
        double level = getBatteryFraction(intent);
        // Trace, when not charging: 20/100 = 0.20 is not above 0.24 but is above 0.10, giving
        // LEVEL_ALERT and onStop. 10/100 = 0.10 is not above 0.10, giving LEVEL_LOW and onRelease.
        // While charging, the result is always LEVEL_OK.
        if (plugged || level > lowThreshold) {
            return BatteryLevel.LEVEL_OK;
        } else if (level > alertThreshold && level <= lowThreshold) {
            return BatteryLevel.LEVEL_ALERT;
        } else {
            return BatteryLevel.LEVEL_LOW;
        }
    }

    /**
     * Notify all registered NetworkCallbacks,
     * throwing a callback corresponding with the current BatteryLevel
     */
    private void notifyListeners() {
        for (NetworkCallbacks listener : listeners) {
            switch (level) {
                case LEVEL_OK:
                    listener.onStart();
                    break;
                case LEVEL_ALERT:
                    listener.onStop();
                    break;
                case LEVEL_LOW:
                    listener.onRelease();
                    break;
                default:
                    break;
            }
        }
    }

    private double getBatteryFraction(Intent intent) {
        if (intent == null) {
            return 1.0;
        }
        int levelIntExtra = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scaleIntExtra = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A null intent counts as full, and 1.0 gives LEVEL_OK. If both extras are missing, -1/-1
        // also gives 1.0. The float quotient is widened to double on return.
        return (float)levelIntExtra / (float)scaleIntExtra;
    }
}
