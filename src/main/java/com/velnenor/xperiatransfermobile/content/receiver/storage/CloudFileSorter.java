/*
 * Sorts a cloud backup file listing into photo, video and document batches, and separately
 * collects SMS files. copyToDevice picks a target directory for a batch and resolves a unique
 * local file for each entry. It asks the SiCSSession to download the entry only when
 * resolveUniqueFile reports false, and registers music or picture files in ContentCache.
 */
package com.velnenor.xperiatransfermobile.content.receiver.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import com.velnenor.xperiatransfer.libsics.SiCSCloudFile;
import com.velnenor.xperiatransfer.libsics.SiCSSession;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFileSorter {

    public static Map<ContentType2, FileBatch> sortByCategory(List<SiCSCloudFile> items) {
        Map<ContentType2, FileBatch> batches = new HashMap<>();
        FileBatch photos = new FileBatch();
        FileBatch videos = new FileBatch();
        FileBatch documents = new FileBatch();

        for (SiCSCloudFile file : items) {

            // && binds tighter than ||. So a file matches when it is in CameraRollDomain under
            // Media/DCIM, or when it is anywhere in CloudPhotos.
            if (file.domain.equals("CameraRollDomain") && file.path.startsWith("Media/DCIM")
                    || file.domain.equals("CloudPhotos")) {
                // Every matched file that is not a video counts as a photo.
                if (StorageFileUtils.isVideoFile(file.path)) {
                    videos.addFile(file.fullDevicePath, file.size);
                } else {
                    photos.addFile(file.fullDevicePath, file.size);
                }
            } else if (StorageFileUtils.isDocumentFile(file.path)) {
                documents.addFile(file.fullDevicePath, file.size);
            }
        }

        // All three keys are always present, even when a batch is empty.
        batches.put(ContentType2.PHOTOS, photos);
        batches.put(ContentType2.VIDEO, videos);
        batches.put(ContentType2.DOCUMENTS, documents);
        return batches;
    }

    public static List<BatchFile> collectSmsFiles(List<SiCSCloudFile> items) {
        List<BatchFile> smsFiles = new ArrayList<>();

        for (SiCSCloudFile file : items) {
            if (file.domain.equals("MediaDomain") && file.path.startsWith("Library/SMS")) {
                // Only the path is kept; the size stays 0.
                smsFiles.add(new BatchFile(file.fullDevicePath));
            }
        }
        return smsFiles;
    }

    public static void copyToDevice(Context context, String type, FileBatch batch, SiCSSession session) {
        File targetDir;
        // Documents go to a fixed directory. Other types go to a media directory chosen with the
        // batch's total size.
        if (Environment.DIRECTORY_DOCUMENTS.equals(type)) {
            targetDir = StorageUtils.getDocumentsDirectory();
        } else {
            targetDir = StorageUtils.getMediaDirectory(context, type, batch.getTotalSize());
        }

        // The result is not checked; a directory that already exists is fine.
        targetDir.mkdirs();

        for (BatchFile batchFile : batch.getFiles()) {
            Pair<File, Boolean> copiedFile = StorageFileUtils
                    .resolveUniqueFile(targetDir, batchFile.getFileName(), batchFile.getSize(), -1);

            String targetPath = copiedFile.first.getPath();
            batchFile.setLocalFile(copiedFile.first);
            // The local file is recorded even when no download is requested.
            batchFile.setCopied(copiedFile.second);

            // A false second value means the target still needs the file, so a download to
            // targetPath is queued on the session.
            if (!copiedFile.second) {
                session.inputCloudFileWithTargetPath(batchFile.getPath(), targetPath);
            }

            // Only the music and pictures types update ContentCache; other types are copied
            // without a cache entry.
            if (Environment.DIRECTORY_MUSIC.equals(type)) {
                ContentCache.INSTANCE.insertFile(ContentType2.MUSIC, targetPath);
            } else if (Environment.DIRECTORY_PICTURES.equals(type)) {
                ContentCache.INSTANCE.insertFile(ContentType2.PHOTOS, targetPath);
            }
        }
    }

}
