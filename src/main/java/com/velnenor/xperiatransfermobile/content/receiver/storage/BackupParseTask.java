/*
 * Reads the connected iOS device's local backup on a worker thread. It collects the entries whose
 * domain matches the scanner's domain and whose directory starts with one of its scan paths,
 * turning each into a MediaFile. The list goes to the owning IosMediaScanner's listeners on the
 * main thread. The domain and paths come from the owner and depend on the device's major version.
 * With no device, an invalid backup or any exception, the result is empty or holds only the files
 * matched so far.
 */
package com.velnenor.xperiatransfermobile.content.receiver.storage;

import android.os.AsyncTask;

import com.velnenor.xperiatransfer.libxt.IPhoneBackupHelper;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneFileInfo;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;

class BackupParseTask extends AsyncTask<Void, Integer, List<IosMediaScanner.MediaFile>> {
    /**
     * Supplies the domain, the scan paths and the listeners that receive the result.
     */
    final IosMediaScanner owner;

    BackupParseTask(IosMediaScanner iosMediaScanner){
        super();
        owner = iosMediaScanner;
    }

    protected List<IosMediaScanner.MediaFile> parseBackup(Void[] params) {

        List<IosMediaScanner.MediaFile> mediaFiles = new ArrayList<>();

        MuxDevice device = IosSyncManager.getInstance().getDevice();

        if (device != null) {
            // The device id is appended to iosBackupDir with no separator added here.
            String backupFolder = TransferApplication.iosBackupDir + device.getDeviceId();
            try {
                IPhoneBackupInfo backupInfo = IPhoneBackupHelper.getBackupInfo(backupFolder);
                // An invalid backup is logged and gives an empty list, not an error.
                if (!backupInfo.valid) {
                    TransferLogger.error("parseMedia> invalid backupInfo");
                } else {
                    int numberOfFiles = backupInfo.files.size();

                    String domain = owner.getDomain();
                    String[] dcimDirectories = owner.getScanPaths();
                    for (int i = 0; i < numberOfFiles; i++) {
                        IPhoneFileInfo iPhoneFileInfo = backupInfo.files.get(i);

                        boolean isInPicturesFolder = false;
                        // This is a prefix match, so "Media/DCIM" accepts an entry in
                        // "Media/DCIM/100APPLE".
                        for (String directory : dcimDirectories) {
                            if (iPhoneFileInfo.iphoneDirectory.startsWith(directory)) {
                                isInPicturesFolder = true;
                                break;
                            }
                        }

                        // An entry is kept only when both the domain and the directory test pass.
                        if (iPhoneFileInfo.iphoneDomain.equals(domain) && isInPicturesFolder) {
                            // The backup file name becomes the MediaFile path and the device file
                            // name becomes its name. root is set to the backup folder, which marks
                            // the file as read from a backup.
                            IosMediaScanner.MediaFile mediaFile = new IosMediaScanner.MediaFile(iPhoneFileInfo.backupFilename,
                                    iPhoneFileInfo.iphoneFilename,
                                    iPhoneFileInfo.iphoneDirectory,
                                    iPhoneFileInfo.iphoneDomain,
                                    backupFolder,
                                    iPhoneFileInfo.filesize);
                            mediaFiles.add(mediaFile);
                        }

                        // The percentage is truncated to an int. For 200 files, i = 50 gives 25
                        // and the last file (i = 199) gives 99.
                        onProgressUpdate((int) (((double) i / numberOfFiles) * 100));
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop; the files matched up to that point are still
                // returned.
                e.printStackTrace();
            }
        }

        return mediaFiles;
    }

    @Override
    protected List<IosMediaScanner.MediaFile> doInBackground(Void... params) {
        return parseBackup(params);
    }

    protected void deliverFiles(List<IosMediaScanner.MediaFile> result) {
        // Listeners are notified even when the result list is empty.
        if (owner.listeners != null) {
            owner.notifyFilesFound(result);
        }
    }

    @Override
    protected void onPostExecute(List<IosMediaScanner.MediaFile> result) {
        deliverFiles(result);
    }
}
