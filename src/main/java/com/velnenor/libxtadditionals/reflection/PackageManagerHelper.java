/*
 * Exposes PackageManager constants read by reflection and installs an APK through a
 * PackageInstaller session. Each public int constant is filled once, at class initialization, by a
 * private getter that reads the static field of that name on PackageManager, logs any
 * IllegalArgumentException and rethrows it, so a missing field makes the class fail to load.
 * installPackage registers a receiver for one session, streams the APK file into that session,
 * then commits it with a broadcast PendingIntent. The receiver turns the session's result into an
 * INSTALL_* code for the observer.
 */
package com.velnenor.libxtadditionals.reflection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.velnenor.libxtadditionals.LibLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class to access PackageManager stuff.
 */
public class PackageManagerHelper extends ReflectionHelper {

    /**
     * Used only as the middle part of the per-session broadcast action built in installPackage.
     */
    private static final String INSTALL_PACKAGE = "installPackage";

    /** The session result's INSTALL_* code (PackageInstaller.EXTRA_LEGACY_STATUS). */
    private static final String EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";

    /** PackageManager.INSTALL_FAILED_INTERNAL_ERROR. */
    private static final int INSTALL_FAILED_INTERNAL_ERROR = -110;

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_REPLACE_EXISTING}.
     */
    public static final int INSTALL_REPLACE_EXISTING = getInstallReplaceExisting();
    /**
     * The field name strings are compile-time constants, so they already hold their values when
     * the getters run during static initialization, even though they are declared after the ints
     * that use them.
     */
    private static final String FIELD_INSTALL_REPLACE_EXISTING = "INSTALL_REPLACE_EXISTING";

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_SUCCEEDED}.
     */
    public static final int INSTALL_SUCCEEDED = getInstallSucceeded();
    private static final String FIELD_INSTALL_SUCCEEDED = "INSTALL_SUCCEEDED";
    /**
     * See {@link android.content.pm.PackageManager#INSTALL_FAILED_INSUFFICIENT_STORAGE}.
     */
     public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE =
             getInstallFailedInsufficientStorage();
     private static final String FIELD_INSTALL_FAILED_INSUFFICIENT_STORAGE =
             "INSTALL_FAILED_INSUFFICIENT_STORAGE";

     /**
     * See {@link android.content.pm.PackageManager#INSTALL_FAILED_VERSION_DOWNGRADE}.
     */
    public static final String FIELD_INSTALL_FAILED_VERSION_DOWNGRADE =
            "INSTALL_FAILED_VERSION_DOWNGRADE";
    public static final int INSTALL_FAILED_VERSION_DOWNGRADE =
            getInstallFailedVersionDowngrade();

    /**
     * Prevent instantiation
     */
    private PackageManagerHelper() {
        // nothing to do
    }

    /**
     * Installs the APK through a PackageInstaller session (PackageManager#installPackage and its
     * observer type were removed from the platform). The result reaches the observer with the
     * package manager's INSTALL_* code.
     * @param context a context to receive the session's result
     * @param packageURI in fromat file://
     * @param observer a call back object that will notify on install completion.
     * @param flags Install flags; replacing an existing package is what a session does.
     * @param installerPackageName the installing package, not used by the session.
     */
    public static void installPackage(final Context context, Uri packageURI,
            final IPackageInstallObserver2 observer, int flags, String installerPackageName) {
        // Every install gets its own session, and the session id keys both the broadcast action
        // and the PendingIntent request code.
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        try {
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            // The action is unique per session, so concurrent installs do not receive each other's
            // results: for package p and session 42 it is p.installPackage.42.
            String action = context.getPackageName() + "." + INSTALL_PACKAGE + "." + sessionId;
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // The platform always sets the status; a result without one counts as done.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_SUCCESS);
                    // Returning before unregistering keeps the receiver alive for the later final
                    // broadcast; the observer is handed the confirmation intent from EXTRA_INTENT,
                    // and a RemoteException from it is only logged.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // The final result follows once the user has confirmed the install.
                        try {
                            observer.onUserActionRequired(
                                    (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
                        } catch (RemoteException e) {
                            LibLog.e("Error asking for install confirmation", e);
                        }
                        return;
                    }
                    // Any other status is final, so the receiver removes itself before reporting
                    // and handles no later broadcast for this action.
                    context.unregisterReceiver(this);
                    // Success maps to the reflected INSTALL_SUCCEEDED; on failure the legacy
                    // INSTALL_* code carried by the broadcast is passed on, and a failure
                    // broadcast without that extra reports -110.
                    int code = status == PackageInstaller.STATUS_SUCCESS ? INSTALL_SUCCEEDED
                            : intent.getIntExtra(EXTRA_LEGACY_STATUS, INSTALL_FAILED_INTERNAL_ERROR);
                    try {
                        // The package name and status message may be absent from the intent, in
                        // which case null is passed; the last argument is always null.
                        observer.onPackageInstalled(intent.getStringExtra(
                                PackageInstaller.EXTRA_PACKAGE_NAME), code, intent.getStringExtra(
                                PackageInstaller.EXTRA_STATUS_MESSAGE), null);
                    } catch (RemoteException e) {
                        LibLog.e("Error reporting install result", e);
                    }
                }
            };
            // From API 33 a runtime receiver must declare its export state, and not exported
            // limits it to this app's own broadcasts, which is where the commit's PendingIntent is
            // aimed. Registering before the commit means no result can arrive unheard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, new IntentFilter(action),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, new IntentFilter(action));
            }
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(packageURI.getPath());
                     OutputStream out = session.openWrite("base.apk", 0, -1)) {
                    // The file is copied in 64 KiB chunks until read returns -1 at end of file; a
                    // 100 KiB file read in full chunks takes two writes, of 65536 and then 36864
                    // bytes.
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    // Forces the written bytes to storage before the commit, which needs the data
                    // to be complete.
                    session.fsync(out);
                }
                // Request code sessionId keeps the PendingIntents of different installs apart,
                // setPackage makes the broadcast explicit to this app, and FLAG_MUTABLE lets the
                // installer add the status extras the receiver reads.
                session.commit(PendingIntent.getBroadcast(context, sessionId,
                        new Intent(action).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_MUTABLE).getIntentSender());
            } catch (IOException e) {
                // On a write or commit failure no result broadcast will come, so the receiver is
                // removed and the session discarded before the exception falls to the outer catch.
                context.unregisterReceiver(receiver);
                installer.abandonSession(sessionId);
                throw e;
            }
        } catch (IOException e) {
            // Also reached when createSession itself fails, before any receiver exists; every
            // IOException leaves this method as an IllegalArgumentException.
            LibLog.e("Error installing package: " + packageURI, e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_REPLACE_EXISTING}.
     * @return INSTALL_REPLACE_EXISTING value.
     */
    private static int getInstallReplaceExisting() {
        try {
            // getField returns the boxed value, which is unboxed to int here; the three getters
            // below follow the same pattern.
            return (Integer) getField(PackageManager.class, FIELD_INSTALL_REPLACE_EXISTING, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_INSTALL_REPLACE_EXISTING, e);
            throw e;
        }
    }

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_FAILED_INSUFFICIENT_STORAGE}.
     * @return INSTALL_FAILED_INSUFFICIENT_STORAGE value.
     */
    private static int getInstallFailedInsufficientStorage() {
        try {
            return (Integer) getField(PackageManager.class,
                    FIELD_INSTALL_FAILED_INSUFFICIENT_STORAGE, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_INSTALL_FAILED_INSUFFICIENT_STORAGE, e);
            throw e;
        }
    }

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_SUCCEEDED}.
     * @return INSTALL_SUCCEEDED value.
     */
    private static int getInstallSucceeded() {
        try {
            return (Integer) getField(PackageManager.class, FIELD_INSTALL_SUCCEEDED, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_INSTALL_SUCCEEDED, e);
            throw e;
        }
    }

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_FAILED_VERSION_DOWNGRADE}.
     * @return INSTALL_FAILED_VERSION_DOWNGRADE value.
     */
    private static int getInstallFailedVersionDowngrade() {
        try {
            return (Integer) getField(PackageManager.class,
                    FIELD_INSTALL_FAILED_VERSION_DOWNGRADE, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_INSTALL_FAILED_VERSION_DOWNGRADE, e);
            throw e;
        }

    }
}
