/*
 * Holds one installed package's label, icon and package name, all read from the PackageManager
 * when constructed, and sorts instances by label.
 */
package com.velnenor.libxtadditionals.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class Application implements Comparable<Application> {
    private String mName;

    private Drawable mIcon;

    private String mPackageName;

    /**
     * Throws NameNotFoundException when no package with this name is installed; flag 0 asks for no
     * extra metadata.
     */
    public Application(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
        mIcon = pm.getApplicationIcon(ai);
        mName = pm.getApplicationLabel(ai).toString();
        mPackageName = packageName;
    }

    public String getName() {
        return mName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * String.compareTo is case-sensitive, so a label "Zebra" sorts before "apple".
     */
    @Override
    public int compareTo(Application another) {
        // Orders applications by their label
        return mName.compareTo(another.getName());
    }
}
