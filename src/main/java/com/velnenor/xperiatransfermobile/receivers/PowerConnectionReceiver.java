package com.velnenor.xperiatransfermobile.receivers;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;


/**
 * A simple class to monitor the power connection state
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
    /**
     * One listener at a time. Non-null means the receiver is registered.
     */
    private PowerStateListener listener = null;
    private IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            notifyListener(intent);
        }
    }

    /**
     * Start listening for power state changes and register PowerStateListener
     * @param context Activity context
     * @param listener Listener for power state
     */
    public void startListening(Context context, PowerStateListener listener) {
        this.context = context;
        Intent batteryStatus = null;
        // Registers only when no listener is set. A second call swaps the listener without
        // re-registering and without an immediate callback.
        if (this.listener == null) {
            // The returned sticky ACTION_BATTERY_CHANGED intent gives the current power state
            // right away.
            batteryStatus = this.context.registerReceiver(this, batteryFilter);
        }
        this.listener = listener;
        if (batteryStatus != null) {
            boolean isCharging = DeviceManager.isBatteryCharging(batteryStatus);
            boolean isBatteryOverLowThreshold = isBatteryAboveLowThreshold(batteryStatus);
            listener.onPowerStateChanged(isCharging, isBatteryOverLowThreshold);
        }
    }

    /**
     * Stop listening for power state changes and drop the registered listener
     * @param listener Listener for power state
     */
    public void stopListening(PowerStateListener listener) {
        // The argument is not checked; any call clears the current listener. Unregistering uses
        // the context from startListening.
        if (this.listener != null) {
            this.listener = null;
            this.context.unregisterReceiver(this);
        }
    }

    private void notifyListener(Intent intent) {
        boolean isCharging = DeviceManager.isBatteryCharging(intent);
        boolean isBatteryOverLowThreshold = isBatteryAboveLowThreshold(intent);
        listener.onPowerStateChanged(isCharging, isBatteryOverLowThreshold);
    }

    /**
     * Check if level is above minimum transfer level
     * @param intent battery status broadcast
     * @return true if battery fraction is acceptable, false if under the minimum level
     */
    private boolean isBatteryAboveLowThreshold(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryFraction = (float)level / (float)scale;
        // Inclusive: 25/100 gives true, 24/100 gives false. Missing extras give -1 / -1 = 1.0,
        // which counts as above.
        return (batteryFraction >= 0.25);
    }

    /**
     * Interface for handling power state events
     */
    public interface PowerStateListener {
        void onPowerStateChanged(boolean isConnectedToACPower, boolean isBatteryOverLowThreshold);
    }
}
