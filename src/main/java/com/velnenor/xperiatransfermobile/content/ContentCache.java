/*
 * Process-wide enum singleton that holds content collected for restore: music and photo paths, the
 * MusicTrack and FileEntry objects built from them, merged contacts and one merged message. Paths
 * arrive through insertFile. startLoading then runs LoadContentTask on the shared thread pool,
 * which reads the package-visible path lists and fills musicItem and photoItems. The contact and
 * message getters return either this cache's data or TransferredContent's, depending on
 * DeviceManager.shouldUseContentProvidersForRestore.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.xperiatransfer.libxt.MergedContact;
import com.velnenor.xperiatransfer.libxt.MergedMessage;
import com.velnenor.xperiatransfermobile.content.files.FileEntry;
import com.velnenor.xperiatransfermobile.content.files.MusicTrack;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;

public enum ContentCache {

    /**
     * Singleton instance of the content cache.
     */
    INSTANCE;

    private List<MergedContact> mergedContacts;

    private MergedMessage mergedMessage;

    /**
     * Package-visible so LoadContentTask can read the paths and store the built items from its
     * background thread.
     */
    List<String> photoPaths;
    List<FileEntry> photoItems;

    List<String> musicPaths;
    MusicTrack musicItem;

    ContentCache() {
        initLists();
    }

    public void insertFile(ContentType2 ct, String path) {
        // Types other than MUSIC and PHOTOS are ignored, and a path goes into at most one list.
        if (ct.equals(ContentType2.MUSIC)) {
            insertMusicPath(path);
        }

        if (ct.equals(ContentType2.PHOTOS)) {
            insertPhotoPath(path);
        }
    }

    private void initLists() {
        photoPaths = new java.util.ArrayList<>();
        musicPaths = new java.util.ArrayList<>();
        mergedContacts = new java.util.ArrayList<>();
        mergedMessage = new MergedMessage();
        photoItems = new ArrayList<>();
    }

    private void insertMusicPath(String path) {
        TransferLogger.debugLocally("inserted music file with path " + path);
        musicPaths.add(path);
    }

    public void startLoading(Context context, ContentType2 ct) {
        // Returns at once, and musicItem and photoItems change only when the task runs. Getters
        // called before that see the earlier contents.
        new LoadContentTask(this, ct, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /* > M U S I C */

    public MusicTrack getMusicItem() {
        return musicItem;
    }

    /* < M U S I C */

    /* > P H O T O S */

    private void insertPhotoPath(String path) {
        TransferLogger.debugLocally("inserted photo file with path " + path);
        photoPaths.add(path);
    }

    public List<FileEntry> getPhotoItems() {
        return photoItems;
    }

    /* < P H O T O S */

    /* > C O N T A C T S */

    public void setMergedContacts(ArrayList<MergedContact> items) {
        // A null list is ignored and the previous contacts are kept. A non-null list is stored by
        // reference.
        if (items != null) {
            mergedContacts = items;
            TransferLogger.debug("inserted merged contacts");
        }
    }

    public List<MergedContact> getMergedContacts(Context context) {

        List<MergedContact> result;

        if (DeviceManager.shouldUseContentProvidersForRestore(context)) {
            result = TransferredContent.getImportedContacts();
        } else {
            result = mergedContacts;
        }
        return result;
    }

    /* < C O N T A C T S */

    /* > M E S S A G E S */

    public void setMergedMessages(ArrayList<MergedMessage> items) {
        // Only the first element is kept; null or empty input leaves the current message in place.
        if (items != null && items.size() > 0) {
            mergedMessage = items.get(0);
            TransferLogger.debug("inserted merged messages");
        }
    }

    public MergedMessage getMergedMessages(Context context) {
        MergedMessage result;

        if (DeviceManager.shouldUseContentProvidersForRestore(context)) {
            result = TransferredContent.getImportedMessage();
        } else {
            result = mergedMessage;
        }
        return result;
    }

    /* < M E S S A G E S */

    public void clearAll() {
        if (musicPaths != null) {
            musicPaths.clear();
        }

        if (photoPaths != null) {
            photoPaths.clear();
        }

        if (mergedContacts != null) {
            mergedContacts.clear();
        }

        if (photoItems != null) {
            photoItems.clear();
        }

        // Unlike the lists, the message becomes null. getMergedMessages then returns null on the
        // non-provider path until setMergedMessages stores a new one.
        mergedMessage = null;

        TransferredContent.clearTransferredContents();
    }
}
