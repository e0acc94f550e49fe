/*
 * Stand-in for the Fabric SDK's io.fabric.sdk.android.Fabric (not served on Maven Central).
 * with() starts each kit once; nothing leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Class<?>> started = new ArrayList<>();

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (!started.contains(kit.getClass())) {
                started.add(kit.getClass());
                kit.onStart(context);
            }
        }
    }

    public static synchronized boolean isStarted(Class<? extends Kit> kitClass) {
        return started.contains(kitClass);
    }
}
