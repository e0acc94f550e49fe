/*
 * Stand-in for the Crashlytics kit com.crashlytics.android.Crashlytics (not served on Maven Central).
 * Keeps its log lines and keys in memory and writes an uncaught crash to logcat before handing it
 * to the handler that was installed before it; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final List<String> logLines = new ArrayList<>();
    private static final Map<String, String> keys = new LinkedHashMap<>();

    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, "Crash in " + t.getName() + " keys=" + keys + " log=" + logLines, e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    private static void checkStarted() {
        if (!Fabric.isStarted(Crashlytics.class)) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context)");
        }
    }

    public static synchronized void log(String message) {
        checkStarted();
        logLines.add(message);
    }

    public static synchronized void setString(String key, String value) {
        checkStarted();
        keys.put(key, value);
    }
}
