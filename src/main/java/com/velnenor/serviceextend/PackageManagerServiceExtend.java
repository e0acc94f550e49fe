/*
 * Declares a single abstract hook that clears a package's cache for a given user and reports
 * through an observer.
 */
package com.velnenor.serviceextend;

import android.content.pm.IPackageDataObserver;

public abstract class PackageManagerServiceExtend {
    public abstract void deleteApplicationCacheSpecificUser(String packageName, int userId, IPackageDataObserver iPackageDataObserver);
}
