/*
 * Process-wide singleton that records what the receiver imported so it can be read back later.
 * insertImportedContent appends photo and music paths. createMediaObject then builds, on a
 * background thread, up to five Photo objects or one Music from the paths that still exist. The
 * getters return whatever has been built so far, so they can give partial or null results until
 * that task finishes. Contacts and the last message come from this object or, when DeviceManager
 * reports that content providers are used for restore, from the libxtadditionals
 * TransferredContent. clearTransferredContents empties both stores.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfer.libxt.MergedContact;
import com.velnenor.xperiatransfer.libxt.MergedMessage;
import com.velnenor.xperiatransfermobile.content.model.Music;
import com.velnenor.xperiatransfermobile.content.model.Photo;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.List;

public enum TransferredContent {
    INSTANCE;

    /**
     * Cap on how many Photo objects createMediaObject builds.
     */
    private static final int PHOTOS_TO_SHOW = 5;
    private List<MergedContact> mImportedContacts;
    List<String> mImportedPhotoPaths;
    List<String> mImportedMusicPaths;
    private MergedMessage mLastImportedMessage;

    /**
     * Filled only by createMediaObject, never by the insert methods.
     */
    List<Photo> mImportedPhotos;
    Music mImportedMusic;

    /**
     * Runs once when INSTANCE is created, so every list starts empty, not null; mImportedMusic
     * stays null until an existing music path is found.
     */
    TransferredContent() {
        initTransferContentLists();
    }

    /**
     * Only MUSIC and PHOTOS paths are recorded; other content types are ignored, and a null
     * content throws NullPointerException.
     */
    public void insertImportedContent(Content content, String filePath) {
        if (content.equals(Content.MUSIC)) {
            insertImportedMusic(filePath);
        }
        if (content.equals(Content.PHOTOS)) {
            insertImportedPhoto(filePath);
        }
    }

    private void initTransferContentLists() {
        mImportedPhotoPaths = new ArrayList<>();
        mImportedMusicPaths = new ArrayList<>();
        mImportedContacts = new ArrayList<>();
        // clearTransferredContents later sets this to null instead of creating a new one, so after
        // a clear getLastImportedMessage can return null.
        mLastImportedMessage = new MergedMessage();
        mImportedPhotos = new ArrayList<>();
    }

    /**
     * Inserts information about music file to the music list.
     *
     * @param filePath - Full path of a music file.
     */
    private void insertImportedMusic(String filePath) {
        TransferLog.secureLog("inserted music file with path " + filePath);
        mImportedMusicPaths.add(filePath);
    }

    public void createMediaObject(final Context context, final Content content) {
        // The work runs off the calling thread, so getImportedPhotos and getImportedMusic may be
        // read before it has finished.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                switch (content) {
                    case PHOTOS:
                        for (int i = 0; i < mImportedPhotoPaths.size(); i++) {
                            String path = mImportedPhotoPaths.get(i);
                            if (FileUtil.isExisting(path)) {
                                // HEIC photos are kept only when the SDK version is above 26;
                                // other existing files are added directly.
                                if (FileUtil.isHeicExtension(path)) {
                                    if (DeviceManager.getSDKVersion() > 26) {
                                        mImportedPhotos.add(new Photo(path));
                                    }
                                } else {
                                    mImportedPhotos.add(new Photo(path));
                                }
                            }
                            // Checked after every path, so the loop ends once five photos exist;
                            // missing files use up an iteration but add nothing.
                            if (mImportedPhotos.size() == PHOTOS_TO_SHOW) {
                                break;
                            }
                        }
                        break;
                    case MUSIC:
                        // Only the first existing path becomes the Music object; later paths are
                        // skipped.
                        for (String path : mImportedMusicPaths) {
                            if (FileUtil.isExisting(path)) {
                                mImportedMusic = new Music(context, path);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return null;
            }
        };

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    public Music getImportedMusic() {
        return mImportedMusic;
    }

    /**
     * Inserts information about photo to the photo list.
     *
     * @param photo - Full path of a photo.
     */
    private void insertImportedPhoto(final String photo) {
        TransferLog.secureLog("inserted photo file with path " + photo);
        mImportedPhotoPaths.add(photo);
    }

    @Nullable
    public List<Photo> getImportedPhotos() {
        return mImportedPhotos;
    }

    /**
     * Insert received merged contacts received from sender.
     * Used for merged contact list of received contacts.
     * @param mergedContacts - list of merged contacts.
     */
    public void insertImportedContacts(ArrayList<MergedContact> mergedContacts) {
        if (mergedContacts != null) {
            // Replaces the stored list instead of merging, and keeps the caller's list itself, so
            // clearTransferredContents empties the caller's list too; a null argument keeps the
            // earlier contacts.
            mImportedContacts = mergedContacts;
            TransferLog.d("inserted merged contacts");
        }
    }

    public List<MergedContact> getImportedContacts(@NonNull Context context) {
        // When content providers are used for restore, contacts come from the library's store and
        // the list inserted here is not read.
        if (DeviceManager.shouldUseContentProvidersForRestore(context)) {
            return com.velnenor.libxtadditionals.TransferredContent.getImportedContacts();
        } else {
            return mImportedContacts;
        }
    }

    /**
     * Insert received merged messages received from sender.
     * Used for last message of received messages.
     * @param mergedMessages - list of merged messages.
     */
    public void insertImportedMessages(ArrayList<MergedMessage> mergedMessages) {
        if (mergedMessages != null && mergedMessages.size() > 0) {
            // Only the first element is kept; an empty or null list leaves the earlier message in
            // place.
            mLastImportedMessage = mergedMessages.get(0);
            TransferLog.d("inserted merged messages");
        }
    }

    public MergedMessage getLastImportedMessage(@NonNull Context context) {
        if (DeviceManager.shouldUseContentProvidersForRestore(context)) {
            return com.velnenor.libxtadditionals.TransferredContent.getImportedMessage();
        } else {
            return mLastImportedMessage;
        }
    }

    /**
     * Clears all transferred content lists.
     */
    public void clearTransferredContents() {
        // mImportedMusic is not reset here, so getImportedMusic still returns the earlier Music
        // after a clear.
        if (null != mImportedMusicPaths) {
            mImportedMusicPaths.clear();
        }
        if (null != mImportedPhotoPaths) {
            mImportedPhotoPaths.clear();
        }
        if (null != mImportedContacts) {
            mImportedContacts.clear();
        }
        if (null != mImportedPhotos) {
            mImportedPhotos.clear();
        }
        mLastImportedMessage = null;
        // Also clears the library store that the getters read when content providers are used for
        // restore.
        com.velnenor.libxtadditionals.TransferredContent.clearTransferredContents();
    }

}
