package com.velnenor.libxtadditionals.apps.installer;

/**
 * Interface used for callbacks when installing more than one application.
 */

public interface ApplicationInstallListener {
    /**
     * This is called when an application is successfully installed.
     *
     * @param packageName the package name of the application
     */
    void onPackageInstalled(String packageName);

    /**
     * Called when the installation of an application is skipped because it would be a version
     * downgrade of an already installed application.
     * @param packageName the package name of the application
     */
    void onPackageSkipped(String packageName);

    /**
     * Called if installation of an application failed.
     * @param packageName the package name of the application
     */
    void onPackageInstalledError(String packageName);
}
