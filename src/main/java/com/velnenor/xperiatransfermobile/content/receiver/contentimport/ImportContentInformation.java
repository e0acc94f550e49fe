/*
 * Carries the information about one piece of imported content between the import steps. The main
 * content information is given at construction. Additional content, backup file and merge
 * information are optional and set later through the update methods. Backup fills in the backup
 * file after a successful run, and listeners receive this same object back in their callbacks.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.content.file.MergeInformation;

public class ImportContentInformation {

    private ContentInformation mMainContentInformation;
    private ContentInformation mAdditionalContentInfo;
    private FileInformation mBackup;
    private MergeInformation mMerge;

    public ImportContentInformation(ContentInformation mainContentInformation) {
        mMainContentInformation = mainContentInformation;
    }

    public void updateAdditionalContentInformation(ContentInformation additionalContentInfo) {
        mAdditionalContentInfo = additionalContentInfo;
    }

    public void updateBackupInfo(FileInformation backup) {
        mBackup = backup;
    }

    public void updateMergeInfo(MergeInformation merge) {
        mMerge = merge;
    }

    public ContentInformation getMainContentInformation() {
        return mMainContentInformation;
    }

    public ContentInformation getAdditionalContentInformation() {
        return mAdditionalContentInfo;
    }

    public FileInformation getBackupInfo() {
        return mBackup;
    }

    public MergeInformation getMergeInfo() {
        return mMerge;
    }

    /**
     * Passing false before updateAdditionalContentInformation has set the additional info throws a
     * NullPointerException, because that field is still null.
     */
    public Content getContentType(boolean mainContent) {
        return mainContent ? mMainContentInformation.getContentType() : mAdditionalContentInfo
                .getContentType();
    }

    /**
     * Delegates to the main content information, since no attachment is stored in this object
     * itself.
     */
    public FileInformation getAttachmentInfo() {
        return mMainContentInformation.getAttachmentInfo();
    }
}
