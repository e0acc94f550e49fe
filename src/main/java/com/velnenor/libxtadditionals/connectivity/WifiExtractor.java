/*
 * Backs up the Wi-Fi settings package, including its key-value data, into a file via Backuper,
 * then hands that file to the base extractor as its backup source. setOutputPath must be called
 * before extractContent, since it builds both the file path and the backup parameters.
 */
package com.velnenor.libxtadditionals.connectivity;

import android.content.Context;

import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.backupmanager.BackupRestoreParameters;
import com.velnenor.libxtadditionals.backupmanager.Backuper;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import java.io.File;

/**
 * Extractor of WIFI networks config data
 */
public class WifiExtractor extends ContentExtractor {
    private static final String CONTENT_NAME = "WIFI_NETWORKS";

    private static final String WIFI_NETWORKS_FILE = "wifi_networks";

    private BackupRestoreParameters mParameters;

    private String mOutputPath;

    /**
     * Volatile so a cancel from another thread is seen by extractContent.
     */
    private volatile boolean mIsCancelled;

    public WifiExtractor() {
        super(ContentType.WifiNetworks);
    }

    @Override
    public void setOutputPath(String outputPath, EncryptionType encryptionMethod,
            byte[] encryptionKey) {
        mOutputPath = outputPath + "/" + WIFI_NETWORKS_FILE;

        final String WiFiPackage = ContentExtractor.getBackupPackage(ContentType.WifiNetworks);
        mParameters = new BackupRestoreParameters.ParameterBuilder(encryptionKey)
                .addPackageNames(WiFiPackage)
                .doIncludeKeyValue(true)
                .build();
        super.setOutputPath(outputPath, encryptionMethod, encryptionKey);
    }

    @Override
    public Result extractContent(Context context) {
        LibLog.d("Extract wifi networks");

        Result extractionResult = new Result();
        final File wifiNetworksFile = new File(mOutputPath);

        LibLog.d("Perform backup!");
        long[] wirelessResults = Backuper.doBackup(context, mParameters, wifiNetworksFile, null);

        LibLog.d("Backup completed! ok? " + (wirelessResults != null));

        // A null result means the backup failed; a cancel that arrives after the backup still
        // discards its file.
        if (wirelessResults != null && !mIsCancelled) {
            setBackupSource(wifiNetworksFile.getAbsolutePath(),
                    mParameters.getEncryptionPasswordBytes());

            LibFileUtil.addTempFile(CONTENT_NAME, wifiNetworksFile);

            return super.extractContent(context);
        } else {
            // 4: cancelled, 1: failed with an error
            extractionResult.result = mIsCancelled ? 4 : 1;
            LibLog.d(
                    "Backup failed, was it due to an error? "
                            + (extractionResult.result == 1));

            // The file is deleted on both failure and cancel; the result code tells the caller
            // which one stopped it.
            wifiNetworksFile.delete();
            return extractionResult;
        }

    }

    @Override
    public void cancel() {
        super.cancel();
        // Set after the base cancel; extractContent reads it only once the backup call returns.
        mIsCancelled = true;
        LibLog.d("Cancel extraction of wifi");
    }

}
