package com.velnenor.libxtadditionals.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.backupmanager.BackupRestoreParameters;
import com.velnenor.libxtadditionals.backupmanager.Backuper;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extract all application APK files and the application data.
 */
public class ApplicationExtractor extends ApplicationExtractorBase implements
        ApplicationExtractionListener {
    public static final boolean INCLUDE_OBB = false;

    private ApplicationExtractionListener mListener;

    private int mTotalNumberOfApplications;

    private int mNumberOfExtractedApplications = 0;

    private List<ApplicationInfo> mContainsAppDataList = new ArrayList<ApplicationInfo>();

    private List<ApplicationInfo> mApplicationInfoList;

    /**
     * Path where the projected temporary (packaged) app directory will be, for that files may be
     * stored which are needed to make the backup/restore of any application possible.
     */
    protected String mExtractedAppsDirPath;

    /**
     * @param context android main context
     * @param xperiaTransferTempAppCache path to the packaged not zipped app directory, may be used
     *            to temporary store files required for making backup/restore of the app possible
     */
    public ApplicationExtractor(Context context, String xperiaTransferTempAppCache) {
        // The flag is static in the base class, so this also changes it for every other extractor
        // instance.
        setIsXperiaPlatform(true);

        mExtractedAppsDirPath = xperiaTransferTempAppCache;
        loadApplications(context);
        // Uses mOnlyTakeData as it stands during construction; a later setOnlyTakeData call does
        // not change which list was chosen.
        mApplicationInfoList = mOnlyTakeData ? getBackedUpApplicationsList()
                : getAllApplicationsList();
    }

    /**
     * @param applicationInfoList list of applications which have to be extracted
     * @param xperiaTransferTempAppCache path to the packaged not zipped app directory, may be used
     *            to temporary store files required for making backup/restore of the app possible
     */
    public ApplicationExtractor(List<ApplicationInfo> applicationInfoList,
            String xperiaTransferTempAppCache) {
        // Skips loadApplications and leaves the shared static platform flag as it already is.
        mExtractedAppsDirPath = xperiaTransferTempAppCache;
        mApplicationInfoList = applicationInfoList;
    }

    /**
     * Register Xperia Transfer
     * @param listener that will listen on status
     */
    public void registerListener(ApplicationExtractionListener listener) {
        mListener = listener;
    }

    /**
     * Unregister Xperia Transfer
     **/
    public void unregisterListener() {
        mListener = null;
    }

    @Override
    public Result extractContent(Context context) {
        LibLog.d("Extract applications");
        Result result = new Result();
        mTotalNumberOfApplications = mApplicationInfoList.size();
        LibLog.d("Applications extracted, number of applications: " + mTotalNumberOfApplications);

        // With no applications, this returns before any APK or app data output is written.
        if (mTotalNumberOfApplications == 0) {
            result.result = 3;
            return result;
        }

        // Off the Xperia platform, mContainsAppDataList stays empty, so the early return below
        // always happens.
        if (mIsXperiaPlatform) {
            filterAndPopulateApplicationsWithAppData();
        }

        // In data-only mode no APKs are extracted, and having no app with data ends the run here.
        if (mOnlyTakeData) {
            if (mContainsAppDataList.isEmpty()) {
                result.result = 3;
                return result;
            }
        } else {
            result.result = extractApksAndAddOutputFiles(result);
        }

        // Only APK output is wanted here; the data backup needs both the platform and at least one
        // app with data.
        if (!mIsXperiaPlatform || mContainsAppDataList.isEmpty()) {
            LibLog.d("Backup completed successfully!");
            result.primaryRowCount = mTotalNumberOfApplications;
            return result;
        }

        if (mIsCancelled) {
            result.result = 4;
            return result;
        }
        String[] packageNames = extractPackageNames(mContainsAppDataList);
        BackupRestoreParameters backupRestoreParameters =
                new BackupRestoreParameters.ParameterBuilder(mEncryptionKey)
                .addPackageNames(packageNames)
                .doIncludeApks(false)
                .doIncludeObbs(false)
                .build();

        File appData = new File(mOutputPath);
        LibLog.d("Perform backup!");
        long[] filesizes = Backuper.doBackup(context, backupRestoreParameters, appData, this);
        // A partial app data file is deleted. On failure without cancel, the APK result is kept
        // and rows are still counted.
        if (filesizes == null || mIsCancelled) {
            appData.delete();
            LibLog.d("App data backup failed, was it due to an error? "
                    + (result.result == 1));

            if (mIsCancelled) {
                result.result = 4;
                return result;
            }
        } else {
            // Keeps 5 only when every APK was written; otherwise the data backup turns the result
            // into 6, including in data-only mode.
            if (result.result != 5) {
                result.result = 6;
            }
            result.addOutputFile(mOutputPath, filesizes[0], filesizes[1]);
            // Registered under CONTENT_NAME so the app data file is tracked with the other
            // temporary files.
            LibFileUtil.addTempFile(CONTENT_NAME, appData);
        }
        LibLog.d("Backup completed successfully!");
        // App index and app data package are counted as one content item.
        result.primaryRowCount = mTotalNumberOfApplications;

        return result;
    }

    /**
     * Result codes: 4 when cancelled, 1 when no APK was written, 5 when every app gave one, 6
     * otherwise. For example, 7 files from 10 apps gives 6.
     */
    private int extractApksAndAddOutputFiles(Result result) {
        ApkExtractor apkExtractor = new ApkExtractor();
        for (ApplicationInfo applicationInfo : mApplicationInfoList) {
            // Checked before each APK. Files already added stay in result when this returns 4.
            if (mIsCancelled) {
                return 4;
            }
            Map.Entry<String, Long> outputFile = apkExtractor.extractApp(applicationInfo, this,
                    mExtractedAppsDirPath);
            // A null entry means this app produced no file, so it counts as missing in the totals
            // below.
            if (outputFile != null) {
                result.addOutputFile(outputFile.getKey(), outputFile.getValue(),
                        outputFile.getValue());
            }
        }

        // Only APK entries are in outputFiles at this point, because app data is added after this
        // method returns.
        if (result.outputFiles.size() == 0) {
            return 1;
        } else if (result.outputFiles.size() == mTotalNumberOfApplications) {
            return 5;
        } else {
            return 6;
        }
    }

    @Override
    public void onBackupPackage(String name) {
        LibLog.i("onBackupPackage Application: " + name);
        // Counts every callback even without a listener, so a listener set later sees the running
        // count.
        ++mNumberOfExtractedApplications;
        if (mListener != null) {
            mListener.onBackupPackage(name);
            mListener.onBackupProgressChanged(mNumberOfExtractedApplications,
                    mTotalNumberOfApplications);
        }
    }

    @Override
    public void onBackupProgressChanged(int applicationCounter, int totalNumberOfApplications) {
        // No implementation needed
    }

    /**
     * Uses the same allowsBackupData and isApplicationStarted test as loadApplications, so lists
     * passed in directly are filtered the same way.
     */
    private void filterAndPopulateApplicationsWithAppData() {
        // Add only application that contains application data to
        // mContainsAppDataList list
        for (ApplicationInfo applicationInfo : mApplicationInfoList) {
            boolean allowBackup = AppsUtil.allowsBackupData(applicationInfo);
            boolean appStarted = AppsUtil.isApplicationStarted(applicationInfo);

            if (allowBackup && appStarted) {
                mContainsAppDataList.add(applicationInfo);
            }
        }
    }

    @Override
    public void onRestoreComplete() {
        // No implementation needed
    }

    @Override
    public void onOperationFailed(OperationContent operationContent) {
        // No implementation needed
    }

    @Override
    public void onOperationProgress(long progressIncrement) {
        // No implementation needed
    }

    @Override
    public void onOperationCancelled() {
        // No implementation needed
    }

    @Override
    public void onOperationDone(OperationContent operationContent) {
        // No implementation needed
    }
}
