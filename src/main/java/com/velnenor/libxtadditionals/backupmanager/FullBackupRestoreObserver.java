/*
 * Bridges the platform's full backup and restore observer to the library's listeners. Start, end
 * and per-package restore events are only logged. A backed-up package name goes to an
 * ApplicationExtractionListener, and the end of a restore goes to onRestoreComplete. A timeout is
 * recorded in a flag, which the caller reads through isSuccess once the backup manager call has
 * returned.
 */
package com.velnenor.libxtadditionals.backupmanager;

import android.app.backup.IFullBackupRestoreObserver;

import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.apps.ApplicationExtractionListener;

/**
 * Receives the full backup and restore callbacks of the backup manager and forwards them to the
 * listener, which may be null. Only onTimeout marks the run as failed.
 */
class FullBackupRestoreObserver extends IFullBackupRestoreObserver.Stub {

    private final LibOperationListener mListener;

    private boolean mSuccess = true;

    FullBackupRestoreObserver(LibOperationListener listener) {
        mListener = listener;
    }

    @Override
    public void onStartBackup() {
        LibLog.d("onStartBackup");
    }

    @Override
    public void onBackupPackage(String name) {
        // instanceof is false for null, so a null listener or a plain LibOperationListener gets no
        // package names.
        if (mListener instanceof ApplicationExtractionListener) {
            ((ApplicationExtractionListener) mListener).onBackupPackage(name);
        }
    }

    @Override
    public void onEndBackup() {
        LibLog.d("onEndBackup");
    }

    @Override
    public void onStartRestore() {
        LibLog.d("onStartRestore");
    }

    @Override
    public void onRestorePackage(String name) {
        LibLog.d("onRestorePackage " + name);
    }

    @Override
    public void onEndRestore() {
        if (mListener != null) {
            mListener.onRestoreComplete();
        }
    }

    @Override
    public void onTimeout() {
        LibLog.e("Full backup or restore timed out");
        mSuccess = false;
    }

    boolean isSuccess() {
        return mSuccess;
    }
}
