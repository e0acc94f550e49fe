package com.velnenor.libxtadditionals.reflection;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Helper class to access WifiP2pManager stuff.
 */
public class WifiP2pManagerHelper extends ReflectionHelper {

    private static final String DELETE_PERSISTENT_GROUP = "deletePersistentGroup";
    private static final String SET_DEVICE_NAME = "setDeviceName";

    /**
     * Prevent instantiation
     */
    private WifiP2pManagerHelper() {
        // nothing to do
    }

    /**
     * See {@link android.net.wifi.p2p.WifiP2pManager#deletePersistentGroup(WifiP2pManager.Channel,
     * int, WifiP2pManager.ActionListener)}
     *
     * @param wifiP2pManager the wifi p2p manager.
     * @param channel the channel.
     * @param netId netId.
     * @param listener A callback listener to always trigger when there is a failure.
     */
    public static void deletePersistentGroup(WifiP2pManager wifiP2pManager, Channel channel,
            int netId, ActionListener listener) {
        try {
            // The parameter types must match the platform signature exactly, including the
            // primitive int for netId.
            Method m =  getMethod(WifiP2pManager.class, DELETE_PERSISTENT_GROUP,
                    new Class[]{Channel.class, int.class, ActionListener.class});

            // The outcome is reported through listener. This call only issues the request.
            invokeMethod(m, wifiP2pManager, channel, netId, listener);
        } catch (IllegalArgumentException e) {
            // Failures are logged under the method name and rethrown unchanged.
            LibLog.e("Error accessing method: " + DELETE_PERSISTENT_GROUP, e);
            throw e;
        }
    }

    /**
     * See
     * {@link android.net.wifi.p2p.WifiP2pManager#setDeviceName(WifiP2pManager.Channel, String,
     * WifiP2pManager.ActionListener)}
     *
     * @param wifiP2pManager the wifi p2p manager.
     * @param channel The channel.
     * @param deviceName The device name to set.
     * @param listener A callback listener to always trigger when there is a failure.
     */
    public static void setDeviceName(WifiP2pManager wifiP2pManager, Channel channel,
            String deviceName, ActionListener listener) {
        try {
            // Channel and ActionListener are WifiP2pManager's nested types, matching the signature
            // being looked up.
            Method m =  getMethod(WifiP2pManager.class, SET_DEVICE_NAME,
                    new Class[]{Channel.class, String.class, ActionListener.class});

            // deviceName is passed through unchecked, and the result is reported through listener.
            invokeMethod(m, wifiP2pManager, channel, deviceName, listener);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + SET_DEVICE_NAME, e);
            throw e;
        }
    }

}
