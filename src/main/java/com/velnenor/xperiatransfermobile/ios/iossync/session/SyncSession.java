/*
 * Runs a backup-style sync session with a connected iOS device over a plist message channel,
 * storing the device's files under local directories, and separately copies music tracks off the
 * device. runSession opens the notification proxy and file (AFC) services, takes the sync lock
 * file, writes Info.plist, sends the backup request and then answers each device command
 * (download, upload, list, copy, move, remove, mkdir, free space) until the device disconnects or
 * reports a result. Work runs on threads started by startBackup, startNotificationLoop and
 * startCopyingMusic, and the volatile running and copying flags let cancel stop those loops.
 * Listeners receive size, progress, item, message and result callbacks, and finishSession reports
 * only once every recorded step has left NOT_FINISHED.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.session;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.extraction.BackupCache;
import com.velnenor.xperiatransfermobile.content.extraction.BackupItem;
import com.velnenor.xperiatransfermobile.content.receiver.storage.IosMediaScanner;
import com.velnenor.xperiatransfermobile.content.receiver.storage.IosMediaScanner.MediaFile;
import com.velnenor.xperiatransfermobile.ios.iossync.afc.AfcClient;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.device.DeviceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.device.LockdownSession;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.DocumentTransfer;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.notification.NotificationProxyClient;
import com.velnenor.xperiatransfermobile.ios.iossync.DeviceLink.PlistSession;
import com.velnenor.xperiatransfermobile.ios.musicdb.MusicTrack;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

public class SyncSession implements NotificationProxyClient.NotificationListener {

    /**
     * Carries every device message and raw buffer, and also supplies the mux manager and device
     * used to start each lockdown service.
     */
    PlistChannel channel;
    /**
     * Replaced on each openAfcService and set to null by closeAfcService, so readFile and the lock
     * calls only work between those two calls.
     */
    private AfcClient afcClient;
    /**
     * Base directory that every device-supplied path in the command handlers is appended to and
     * then checked against with isWithin.
     */
    private String rootPath;
    /**
     * Receives the media library files copied in writeInfoPlist, under a subfolder named by the
     * device id.
     */
    private String backupDir;
    /**
     * Shared BackupCache singleton that maps device paths to local items and provides their files,
     * paths and encryption.
     */
    private BackupCache contentStore;
    private NotificationProxyClient notificationProxy;
    /**
     * Volatile because cancel and the message loop can run on different threads; clearing it ends
     * runSession's loop after the current message is handled.
     */
    volatile boolean running;
    /**
     * Checked before each track in copyMusicTracks, so cancel stops copying between tracks, not in
     * the middle of one.
     */
    volatile boolean copying;
    private Thread sessionThread;
    private Thread copyThread;
    private List<SyncListener> listeners;

    enum SyncStep {
        BACKUP_PROCESS,
        DOCUMENTS_PARSING
    }

    /**
     * Outcome of one sync step; rank orders severity so finishSession can pick the worst, e.g.
     * SUCCESS (rank 2) beside ERROR_NETWORK (rank 4) yields ERROR_NETWORK.
     */
    enum StepResult {
        NOT_FINISHED(TransferResult.NOT_STARTED, 1),
        SUCCESS(TransferResult.SUCCESS, 2),
        ERROR_OTHER(TransferResult.ERROR_OTHER, 3),
        ERROR_NETWORK(TransferResult.ERROR_NETWORK, 4),
        ERROR_NOT_ENOUGH_DISK_SPACE(TransferResult.ERROR_NOT_ENOUGH_DISK_SPACE, 5);
        private TransferResult error;
        private int rank = 0;

        StepResult(TransferResult result, int rank) {
            error = result;
            this.rank = rank;
        }

        public TransferResult getResult() {
            return this.error;
        }

        public int getRank() {
            return this.rank;
        }
    }

    /**
     * Holds one entry per step registered in startBackup; finishSession waits until none of them
     * is NOT_FINISHED.
     */
    HashMap<SyncStep, StepResult> stepResults;

    /**
     * Both directories are read from application-wide static fields once, at construction.
     */
    public SyncSession(PlistChannel channel) {
        this.contentStore = BackupCache.getInstance();
        this.listeners = new ArrayList<SyncListener>();
        this.stepResults = new HashMap<SyncStep, StepResult>();
        this.channel = channel;
        rootPath = TransferApplication.iosBackupDir;
        backupDir = TransferApplication.iosMediaDbDir;
    }

    /**
     * Passes both candidate protocol versions, 2.0 and 2.1, to the channel's negotiation.
     */
    public void versionExchange() throws IOException {
        double[] version = {2.0, 2.1};

        channel.negotiateVersion(version);
    }

    /**
     * A second call does nothing while sessionThread is set, so one instance runs at most one
     * backup. DOCUMENTS_PARSING is registered only when AFC access is allowed, and in that case
     * finishSession also waits for the document step before reporting.
     */
    public void startBackup(String backupUdid) {
        if (sessionThread != null) {
            return;
        }

        stepResults.put(SyncStep.BACKUP_PROCESS, StepResult.NOT_FINISHED);
        if (IosSyncManager.getInstance().isAfcAllowed()) {
            stepResults.put(SyncStep.DOCUMENTS_PARSING, StepResult.NOT_FINISHED);
        }

        running = true;
        sessionThread = new Thread(new BackupTask(this, backupUdid));
        createDirectory(rootPath); // ensure root backup path available
        sessionThread.start();
    }

    /**
     * Each call starts another thread running a DocumentScanTask for this session; no reference to
     * that thread is kept.
     */
    public void startNotificationLoop() {
        TransferLogger.debug(" ");
        new Thread(new DocumentScanTask(this)).start();
    }

    /**
     * copying is set before the thread starts so the loop in copyMusicTracks sees it true on
     * entry.
     */
    public void startCopyingMusic(List<MusicTrack> items, File destDir) {
        TransferLogger.debugLocally("destDir: " + destDir);

        copying = true;
        copyThread = new Thread(new MusicTransferTask(this, items, destDir));
        copyThread.start();
    }

    /**
     * Only clears the flags; running loops stop at their next check rather than immediately, and
     * sessionThread is not reset.
     */
    public void cancel() {
        running = false;
        copying = false;
    }

    /**
     * Steps run in a fixed order: reportTotalSize and hasEnoughDiskSpace each open and close their
     * own file-service connection, so they must come before openAfcService, whose connection is
     * then used for the lock file, writeInfoPlist and the commands. An SSLException during version
     * exchange is logged and the session continues; other IOExceptions propagate.
     */
    public StepResult runSession(String backupUdid) throws IOException {
        TransferLogger.info("start");

        try {
            this.versionExchange();
        } catch (SSLException e) {
            TransferLogger.error("Ignored exception in versionExchange", e);
        }

        reportTotalSize();

        // Only enforced for product major version 4 or lower; see hasEnoughDiskSpace.
        if (!hasEnoughDiskSpace()) {
            return StepResult.ERROR_NOT_ENOUGH_DISK_SPACE;
        }

        if (!openNotificationProxy()) {
            return StepResult.ERROR_NETWORK;
        }

        if (!openAfcService()) {
            return StepResult.ERROR_NETWORK;
        }
        notificationProxy.postNotification("com.apple.itunes-mobdev.syncWillStart");

        // Prevent other iTunes session
        long lockfile = 0L;
        try {
            // If the lock file cannot be opened, running is cleared, so no backup request is sent
            // and the message loop is skipped, but the services are still closed at the end.
            lockfile = afcClient.openFile("/com.apple.itunes.lock_sync", 2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            running = false;
        }

        if (lockfile != 0L) {
            notificationProxy.postNotification("com.apple.itunes-mobdev.syncLockRequest");

            boolean locked = false;
            // Up to 100 attempts: status 19 sleeps 100 ms and retries, giving about 10 seconds of
            // waiting, while any status other than 19 or 0 uses up an attempt without sleeping.
            // Status 0 sets locked and posts the did-start notification.
            for (int i = 0; !locked && i < 100; i++) {
                long status = afcClient.lockFile(lockfile, 6);
                if (status == 19L) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (status == 0L) {
                    notificationProxy.postNotification("com.apple.itunes-mobdev.syncDidStart");
                    locked = true;
                }
            }

            // Without the lock the handle is closed and lockfile zeroed, so the unlock step after
            // the loop is skipped; the session itself still continues.
            if (!locked) {
                TransferLogger.error("Failed to lock");
                afcClient.closeFile(lockfile);
                lockfile = 0L;
            }
        }

        // Relies on the file service opened above, since readFile uses afcClient.
        writeInfoPlist();

        NSArray message = null;
        PlistSession plistService = null;
        StepResult result = StepResult.SUCCESS;
        // plistService is only fetched when running is true, and the loop below runs under the
        // same flag.
        if (running) {
            plistService = channel.getSender();
            // Sends the backup request for backupUdid with this device's id; the DL messages that
            // follow are answered in the loop below.
            channel.sendMessage(backupUdid, null, channel.getDevice().getDeviceId(), null);
        }

        // Each message is an array whose name picks a handler; progress is forwarded first when
        // the message carries a number for it. Disconnect, process-message and unknown commands
        // end the loop, and only a failed process message turns the result into ERROR_OTHER. A
        // null receive also ends it, leaving the result at SUCCESS.
        while (running) {
            message = plistService.receiveArray();
            if (message == null) {
                TransferLogger.info("receiveDLMessage returned null");
                running = false;
                continue;
            }

            String cmd = plistService.getMessageName(message);
            // Messages without a name are skipped and the next one is read.
            if (cmd == null) {
                continue;
            }

            double progress = getProgress(cmd, message);
            if (progress >= 0.0) {
                this.notifyProgress(progress);
            }

            if (cmd.equals("DLMessageDownloadFiles")) {
                this.cmdDownloadFiles(message);
            } else if (cmd.equals("DLMessageUploadFiles")) {
                this.cmdUploadFiles(message);
            } else if (cmd.equals("DLContentsOfDirectory")) {
                this.cmdContentsOfDirectory(message);
            } else if (cmd.equals("DLMessageCopyItem")) {
                this.cmdCopyItem(message);
            } else if (cmd.equals("DLMessageCreateDirectory")) {
                this.cmdCreateDirectory(message);
            } else if (cmd.equals("DLMessageDisconnect")) {
                this.cmdNoOp(message);
                running = false;
            } else if (cmd.equals("DLMessageMoveFiles") || cmd.equals("DLMessageMoveItems")) {
                this.cmdMoveFiles(message);
            } else if (cmd.equals("DLMessageProcessMessage")) {
                if (!this.cmdProcessMessage(message)) {
                    result = StepResult.ERROR_OTHER;
                }
                running = false;
            } else if (cmd.equals("DLMessageRemoveFiles") || cmd.equals("DLMessageRemoveItems")) {
                this.cmdRemoveFiles(message);
            } else if (cmd.equals("DLMessageGetFreeDiskSpace")) {
                this.cmdGetFreeDiskSpace(message);
            } else {
                TransferLogger.error("Unknown command: " + cmd);
                running = false;
            }
        }

        // Calls lockFile with 12 on the handle, closes it and posts the finish notification, only
        // when the lock was obtained above.
        if (lockfile != 0L) {
            afcClient.lockFile(lockfile, 12);
            afcClient.closeFile(lockfile);
            notificationProxy.postNotification("com.apple.itunes-mobdev.syncDidFinish");
        }

        closeAfcService();
        closeNotificationProxy();
        return result;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Copies tracks one by one over a file-service connection that is closed and reopened whenever
     * the bytes copied since the last reconnect plus the next track's size reach 200 MiB; e.g. 150
     * MiB copied and a 60 MiB next track give 210 MiB, so the connection is recycled before that
     * track. OutOfMemoryError and IOException record an error and move on, a SocketException stops
     * the loop, and a later error overwrites an earlier one in result.
     */
    TransferResult copyMusicTracks(List<MusicTrack> items, File destDir) throws IOException {
        if (!openAfcService()) {
            return TransferResult.ERROR_NETWORK;
        }
        TransferResult result = TransferResult.SUCCESS;
        boolean connected = true;
        int len = items.size();
        long batchSize = 0L;
        for (int i = 0; i < len && copying;) {
            if (!connected) {
                if (!openAfcService()) {
                    return TransferResult.ERROR_NETWORK;
                }
                connected = true;
            }

            MusicTrack track = items.get(i);
            try {
                // Only tracks actually written count toward batchSize. notifyItemProcessed fires
                // for skipped duplicates too, but not when an exception is thrown.
                if (this.copyTrack(destDir, track)) {
                    batchSize += track.getFileSize();
                }
                this.notifyItemProcessed();
            } catch (OutOfMemoryError e) {
                TransferLogger.error("OutOfMemory, track size: " + track.getFileSize(), e);
                result = TransferResult.ERROR_NOT_ENOUGH_DISK_SPACE;
            } catch (SocketException e) {
                TransferLogger.logLocally(Log.ERROR, "Socket error when moving music file: " + track.getArtist() + " - " + track.getTitle());
                e.printStackTrace();
                result = TransferResult.ERROR_NETWORK;
                break;
            } catch (IOException e) {
                TransferLogger.logLocally(Log.ERROR, "Error when moving music file: " + track.getArtist() + " - " + track.getTitle());
                TransferLogger.error("Exception, ", e);
                result = TransferResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
            }
            i++;

            if ((i < len) && (batchSize + items.get(i).getFileSize()) >= 200 * 1024 * 1024L) {
                closeAfcService();
                connected = false;
                batchSize = 0L;
            }
        }

        // connected is false only when the loop ended right after a recycle, e.g. after cancel, so
        // no client is open then.
        if (connected) {
            closeAfcService();
        }

        return result;
    }

    /**
     * Stores the track as artist/title.ext under destDir, with both names sanitized and the
     * extension taken from the device file name. A same-named local file of equal size counts as
     * already copied; a different size picks a numbered name through uniqueTrackFile. The whole
     * file is read into memory with readFile, so the file service must be open. Returns true only
     * when bytes were written and the file was registered as MUSIC content.
     */
    private boolean copyTrack(File destDir, MusicTrack track) throws IOException {
        if (track == null) {
            return false;
        }

        String folder = StorageFileUtils.sanitizeFileName(track.getArtist());
        File folderFile = new File(destDir, folder);
        if (!folderFile.exists() && !folderFile.mkdirs()) {
            throw new IOException("mkdirs(" + folderFile + ") failed");
        }

        String title = StorageFileUtils.sanitizeFileName(track.getTitle());
        File file = new File(folderFile, title + "." + StorageFileUtils.getExtension(track.getFileName()));
        // Device path is the track's path and file name joined with slashes and a leading slash.
        String iosFile = "/" + track.getPath() + "/" + track.getFileName();
        if (file.exists()) {
            if (track.getFileSize() == file.length()) {
                TransferLogger.debugLocally("skip duplicate " + file + ", track info = " + track.toString());
                return false;
            } else {
                file = uniqueTrackFile(folderFile, track);
                if (file == null) {
                    return false;
                }
                TransferLogger.debugLocally("New track with same name detected, save as " + file.getAbsolutePath());
            }
        }

        byte[] data = readFile(iosFile, false);
        if (data == null) {
            return false;
        }
        // If writeBytes reports failure the partial file is removed so no truncated track stays
        // behind.
        if (!writeBytes(file, data) && file.exists()) {
            file.delete();
            return false;
        }

        ContentCache.INSTANCE.insertFile(ContentType2.MUSIC, file.getAbsolutePath());
        return true;
    }

    /**
     * Synchronous write to file.
     *
     * @param file to write to.
     * @param bytes to write.
     * @return true if success.
     * @throws java.io.IOException on file I/O error.
     */
    private boolean writeBytes(final File file, final byte[] bytes) throws IOException {
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(file);
            os.write(bytes);
        } finally {
            // Flushed and closed even when write throws; the exception still propagates to the
            // caller.
            if (os != null) {
                os.flush();
                os.close();
            }
        }
        return true;
    }

    /**
     * Sums the sizes of the media files found by IosMediaScanner and sends the total to every
     * listener as an estimate. An IOException while scanning means no estimate is sent at all.
     */
    private void reportTotalSize() {
        try {
            List<MediaFile> contentList = loadAppList();
            long totalSize = 0L;
            for (MediaFile item : contentList) {
                totalSize += item.size;
            }

            // notify size
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onSizeEstimate(totalSize);
            }
        } catch (IOException e) {
            ;
        }
    }

    /**
     * Finds the next free numbered name for a title in folder. Names matching title.ext or title
     * plus digits plus .ext are examined: one with the same size as the track returns null to skip
     * it as a duplicate, otherwise the highest number seen is kept. E.g. with Song.mp3 and
     * Song2.mp3 present, Song.mp3 yields 0 because its empty remainder fails parseInt, Song2.mp3
     * yields 2, so Song3.mp3 is returned.
     */
    private File uniqueTrackFile(File folder, MusicTrack track) {
        String ext = StorageFileUtils.getExtension(track.getFileName());
        String title = StorageFileUtils.sanitizeFileName(track.getTitle());
        File locatedFolder = new File(folder.toString());
        String[] trackList = locatedFolder.list();

        int currentIndex = 0;
        for (String name : trackList) {
            // Title and extension are quoted so dots, brackets and other regex characters in them
            // match literally.
            if (name.matches(Pattern.quote(title) + "[0-9]+\\." + Pattern.quote(ext) + "|" + Pattern.quote(title) + "\\." + Pattern.quote(ext))) {
                if (new File(folder, name).length() == track.getFileSize()) {
                    TransferLogger.debugLocally("skip duplicate " + folder + ", track info = " + track.toString());
                    return null;
                }

                int id = 0;

                try {
                    id = Integer.parseInt(name.replace(title, "").replace("." + ext, ""));
                } catch (NumberFormatException e) {}

                if (id > currentIndex) {
                    currentIndex = id;
                }
            }
        }

        return new File(folder, title + (++currentIndex) + "." + ext);
    }

    /**
     * Newer devices always pass here and rely on the free-space command instead. Content size plus
     * the margin must be strictly below 95% of external free space; e.g. 1 GiB of content needs
     * getFreeSpace to report more than 1.5 GiB.
     */
    private boolean hasEnoughDiskSpace() throws IOException {
        if (IosSyncManager.getInstance().getProductMajorVersion() <= 4) {
            List<MediaFile> contentList = loadAppList();
            long totalSize = 0L;
            for (MediaFile item : contentList) {
                totalSize += item.size;
            }

            // require 512 MB on top of the content size
            long fsSize = getFreeSpace();
            boolean res = totalSize + (512 * 1024 * 1024L) < fsSize;
            TransferLogger.debug("required: " + totalSize + ", available: " + fsSize + ", enough: " + res);
            return res;
        }

        return true;
    }

    /**
     * Opens its own file-service connection, scans with IosMediaScanner and closes it again, which
     * leaves afcClient null; if the service cannot be opened an empty list is returned instead of
     * an error.
     */
    private List<MediaFile> loadAppList() throws IOException {
        List<MediaFile> contentList;

        if (!openAfcService()) {
            contentList = new ArrayList<MediaFile>();
        } else {
            IosMediaScanner scanner = new IosMediaScanner();
            contentList = scanner.scanFiles(afcClient);
            closeAfcService();
        }

        return contentList;
    }

    private void notifyItemProcessed() {
        for (SyncListener listener : this.listeners) {
            listener.onItemProcessed();
        }
    }

    /**
     * Sends onSyncResult, which is separate from the onFinished callback sent by finishSession.
     */
    void notifyFinished(TransferResult result) {
        for (SyncListener listener : this.listeners) {
            listener.onSyncResult(result);
        }
    }

    /**
     * afcClient is cleared first, so a failed start leaves it null and the method returns false.
     * The service is started through lockdown under the MobileBackup2 label with retries; each
     * call makes a new connection without closing an earlier one, so callers pair it with
     * closeAfcService.
     */
    private boolean openAfcService() throws IOException {
        afcClient = null;
        LockdownSession lockdownService = new LockdownSession(channel.getMuxManager());
        boolean res = false;
        MuxDevice muxDevice = channel.getDevice();
        final String backupService = "MobileBackup2";
        final String afcService = "com.apple.afc";
        ServiceInfo service = lockdownService.startServiceWithRetry(muxDevice, backupService, afcService, false);
        if (service != null) {
            afcClient = new AfcClient(channel.getMuxManager(), channel.getDevice(), service);
        }

        res = afcClient != null;

        return res;
    }

    private void closeAfcService() {
        if (afcClient != null) {
            afcClient.close();
            afcClient = null;
        }
    }

    /**
     * Returns null when the document service cannot be started; the caller owns the returned
     * transfer, and nothing in this class closes it.
     */
    public DocumentTransfer openHouseArrest() throws IOException {
        LockdownSession lockdownService = new LockdownSession(channel.getMuxManager());
        DocumentTransfer houseArrest = null;
        ServiceInfo service = lockdownService.startServiceWithRetry(channel.getDevice(), "HouseArrest", "com.apple.mobile.house_arrest", true);

        if (service != null) {
            houseArrest = new DocumentTransfer(channel.getMuxManager(), channel.getDevice(), service);
        }

        return houseArrest;
    }

    /**
     * Registers this session as the listener and subscribes to the cancel, resume, suspend and
     * domain-changed notifications, which then arrive in onNotification. Unlike openAfcService,
     * the service is started without retry.
     */
    private boolean openNotificationProxy() throws IOException {
        notificationProxy = null;
        LockdownSession lockdownService = new LockdownSession(channel.getMuxManager());
        ServiceInfo service = lockdownService.startService(channel.getDevice(), "MobileBackup2", "com.apple.mobile.notification_proxy");

        if (service != null) {
            notificationProxy = new NotificationProxyClient(channel.getMuxManager(), channel.getDevice(), service);
            notificationProxy.startListening(this);
            notificationProxy.observeNotification("com.apple.itunes-client.syncCancelRequest");
            notificationProxy.observeNotification("com.apple.itunes-client.syncResumeRequest");
            notificationProxy.observeNotification("com.apple.itunes-client.syncSuspendRequest");
            notificationProxy.observeNotification("com.apple.mobile.backup.domain_changed");
        }

        return notificationProxy != null;
    }

    final void closeNotificationProxy() {
        if (notificationProxy != null) {
            notificationProxy.stopListening();
            notificationProxy = null;
        }
    }

    /**
     * Sends each file named in element 1 with sendFile, stopping at the first failure; non-string
     * entries are ignored. A 4-byte zero then ends the stream of file records, followed by a
     * status of 0, or -13 with "Multi status" and the per-file errors sendFile collected.
     */
    private boolean cmdDownloadFiles(NSArray message) throws IOException {
        NSDictionary errors = new NSDictionary();
        boolean res = true;
        NSArray files = (NSArray) message.objectAtIndex(1);
        for (int i = 0; res && i < files.count(); i++) {
            NSObject obj = files.objectAtIndex(i);
            if (obj == null) {
                continue;
            }
            if (obj instanceof NSString) {
                res = sendFile(obj.toString(), errors);
            }
        }

        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(0);
        buffer.flip();
        channel.writeBufferInChunks(buffer);
        channel.sendStatusResponse(!res ? -13 : 0, res ? null : "Multi status", errors);

        return res;
    }

    /**
     * Receives files pushed by the device. Each file arrives as a 4-byte big-endian device path
     * length and UTF-8 path, then the same for the local path, then blocks of a 4-byte length n, a
     * 1-byte code and n-1 payload bytes. Code 12 blocks carry file data and a zero-length header
     * ends the file; any other code ends it too, and code 11 is followed by an error text that is
     * logged. The outer loop keeps reading files until a read or a length check fails.
     */
    private boolean cmdUploadFiles(NSArray message) throws IOException {

        NSNumber totalSizeNumber = (NSNumber) message.objectAtIndex(3);

        long totalSize = totalSizeNumber.longValue();

        boolean success = true;
        boolean protocolError = false;

        // One 32 KiB buffer is reused for headers, paths and data; paths are capped at 4096 bytes
        // so they always fit.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[32 * 1024]);

        int pathLen = 0;
        int res = 0;
        int n = 0;
        byte cmd = 12;

        while (success) {
            n = 0;
            cmd = 12;
            buffer.clear();
            buffer.limit(4);
            res = channel.transferBuffer(buffer);
            if (res < 4) {
                TransferLogger.error("Failed to receive device path len, actual: " + res);
                success = false;
                break;
            }

            buffer.position(0);
            pathLen = buffer.getInt();
            // A length outside 1..4096 stops the whole upload loop with success false.
            if (pathLen <= 0 || pathLen > 4096) {
                TransferLogger.error("Invalid device path length: " + pathLen);
                success = false;
                break;
            }

            buffer.position(0);
            buffer.limit(pathLen);
            res = channel.transferBuffer(buffer);
            if (res != pathLen) {
                TransferLogger.error("Failed to read device path, actual: " + res + " != pathLen: " + pathLen);
                success = false;
                break;
            }

            // flip sets the limit to the bytes read and the position to 0, so the string spans
            // exactly the received path.
            buffer.flip();
            String deviceFile;
            try {
                deviceFile = new String(buffer.array(), buffer.position(), buffer.limit(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                success = false;
                TransferLogger.error("Failed to decode device path string");
                break;
            }

            buffer.clear();
            buffer.limit(4);
            res = channel.transferBuffer(buffer);
            if (res < 4) {
                TransferLogger.error("Failed to receive local path len, actual: " + res);
                success = false;
                break;
            }

            buffer.position(0);
            pathLen = buffer.getInt();
            if (pathLen <= 0 || pathLen > 4096) {
                TransferLogger.error("Invalid local path length: " + pathLen);
                success = false;
                break;
            }

            buffer.position(0);
            buffer.limit(pathLen);
            res = channel.transferBuffer(buffer);
            if (res != pathLen) {
                success = false;
                TransferLogger.error("Failed to read local path, actual: " + res + " != pathLen: " + pathLen);
                break;
            }

            buffer.flip();
            String localFile;

            try {
                localFile = new String(buffer.array(), buffer.position(), buffer.limit(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                success = false;
                TransferLogger.error("Failed to decode local path string");
                break;
            }

            // Registers the path pair with the backup cache; skipped items get no output file, and
            // unselected items are written through the cache's cipher stream.
            BackupItem itunesFile = contentStore.addItem(deviceFile, localFile);

            FileOutputStream file = null;
            OutputStream output = null;
            boolean writeToFile = true;
            if (!itunesFile.isSkipped()) {
                File outFile = contentStore.createItemFile(itunesFile, true, true);
                file = new FileOutputStream(outFile);
                output = new BufferedOutputStream(file, 128 * 1024 /* 128kb */);
                if (!itunesFile.isSelected()) {
                    try {
                        output = contentStore.getEncryption().cipherOutputStream(output);
                    } catch (GeneralSecurityException e) {
                        file.close();
                        throw new IOException("Cannot encrypt data", e);
                    }
                }
            } else {
                // Skipped items are still read from the channel so the stream stays aligned; their
                // bytes are just discarded.
                writeToFile = false;
            }

            try {
            // Reads blocks for the current file. Any short header read sets protocolError, which
            // becomes a SocketException after the outer loop, so the caller sees a broken stream
            // rather than a failed file.
            while (success && cmd == 12) {
                buffer.position(0);
                buffer.limit(4);
                res = channel.transferBuffer(buffer);
                if (res != 4) {
                    success = false;
                    protocolError = true;
                    TransferLogger.error("Failed to read block header, actual: " + res + " expected 4");
                    break;
                }

                buffer.flip();
                n = buffer.getInt();
                // When n is positive its first byte is the block code, so n drops to the payload
                // size; e.g. a header of 32769 with code 12 means 32768 data bytes. A header of 0
                // reads no code and keeps cmd at 12, which ends the file below.
                if (n > 0) {
                    buffer.position(0);
                    buffer.limit(1);
                    res = channel.transferBuffer(buffer);
                    if (res != 1) {
                        success = false;
                        protocolError = true;
                        TransferLogger.error("Failed to read cmd header, actual: " + res + " expected 1");
                        break;
                    }

                    buffer.flip();
                    cmd = buffer.get();
                    n--;
                }

                // A non-data code records n as the item size, and because cmd is no longer 12 the
                // continue leaves the block loop.
                if (cmd != 12) {
                    itunesFile.setSize(n);
                    continue;
                } else if (n < 0) {
                    success = false;
                    protocolError = true;
                    TransferLogger.error("Invalid block length: " + n + " cmd: " + cmd);
                    break;
                } else if (n == 0) {
                    break;
                }

                buffer.clear();

                int total = n;
                // Reads the payload in chunks of at most 32 KiB; a non-positive read stops the
                // chunk loop early, and the item size is still set to the full announced length.
                for (int i = 0; i < n;) {
                    res = n - i;
                    if (res >= buffer.capacity()) {
                        res = buffer.capacity();
                    }

                    buffer.position(0);
                    buffer.limit(res);
                    res = channel.transferBuffer(buffer);
                    if (res <= 0) {
                        break;
                    }

                    i += res;

                    buffer.flip();
                    if (!writeToFile) {
                        continue;
                    }

                    try {
                        output.write(buffer.array(), 0, res);
                    } catch (IOException e) {
                        e.printStackTrace();
                        TransferLogger.error("Failed to write to file");
                        success = false;
                        break;
                    }
                }

                itunesFile.setSize(total);
            }
            } finally {
                // Runs even when a write fails, so the item's stream is closed before the next
                // file is read; close errors are only logged.
                if (writeToFile) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        TransferLogger.error("Failed to close file");
                    }
                }
            }

            // Code 11 carries an error text of n bytes, read only when it fits in the buffer, then
            // logged; the outer loop then moves on to the next file.
            if (cmd == 11) {
                String errMsg = null;
                int size = n;
                buffer.clear();
                if (size > 0 && size < buffer.capacity()) {
                    buffer.limit(size);
                    channel.transferBuffer(buffer);
                    try {
                        errMsg = new String(buffer.array(), 0, size, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                TransferLogger.error("Remote error: " + errMsg);
            }
        }

        if (protocolError) {
            throw new SocketException("Error in cmdUploadFiles");
        }

        // n still holds the last block's payload count; after one more is subtracted, any positive
        // remainder is read and dumped to the log as leftover bytes.
        n -= 1;
        if (n > 0) {
            TransferLogger.error("Leftovers: " + n);
            buffer.clear();
            buffer.limit(n);
            res = channel.transferBuffer(buffer);

            TransferLogger.dumpBytes(buffer.array(), res);
        }

        // The status is 0 with an empty dictionary whatever success holds; success only goes back
        // to the caller.
        channel.sendStatusResponse(0, null, new NSDictionary());

        return success;
    }

    /**
     * Streams one backup file to the device: a 4-byte name length and UTF-8 name, then blocks of a
     * 4-byte length (count + 1), code byte 12 and count file bytes, then a trailer of length 1 and
     * code 0 on success, or code 6 with "Send failed" on failure. The file is resolved against the
     * cache's primary path and opened only when isWithin places it inside; otherwise error -6 is
     * recorded and just the header and failure trailer are sent.
     */
    private boolean sendFile(String remoteFile, NSDictionary errors) throws IOException {

        File localFile = new File(contentStore.getPrimaryPath(), remoteFile);
        boolean insideBase = isWithin(new File(contentStore.getPrimaryPath(), "."), localFile);
        // fSize is 0 for paths outside the base, so the data loop cannot run for them.
        long fSize = insideBase ? localFile.length() : 0L;

        ByteBuffer buffer = ByteBuffer.allocate(32 * 1024);

        try {
            byte[] fileData = remoteFile.getBytes("UTF-8");
            buffer.putInt(fileData.length);
            buffer.put(fileData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        buffer.flip();
        boolean res = channel.writeBufferInChunks(buffer);
        boolean result = res;
        buffer.clear();

        if (!res) {
            TransferLogger.error("Failed to send data");
            channel.putFileError(errors, remoteFile, -5, "Failed to send data");
        }

        FileInputStream input = null;

        FileChannel file = null;
        try {
            if (insideBase) {
                input = new FileInputStream(localFile);
                file = input.getChannel();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            file = null;
            input = null;
        }

        if (input == null || file == null) {
            TransferLogger.logLocally(Log.ERROR, "Failed to open file: " + remoteFile);
            channel.putFileError(errors, remoteFile, -6, "Failed to open file");
            result = false;
        }

        long offset = 0L;
        int count = 0;
        // Block sizes follow the buffer capacity: a 70,000-byte file goes out as 32768, 32768 and
        // 4464 bytes, each preceded by its own 5-byte header.
        while (result && offset < fSize) {
            long remaining = fSize - offset;
            if (remaining < buffer.capacity()) {
                count = (int) remaining;
            } else {
                count = buffer.capacity();
            }

            buffer.putInt(count + 1);
            buffer.put((byte) 12);
            buffer.flip();

            // The header is written before the buffer is reused; clearing it and limiting it to
            // count makes the read fill exactly one block.
            channel.writeBuffer(buffer);
            buffer.clear();
            buffer.limit(count);

            try {
                // Positional read at offset, which leaves the channel's own position unchanged.
                file.read(buffer, offset);
                buffer.limit(count);
                buffer.position(0);

                res = channel.writeBufferInChunks(buffer);

                if (!res) {
                    TransferLogger.error("Failed to send data");
                    channel.putFileError(errors, remoteFile, -5, "Failed to send data");
                    result = false;
                    break;
                }
                offset += count;
            } catch (IOException e) {
                e.printStackTrace();
                TransferLogger.error("Failed to read file");
                channel.putFileError(errors, remoteFile, -5, "Failed to read file");
                result = false;
                break;
            }
        }

        try {
            if (file != null) {
                file.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            TransferLogger.error("Failed to close file");
            e.printStackTrace();
        }

        // The trailer is sent even after a failure, so the device always receives an end marker
        // for this file.
        if (result) {
            buffer.clear();
            buffer.putInt(1);
            buffer.put((byte) 0);
            buffer.flip();
            channel.writeBufferInChunks(buffer);
        } else {
            byte[] errMsg = null;
            buffer.clear();

            try {
                errMsg = "Send failed".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buffer.putInt(errMsg.length + 1);
            buffer.put((byte) 6);
            buffer.put(errMsg);
            buffer.flip();
            channel.writeBufferInChunks(buffer);
        }

        return result;
    }
    
    /**
     * Answers a directory listing with a dictionary from names to type, size and modification
     * date. It merges three sources: the local directory under rootPath when it lies inside it,
     * skipped cache items whose local directory matches (listed as regular files with their
     * recorded size and the current time as date), and the files in the cache's backup directory.
     */
    private boolean cmdContentsOfDirectory(NSArray message) throws IOException {
        final String tmpPath = message.objectAtIndex(1).toString();
        String dirPath = rootPath + tmpPath;
        List<File> contentList = new ArrayList<>();

        File dirFile = new File(dirPath);
        File[] localDirFileList = isWithin(new File(rootPath), dirFile) ? dirFile.listFiles() : null;
        if (localDirFileList != null) {
            contentList.addAll(Arrays.asList(localDirFileList));
        }

        NSDictionary infoDict = new NSDictionary();
        List<BackupItem> dirContentsList = contentStore.getItems();
        for (BackupItem item : dirContentsList) {
            if (item.isSkipped() && dirPath.equals(item.getLocalDir())) {
                NSDictionary dict = new NSDictionary();
                dict.put("DLFileType", "DLFileTypeRegular");
                dict.put("DLFileSize", item.getSize());
                dict.put("DLFileModificationDate", new NSDate(new Date()));
                infoDict.put(item.getLocalName(), dict);
            }
        }

        File backupFolder = contentStore.getBackupDir();
        if (backupFolder != null) {
            File backupContent[] = backupFolder.listFiles();
            if (backupContent != null) {
                contentList.addAll(Arrays.asList(backupContent));
            }
        }

        for (File item : contentList) {
            if (".".equals(item.getName()) || "..".equals(item.getName())) {
                continue;
            }
            NSDictionary infoTmpDict = new NSDictionary();
            if (item.isDirectory()) {
                infoTmpDict.put("DLFileType", "DLFileTypeDirectory");
            } else {
                infoTmpDict.put("DLFileType", "DLFileTypeRegular");
            }
            infoTmpDict.put("DLFileSize", item.length());
            infoTmpDict.put("DLFileModificationDate", new NSDate(new Date(item.lastModified())));
            String additinalDirName = "";
            // Names get the part of the requested path from its first separator onward as a
            // prefix; e.g. a request for abc/def lists file x as /def/x, while a request without a
            // separator lists bare names.
            if (tmpPath.contains(File.separator)) {
                additinalDirName = tmpPath.substring(tmpPath.indexOf(File.separator)) + File.separator;
            }
            String itemName = additinalDirName + item.getName();
            infoDict.put(itemName, infoTmpDict);
        }
        channel.sendStatusResponse(0, null, infoDict);

        return true;
    }

    /**
     * Copies a file, or the top-level files of a directory, between two rootPath-relative paths. A
     * path outside rootPath or a missing source is only logged; the device gets status 0 in every
     * case.
     */
    private boolean cmdCopyItem(NSArray message) throws IOException {
        String fromDir = message.objectAtIndex(1).toString();
        String toDir = message.objectAtIndex(2).toString();
        String fromFile = rootPath + fromDir;
        String toFile = rootPath + toDir;

        File fromFileObj = new File(fromFile);
        File toFileObj = new File(toFile);

        File rootDir = new File(rootPath);
        if (!isWithin(rootDir, fromFileObj) || !isWithin(rootDir, toFileObj)) {
            TransferLogger.logLocally(Log.ERROR, "Invalid path, from: " + fromFile + " to: " + toFile);
        } else if (!fromFileObj.exists()) {
            TransferLogger.logLocally(Log.ERROR, "from: " + fromFile + " does not exist");
        } else if (fromFileObj.isDirectory()) {
            copyDirectory(fromFileObj, toFileObj);
        } else {
            copyFile(fromFileObj, toFileObj);
        }
        channel.sendStatusResponse(0, null, new NSDictionary());

        return true;
    }

    /**
     * mkdirs returns false when the directory already exists, so existence is checked again and
     * counts as success; a path outside rootPath answers -5.
     */
    private boolean cmdCreateDirectory(NSArray message) throws IOException {
        String dirName = message.objectAtIndex(1).toString();
        dirName = rootPath + dirName;
        File file = new File(dirName);
        boolean res = false;
        if (isWithin(new File(rootPath), file)) {
            res = file.mkdirs();
            if (!res) {
                res = file.exists();
            }
        }
        channel.sendStatusResponse(res ? 0 : -5, res ? null : "mkdirs failed", new NSDictionary());
        return res;
    }

    /**
     * Element 1 maps each key, used to find the cache item, to a new rootPath-relative name. For
     * each non-skipped item inside rootPath an existing target is deleted, the parent created and
     * the file renamed. Failures are logged and the loop continues; the reply is status 0 in every
     * case.
     */
    private boolean cmdMoveFiles(NSArray message) throws IOException {

        NSDictionary dict = (NSDictionary) message.objectAtIndex(1);
        String[] keys = dict.allKeys();

        for (int i = 0; keys != null && i < keys.length; i++) {
            String key = keys[i];
            BackupItem itunesFile;
            File fromFile;
            File toFile;
            String iosFileName = dict.objectForKey(key).toString();
            itunesFile = contentStore.getItemByPath(key);
            if (itunesFile.isSkipped()) {
                continue;
            }

            if (!isWithin(new File(rootPath), new File(rootPath + iosFileName))) {
                TransferLogger.logLocally(Log.ERROR, "Invalid path: " + iosFileName);
                continue;
            }

            // The order matters: fromFile comes from the item's full path before setLocalPath and
            // toFile from it afterwards.
            fromFile = new File(itunesFile.getFullPath());
            itunesFile.setLocalPath(iosFileName);
            toFile = new File(itunesFile.getFullPath());

            if (toFile.exists()) {
                toFile.delete();
            }

            File parent = new File(toFile.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }

            boolean res = fromFile.renameTo(toFile);

            if (!res) {
                TransferLogger.logLocally(Log.ERROR, "Failed to move file, from: " + fromFile.getName() + " toFile: " + toFile.getName());
            }

        }

        channel.sendStatusResponse(0, null, new NSDictionary());
        return true;
    }

    /**
     * Deletes each rootPath-relative path in element 1, stopping at the first path outside
     * rootPath or failed delete, which answers -6; missing files count as removed. Files deleted
     * before the failure stay deleted.
     */
    private boolean cmdRemoveFiles(NSArray message) throws IOException {
        NSArray array = (NSArray) message.objectAtIndex(1);
        boolean res = true;

        for (int i = 0; array != null && i < array.count(); i++) {
            String filename = array.objectAtIndex(i).toString();
            filename = rootPath + filename;
            File toFile = new File(filename);
            if (!isWithin(new File(rootPath), toFile)) {
                res = false;
                TransferLogger.logLocally(Log.ERROR, "Failed to remove file: " + toFile.getName());
                break;
            }
            if (toFile.exists()) {
                res = toFile.delete();
                if (!res) {
                    TransferLogger.logLocally(Log.ERROR, "Failed to remove file: " + toFile.getName());
                    break;
                }
            }
        }

        channel.sendStatusResponse(!res ? -6 : 0, res ? null : "Failed to remove file", new NSDictionary());
        return res;
    }

    /**
     * Reports 95% of external free space plus 95% of the free space at the cache's secondary path
     * when one exists; e.g. 10 GB and 4 GB free give 9.5 GB + 3.8 GB = 13.3 GB.
     */
    private boolean cmdGetFreeDiskSpace(NSArray message) throws IOException {
        long freeSize = getFreeSpace();
        File backupFolder = contentStore.getSecondaryPath();
        if (backupFolder != null) {
            freeSize += (long) (StorageUtils.getAvailableBytes(backupFolder.getPath()) * 0.95);
        }
        channel.sendStatusResponse(0, null, new NSNumber(freeSize));
        return true;
    }

    /**
     * Keeps a 5% reserve by reporting only 95% of external free space.
     */
    private long getFreeSpace() {
        return (long) (StorageUtils.getExternalFreeSpace() * 0.95);
    }

    /**
     * Reads ErrorCode and ErrorDescription from element 1; a missing or non-numeric code counts as
     * 0. Code 105 also calls onDeviceBusy on every listener. Returns true only for code 0, which
     * runSession turns into SUCCESS or ERROR_OTHER.
     */
    private boolean cmdProcessMessage(NSArray message) {
        NSDictionary dict = (NSDictionary) message.objectAtIndex(1);

        long errorCode = 0;

        NSObject obj = dict.objectForKey("ErrorCode");
        if (obj != null && obj instanceof NSNumber) {
            errorCode = ((NSNumber) obj).longValue();
        }

        if (errorCode == 105) {
            for (SyncListener listener : listeners) {
                listener.onDeviceBusy();
            }
        }

        String err = null;
        obj = dict.objectForKey("ErrorDescription");
        if (obj != null && obj instanceof NSString) {
            err = obj.toString();
        }

        NSDictionary content = null;
        obj = dict.objectForKey("Content");
        if (obj != null && obj instanceof NSDictionary) {
            content = (NSDictionary) obj;
        }

        if (errorCode != 0) {
            TransferLogger.error("Process message error: " + errorCode + ", description: " + err);
        }

        return errorCode == 0;
    }

    /**
     * Sends no reply; runSession clears running itself after calling it for the disconnect
     * message.
     */
    private boolean cmdNoOp(NSArray message) {
        return true;
    }

    /**
     * Progress sits at index 3 for move, download and remove messages and at index 2 for upload;
     * it is returned only when that element is numeric, otherwise -1, which notifyProgress
     * ignores.
     */
    private double getProgress(String cmd, NSArray message) {
        double progress = -1.0;
        if ("DLMessageMoveFiles".equals(cmd) || "DLMessageMoveItems".equals(cmd)
                || "DLMessageDownloadFiles".equals(cmd) || "DLMessageRemoveFiles".equals(cmd)
                || "DLMessageRemoveItems".equals(cmd)) {
            if (message.count() >= 4) {
                NSObject arg = message.objectAtIndex(3);
                if (arg != null && arg instanceof NSNumber) {
                    progress = ((NSNumber) arg).doubleValue();
                }
            }
        } else if ("DLMessageUploadFiles".equals(cmd)) {
            if (message.count() >= 3) {
                NSObject arg = message.objectAtIndex(2);
                if (arg != null && arg instanceof NSNumber) {
                    progress = ((NSNumber) arg).doubleValue();
                }
            }
        }
        return progress;
    }

    /**
     * Replaces dst with a copy of exactly src.length() bytes read in 32 KiB chunks. Errors are
     * logged, not thrown, so cmdCopyItem replies with status 0 either way; the finally block
     * closes whatever streams were opened.
     */
    private void copyFile(File src, File dst) {
        if (!src.exists()) {
            return;
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            if (dst.exists()) {
                dst.delete();
            }
            out = new FileOutputStream(dst);
            byte[] buf = new byte[32 * 1024];

            long start = 0;
            long end = src.length();
            while (end > start) {
                long remaining = end - start;
                int len = in.read(buf, 0, remaining > buf.length ? buf.length : (int) remaining);
                out.write(buf, 0, len);
                start += len;
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            TransferLogger.logLocally(Log.ERROR, "Failed to copy from: " + src.getName() + " to: " + dst.getName());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies only the direct children of src into dst with copyFile; it does not recurse into
     * subdirectories.
     */
    private void copyDirectory(File src, File dst) {
        if (!src.exists() || !src.isDirectory()) {
            TransferLogger.error("Invalid fromDir");
            return;
        }
        if (!dst.exists()) {
            dst.mkdirs();
        }

        File[] children = src.listFiles();

        for (int i = 0; children != null && i < children.length; i++) {
            File from = children[i];
            if (!".".equals(from.getName()) && !"..".equals(from.getName())) {
                File to = new File(dst, from.getName());
                copyFile(from, to);
            }
        }
    }

    /**
     * Returns false both on failure and when the directory already exists; callers here ignore the
     * result.
     */
    private boolean createDirectory(String dirName) {
        File folder = new File(dirName);
        return folder.mkdirs();
    }

    /**
     * Compares canonical paths, so dot-dot segments and symbolic links are resolved before the
     * check. A separator is appended to the base before the prefix test, so /data/root does not
     * accept /data/rootx/file, while the base itself still matches.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(
                basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    public void addListener(SyncListener l) {
        this.listeners.add(l);
    }

    public void removeListener(SyncListener l) {
        this.listeners.remove(l);
    }

    /**
     * Callbacks are invoked directly on whichever thread runs the notifying method, such as the
     * session or the copy thread.
     */
    public interface SyncListener {

        public void onDeviceBusy();

        public void onItemProcessed();

        public void onProgress(double progress);

        public void onFinished(TransferResult result);

        public void onSizeEstimate(long totalBytes);

        public void onSyncResult(TransferResult result);

        public void onMessage(String message);

    }

    public void notifyProgress(double progress) {
        if (progress >= 0.0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onProgress(progress);
            }
        }
    }

    /**
     * Returns without notifying while any step is NOT_FINISHED, so it can be called after each
     * step and only the last call reports. Otherwise the highest-ranked result wins, the channel
     * is closed and onFinished is sent; with no steps recorded the status stays SUCCESS.
     */
    public void finishSession() {
        TransferLogger.debug();

        TransferResult status = TransferResult.SUCCESS;
        int rank = -1;

        for (StepResult result : stepResults.values()) {
            if (result == StepResult.NOT_FINISHED) {
                return;
            }

            if (result.getRank() > rank) {
                status = result.getResult();
                rank = result.getRank();
            }
        }

        if (channel != null) {
            channel.close();
        }

        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFinished(status);
        }
    }

    public void notifyMessage(String message) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMessage(message);
        }
    }

    /**
     * Observed notifications arrive here but trigger no action.
     */
    @Override
    public void onNotification(String notification) {}

    /**
     * The putIfNotNull overloads leave keys out for properties or files the device did not return.
     */
    private void putIfNotNull(NSDictionary dict, String key, NSObject obj) {
        if (obj != null) {
            dict.put(key, obj);
        }
    }

    private void putIfNotNull(NSDictionary dict, String key, String value) {
        if (value != null) {
            dict.put(key, value);
        }
    }

    private void putIfNotNull(NSDictionary dict, String key, byte[] value) {
        if (value != null) {
            dict.put(key, value);
        }
    }

    /**
     * Builds Info.plist from lockdown device properties, fixed values and small files read over
     * the open file service, and saves it as XML under rootPath/udid. Media library files are read
     * in full and written to backupDir/udid: the three database files above product major version
     * 4, the two .itdb files otherwise. The saved path is then sent to listeners as a message.
     */
    private void writeInfoPlist() throws IOException {
        LockdownSession lockdown = new LockdownSession(channel.getMuxManager());

        lockdown.connect(channel.getDevice(), "MobileBackup2");
        lockdown.ensurePaired();

        NSDictionary root = new NSDictionary();
        DeviceInfo deviceInfo = new DeviceInfo(lockdown);
        String domainEntry;

        putIfNotNull(root, "Build Version", deviceInfo.getProperty("BuildVersion"));

        NSObject value = deviceInfo.getProperty("DeviceName");
        putIfNotNull(root, "Device Name", value);
        putIfNotNull(root, "Display Name", value);

        domainEntry = "GUID";
        putIfNotNull(root, domainEntry, "---");

        putIfNotNull(root, "ICCID", deviceInfo.getProperty("IntegratedCircuitCardIdentity"));
        putIfNotNull(root, "IMEI", deviceInfo.getProperty("InternationalMobileEquipmentIdentity"));
        // Set to the current time each time the plist is written.
        putIfNotNull(root, "Last Backup Date", new NSDate(new Date(System.currentTimeMillis())));
        putIfNotNull(root, "Phone Number", deviceInfo.getProperty("PhoneNumber"));
        putIfNotNull(root, "Product Type", deviceInfo.getProperty("ProductType"));
        putIfNotNull(root, "Product Version", deviceInfo.getProperty("ProductVersion"));
        putIfNotNull(root, "Serial Number", deviceInfo.getProperty("SerialNumber"));

        String udid = channel.getDevice().getDeviceId();
        domainEntry = "Target Identifier";
        // The same device id is written lowercase as Target Identifier and uppercase as Unique
        // Identifier.
        putIfNotNull(root, domainEntry, udid.toLowerCase());

        domainEntry = "Target Type";
        putIfNotNull(root, domainEntry, "Device");

        domainEntry = "Unique Identifier";
        putIfNotNull(root, domainEntry, udid.toUpperCase());

        domainEntry = "iBooks Data 2";
        putIfNotNull(root, domainEntry, readFile("/Books/iBooksData2.plist", true));

        NSDictionary iTunesFiles = new NSDictionary();
        for (String field : new String[] {
            "ApertureAlbumPrefs",
            "IC-Info.sidb",
            "IC-Info.sidv",
            "PhotosFolderAlbums",
            "PhotosFolderName",
            "PhotosFolderPrefs",
            "iPhotoAlbumPrefs",
            "iTunesApplicationIDs",
            "iTunesPrefs",
            "iTunesPrefs.plist"
        }) {
            // Size-limited reads return null above 100 MiB, and null results stay out of the
            // dictionary.
            byte[] contents = readFile("/iTunes_Control/iTunes/" + field, true);
            putIfNotNull(iTunesFiles, field, contents);
        }
        String iTunesDirectory = "/iTunes_Control/iTunes/";
        String[] fileList;

        if (IosSyncManager.getInstance().getProductMajorVersion() > 4) {
            fileList = new String[] {"MediaLibrary.sqlitedb", "MediaLibrary.sqlitedb-wal", "MediaLibrary.sqlitedb-shm"};
        } else {
            iTunesDirectory += "iTunes Library.itlp/";
            fileList = new String[] {"Library.itdb", "Locations.itdb"};
        }

        // p keeps one entry per name in fileList, nulls included, so index i in the write loop
        // below pairs each content with its name.
        List<byte[]> p = new ArrayList<>();
        for (String file : fileList) {
            byte[] contents = readFile(iTunesDirectory + file, false);
            p.add(contents);
        }
        domainEntry = "iTunes Files";
        putIfNotNull(root, domainEntry, iTunesFiles);

        domainEntry = "iTunes Settings";
        putIfNotNull(root, domainEntry, (NSDictionary) lockdown.getValue("com.apple.iTunes", null));

        domainEntry = "iTunes Version";
        putIfNotNull(root, domainEntry, "10.0.1");

        // The lockdown session is closed before anything is written locally.
        lockdown.stopSession();
        lockdown.disconnect();

        String outDir = rootPath + udid;
        String mbdbDir = backupDir + udid;
        final File outFile = new File(new File(outDir), "Info.plist");
        createDirectory(outDir);
        for (int i = 0; i < p.size(); i++) {
            writeFile(p.get(i), mbdbDir, fileList[i]);
        }
        PropertyListParser.saveAsXML(root, outFile);
        notifyMessage(outFile.getAbsolutePath());
    }

    /**
     * Does nothing for null data, so files absent on the device are not created; the folder is
     * created as needed.
     */
    private void writeFile(byte[] data, String folder, String fileName) throws IOException {
        if (data != null) {
            FileOutputStream file = null;
            try {
                File dir = new File(folder);
                dir.mkdirs();
                File newFile = new File(dir, fileName);
                file = new FileOutputStream(newFile);
                file.write(data);
            } finally {
                if (file != null) {
                    file.close();
                }
            }
        }
    }

    /**
     * Reads a whole device file into one array over the open file service, sized by the st_size
     * entry of its file info; missing info or size returns null. A size above Integer.MAX_VALUE or
     * a failed allocation throws IOException, as does a read that returns fewer bytes than the
     * size.
     */
    private byte[] readFile(String path, boolean sizeLimited) throws IOException {
        HashMap<String, String> fileInfo = afcClient.getFileInfo(path);
        if (fileInfo == null) {
            return null;
        }

        String tmp = fileInfo.get("st_size");
        if (tmp == null) {
            return null;
        }

        long fileSize = Long.parseLong(tmp);
        if (sizeLimited && fileSize > (100 * 1024 * 1024L)) {
            return null; // limit size to 100 MB
        }

        byte[] fileData = null;

        try {
            if (fileSize <= Integer.MAX_VALUE) {
                fileData = new byte[(int) fileSize];
            }
        } catch (OutOfMemoryError e) {
            ;
        }

        if (fileData == null || fileSize > Integer.MAX_VALUE) {
            TransferLogger.error("not enough memory for " + fileSize + " bytes");
            throw new IOException("Not enough memory");
        }
        ByteBuffer buffer = ByteBuffer.wrap(fileData);

        long fileId = afcClient.openFile(path, 1);
        long n;
        try {
            n = afcClient.readFile(fileId, buffer);
        } finally {
            // The handle is closed even if the read throws.
            afcClient.closeFile(fileId);
        }

        if (n != fileData.length) {
            TransferLogger.error("received " + n + " bytes, expected " + fileData.length);
            throw new IOException("afcReadFile received not enough bytes");
        }

        return fileData;
    }

}
