/*
 * Extracts application content, either as a full pre-extraction of every app or from the current
 * selection, and stores the result as a file set on the content item. After dispatchStatus
 * receives a result, output files are handled one at a time: each is renamed, recorded and sent to
 * the media scanner, whose callback starts the next file. When none remain, writeResult builds the
 * file set and posts success through a Handler made on the thread that received the result.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;

import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.apps.ApplicationExtractionListener;
import com.velnenor.libxtadditionals.apps.ApplicationExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.sender.extraction.Extractor2.ExtractorStatus;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataExtractor extends PimExtractor
        implements ApplicationExtractionListener {

    public AppDataExtractor(Context context, AppEncryption encryption, int count, boolean fullBackup) {
        super(context, ContentType2.APPLICATION_DATA, encryption, count);
        this.fullBackup = fullBackup;
        extractedFiles = new ArrayList<>();
        fileChecksums = new HashMap<>();
    }

    @Override
    protected ContentExtractor createExtractor() {
        // A full backup resets the shared application source so a fresh pre-extractor is used with
        // every app selected; otherwise the current selection is extracted into the temp
        // directory, redirected to removable storage for SD card transfers, and this object
        // listens for per-app progress.
        if (extractor == null) {
            if (fullBackup) {
                ApplicationSource appsSource = ApplicationSource.resetInstance(context);
                appsSource.setSelectAll(true);
                extractor = appsSource.getPreExtractor();
            } else {
                ApplicationSource appsSource = ApplicationSource.getInstance(context);
                extractor = new ApplicationExtractor(
                        appsSource.getSelectedAppInfos(), StorageUtils.getTempDirectory(context));
                if (AppPreferences.isTransferTypeSdCard(context)) {
                    ((ApplicationExtractor) extractor).setStoragePath(
                            StorageUtils.getRemovableStoragePath(context));
                }
                ((ApplicationExtractor) extractor).registerListener(this);
            }
        }
        return extractor;
    }

    @Override
    protected void dispatchStatus(final ExtractionOutput output) {
        extractionResult = output.getResult();
        ExtractorStatus status = ExtractorStatus.UNKNOWN;
        if (extractionResult == null) {
            status = ExtractorStatus.NO_DATA;
        } else {
            // Result codes 0 to 3 end with no data and 4 with cancellation; 5 and 6 go on to file
            // processing and return early, because their success status is dispatched later from
            // writeResult.
            switch (extractionResult.result) {
                case 0:
                case 1:
                case 2:
                case 3:
                    status = ExtractorStatus.NO_DATA;
                    break;
                case 4:
                    status = ExtractorStatus.CANCELED;
                    break;
                case 5:
                case 6:
                    // The first output's checksum becomes the item checksum, and every output's
                    // checksum is indexed by its original path so it can be re-keyed after
                    // renaming.
                    item.setChecksum(String.valueOf(extractionResult.outputs.get(0).checksum));
                    digest = output.getKey();
                    // Created here so it binds to this thread's Looper; the completion later
                    // posted from the media scanner callback then runs back on this thread.
                    handler = new Handler();
                    for (ContentExtractor.ResultFile file : extractionResult.outputs) {
                        fileChecksums.put(file.filePath, file.checksum);
                    }
                    processNextOutput();
                    return;
                default:
                    break;
            }
        }
        dispatchStatus(status);
    }

    /**
     * Creates a CountedFileSet containing all the extracted application content,
     * and stores it in the ContentItem.
     */
    private void writeResult() {
        CountedFileSet result = new CountedFileSet(extractedFiles.toArray(new File[extractedFiles.size()]));
        result.setFileCount(extractionResult.primaryRowCount);
        result.setKey(digest);
        // A full backup records the pre-extraction with the total content size and rechecks free
        // space, against removable storage for SD card transfers; otherwise the map from renamed
        // path to value is handed over as per-file sizes.
        if (fullBackup) {
            long totalSize = extractionResult.contentSize;
            result.setTotalSize(totalSize);
            item.markPreExtractionDone(result, totalSize);
            if (AppPreferences.isTransferTypeSdCard(context)) {
                item.updateFitsSpace(context);
            } else {
                item.updateFitsSpace();
            }
        } else {
            result.setSizes(fileChecksums);
            item.markExtractionDone(result);
        }
        handler.post(new CompletionRunnable(this));
    }

    final void processNextOutput() {
        // Takes the head of the output list, so the list shrinks by one per call and an empty list
        // means every file has been handled.
        String fileName = extractionResult.outputFiles.isEmpty() ? null : extractionResult.outputFiles.remove(0);
        if (fileName == null) {
            writeResult();
        } else {
            File file = new File(fileName);
            file = renameWithRandomSuffix(file);
            extractedFiles.add(file);

            // Moves the value from the original path to the renamed file's absolute path, keeping
            // the map in step with the files in extractedFiles.
            long checksum = fileChecksums.get(fileName);
            fileChecksums.remove(fileName);
            fileChecksums.put(file.getAbsolutePath(), checksum);
            // Scanned last: its callback may run at once, on another thread, and take the next file.
            notifyMediaScanner(file);
        }
    }

    public String getBackupPackage() {
        return backupPackage;
    }

    public long getBackupStartTime() {
        return backupStartTime;
    }

    @Override
    protected void notifyMediaScanner(File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                null, new ScanCompletedListener(this));
    }

    @Override
    public void onBackupPackage(String packageName) {
        backupPackage = packageName;
        backupStartTime = System.currentTimeMillis();
    }

    @Override
    public void onBackupProgressChanged(int progress, int appCount) {
        // Float math keeps fractions: 3 of 12 apps gives 25.0, and 1 of 3 gives 33.33 rather than
        // a truncated 33.
        item.updateProgress(progress * 100f / appCount);
        callback.onItemProgress(item);
        // The listener is dropped once the last app is reported, so no further progress reaches
        // this item.
        if (progress == appCount) {
            ((ApplicationExtractor) extractor).unregisterListener();
        }
    }

    @Override
    public void onRestoreComplete() {
        // Do nothing
    }

    @Override
    public void onOperationFailed(OperationContent preflight) {
        // Do nothing
    }

    @Override
    public void onOperationProgress(long progress) {
        // Do nothing
    }

    @Override
    public void onOperationDone(OperationContent op) {
        // Do nothing
    }

    @Override
    public void onOperationCancelled() {
        // Do nothing
    }

    private ContentExtractor.Result extractionResult;
    private byte[] digest;
    private String backupPackage;
    private long backupStartTime;
    private Handler handler;
    private List<File> extractedFiles;
    private Map<String, Long> fileChecksums;
    private boolean fullBackup;
}
