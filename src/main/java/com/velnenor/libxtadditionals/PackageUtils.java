/*
 * Lists the package names of every app the package manager reports as installed. The single static
 * call needs only a Context, and the class cannot be instantiated.
 */
package com.velnenor.libxtadditionals;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Package queries.
 */
public class PackageUtils {

    private PackageUtils() {
    }

    /**
     * Names of all packages installed on the device.
     */
    public static List<String> getInstalledPackages(Context context) {
        List<String> names = new ArrayList<String>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }
}
