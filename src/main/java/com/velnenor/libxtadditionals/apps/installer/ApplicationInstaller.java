package com.velnenor.libxtadditionals.apps.installer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.libxtadditionals.IddListener;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.reflection.PackageManagerHelper;

/**
 * This class is used to install applications from APK files.
 */
public class ApplicationInstaller {

    private static final String SCHEME_FILE = "file://";

    private Context mContext;
    private PackageManager mPackageManager;
    private String mPackageName;
    private ApplicationInstallListener mListener;
    private IddListener mIddListener;

    /**
     * Constructor for {@link ApplicationInstaller}
     *
     * @param context should be an object implementing ApplicationContext
     */
    public ApplicationInstaller(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        // Passed with each install request. This is the app's own package name, not the name of
        // the package being installed.
        mPackageName = context.getPackageName();
    }

    /**
     * Set the listener that will get callbacks when the installations are finished.
     *
     * @param listener the listener object
     */
    public void setListener(ApplicationInstallListener listener) {
        mListener = listener;
    }

    /**
     * Set the listener that will get callbacks for IDD events.
     *
     * @param listener the listener object
     */
    public void setIddListener(IddListener listener) {
        mIddListener = listener;
    }

    /**
     * Installs one application
     *
     * @param packageName packageName of the APK to install
     * @param fileName    full path to the APK. It needs to exist on the file system and be
     *                    readable.
     */
    public void install(String packageName, String fileName) {
        String uri = SCHEME_FILE + fileName;
        // Allows installing over an existing package. A lower version is still refused by the
        // package manager and is then reported as skipped.
        int installFlags = PackageManagerHelper.INSTALL_REPLACE_EXISTING;
        try {
            doInstall(packageName, uri, installFlags);
        } catch (Exception e) {
            // An exception from the request itself is reported like a failed result, through both
            // listeners. 0 is sent because no package manager code exists on this path.
            if (mIddListener != null) {
                mIddListener.importFailed(packageName, 0);
            }
            onError(packageName);
        }
    }

    /**
     * Does the actual installation of the APK
     *
     * @param packageName Package name for the APK
     * @param fileName    URI string of the APK. It needs to exist on the file system and be
     *                    readable.
     * @param installFlags flags to install package from PackageManager
     */
    private void doInstall(String packageName, String fileName, int installFlags) {
        InstallObserver observer = new InstallObserver(packageName);
        PackageManagerHelper.installPackage(mContext, Uri.parse(fileName),
                observer, installFlags, mPackageName);
    }

    /**
     * Maps a Package Manager return code to the global install status.
     *
     * @param code from PackageManager.
     * @return a globalStatusCode that represents this situation
     */
    private InstallStatus getPackageManagerStatus(int code) {
        LibLog.d("ApplicationInstaller#getPackageManagerStatus: PM code = " + code);
        // Only three codes are told apart. Every other code becomes the generic error, so its
        // detail survives only in the log line above and in the IDD report.
        if (code == PackageManagerHelper.INSTALL_SUCCEEDED) {
            return InstallStatus.INSTALL_SUCCEEDED;
        } else if (code == PackageManagerHelper.INSTALL_FAILED_INSUFFICIENT_STORAGE) {
            return InstallStatus.INSTALL_FAILED_INSUFFICIENT_STORAGE;
        } else if (code == PackageManagerHelper.INSTALL_FAILED_VERSION_DOWNGRADE) {
            return InstallStatus.INSTALL_FAILED_VERSION_DOWNGRADE;
        } else {
            return InstallStatus.INSTALL_FAILED_GENERIC_ERROR;
        }
    }

    /**
     * Called on error if there is a listener
     *
     * @param packageName Identifier of the failed package
     */
    private void onError(String packageName) {
        if (mListener != null) {
            mListener.onPackageInstalledError(packageName);
        }
    }

    /**
     * Observer that receives the result of an installation.
     */
    private class InstallObserver extends IPackageInstallObserver2.Stub {

        /**
         * The package name given to install() is used in every report instead of the name the
         * package manager passes back. This field shadows the outer field that holds this app's
         * own package name.
         */
        private final String mPackageName;

        InstallObserver(String packageName) {
            mPackageName = packageName;
        }

        @Override
        public void onUserActionRequired(Intent intent) {
            // An app without the install permission lets the user confirm each install.
            if (intent != null) {
                mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        @Override
        public void onPackageInstalled(String name, int returnCode, String msg, Bundle extras) {

            // Nothing is reported unless an install listener is set, and that includes the IDD
            // failure.
            if (mListener != null) {
                InstallStatus status = getPackageManagerStatus(returnCode);
                switch (status) {
                    case INSTALL_SUCCEEDED:
                        LibLog.d("APK install succeeded: " + mPackageName + ", status code: "
                                + status);
                        mListener.onPackageInstalled(mPackageName);
                        break;
                    case INSTALL_FAILED_VERSION_DOWNGRADE:
                        LibLog.d("APK install skipped: " + mPackageName + ", status code: "
                                + status);
                        mListener.onPackageSkipped(mPackageName);
                        break;
                    // Insufficient storage also lands here, so listeners cannot tell it apart from
                    // other failures.
                    default:
                        LibLog.d("APK install failed: " + mPackageName + ", status code: "
                                + status);
                        onError(mPackageName);
                }

                if (mIddListener != null) {
                    // Skipped downgrades count as failures for IDD and carry the raw package
                    // manager code.
                    if (status != InstallStatus.INSTALL_SUCCEEDED) {
                        mIddListener.importFailed(mPackageName, returnCode);
                    }
                }
            }
        }
    }

    /**
     * This enum represents the global status of the Package Manager. It is used internally in the
     * class to map the different return codes from the PackageManager to a global understanding of
     * the situation.
     */
    public enum InstallStatus {
        /**
         * The application was successfully installed.
         */
        INSTALL_SUCCEEDED,
        /**
         * The application failed to install because it failed to allocate enough storage space.
         */
        INSTALL_FAILED_INSUFFICIENT_STORAGE,
        /**
         * The installation would be a version downgrade of an already installed application; it
         * is reported as skipped.
         */
        INSTALL_FAILED_VERSION_DOWNGRADE,
        /**
         * Symbolizes any other error during the installation of the application.
         */
        INSTALL_FAILED_GENERIC_ERROR,
    }
}
