/*
 * Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.Container (not served on
 * Maven Central). Holds no values: every number reads as 0.
 */
package com.google.android.gms.tagmanager;

public class Container {
    public long getLong(String key) {
        return 0;
    }
}
