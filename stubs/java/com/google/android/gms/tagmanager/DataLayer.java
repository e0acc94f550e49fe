/*
 * Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.DataLayer (not served on
 * Maven Central). mapOf builds a map from key/value pairs; nothing is recorded.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }
}
