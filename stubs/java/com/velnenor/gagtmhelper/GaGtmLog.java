/*
 * Stand-in for the maker's analytics helper library com.velnenor.gagtmhelper.GaGtmLog (not
 * published). Only keeps the logging switch.
 */
package com.velnenor.gagtmhelper;

public class GaGtmLog {
    private static boolean enabled;

    public static void enable(boolean enable) {
        enabled = enable;
    }
}
