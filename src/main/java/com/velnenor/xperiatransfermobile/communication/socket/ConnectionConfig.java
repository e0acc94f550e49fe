/*
 * Static settings shared by the Wi-Fi and socket code: the group owner address, plus the PIN and
 * device-name rules that pair two devices.
 */
package com.velnenor.xperiatransfermobile.communication.socket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

public class ConnectionConfig {
    private static InetAddress sGroupOwnerAddress;

    public static InetAddress getGroupOwnerAddress() {
        // Before Wi-Fi Direct has answered, the setting xt.group_owner_address names the peer,
        // so two copies of the app can meet on one machine.
        String setting = System.getProperty("xt.group_owner_address");
        // The property is used only while nothing is cached; a failed lookup returns null without
        // caching and is retried on the next call.
        if (sGroupOwnerAddress == null && setting != null) {
            try {
                sGroupOwnerAddress = InetAddress.getByName(setting);
            } catch (UnknownHostException e) {
                return null;
            }
        }
        return sGroupOwnerAddress;
    }

    public static void setGroupOwnerAddress(InetAddress address) {
        sGroupOwnerAddress = address;
    }

    public static String generatePin() {
        final int max = 10000;
        // nextInt gives 0 to 9999 and %04d pads it, so 42 becomes 0042: always four digits.
        return String.format("%04d", new SecureRandom().nextInt(max));
    }

    public static String prefixedName(String deviceName) {
        return "SonyXperia" + deviceName;
    }

    public static String deviceNamePattern() {
        return "SonyXperia[0-9]{4}";
    }
}
