/*
 * Merges received content into local backup data or content providers through the libxt mergers,
 * one AsyncTask per request. startMerge gathers the output restore directory, the scratch cache
 * path and the input paths from the request. It then picks IPhoneMergeTask when the transfer type
 * is iPhone and ContentMergeTask otherwise. Each task configures and runs its merger in the
 * background and caches merged messages or contacts in ContentCache. onMergeResult then turns the
 * integer result code into a listener callback on the main thread.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.merge;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velnenor.xperiatransfer.libxt.ContentMerger;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.PartitionedFileSet;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportOperation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportRequest;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ContentTypeMapper;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;

import java.io.File;

/**
 * MergeImporter merges received content by calling the libxt merge functions.
 */
public class MergeImporter extends ImportOperation {
    /**
     * Holds the most recently started task. Each startMerge call replaces it.
     */
    private MergeTask currentTask;
    /**
     * Supplies the source encryption type and key, which only ContentMergeTask uses.
     */
    private AppEncryption encryptionSettings;

    /**
     * The key reaches the superclass's key field, which both tasks turn into the merger password
     * when it is non-null.
     */
    public MergeImporter(Context context, AppEncryption encryptionSettings, String key) {
        super(OperationType.MERGE, context, key);
        this.encryptionSettings = encryptionSettings;
    }

    /**
     * item.getDetail() must be non-null because its first path is the Android input. The record
     * and the peer content are optional, and each gives a null path when absent.
     */
    public void startMerge(ImportRequest item) {
        File restoreDirectory = StorageFileUtils.getRestoreDirectoryCopy(context, item.getContentType(true));
        String androidPath = restoreDirectory.getAbsolutePath();
        String scratchPath = StorageFileUtils.getCacheDirectoryPath(context);
        String sourceAndroidPath = item.getDetail().getFirstPath();
        String iPhonePath = item.getRecord() == null ? null : item.getRecord().getFirstPath();
        String iPhoneBackupPath = item.getPeerContent() == null ? null : item.getPeerContent().getStats().getFirstPath();

        if (AppPreferences.isTransferTypeIphone(context)) {
            currentTask = new IPhoneMergeTask(item, restoreDirectory, androidPath, scratchPath, iPhonePath, sourceAndroidPath, iPhoneBackupPath);
        } else {
            currentTask = new ContentMergeTask(item, restoreDirectory, androidPath, scratchPath, iPhonePath, sourceAndroidPath, iPhoneBackupPath);
        }

        // execute() uses AsyncTask's default executor, not the thread pool that BackupImporter
        // uses.
        currentTask.execute();
    }

    /**
     * mainContent picks which of the request's content types gets mapped. ContentMergeTask uses
     * false to type the extra attachment source.
     */
    private ContentMerger.ContentType getMergerContentType(ImportRequest item, boolean mainContent) {
        return ContentTypeMapper.toMergerType(item.getContentType(mainContent));
    }

    private com.velnenor.xperiatransfer.libxt.IPhoneContentMerger.ContentType getIPhoneContentType(ImportRequest item, boolean mainContent) {
        return ContentTypeMapper.toIPhoneMergerType(item.getContentType(mainContent));
    }

    /**
     * Maps the merger result code to a listener callback. Codes 0 to 4 and 6 report a failure
     * and 5 a success; other codes produce no callback.
     */
    private void onMergeResult(int result, ImportRequest item, File restoreDirectory) {
        switch (result) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                if (listener != null) {
                    listener.onFailed(type, item);
                }
                break;
            // 5 is the merger's successful result
            case 5:
                // On success the detail, whose first path was the merge input, is replaced by a
                // partitioned file set over the restore directory that the merger wrote.
                item.setDetail(new PartitionedFileSet(restoreDirectory, 12, 78, 5));
                if (listener != null) {
                    listener.onDone(type, item);
                }
                break;
        }
    }

    /**
     * Shared state for both merger variants. The Integer result is the merger's code, handed to
     * onMergeResult.
     */
    private abstract class MergeTask extends AsyncTask<Void, Void, Integer> {
        ImportRequest item;
        File file;
        String absolutePath;
        String scratchPath;
        String password;
        String inputBackupPath;
        String attachmentPath;
        String iPhoneBackupPath;

        protected MergeTask(ImportRequest item, File file, String absolutePath, String scratchPath, String password, String androidBackupPath, String iPhoneBackupPath) {
            this.item = item;
            this.file = file;
            this.absolutePath = absolutePath;
            this.scratchPath = scratchPath;
            this.password = password;
            this.inputBackupPath = androidBackupPath;
            this.attachmentPath = iPhoneBackupPath;
            // This field is read from the content stats, not from the constructor argument of the
            // same name, so item.getContent() must be non-null when a task is built.
            this.iPhoneBackupPath = item.getContent().getStats().getFirstPath();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onMergeFinished(result);
        }

        /**
         * The Integer is unboxed in onMergeResult. It is never null because both doInBackground
         * overrides return result.result.
         */
        protected void onMergeFinished(Integer result) {
            super.onPostExecute(result);
            onMergeResult(result, item, file);
        }
    }

    private class IPhoneMergeTask extends MergeTask {
        IPhoneMergeTask(ImportRequest item, File file, String androidPath, String scratchPath, String password, String androidBackupPath, String iPhoneBackupPath) {
            super(item, file, androidPath, scratchPath, password, androidBackupPath, iPhoneBackupPath);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            com.velnenor.xperiatransfer.libxt.IPhoneContentMerger.ContentType contentType = getIPhoneContentType(item, true);
            IPhoneContentMerger iPhoneContentMerger = new IPhoneContentMerger(contentType);
            // key.getBytes() uses the platform default charset. Without a key no password is set.
            if (key != null) {
                iPhoneContentMerger.setPassword(key.getBytes());
            }
            iPhoneContentMerger.setContext(context);

            // Sharable types are also merged straight into their content provider.
            if (item.getContentType(true).isSharable()) {
                iPhoneContentMerger.setContentProviderMerge(context);
            }

            iPhoneContentMerger.setOutputBackupDataFilePath(absolutePath);
            iPhoneContentMerger.setInputBackupDataFilePath(inputBackupPath);
            iPhoneContentMerger.setScratchPath(scratchPath);
            iPhoneContentMerger.setInputIPhoneBackupPath(iPhoneBackupPath);
            com.velnenor.xperiatransfer.libxt.IPhoneContentMerger.Result result = iPhoneContentMerger.mergeContent();
            // The merged data is cached on the background thread before the code is returned, so
            // ContentCache is already filled when listeners get onDone.
            saveMergedData(result, item.getContentType(true));

            return result.result;
        }

        /**
         * Only result 5 caches anything. CONVERSATIONS stores messages, and both CONTACTS and
         * CONTACTS_AND_CALL_LOG store contacts only.
         */
        private void saveMergedData(com.velnenor.xperiatransfer.libxt.IPhoneContentMerger.Result result, ContentType2 contentType) {
            if (result.result == 5) {
                if (contentType == ContentType2.CONVERSATIONS) {
                    ContentCache.INSTANCE.setMergedMessages(result.getMergedMessages());
                }
                if (contentType == ContentType2.CONTACTS || contentType == ContentType2.CONTACTS_AND_CALL_LOG) {
                    ContentCache.INSTANCE.setMergedContacts(result.getMergedContacts());
                }
            }
        }
    }

    private class ContentMergeTask extends MergeTask {
        ContentMergeTask(ImportRequest item, File file, String absolutePath, String scratchPath, String password, String androidBackupPath, String iPhoneBackupPath) {
            super(item, file, absolutePath, scratchPath, password, androidBackupPath, iPhoneBackupPath);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ContentMerger merger = new ContentMerger(getMergerContentType(item, true));
            merger.setContext(context);
            if (key != null) {
                merger.setPassword(key.getBytes());
            }
            merger.setOutputBackupDataFilePath(absolutePath);
            ContentItem content = item.getContent();

            // Sharable types merge into their provider and get no input backup file. Other types
            // set the input file path when the request has content.
            if (item.getContentType(true).isSharable()) {
                merger.setContentProviderMerge(context);
            } else if (content != null && item != null) {
                merger.setInputBackupDataFilePath(inputBackupPath);
            }

            // The primary source is the first path of the content stats, typed with the main
            // content type.
            merger.addSourceFilePath(iPhoneBackupPath, getMergerContentType(item, true));
            merger.setScratchPath(scratchPath);
            // The source encryption combines the app-wide type and key with the key carried on the
            // request's detail.
            merger.setSourceEncryption(encryptionSettings.getMergerEncryptionType(), encryptionSettings.getEncryptionKey(), item.getDetail().getKey());

            // Empty or null values are skipped, so no blank source path is added. The password
            // field is added as an Attachments source.
            if (!TextUtils.isEmpty(password)) {
                merger.addSourceFilePath(password, ContentMerger.ContentType.Attachments);
            }
            // The extra path is typed with the request's secondary content type (mainContent
            // false).
            if (!TextUtils.isEmpty(attachmentPath)) {
                merger.addSourceFilePath(attachmentPath, getMergerContentType(item, false));
            }

            ContentMerger.Result result = merger.mergeContent();
            saveMergedData(result, item.getContentType(true));
            return result.result;
        }

        /**
         * Same caching rule as the iPhone variant: only result 5 stores messages or contacts.
         */
        private void saveMergedData(ContentMerger.Result result, ContentType2 contentType) {
            if (result.result == 5) {
                if (contentType == ContentType2.CONVERSATIONS) {
                    ContentCache.INSTANCE.setMergedMessages(result.getMergedMessages());
                }
                if (contentType == ContentType2.CONTACTS || contentType == ContentType2.CONTACTS_AND_CALL_LOG) {
                    ContentCache.INSTANCE.setMergedContacts(result.getMergedContacts());
                }
            }
        }

    }
}
