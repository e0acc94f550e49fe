package com.velnenor.libxtadditionals.reflection;

import android.net.wifi.p2p.WifiP2pGroup;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Helper class to access WifiP2pGroup stuff.
 */
public class WifiP2pGroupHelper extends ReflectionHelper {

    private static final String GET_NETWORK_ID = "getNetworkId";

    /**
     * Prevent instantiation
     */
    private WifiP2pGroupHelper() {
        // nothing to do
    }

    /**
     * See {@link android.net.wifi.p2p.WifiP2pGroup#getNetworkId()}
     *
     * @param wifiP2pGroup The wifi p2p group.
     * @return Network id.
     */
    public static int getNetworkId(WifiP2pGroup wifiP2pGroup) {
        try {
            // getNetworkId takes no arguments, so no parameter types are given.
            Method m =  getMethod(WifiP2pGroup.class, GET_NETWORK_ID);
            // The boxed result is unboxed to int. A null result would throw NullPointerException
            // here.
            return (int) invokeMethod(m, wifiP2pGroup);

        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + GET_NETWORK_ID, e);
            throw e;
        }
    }

}
