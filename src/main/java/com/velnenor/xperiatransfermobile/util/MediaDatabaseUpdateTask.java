/*
 * Background task that goes through the standard media folders on internal storage and, when a
 * removable card path exists, the matching folders on the card. It hands each folder to
 * FileUtil.updateMediaDatabaseForDirectory, which restores file dates and starts a media scan.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

final class MediaDatabaseUpdateTask extends AsyncTask<Context, Void, Void> {
    @Override
    protected Void doInBackground(Context... params) {
        // Only the first context passed to execute is used.
        Context context = params[0];

        File[] mediaDirectories = {
                StorageUtils.getDcimDirectory(),
                StorageUtils.getPicturesDirectory(),
                StorageUtils.getDocumentsDirectory(),
                StorageUtils.getMusicDirectory(),
                StorageUtils.getMoviesDirectory()
        };

        for (File directory : mediaDirectories) {
            FileUtil.updateMediaDatabaseForDirectory(context, directory);
        }

        String sdCardPath = StorageUtils.getRemovableStoragePath(context);

        // Without a removable card path, only the internal folders are processed.
        if (sdCardPath != null) {
            File[] sdCardMediaDirs = {
                    new File(sdCardPath, FileUtil.DIRECTORY_MUSIC),
                    new File(sdCardPath, FileUtil.DIRECTORY_PICTURES),
                    new File(sdCardPath, FileUtil.DIRECTORY_MOVIES),
                    new File(sdCardPath, FileUtil.DIRECTORY_DOCUMENTS)
            };

            for (File directory : sdCardMediaDirs) {
                FileUtil.updateMediaDatabaseForDirectory(context, directory);
            }
        }

        return null;
    }
}
