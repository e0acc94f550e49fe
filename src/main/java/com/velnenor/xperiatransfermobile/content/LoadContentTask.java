/*
 * Background AsyncTask started by ContentCache.startLoading. It turns the cache's stored paths for
 * one content type into display objects and writes the results straight into the cache's fields.
 * Only MUSIC and PHOTOS do any work; other types fall through, and the task returns null with no
 * post-execute step.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.content.files.FileEntry;
import com.velnenor.xperiatransfermobile.content.files.MusicTrack;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;

import java.util.Iterator;

class LoadContentTask extends AsyncTask<Void, Void, Void> {
    final ContentCache owner;
    final ContentType2 type;
    final Context context;

    LoadContentTask(ContentCache owner, ContentType2 type, Context context) {
        this.owner = owner;
        this.type = type;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        switch (type) {
            case MUSIC:
            {
                // Only the first path that still exists becomes musicItem. If none exists,
                // musicItem keeps its earlier value.
                Iterator<String> i = owner.musicPaths.iterator();

                while (i.hasNext()) {
                    String path = i.next();

                    if (StorageFileUtils.isExistingFile(path)) {
                        owner.musicItem = new MusicTrack(context, path);
                        break;
                    }
                }

                break;
            }
            case PHOTOS:
            for (int k = 0; k < owner.photoPaths.size(); k++) {
                String path = owner.photoPaths.get(k);
                if (StorageFileUtils.isExistingFile(path)) {
                    // Files with this suffix are only added above API level 26
                    if (!StorageFileUtils.hasImageSuffix(path) || DeviceManager.getSDKVersion() > 26) {
                        owner.photoItems.add(new FileEntry(path));
                    }
                }

                // The size check runs after each path, so once five photos are collected the
                // remaining paths are never examined.
                if (owner.photoItems.size() == 5) {
                    break;
                }
            }

            break;
        }

        return null;
    }
}
