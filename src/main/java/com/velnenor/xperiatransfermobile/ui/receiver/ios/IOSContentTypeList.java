/*
 * Keeps one shared list of per-content-type iOS restore state, created lazily by getInstance. The
 * list is filled by initialize with one IOSContentInformation for each supported content type.
 * Callers look entries up by type and update progress and results through this class, while the
 * completion and selection queries scan the whole list. The progress and completion setters
 * dereference get directly, so initialize must already have added that type.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.Context;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile.util.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class IOSContentTypeList {
    private List<IOSContentInformation> mContentList;

    /**
     * Held in a static field, so every caller of getInstance shares the same list and its state.
     */
    private static IOSContentTypeList sInstance = null;

    private IOSContentTypeList() {
        mContentList = new ArrayList<>();
    }

    public static IOSContentTypeList getInstance() {
        if (sInstance == null) {
            sInstance = new IOSContentTypeList();
        }
        return sInstance;
    }

    /**
     * Clearing first makes repeated calls rebuild the list instead of appending duplicates. Every
     * entry's selection, progress and results go back to their defaults. MUSIC gets 4000 bytes to
     * restore instead of the default 1000.
     */
    public void initialize(Context context) {
        List<Content> supportedContentList = DeviceManager.getSupportedContent(context, false);
        // Reset content
        mContentList.clear();

        for (Content content : supportedContentList) {
            add(content);
            if (content == Content.MUSIC) {
                get(content).setBytesToRestore(4000);
            }
        }
    }

    private void add(Content content) {
        IOSContentInformation ic = new IOSContentInformation();
        ic.setContentType(content);
        mContentList.add(ic);
    }

    /**
     * Linear search that returns the first entry whose type matches, or null if initialize did not
     * add that type.
     */
    @Nullable
    public IOSContentInformation get(Content type) {
        for (IOSContentInformation ic : mContentList) {
            if (type == ic.getContentType()) {
                return ic;
            }
        }

        return null;
    }

    /**
     * Returns the live backing list, so changes made through it affect the shared instance.
     */
    public List<IOSContentInformation> getContentList() {
        return mContentList;
    }

    public List<IOSContentInformation> getSelectedContentList() {
        List<IOSContentInformation> selectedContentList = new ArrayList<>();

        for (IOSContentInformation content : mContentList) {
            if (content.isSelectedForTransfer()) {
                selectedContentList.add(content);
            }
        }

        return selectedContentList;
    }

    public void setRestoreProgress(Content type, int percent) {
        get(type).setRestoreProgress(percent);
    }

    public void setRestoreCompleted(Content type, BackupResult restoreState) {
        // NOT_STARTED maps to 0 percent and any other result to 100. Progress is set before the
        // result is recorded.
        int progress =
                restoreState == BackupResult.NOT_STARTED ? 0 : 100;
        setRestoreProgress(type, progress);
        get(type).setRestoreCompleted(restoreState);
    }

    /**
     * Only selected entries are checked. With nothing selected, or an empty list, this returns
     * true.
     */
    public boolean isRestoreCompleted() {
        boolean completed = true;

        for (IOSContentInformation content : mContentList) {
            if (content.isSelectedForTransfer() && content.isEnabled()) {
                completed &= content.isRestoreCompleted();
            }
        }

        return completed;
    }

    /**
     * Stops at the first selected entry. Returns false for an empty list.
     */
    public boolean isSomethingSelectedForRestore() {
        boolean somethingSelected = false;

        for (IOSContentInformation content : mContentList) {
            if (content.isSelectedForTransfer()) {
                somethingSelected = true;
                break;
            }
        }

        return somethingSelected;
    }
}
