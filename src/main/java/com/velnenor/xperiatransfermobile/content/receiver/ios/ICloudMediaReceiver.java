/*
 * Sorts iCloud file listings into photo, video, document and MMS attachment items, then prepares a
 * session transfer for one holder. getMediaInformation and getMmsAttachmentInformation read only
 * the domain, path, fullDevicePath and size of each SiCSCloudFile. prepareMediaTransferToSession
 * picks a target directory, gives each item a unique target file, and queues only the items whose
 * target was not reported as already existing.
 */
package com.velnenor.xperiatransfermobile.content.receiver.ios;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import com.velnenor.xperiatransfer.libsics.SiCSCloudFile;
import com.velnenor.xperiatransfer.libsics.SiCSSession;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICloudMediaReceiver {
    /**
     * The map always holds all three keys, even when a holder stays empty; files matching no rule
     * are dropped.
     */
    public static Map<Content, ICloudMediaHolder> getMediaInformation(
            List<SiCSCloudFile> cloudFiles) {
        // this method iterates over the cloudFiles list and groups all photos/videos/documents...
        Map<Content, ICloudMediaHolder> map = new HashMap<Content, ICloudMediaHolder>();
        ICloudMediaHolder photosMediaHolder = new ICloudMediaHolder();
        ICloudMediaHolder videoMediaHolder = new ICloudMediaHolder();
        ICloudMediaHolder documentMediaHolder = new ICloudMediaHolder();
        for (SiCSCloudFile cloudFile :
                cloudFiles) {
            // && binds tighter than ||, so this matches camera-roll files under Media/DCIM or any
            // CloudPhotos file; such files never fall through to the document check.
            if (cloudFile.domain.equals("CameraRollDomain") && cloudFile.path.startsWith("Media/DCIM") ||
                    cloudFile.domain.equals("CloudPhotos")) {
                // Video is decided by the extension of path, while the stored name comes from
                // fullDevicePath.
                if (FileUtil.isAllowedVideoExtension(cloudFile.path)) {
                    videoMediaHolder.addFile(cloudFile.fullDevicePath, cloudFile.size);
                } else {
                    photosMediaHolder.addFile(cloudFile.fullDevicePath, cloudFile.size);
                }
            // iOS supported documents
            } else if (FileUtil.isAllowedDocumentFile(cloudFile.path)) {
                documentMediaHolder.addFile(cloudFile.fullDevicePath, cloudFile.size);
            }
        }
        map.put(Content.PHOTOS, photosMediaHolder);
        map.put(Content.VIDEO, videoMediaHolder);
        map.put(Content.DOCUMENTS, documentMediaHolder);
        return map;
    }

    /**
     * Items here get no size, so getFileSize stays 0 for them.
     */
    public static List<ICloudMediaItem> getMmsAttachmentInformation(
            List<SiCSCloudFile> cloudFiles) {
        // this method iterates over the cloudFiles list and create a list of mms attachments
        List<ICloudMediaItem> list = new ArrayList<ICloudMediaItem>();
        for (SiCSCloudFile cloudFile :
                cloudFiles) {
            if (cloudFile.domain.equals("MediaDomain") && cloudFile.path.startsWith("Library/SMS")) {
                ICloudMediaItem item = new ICloudMediaItem(cloudFile.fullDevicePath);
                list.add(item);
            }
        }
        return list;
    }

    public static void prepareMediaTransferToSession(final Context context, String type,
                                                     ICloudMediaHolder mediaHolder,
                                                     SiCSSession session) {
        // picks the target directory, makes the file names unique there
        // and adds the files not yet on the target to the session
        File directory;
        // Documents use a fixed directory; other types are sized by the holder's total, so the
        // holder must be fully built first.
        if (Environment.DIRECTORY_DOCUMENTS.equals(type)) {
            directory = StorageUtils.getDocumentsDirectory();
        } else {
            directory = StorageUtils.getMediaDirectory(context, type,
                    mediaHolder.getTotalSize());
        }
        directory.mkdirs();
        for (ICloudMediaItem iCloudMediaItem :
                mediaHolder.getICloudMediaItems()) {
            // The second pair value becomes the item's exists-on-target flag and decides whether
            // the file is queued.
            Pair<File, Boolean> writeDstFile = FileUtil.
                    uniqueFile(directory, iCloudMediaItem.getFileName(),
                            iCloudMediaItem.getFileSize(), -1L);
            String writeDstPath = writeDstFile.first.getPath();
            iCloudMediaItem.setTargetFile(writeDstFile.first);
            iCloudMediaItem.setExistsOnTarget(writeDstFile.second);

            if (!writeDstFile.second) {
                session.inputCloudFileWithTargetPath(iCloudMediaItem.getICloudPath(), writeDstPath);
            }

            // Music and pictures are recorded even when the file was not queued because it already
            // existed; other types are not recorded here.
            if (Environment.DIRECTORY_MUSIC.equals(type)) {
                TransferredContent.INSTANCE.insertImportedContent(Content.MUSIC, writeDstPath);
            } else if (Environment.DIRECTORY_PICTURES.equals(type)) {
                TransferredContent.INSTANCE.insertImportedContent(Content.PHOTOS, writeDstPath);
            }
        }
    }
}
