/*
 * Installs transferred APK files one at a time and then restores the app-data package. The
 * five-argument doImportApplications collects the .apk files, registers them and calls tryInstall;
 * each installer callback stores the package's state, reports progress and calls tryInstall again,
 * so the chain is driven by callbacks. Once the queue is empty, the app-data file named by the
 * operation content is restored if present, and the listener hears done, or failed if any install
 * errored. Cancellation is a flag checked only between steps.
 */
package com.velnenor.libxtadditionals.apps;

import android.content.Context;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.IddListener;
import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.libxtadditionals.apps.installer.ApplicationInstallListener;
import com.velnenor.libxtadditionals.apps.installer.ApplicationInstaller;
import com.velnenor.libxtadditionals.backupmanager.BackupRestoreParameters;
import com.velnenor.libxtadditionals.backupmanager.Restorer;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class ApplicationImporter implements ApplicationInstallListener {

    LibOperationListener mListener;

    private byte[] mEncryptionKey;

    private ApplicationInstaller mApkInstaller;

    private List<File> mListOfApks;

    private Context mContext;

    /**
     * Byte length of the APK being installed, reported as progress when its install ends in
     * success or skip.
     */
    private long mCurrentAppSize;

    /**
     * Starts true and is only ever cleared, so one failed install makes the whole import report
     * failure while the remaining APKs are still installed.
     */
    private boolean mIsApkInstallSuccessful = true;

    OperationContent mOperationContent;

    private volatile boolean mIsCancelled;

    private String mExtractedAppsDirPath;

    public ApplicationImporter(byte[] encryptionKey) {
        mEncryptionKey = encryptionKey;
    }

    public void doImportApplications(Context context,
            OperationContent operationContent,
            LibOperationListener listener,
            byte[] encryptionKeyExtra, String extractedAppsDirPath) {

        // The combined key replaces mEncryptionKey before the app-data restore builds its
        // parameters from it.
        if (mEncryptionKey != null && encryptionKeyExtra != null) {
            mEncryptionKey = Encryption.createCombinedEncryptionKey(mEncryptionKey,
                    encryptionKeyExtra);
        }

        mContext = context;
        mExtractedAppsDirPath = extractedAppsDirPath;
        mOperationContent = operationContent;
        mListener = listener;
        mListOfApks = getApksForInstallation();
        // All APKs are registered before any install so each callback can update that package's
        // state.
        TransferredContent.addAllApplications(mListOfApks);
        mApkInstaller = new ApplicationInstaller(mContext);
        mApkInstaller.setListener(this);
        tryInstall();
    }

    public void doImportApplications(Context context,
            OperationContent operationContent,
            LibOperationListener listener,
            byte[] encryptionKeyExtra,
            String extractedAppsDirPath,
            IddListener iddListener) {
        doImportApplications(context, operationContent, listener,
                encryptionKeyExtra, extractedAppsDirPath);
        // mApkInstaller exists only after the call above, so the listener can be set only here.
        mApkInstaller.setIddListener(iddListener);
    }

    private List<File> getApksForInstallation() {
        // With no directory there are no APKs, and tryInstall goes straight to the app-data step.
        if (mExtractedAppsDirPath == null) {
            return new ArrayList<File>();
        }

        File apkFolder = new File(mExtractedAppsDirPath);
        return LibFileUtil.filterFiles(apkFolder, new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Case-insensitive match on the last extension: "Game.APK" is accepted,
                // "game.apk.bak" is not.
                return FilenameUtils.getExtension(file.getName())
                        .equalsIgnoreCase("apk");
            }
        });
    }

    private void tryInstall() {
        // Takes from the head, so installs follow the order filterFiles returned.
        File apk = mListOfApks.isEmpty() ? null : mListOfApks.remove(0);
        if (apk == null) {
            // A null or empty file path means there is no app data to restore.
            if (mOperationContent.getFilePath() == null
                    || mOperationContent.getFilePath().isEmpty()) {
                // No app data file available for restoring, import done here
                notifyOperationListener();
                return;
            }
            if (mIsCancelled) {
                LibLog.d("Cancel import of applications, it will not import app_data");
                mListener.onOperationCancelled();
                return;
            }
            // Restores through the three-argument overload with a wrapper, so success still goes
            // through notifyOperationListener and can become a failure if an APK failed; other
            // events are forwarded, and failure reports mOperationContent rather than the
            // argument.
            doImportApplications(mContext, mOperationContent, new LibOperationListener() {
                @Override
                public void onOperationDone(OperationContent operationContent) {
                    notifyOperationListener();
                }

                @Override
                public void onOperationFailed(OperationContent operationContent) {
                    mListener.onOperationFailed(mOperationContent);
                }

                @Override
                public void onOperationCancelled() {
                    mListener.onOperationCancelled();
                }

                @Override
                public void onRestoreComplete() {
                    // No implementation needed
                }

                @Override
                public void onOperationProgress(long progressIncrement) {
                    mListener.onOperationProgress(progressIncrement);
                }
            });
            return;
        }
        // Checked before each install only; an install already started is not interrupted.
        if (mIsCancelled) {
            LibLog.d("Cancel import of applications, it will stop import remaining apk(s)");
            mListener.onOperationCancelled();
            return;
        }

        mCurrentAppSize = apk.length();
        // The package name is derived from the APK file name by AppsUtil.
        mApkInstaller.install(AppsUtil.extractPackageName(apk.getName()), apk.getAbsolutePath());
    }

    final void notifyOperationListener() {
        if (mIsApkInstallSuccessful) {
            mListener.onOperationDone(mOperationContent);
        } else {
            mListener.onOperationFailed(mOperationContent);
        }
    }

    /**
     * Restores app data from operationContent with only mEncryptionKey as a parameter; results go
     * to the given listener.
     */
    public void doImportApplications(Context context,
            OperationContent operationContent,
            LibOperationListener libXtOperationListener) {

        LibLog.d("Start import of applications");
        BackupRestoreParameters backupRestoreParameters =
                new BackupRestoreParameters.ParameterBuilder(
                mEncryptionKey)
                .build();

        Restorer
                .doRestore(context, backupRestoreParameters, operationContent,
                        libXtOperationListener);
    }

    /**
     * Only sets the flag; it takes effect the next time tryInstall runs.
     */
    public void cancelImport() {
        mIsCancelled = true;
    }

    @Override
    public void onPackageInstalled(String packageName) {
        TransferredContent.setApplicationPackageState(packageName,
                TransferredContent.AppInstallState.INSTALLED);
        mListener.onOperationProgress(mCurrentAppSize);
        tryInstall();
    }

    @Override
    public void onPackageSkipped(String packageName) {
        TransferredContent.setApplicationPackageState(packageName,
                TransferredContent.AppInstallState.SKIPPED);
        mListener.onOperationProgress(mCurrentAppSize);
        tryInstall();
    }

    @Override
    public void onPackageInstalledError(String packageName) {
        TransferredContent.setApplicationPackageState(packageName,
                TransferredContent.AppInstallState.FAILED);
        // Reports -2L instead of the file size, and clears the success flag so the final result is
        // failure.
        mListener.onOperationProgress(-2L);
        mIsApkInstallSuccessful = false;
        tryInstall();
    }

}
