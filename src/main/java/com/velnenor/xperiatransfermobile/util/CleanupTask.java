/*
 * Background task that asks the media scanner to rescan the standard shared media folders and,
 * when a removable storage path is found, the matching folders on it. The first Context argument
 * is used for every scan, and the task returns no result.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/* package */ final class CleanupTask extends AsyncTask<Context, Void, Void> {

    /** {@inheritDoc} */
    @Override
    protected Void doInBackground(Context... params) {

        // Callers must pass at least one Context; only the first is read.
        Context context = params[0];

        File[] generalDirectories = {
                StorageUtils.getDcimDirectory(),
                StorageUtils.getPicturesDirectory(),
                StorageUtils.getDocumentsDirectory(),
                StorageUtils.getMusicDirectory(),
                StorageUtils.getMoviesDirectory()
        };

        for (File file : generalDirectories) {
            StorageFileUtils.scanMediaFiles(context, file);
        }

        String sdDirectoryPath = StorageUtils.getRemovableStoragePath(context);

        // Null means no removable storage path was found, so only the general directories are
        // scanned.
        if (sdDirectoryPath != null) {

            File[] removableDirectories = {
                    new File(sdDirectoryPath, StorageFileUtils.MUSIC_DIRECTORY),
                    new File(sdDirectoryPath, StorageFileUtils.PICTURES_DIRECTORY),
                    new File(sdDirectoryPath, StorageFileUtils.MOVIES_DIRECTORY),
                    new File(sdDirectoryPath, "Documents"),
            };

            for (File file : removableDirectories) {
                StorageFileUtils.scanMediaFiles(context, file);
            }
        }

        return null;
    }
}
