/*
 * Merges one item of imported content into a restore file on a background AsyncTask, using the
 * iPhone merger when the iOS-transfer preference is set and the Android merger otherwise.
 * mergeContent gathers the restore file, the cache scratch directory, the backup path and any
 * attachment or additional-content paths, then starts one MergeContent task. The task configures
 * and runs the library merger, records merged messages or contacts when the result is 5, and
 * returns the integer result. onPostExecute hands that result to onMergeDone on the main thread,
 * which reports failure or completion to the inherited listener.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.merge;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velnenor.xperiatransfer.libxt.ContentMerger;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.file.MergeInformation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentOperation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportContentInformation;
import com.velnenor.xperiatransfermobile.util.ContentMap;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.io.File;

/**
 * The merge implementation
 */
public class Merge extends ContentOperation {

    /**
     * Holds only the task most recently started by mergeContent; each call replaces it.
     */
    private MergeContent mMergeContent;
    /**
     * Supplies the source encryption type and key to the Android merger only; the iPhone task
     * never reads it.
     */
    private Encryption mEncryption;

    /**
     * Constructs the Merge
     *
     * @param context    the context
     * @param encryption the encryption class
     * @param password   the encryption password
     */
    public Merge(@NonNull Context context, @NonNull Encryption encryption, String password) {
        super(ContentOperation.Operation.MERGE, context, password);
        mEncryption = encryption;
    }

    /**
     * Merges the content represented by the param
     *
     * @param importContentInformation import content information
     */
    public void mergeContent(ImportContentInformation importContentInformation) {
        // The restore file is created for the main content type, and its absolute path becomes the
        // merger's output path.
        File restoreFile = FileUtil.createRestoreFile(mContext,
                importContentInformation.getContentType(true));
        String mergePath = restoreFile.getAbsolutePath();
        String tempDirPath = FileUtil.getCacheDirPath(mContext);

        // getBackupInfo() is dereferenced without a check, so it must be non-null before any task
        // is created.
        String backupPath = importContentInformation.getBackupInfo().getPath();

        // Attachment and additional-content paths stay null when absent; the Android task skips
        // them through TextUtils.isEmpty, and the iPhone task never uses them.
        String attachmentPath = null;
        if (importContentInformation.getAttachmentInfo() != null) {
            attachmentPath = importContentInformation.getAttachmentInfo().getPath();
        }

        String additionalInfoPath = null;
        if (importContentInformation.getAdditionalContentInformation() != null) {
            additionalInfoPath =
                    importContentInformation.getAdditionalContentInformation().
                            getExtractionInfo().getPath();
        }

        // Both task types receive identical arguments; only the merger library they drive differs.
        if (XTPreferences.isIOSTransfer(mContext)) {
            mMergeContent = new MergeContentIPhone(importContentInformation, restoreFile, mergePath,
                    tempDirPath, attachmentPath, backupPath, additionalInfoPath);
        } else {
            mMergeContent = new MergeContentAndroid(importContentInformation, restoreFile, mergePath,
                    tempDirPath, attachmentPath, backupPath, additionalInfoPath);
        }
        // execute returns at once, so mergeContent returns before the merge finishes and the
        // outcome arrives later through onMergeDone.
        mMergeContent.execute();
    }

    /**
     * Maps the main (true) or additional (false) content type to the Android merger's ContentType
     * through ContentMap.
     */
    private ContentMerger.ContentType getContentType(ImportContentInformation importInfo,
                                                     boolean main) {
        return ContentMap.getMergeContentType(importInfo.getContentType(main));
    }

    private IPhoneContentMerger.ContentType getContentTypeIPhone(
            ImportContentInformation importInfo, boolean main) {
        return ContentMap.getMergeContentTypeIphone(importInfo.getContentType(main));
    }

    /**
     * Codes 0, 1, 4 and 6 report failure; code 5 first stores a MergeInformation for the restore
     * file and then reports completion; any other code reaches neither callback. With no listener
     * set, code 5 still updates the merge information.
     */
    private void onMergeDone(int result, ImportContentInformation information, File restoreFile) {
        switch (result) {
            case 0:
            case 1:
            case 4:
            case 6:
                if (mListener != null) {
                    mListener.onOperationFailed(mOperation, information);
                }
                break;
            case 5:
                information.updateMergeInfo(new MergeInformation(restoreFile, 12, 78, 5));
                if (mListener != null) {
                    mListener.onOperationDone(mOperation, information);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Captures every path at construction so doInBackground reads only its own fields; subclasses
     * build and run a merger, and this base routes the result.
     */
    private abstract class MergeContent extends AsyncTask<Void, Void, Integer> {
        ImportContentInformation info;
        File restoreFile;
        String mergePath;
        String tempDirPath;
        String attachmentPath;
        String backupPath;
        String mainInfoPath;
        String additionInfoPath;

        protected MergeContent(ImportContentInformation information, File restoreFile,
                               String mergePath, String tempDirPath, String attachmentPath,
                               String backupPath, String additionInfoPath) {
            info = information;
            this.restoreFile = restoreFile;
            this.mergePath = mergePath;
            this.tempDirPath = tempDirPath;
            this.attachmentPath = attachmentPath;
            this.backupPath = backupPath;
            this.additionInfoPath = additionInfoPath;
            // Read eagerly on the calling thread, so getMainContentInformation() must be non-null
            // when the task is constructed.
            mainInfoPath = information.getMainContentInformation().getExtractionInfo().getPath();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground, so listener callbacks are delivered
            // there.
            onMergeDone(result, info, restoreFile);
        }

        @Override
        protected abstract Integer doInBackground(Void... params);
    }

    private class MergeContentAndroid extends MergeContent {

        MergeContentAndroid(ImportContentInformation information, File restoreFile,
                            String mergePath, String tempDirPath, String attachmentPath,
                            String backupPath, String additionInfoPath) {
            super(information, restoreFile, mergePath, tempDirPath, attachmentPath, backupPath,
                    additionInfoPath);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The merger is built for the main content type; the same type is passed again with
            // the main source path below.
            ContentMerger merger = new ContentMerger(
                    getContentType(info, true));
            merger.setContext(mContext);

            // The password reaches the merger as String.getBytes() bytes, which use the platform
            // default charset.
            if (mEncryptionPassword != null) {
                merger.setPassword(mEncryptionPassword.getBytes());
            }

            merger.setOutputBackupDataFilePath(mergePath);

            ContentInformation mainInfo = info.getMainContentInformation();

            // When the content type prefers a provider merge, the input backup path is never set;
            // otherwise the existing backup file is used as the merge input.
            if (info.getContentType(true).shouldMergeToProviderIfPossible()) {
                merger.setContentProviderMerge(mContext);
            } else if (mainInfo != null && info != null) {
                merger.setInputBackupDataFilePath(backupPath);
            }

            // The main extraction path is added before the optional sources; source encryption
            // takes the IV from the backup info.
            merger.addSourceFilePath(mainInfoPath, getContentType(info, true));
            merger.setScratchPath(tempDirPath);
            merger.setSourceEncryption(mEncryption.getMergerEncryptionType(),
                    mEncryption.getEncryptionKey(), info.getBackupInfo().getIV());

            if (!TextUtils.isEmpty(attachmentPath)) {
                merger.addSourceFilePath(attachmentPath, ContentMerger.ContentType.Attachments);
            }

            if (!TextUtils.isEmpty(additionInfoPath)) {
                // The additional source is tagged with the additional (false) content type, not
                // the main one.
                merger.addSourceFilePath(additionInfoPath, getContentType(info, false));
            }

            ContentMerger.Result result = merger.mergeContent();
            // Merged items are recorded before the result is returned, so TransferredContent
            // already holds them when onMergeDone notifies the listener.
            insertContactsAndConversations(result, info.getContentType(true));
            return result.result;
        }

        /**
         * Acts only on code 5: conversations record merged messages, contacts or
         * contacts-and-call-log record merged contacts, and other types record nothing.
         */
        private void insertContactsAndConversations(ContentMerger.Result result,
                                                    Content content) {
            if (result.result == 5) {
                if (content == Content.CONVERSATIONS) {
                    TransferredContent.INSTANCE.
                            insertImportedMessages(result.getMergedMessages());
                }
                if (content == Content.CONTACTS || content == Content.CONTACTS_AND_CALL_LOG) {
                    TransferredContent.INSTANCE.
                            insertImportedContacts(result.getMergedContacts());
                }
            }
        }
    }

    private class MergeContentIPhone extends MergeContent {

        MergeContentIPhone(ImportContentInformation information, File restoreFile,
                           String mergePath, String tempDirPath, String attachmentPath,
                           String backupPath, String additionInfoPath) {
            super(information, restoreFile, mergePath, tempDirPath, attachmentPath, backupPath,
                    additionInfoPath);
        }

        /**
         * Unlike the Android task, this sets no source encryption and no attachment or additional
         * sources, always sets the input backup path even with provider merge, and passes the main
         * extraction path as the iPhone backup input.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            IPhoneContentMerger.ContentType contentType =
                    getContentTypeIPhone(info, true);
            IPhoneContentMerger merger = new IPhoneContentMerger(contentType);

            if (mEncryptionPassword != null) {
                merger.setPassword(mEncryptionPassword.getBytes());
            }

            merger.setContext(mContext);

            if (info.getContentType(true).shouldMergeToProviderIfPossible()) {
                merger.setContentProviderMerge(mContext);
            }

            merger.setOutputBackupDataFilePath(mergePath);

            merger.setInputBackupDataFilePath(backupPath);
            merger.setScratchPath(tempDirPath);
            merger.setInputIPhoneBackupPath(mainInfoPath);
            IPhoneContentMerger.Result result = merger.mergeContent();
            insertContactsAndConversations(result, info.getContentType(true));
            return result.result;
        }

        /**
         * Same rules as the Android counterpart, reading from IPhoneContentMerger.Result instead.
         */
        private void insertContactsAndConversations(IPhoneContentMerger.Result result,
                                                    Content content) {
            if (result.result == 5) {
                if (content == Content.CONVERSATIONS) {
                    TransferredContent.INSTANCE.
                            insertImportedMessages(result.getMergedMessages());
                }
                if (content == Content.CONTACTS || content == Content.CONTACTS_AND_CALL_LOG) {
                    TransferredContent.INSTANCE.
                            insertImportedContacts(result.getMergedContacts());
                }
            }
        }
    }
}
