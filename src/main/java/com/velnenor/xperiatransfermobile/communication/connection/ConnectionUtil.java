package com.velnenor.xperiatransfermobile.communication.connection;

import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * Utility class for common methods and fields used for connection features.
 */
public class ConnectionUtil {

    /**
     * The default Pin-code range, where "0000" is 0 & "9999" is 9999.
     */
    private static final int PIN_UPPER_BOUND = 10000;

    /**
     * The stored address of the host.
     */
    private static InetAddress mHostInetAddress;

    /**
     * Get the InetAddess.
     *
     * @return InetAddess of connected peer;
     */
    public static InetAddress getHostAddress() {
        // Process-wide static value; it stays null until setHostAddress is called.
        return mHostInetAddress;
    }

    /**
     * Set the host address.
     *
     * @param address the host address.
     */
    public static void setHostAddress(InetAddress address) {
        ConnectionUtil.mHostInetAddress = address;
    }

    /**
     * Generate a random Pin-code for connection.
     *
     * @return a random Pin-code in String format.
     */
    public static String generatePIN() {
        SecureRandom rand = new SecureRandom();
        // nextInt gives 0 to 9999, padded to four digits, so 42 becomes "0042".
        return String.format("%04d", rand.nextInt(PIN_UPPER_BOUND));
    }

    /**
     * Create the WifiDirect name from a prefix and the wifi direct index.
     * @param wifiDirectIndex the wifi direct index.
     * @return the tentative wifi direct name.
     */
    public static String buildWifiDirectName(String wifiDirectIndex) {
        // The result matches getWifiDirectNameRegExp only when the index is exactly four digits,
        // for example "0123" gives "SonyXperia0123".
        return "SonyXperia" + wifiDirectIndex;
    }

    /**
     * Returns the regexp to match a valid WifiDirect name.
     * @return a regexp to match a WifiDirect name.
     */
    public static String getWifiDirectNameRegExp() {
        // A full match needs exactly four digits after the prefix.
        return "SonyXperia[0-9]{4}";
    }
}
