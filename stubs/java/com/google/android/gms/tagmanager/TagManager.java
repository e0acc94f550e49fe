/*
 * Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.TagManager (not served on
 * Maven Central). Only keeps the verbose logging switch.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {
    private static TagManager instance;
    private boolean verbose;

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verbose = enabled;
    }
}
