/*
 * Stand-in for the Fabric SDK's io.fabric.sdk.android.Kit (not served on Maven Central).
 * A kit that Fabric.with starts once.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
