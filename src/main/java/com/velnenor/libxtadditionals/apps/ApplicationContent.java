/*
 * Queues package names in a static list and turns them, once, into a sorted list of Application
 * objects. insertImportedApplicationPackage appends names and creates the list on first use.
 * getImportedApplications builds one Application per queued name, skips names whose lookup fails,
 * then empties the queue. A second call with no inserts in between therefore returns an empty
 * list.
 */
package com.velnenor.libxtadditionals.apps;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velnenor.libxtadditionals.LibLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationContent {
    /**
     * Holds String package names in insertion order, duplicates included; stays null until the
     * first insert.
     */
    private static List sImportedApplicationsPackages;

    public static void insertImportedApplicationPackage(String packageName) {
        if (sImportedApplicationsPackages == null) {
            sImportedApplicationsPackages = new ArrayList();
        }
        LibLog.d("inserted application package " + packageName);
        sImportedApplicationsPackages.add(packageName);
    }

    public static List getImportedApplications(Context context) {
        List list = new ArrayList();
        if (sImportedApplicationsPackages != null) {
            for (Object item : sImportedApplicationsPackages) {
                String packageName = (String) item;
                Application application;
                try {
                    // Throws NameNotFoundException when the package cannot be resolved; that name
                    // is logged and skipped, but it is still dropped with the rest of the queue
                    // below.
                    application = new Application(context, packageName);
                    list.add(application);
                } catch (PackageManager.NameNotFoundException e) {
                    LibLog.e((new StringBuilder()).append("Error when creating Application class with package name ").append(packageName).toString());
                }
            }

            // Replacing the list consumes every queued name, so each name is turned into an
            // Application by one call only.
            sImportedApplicationsPackages = new ArrayList();
            // Collections.sort on this raw list requires Application to implement Comparable;
            // otherwise it throws ClassCastException.
            Collections.sort(list);
        }
        return list;
    }

}
