/*
 * Extracts application data for transfer, either as a pre-extraction pass through the
 * pre-extractor or as a real extraction of the selected apps into the temp directory or removable
 * storage. getContentExtractor builds the extractor lazily. When the result arrives,
 * onExtractionDone maps its numeric code, and on success it starts addOutputFile. That method
 * renames and media-scans one output file at a time, and the scan callback calls it again until no
 * files are left. extractionFinished then stores the files, checksums, count and IV, and posts
 * SUCCESS on the Handler created in onExtractionDone.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.apps.ApplicationExtractionListener;
import com.velnenor.libxtadditionals.apps.ApplicationExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile.content.sender.extraction.Extractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Applications extraction process.
 */
public class ApplicationContentExtractor extends PimExtractor
        implements ApplicationExtractionListener {

    /**
     * IV from the salted result, kept until extractionFinished copies it into the
     * ExtractionInformation.
     */
    private byte[] mIv;

    /**
     * Result held across the asynchronous file loop; addOutputFile consumes its outputFiles list
     * by removing entries.
     */
    private ContentExtractor.Result mResult;

    /**
     * Renamed output files, in the order addOutputFile handled them.
     */
    private List<File> mOutputFiles;


    /**
     * Maps each output path to its checksum; addOutputFile replaces the original path key with the
     * renamed file's absolute path.
     */
    private Map<String, Long> mOutputFilesChecksum;

    /**
     * Created in onExtractionDone, so it is bound to the Looper of the thread that delivered the
     * result, and the final SUCCESS report runs on that thread.
     */
    private Handler mHandler;

    /**
     * Set by onBackupPackage each time the extractor starts a new package.
     */
    private String mCurrentPackage;

    private long mCurrentPackageStartTime;


    /**
     * Constructor.
     * @param context Context
     * @param encryption Holder for encryption information
     * @param extractorId id of extractor
     * @param isPreExtraction boolean value to check it is a pre extraction or extraction
     */
    public ApplicationContentExtractor(Context context, Encryption encryption, final int extractorId,
                                       boolean isPreExtraction) {
        super(context, Content.APPLICATION_DATA, encryption, extractorId);
        mIsPreExtraction = isPreExtraction;
        mOutputFiles = new ArrayList<>();
        mOutputFilesChecksum = new HashMap<>();
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        // Built once; later calls return the same extractor whichever branch created it.
        if (mContentExtractor == null) {
            if (mIsPreExtraction) {
                // Pre-extraction replaces the singleton handler and resets the pre-extractor, so
                // later getInstance calls return this fresh handler.
                ApplicationHandler applicationHandler = ApplicationHandler.getNewInstance(mContext);
                applicationHandler.setIsSenderDevice(true);
                mContentExtractor = applicationHandler.getApplicationPreExtractor();
            } else {
                // Real extraction reuses the existing handler so it reads the apps selected after
                // pre-extraction.
                ApplicationHandler applicationHandler = ApplicationHandler.getInstance(mContext);
                mContentExtractor = new ApplicationExtractor(
                        applicationHandler.getSelectedApplicationInfos(),
                        StorageUtils.getTempDirectory(mContext));
                if (XTPreferences.isSdCardTransfer(mContext)) {
                    ((ApplicationExtractor) mContentExtractor)
                            .setStoragePath(StorageUtils.getRemovableStoragePath(mContext));
                }
                ((ApplicationExtractor) mContentExtractor).registerListener(this);
            }
        }
        return mContentExtractor;
    }

    @Override
    protected void onExtractionDone(SaltedResult result) {
        mResult = result.getResult();
        ExtractorResult extractorResult = ExtractorResult.UNKNOWN;
        if (mResult == null) {
            extractorResult = ExtractorResult.NO_DATA;
        } else {
            // Codes 0 to 3 map to NO_DATA, 4 to CANCELED, and 5 and 6 to success; any other code
            // leaves UNKNOWN.
            switch (mResult.result) {
                case 0:
                case 1:
                case 2:
                case 3:
                    extractorResult = ExtractorResult.NO_DATA;
                    break;
                case 4:
                    extractorResult = ExtractorResult.CANCELED;
                    break;
                case 5:
                case 6:
                    // Successful extraction: output files are processed one by one
                    mContentInformation.setChecksum(mResult.outputs.get(0).checksum);

                    mIv = result.getIV();
                    mHandler = new Handler();
                    // Keyed by original path so addOutputFile can look up each checksum before
                    // renaming.
                    for (ContentExtractor.ResultFile resultFile: mResult.outputs) {
                        mOutputFilesChecksum.put(resultFile.filePath, resultFile.checksum);
                    }
                    addOutputFile();
                    // Returns without reporting; the report comes later from extractionFinished
                    // after all files are scanned.
                    return;
            }
        }
        onExtractionDone(extractorResult);
    }

    private void extractionFinished() {
        ExtractionInformation info =
                new ExtractionInformation(mOutputFiles.toArray(new File[mOutputFiles.size()]));
        info.setCount(mResult.primaryRowCount);
        info.setIV(mIv);
        if (mIsPreExtraction) {
            // Pre-extraction reports the result's contentSize as the file size, not the lengths of
            // the output files.
            long fileSize = mResult.contentSize;
            info.setFileSize(fileSize);
            mContentInformation.updatePreExtractionInfo(info, fileSize);
            if (XTPreferences.isSdCardTransfer(mContext)) {
                mContentInformation.setExtractionPossibleOnSdCard(mContext);
            } else {
                mContentInformation.setExtractionPossibleOnThisDevice();
            }
        } else {
            // Only a real extraction passes the checksums, now keyed by the renamed paths.
            info.setOutputFilesChecksum(mOutputFilesChecksum);

            mContentInformation.updateExtractionInfo(info);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ApplicationContentExtractor.this.onExtractionDone(ExtractorResult.SUCCESS);
            }
        });
    }

    /**
     * Renames and scans the next output file; the scan callback continues with the
     * following one until all files are handled.
     */
    final void addOutputFile() {
        String newFile = null;
        if (!mResult.outputFiles.isEmpty()) {
            // Removing from the head moves the loop forward by one file per call; once the list is
            // empty, newFile stays null and the loop ends.
            newFile = mResult.outputFiles.remove(0);
        }
        if (newFile == null) {
            extractionFinished();
        } else {
            final File file = renameToRandom(new File(newFile));
            mOutputFiles.add(file);
            // Requires every path in outputFiles to have an entry from outputs; a missing key
            // makes get return null, which fails on unboxing.
            long checksum = mOutputFilesChecksum.get(newFile);
            mOutputFilesChecksum.remove(newFile);
            mOutputFilesChecksum.put(file.getAbsolutePath(), checksum);
            // The scan completion callback calls addOutputFile again, so files are handled
            // strictly one after another. Scanned last, as that callback may run at once.
            scanFile(file);
        }
    }

    /**
     * Returns name of current package which is being extracted.
     */
    public String getCurrentPackage() {
        return mCurrentPackage;
    }

    /**
     * Returns the time mCurrentPackage started to extract.
     */
    public long getCurrentPackageStartTime() {
        return mCurrentPackageStartTime;
    }

    @Override
    protected void scanFile(@NonNull File file) {
        // Passing null MIME types lets the scanner infer the type; each completed scan drives the
        // next addOutputFile call.
        MediaScannerConnection.scanFile(
                mContext, new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        addOutputFile();
                    }
                });
    }

    @Override
    public void onBackupPackage(String packageName) {
        mCurrentPackage = packageName;
        // Wall-clock start in milliseconds, read through getCurrentPackageStartTime.
        mCurrentPackageStartTime = System.currentTimeMillis();
    }

    @Override
    public void onBackupProgressChanged(int currentProgress, int total) {
        // Each progress update refreshes the content information and forwards it to the listener.
        mContentInformation.updateExtractionProgress(currentProgress, total);
        mListener.onExtractionInProgress(mContentInformation);

        // Unregisters when progress reaches the total, for example 12 of 12, so no further package
        // callbacks arrive.
        if (currentProgress == total) {
            ((ApplicationExtractor) mContentExtractor).unregisterListener();
        }
    }

    @Override
    public void onRestoreComplete() {
        //not used
    }

    @Override
    public void onOperationFailed(OperationContent content) {
        //not used
    }

    @Override
    public void onOperationDone(OperationContent content) {
        //not used
    }

    @Override
    public void onOperationProgress(long progress) {
        //not used
    }

    @Override
    public void onOperationCancelled() {
        //not used
    }
}
