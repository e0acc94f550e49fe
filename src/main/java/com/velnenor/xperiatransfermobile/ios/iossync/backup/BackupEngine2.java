/*
 * Runs one device backup session: it opens device services through Lockdown on the socket manager
 * and device held by mBackup, takes the sync lock file, writes Info.plist and media library
 * copies, then answers DeviceLink requests against the local backup directory until the device
 * disconnects or an error ends the loop. Optionally, a second thread scans the documents of
 * allowed apps through HouseArrest. Each thread records its State in mProcessState, and listeners
 * get the combined result only once no entry is NOT_FINISHED. A separate entry point copies music
 * tracks from the device in batches. mAFC and mNotificationProxy are shared fields that the start
 * methods replace and the stop methods clear.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.backup;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.content.file.IOSBackupFileInfo;
import com.velnenor.xperiatransfermobile.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile.content.receiver.ios.IOSMediaReceiver;
import com.velnenor.xperiatransfermobile.ios.backup.app.App;
import com.velnenor.xperiatransfermobile.ios.backup.music.Track;
import com.velnenor.xperiatransfermobile.ios.iossync.afc.AFC;
import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile.ios.iossync.devicelink.DeviceLink;
import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.HouseArrest;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.DeviceProperties;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.Lockdown;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.notification.NotificationProxy;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Registered as the notification listener in startNotificationProxy, but onNotification does
 * nothing, so the observed cancel, suspend and resume requests do not change a running session.
 */
public class BackupEngine2 implements NotificationProxy.NotificationProxyListener {

    private static final boolean DEBUG = false;

    /**
     * Command bytes that follow the 4-byte length of each raw file block. sendFile emits DATA
     * blocks and then one SUCCESS or LOCAL_ERROR block. cmdUploadFiles consumes DATA blocks until
     * another command byte arrives, and after REMOTE_ERROR it reads an error text.
     */
    private static final byte RAW_CMD_SUCCESS = 0x00;
    private static final byte RAW_CMD_LOCAL_ERROR = 0x06;
    private static final byte RAW_CMD_REMOTE_ERROR = 0x0b;
    private static final byte RAW_CMD_DATA = 0x0c;

    /**
     * Device-side path opened over mAFC in backupProcess; its handle is locked for the whole
     * message loop and unlocked during teardown.
     */
    private static final String LOCK_FILE = "/com.apple.itunes.lock_sync";

    /**
     * With these values a busy lock is waited on for at most about 100 × 100 ms = 10 seconds of
     * pauses before backupProcess continues without the lock.
     */
    private static final int LOCK_TIMEOUT = 100; //ms
    private static final int LOCK_TRIES = 100;

    /**
     * Singleton that maps device paths to local files, decides which uploaded files are skipped,
     * and supplies the primary and secondary backup locations.
     */
    private IOSBackupFileManager mBackupFileManager;
    /**
     * Current file-service connection. startAFC replaces it and stopAFC closes it and sets it to
     * null, so afcReadFile and the lock-file calls only work between those two calls. The backup
     * thread, getMediaItems and the music thread all use this one field.
     */
    private AFC mAFC ;
    private Thread mBackupThread;
    /**
     * Loop flag of backupProcess. It is cleared by stop(), by the disconnect, process-message,
     * null-message and unknown-command branches, by a missing lock file, and at the end of the
     * backup worker.
     */
    boolean mBackupThreadActive;

    private Thread mAFCThread;
    /**
     * Checked before each track in transferMusicProcess; clearing it lets the track being copied
     * finish and then ends the transfer.
     */
    boolean mAFCThreadActive;

    /**
     * Local backup root. Device-supplied relative paths are appended to it by plain string
     * concatenation, and the handlers then check the result with isInsideDir before touching the
     * file system.
     */
    private String mBackupDir;
    /**
     * Root under which writeInfoPlist stores the copied media library databases, in a folder named
     * by the device UUID.
     */
    private String mMediaBackupDir;

    /**
     * Called in registration order by the signal methods, on whichever worker thread raises the
     * event.
     */
    private List<BackupEngine2Listener> mListeners;

    /**
     * Protocol connection that supplies the device, socket manager, DeviceLink and the data and
     * status send and receive calls. signalBackupComplete closes it once every process is
     * finished, and the music thread closes it when the transfer ends.
     */
    MobileBackup2 mBackup;
    /**
     * One entry per running Process. start() seeds the entries with NOT_FINISHED, and each worker
     * replaces its own entry under the BackupEngine2 monitor before it calls signalBackupComplete.
     */
    HashMap<Process, State> mProcessState;

    /**
     * Set by startNotificationProxy and cleared by stopNotificationProxy. backupProcess posts the
     * sync start, lock and finish notifications through it.
     */
    private NotificationProxy mNotificationProxy;

    /**
     * Keys of mProcessState. DOCUMENTS_PARSING is present only when CommandCenter allows AFC or
     * HouseArrest at start time.
     */
    enum  Process {
        BACKUP_PROCESS,
        DOCUMENTS_PARSING;
    }

    /**
     * Outcome of one process with a rank. signalBackupComplete reports the BackupResult of the
     * highest-ranked state, so any error outweighs SUCCESS, and a disk-space error outweighs a
     * network error.
     */
    enum State{
        NOT_FINISHED(BackupResult.NOT_STARTED, 1),
        SUCCESS(BackupResult.SUCCESS, 2),
        ERROR_OTHER(BackupResult.ERROR_OTHER, 3),
        ERROR_NETWORK(BackupResult.ERROR_NETWORK, 4),
        ERROR_NOT_ENOUGH_DISK_SPACE(BackupResult.ERROR_NOT_ENOUGH_DISK_SPACE, 5);

        private BackupResult backupResult = null;
        private int priority = 0;

        private State(BackupResult backupResult, int priority) {
            this.backupResult = backupResult;
            this.priority = priority;
        }

        public BackupResult getBackupResult() {
            return backupResult;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * ErrorCode value in a process message that makes cmdProcessMessage call onOutOfMemory on
     * every listener before the session ends.
     */
    public static final long ERROR_CODE_INSUFFICIENT_MEMORY = 105;

    /**
     * Codes sent back in DeviceLink status replies and per-file error entries. ERROR_MULTI is
     * paired with MULTI_STATUS_STRING when a download stops after a failed file.
     */
    public static final int ERROR_OK = 0;
    public static final int ERROR_EIO = -5; //Internal Error / I/O Error
    public static final int ERROR_ENOENT = -6; //No such file
    public static final int ERROR_EEXIST = -7; //Folder Exists
    public static final int ERROR_MULTI = -13; //Multi status

    public static final String MULTI_STATUS_STRING = "Multi status";

    /**
     * Events arrive on the engine's worker threads, not on the thread that called start or
     * startMusicTransfer.
     */
    public interface BackupEngine2Listener {
        public void onProgress(double progress);
        public void onBackupComplete(BackupResult result);
        public void onInforPlistCompleted(String filename);

        public void onMusicTransferFileTransferred();
        public void onMusicTransferComplete(BackupResult result);
        public void onImageVideoSizeCalculated(long size);
        public void onOutOfMemory();
    }

    /**
     * Only stores references and reads the configured directories; no device connection is made
     * until start or startMusicTransfer runs.
     */
    public BackupEngine2(MobileBackup2 backup) {
        mBackupFileManager = IOSBackupFileManager.getInstance();
        mListeners = new ArrayList<BackupEngine2.BackupEngine2Listener>();
        mProcessState = new HashMap<BackupEngine2.Process, BackupEngine2.State>();

        mBackup = backup;
        mBackupDir = TransferApplication.iosBackupDir;
        mMediaBackupDir = TransferApplication.iosMediaDbDir;
    }

    /**
     * Offers protocol versions 2.0 and 2.1 to the device through mBackup. backupProcess calls it
     * first and tolerates an SSLException from it.
     */
    public void versionExchange() throws IOException {
        mBackup.versionExchange(new double[] { 2.0, 2.1 });
    }

    /**
     * Runs at most once per instance. mBackupThread is assigned only here and is never reset, so
     * any later call returns without doing anything.
     */
    public void start(final String command) {
        if (mBackupThread != null) {
            return;
        }
        // The DOCUMENTS_PARSING entry is added before either thread starts. Otherwise a backup
        // that finished first would find no unfinished entry and report completion while scanning
        // was still running.
        mProcessState.put(Process.BACKUP_PROCESS, State.NOT_FINISHED);
        if (CommandCenter.getInstance().isAfcOrHouseArrestAllowed()) {
            mProcessState.put(Process.DOCUMENTS_PARSING, State.NOT_FINISHED);
        }
        mBackupThreadActive = true;
        mBackupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // ERROR_OTHER remains the result if backupProcess ends with an Error rather than
                // an Exception, because the catch below only handles Exception.
                State resultStatus = State.ERROR_OTHER;
                try {
                    if (CommandCenter.getInstance().isAfcOrHouseArrestAllowed()) {
                        // startDocumentsScanning starts its own thread and returns at once, so
                        // scanning runs in parallel with the backup below.
                        startDocumentsScanning();
                    }
                    resultStatus = backupProcess(command);
                } catch (Exception e) {
                    // Any exception, including the SocketException raised by cmdUploadFiles,
                    // becomes ERROR_NETWORK. The services that may still be open are stopped here,
                    // because the normal teardown at the end of backupProcess was skipped.
                    TransferLog.e("Backup failed", e);
                    resultStatus = State.ERROR_NETWORK;
                    stopAFC();
                    stopNotificationProxy();
                } finally {
                    // A missing connection or device overrides whatever state was reached and
                    // reports ERROR_OTHER.
                    if (mBackup == null || mBackup.getDevice() == null) {
                        resultStatus = State.ERROR_OTHER;
                    }
                    // The documents thread records its result under the same monitor, so only the
                    // second thread to finish sees every entry finished and notifies listeners.
                    synchronized (BackupEngine2.this) {
                        mProcessState.put(Process.BACKUP_PROCESS, resultStatus);
                        signalBackupComplete();
                    }
                }
                mBackupThreadActive = false;
            }
        });
        // The backup root is created before the thread starts. The mkdirs result is not checked
        // here; later handlers report their own file errors.
        createDirectory(mBackupDir);
        mBackupThread.start();
    }

    /**
     * For each app that HouseArrest allows, opens a fresh HouseArrest service, collects the app's
     * document list and closes the service. An IOException or a missing service only skips that
     * app, so this thread always records SUCCESS.
     */
    public void startDocumentsScanning() {
        TransferLog.d(" ");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                State resultStatus = State.SUCCESS;
                List<App> appList = CommandCenter.getInstance().getAppList();
                for (App app : appList) {
                    try {
                        if (HouseArrest.isAllowedApp(app)) {
                            HouseArrest houseArrest = startHouseArrest();
                            if (houseArrest != null) {
                                houseArrest.collectListOfDocuments(app);
                                houseArrest.close();
                            } else {
                                TransferLog.e("Error when scanning for documents, service was null" +
                                        " -> Abort scanning for " +  app.getBundleIdentifier());
                            }
                        }
                    } catch (IOException e) {
                        TransferLog.e("Error when scanning for documents, connection was interrupted!" +
                                " -> Abort scanning for " +  app.getBundleIdentifier());
                        e.printStackTrace();
                    }
                }
                // Records this thread's result and lets signalBackupComplete decide whether the
                // backup thread is also done.
                synchronized (BackupEngine2.this) {
                    mProcessState.put(Process.DOCUMENTS_PARSING, resultStatus);
                    signalBackupComplete();
                }
            }
        });
        thread.start();
    }

    /**
     * Runs transferMusicProcess on mAFCThread and reports its result through
     * onMusicTransferComplete. mBackup is closed when the transfer ends, whether it returned or
     * threw.
     */
    public void startMusicTransfer(final List<Track> tracks, final File destDir) {
        TransferLog.secureLog("destDir: " + destDir);
        mAFCThreadActive = true;
        mAFCThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BackupResult backupResult = BackupResult.SUCCESS;
                try {
                    backupResult = transferMusicProcess(tracks, destDir);
                } catch (Exception e) {
                    // Any exception escaping the transfer, such as a failed reconnect in startAFC,
                    // is reported as ERROR_NETWORK.
                    TransferLog.e("transferMusicProcess failed", e);
                    backupResult = BackupResult.ERROR_NETWORK;
                } finally {
                    mBackup.close();
                }
                // Listeners are told only after mBackup has been closed in the finally block.
                signalMusicTransferComplete(backupResult);
                mAFCThreadActive = false;
            }
        });
        mAFCThread.start();
    }

    /**
     * Only clears the loop flags. Each loop notices at its next check, so a blocking DeviceLink
     * receive or a track copy still finishes first.
     */
    public void stop() {
        mBackupThreadActive = false;
        mAFCThreadActive = false;
    }

    /**
     * Runs the session in a fixed order: version exchange, media size report, disk-space check,
     * notification proxy, mAFC, lock file, Info.plist, then the DeviceLink loop. The returned
     * state is SUCCESS unless a step or message changes it. Teardown unlocks the lock file if it
     * was locked and stops both services.
     */
    public State backupProcess(String command) throws IOException {
        TransferLog.i("start");

        State state = State.SUCCESS; //State used when this function returns
        long lockHandle = 0;
        DeviceLink deviceLink = null;

        // Only SSLException is ignored here. Other IOExceptions propagate to the worker in start()
        // and end the backup as ERROR_NETWORK.
        try {
            versionExchange();
        } catch (SSLException e) {
            TransferLog.e("Ignored exception in versionExchange", e);
        }

        // Opens and closes a temporary mAFC session to report the image and video size to
        // listeners before the space check below.
        calculateSizeOfImagesAndVideos();

        // Returns before any service is started, so nothing needs to be torn down on this path.
        if (!checkEnoughDiskSpaceForBackup()) {
            state = State.ERROR_NOT_ENOUGH_DISK_SPACE;
            return state;
        }

        if (!startNotificationProxy()) {
            return State.ERROR_NETWORK;
        }

        if (!startAFC()) {
            return State.ERROR_NETWORK;
        }
        // Announces the sync to the device before the lock file is opened.
        mNotificationProxy.postNotification("com.apple.itunes-mobdev.syncWillStart");
        try {
            // A FileNotFoundException clears the loop flag and sets ERROR_OTHER. Info.plist is
            // still written, but no backup request is sent and the loop below never runs.
            lockHandle = mAFC.openFile(LOCK_FILE, 2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mBackupThreadActive = false;
            state = State.ERROR_OTHER;
            lockHandle = 0;
        }

        boolean lockFailed = false;
        // Each attempt pauses LOCK_TIMEOUT ms only on the retry code. Any other result except
        // success is retried at once without a pause. After LOCK_TRIES failures the session
        // continues without the lock.
        if (lockHandle != 0) {
            boolean locked = false;
            mNotificationProxy.postNotification("com.apple.itunes-mobdev.syncLockRequest");
            for(int i = 0; !locked && i < LOCK_TRIES; ++i){
                long lockError = mAFC.lockFile(lockHandle, 6);
                // 19: retry after a pause, 0: locked
                if (lockError == 19) {
                    try {
                        Thread.sleep(LOCK_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (lockError == 0) {
                    locked = true;
                    mNotificationProxy.postNotification("com.apple.itunes-mobdev.syncDidStart");
                }
            }
            if (!locked) {
                TransferLog.e("Failed to lock");
                lockFailed = true;
            }
        }
        // Closing and zeroing the handle here makes the teardown step skip the unlock.
        if (lockFailed) {
            mAFC.closeFile(lockHandle);
            lockHandle = 0;
        }

        // Reads library files through the mAFC opened above, so it must run before the loop and
        // before stopAFC.
        writeInfoPlist();

        // The backup request names the device by its UUID. With the flag already cleared, no
        // request is sent and the loop below is skipped.
        if(mBackupThreadActive){
            deviceLink = mBackup.getDeviceLink();
            mBackup.sendMessage(command, null, mBackup.getDevice().getUuid(), null);
        }
        // Each pass reads one DeviceLink message, forwards any progress value to listeners and
        // dispatches on the command name. Each handler sends its own reply.
        while (mBackupThreadActive) {
            NSArray message = deviceLink.receiveDLMessage();
            // A null message is treated as a lost connection; continue re-checks the cleared flag,
            // which ends the loop.
            if (message == null) {
                TransferLog.i("receiveDLMessage returned null");
                state = State.ERROR_NETWORK;
                mBackupThreadActive = false;
                continue;
            }
            String dlMessage = deviceLink.getDLCommand(message);
            // Messages without a command name are skipped without a reply.
            if (dlMessage == null) {
                continue;
            }
            // parseProgress returns -1 for commands that carry no progress, and such values are
            // not forwarded.
            double progress = parseProgress(dlMessage, message);
            if (progress >= 0) {
                signalProgress(progress);
            }
            if (dlMessage.equals("DLMessageDownloadFiles")) {
                cmdDownloadFiles(message);
            } else if (dlMessage.equals("DLMessageUploadFiles")) {
                cmdUploadFiles(message);
            } else if (dlMessage.equals("DLContentsOfDirectory")) {
                cmdContentsOfDirectory(message);
            } else if (dlMessage.equals("DLMessageCopyItem")) {
                cmdCopyItem(message);
            } else if (dlMessage.equals("DLMessageCreateDirectory")) {
                cmdCreateDirectory(message);
            } else if (dlMessage.equals("DLMessageDisconnect")) {
                cmdDisconnect(message);
                mBackupThreadActive = false;
            } else if (dlMessage.equals("DLMessageMoveFiles") ||
                dlMessage.equals("DLMessageMoveItems")) {
                cmdMoveFiles(message);
            } else if (dlMessage.equals("DLMessageProcessMessage")) {
                // A non-zero ErrorCode in the message makes the session result ERROR_OTHER; a zero
                // code keeps the current state.
                if (!cmdProcessMessage(message)) {
                    state = State.ERROR_OTHER;
                }
                mBackupThreadActive = false;// Finish backup when we receive error status
            } else if (dlMessage.equals("DLMessageRemoveFiles") ||
                dlMessage.equals("DLMessageRemoveItems")) {
                cmdRemoveFiles(message);
            } else if (dlMessage.equals("DLMessageGetFreeDiskSpace")) {
                cmdGetFreeDiskSpace(message);
            } else {
                // Unknown command
                TransferLog.e("Unknown command: " + dlMessage);
                state = State.ERROR_OTHER;
                mBackupThreadActive = false; //Finish backup when we fail
            }
        }

        // Unlock and close lock file
        if (lockHandle != 0) {
            // Reached only when locking succeeded, because a failed lock zeroes lockHandle. The
            // lock is released before the handle is closed.
            mAFC.lockFile(lockHandle, 12);
            mAFC.closeFile(lockHandle);
            mNotificationProxy.postNotification("com.apple.itunes-mobdev.syncDidFinish");
        }

        // Both services are stopped so that the next startAFC or startNotificationProxy opens a
        // fresh connection.
        stopAFC();
        stopNotificationProxy();
        return state;
    }

    public boolean isActive() {
        return mBackupThreadActive;
    }

    /**
     * Copies tracks in list order while mAFCThreadActive holds, reopening mAFC between batches. It
     * returns the last error recorded, or SUCCESS if there was none. Only a socket error stops the
     * loop early; other failures move on to the next track.
     */
    final BackupResult transferMusicProcess(List<Track> trackList, File destDir) throws
            IOException {
        if (!startAFC()) {
            return BackupResult.ERROR_NETWORK;
        }

        boolean isStarted = true;
        BackupResult backupResult = BackupResult.SUCCESS;
        // Bytes copied in the current batch. Only tracks that were actually written count; skipped
        // duplicates add nothing.
        long tmpSize = 0;
        int i = 0;
        while (i < trackList.size() && mAFCThreadActive) {

            if (!isStarted) {
                // Need to reconnect with sync, the session was stopped
                if (!startAFC()) {
                    return BackupResult.ERROR_NETWORK;
                }
                isStarted = true;
            }

            Track track = trackList.get(i);
            try {
                // moveMusicFile returns false for duplicates, so only newly written files add to
                // the batch size. The per-file callback fires either way.
                if (moveMusicFile(destDir, track)) {
                    tmpSize += track.getFileSize();
                }
                signalMusicTransferFileTransferred();
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError while buffering a whole track is recorded as
                // ERROR_NOT_ENOUGH_DISK_SPACE, and the next track is tried.
                TransferLog.e("OutOfMemory, track size: " +
                    track.getFileSize(), e);
                backupResult = BackupResult.ERROR_NOT_ENOUGH_DISK_SPACE;
            } catch (SocketException e) {
                // A socket error ends the transfer, because the connection cannot serve further
                // tracks.
                TransferLog.secureLog(Log.ERROR,
                    "Socket error when moving music file: " +
                    track.getArtist() + " - " + track.getTitle());
                e.printStackTrace();
                backupResult = BackupResult.ERROR_NETWORK;
                break;
            } catch (IOException e) {
                TransferLog.secureLog(Log.ERROR,
                    "Error when moving music file: " +
                    track.getArtist() + " - " + track.getTitle());
                TransferLog.e("Exception, ", e);
                // Other I/O failures mark the result as incomplete but keep copying the remaining
                // tracks.
                backupResult = BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
            }

            // Restart the AFC session once the next track would bring the batch to 200 mb
            if (trackList.size() > ++i && tmpSize + trackList.get(i).getFileSize() >= 200 *
                    1024 * 1024) { // 200 mb
                // The pre-increment in the condition also advances i to the next track. For
                // example, with 150 MiB in the batch and a 60 MiB next track, 210 MiB reaches the
                // 200 MiB limit, so the session is stopped and reopened at the top of the loop.
                stopAFC();
                tmpSize = 0;
                isStarted = false;
            }
        }

        // If the loop ended right after a batch boundary, no session is open and nothing needs
        // stopping.
        if (isStarted) {
            stopAFC();
        }
        return backupResult;
    }

    /**
     * Builds destDir/artist/title.ext with reserved characters removed, reads the whole track from
     * the device into memory through afcReadFile, writes it, and registers the file as imported
     * music. It returns false for a null track or a duplicate that is already present.
     */
    private boolean moveMusicFile(File destDir, Track track) throws IOException {
        if (track == null) {
            return false;
        }

        // no duplicates for music files
        // create folder: destDir/artist
        File destFolder = new File(destDir, FileUtil.removeReservedChars(track.getArtist()));
        // The track fails with an IOException when the artist folder cannot be created.
        if (!destFolder.exists() && !destFolder.mkdirs()) {
            throw new IOException("mkdirs(" + destFolder + ") failed");
        }

        // rename files & folders, remove reserved chars, e.g. / is used in AC/DC
        File destFile = new File(destFolder,
                FileUtil.removeReservedChars(track.getTitle()) + "."
                        + FileUtil.getFileExtension(track.getFileName()));

        // Device-side source path: a leading slash, the track's folder and its file name.
        String srcPath = "/" + track.getPath() + "/" + track.getFileName();
        // An existing file of equal size counts as already copied. On a size mismatch,
        // checkAndRenameDuplicate picks a numbered name, or returns null when a numbered variant
        // already has the track's size.
        if (destFile.exists()) {
            if (track.getFileSize() == destFile.length()) {
                TransferLog.secureLog("skip duplicate " + destFile + ", track info = " + track.toString());
                return false;
            } else {
                destFile = checkAndRenameDuplicate(destFolder, track);
                if (destFile == null) {
                    return false;
                } else {
                    TransferLog.secureLog("New track with same name detected, save as " +
                        destFile.getAbsolutePath());
                }
            }
        }
        // When the track is missing on the device, afcReadFile returns null and writeToFile
        // throws, so the caller sees an IOException for that track.
        if (!writeToFile(destFile, afcReadFile(srcPath, false)) && destFile.exists()) {
            destFile.delete();
            return false;
        } else {
            // Records the written file as imported music content under its absolute path.
            TransferredContent.INSTANCE.insertImportedContent(Content.MUSIC, destFile.getAbsolutePath());
            return true;
        }

    }

    /**
     * Overwrites destFile with the whole array. flush and close run even if write throws, and the
     * exception still propagates.
     */
    private boolean writeToFile(File destFile, byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("No data to write");
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(destFile);
            stream.write(data);
        } finally {
            if (stream != null) {
                stream.flush();
                stream.close();
            }
        }
        return true;
    }

    /**
     * Sums fileSize over the media items read through a temporary mAFC session and reports the
     * total to every listener. If the service cannot start, the list is empty and 0 is reported;
     * if the read throws, nothing is reported.
     */
    private void calculateSizeOfImagesAndVideos(){
        List<IOSMediaReceiver.IOSMediaItem> mediaItemList;
        try {
            mediaItemList = getMediaItems();
            long size = 0;
            for (IOSMediaReceiver.IOSMediaItem mediaItem : mediaItemList) {
                size += mediaItem.fileSize;
            }
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onImageVideoSizeCalculated(size);
            }
        } catch (IOException e) {
            // The size is not reported when the media items cannot be read
        }
    }

    /**
     * Scans destFolder for title.ext and titleN.ext. It returns null if any match has the track's
     * size; otherwise it returns a name numbered one above the highest N. Example: Song.mp3 and
     * Song2.mp3 with other sizes give counters 0 and 2, so Song3.mp3 is returned; with only
     * Song.mp3 present, Song1.mp3.
     */
    private File checkAndRenameDuplicate(File destFolder, Track track) {
        File file;
        String ext = FileUtil.getFileExtension(track.getFileName());
        String title = track.getTitle();
        File src = new File(destFolder.toString());
        String[] fileList = src.list();
        int counter = 0;
        int maxCounter = 0;
        // Title and extension are quoted, so characters such as . or + in them match literally.
        String patternString = Pattern.quote(title) + "[0-9]+\\." + Pattern.quote(ext) + "|"
                + Pattern.quote(title) + "\\." + Pattern.quote(ext);
        Pattern pattern = Pattern.compile(patternString);
        for (String fileName : fileList) {
            Matcher matcher = pattern.matcher(fileName);
            boolean matchFound = matcher.matches();
            if (matchFound) {
                file = new File(destFolder, fileName);
                if (file.length() == track.getFileSize()) {
                    TransferLog.secureLog("skip duplicate " + destFolder + ", track info = " + track.toString());
                    return null;
                } else {
                    try {
                        // Removing the title and .ext leaves the number. For the unnumbered name
                        // the remainder is empty, fails to parse, and counts as 0.
                        counter = Integer.parseInt(fileName.replace(title, "").replace("." + ext, ""));
                    } catch (NumberFormatException e) {
                        counter = 0;
                    }
                    if (counter > maxCounter) {
                        maxCounter = counter;
                    }
                }
            }
        }
        maxCounter++;
        return new File(destFolder, title + "" + maxCounter + "." + ext);
    }

    /**
     * Applies only to product version 4 or lower: the summed media size plus 512 MiB must be below
     * getFreeDiskSpace. Newer versions always return true here.
     */
    private boolean checkEnoughDiskSpaceForBackup() throws IOException{
        boolean enoughDiskSpace = true;
        int productVersion = CommandCenter.getInstance().getProductVersionInt();
        if (productVersion <= 4) {
            List<IOSMediaReceiver.IOSMediaItem> mediaItemList;
            mediaItemList = getMediaItems();
            long size = 0;
            for (IOSMediaReceiver.IOSMediaItem mediaItem : mediaItemList) {
                size += mediaItem.fileSize;
            }
            // We require 512 mb more than the size of the images and videos
            long requiredSpace = size + ((long) 512 * 1024 * 1024);
            long availableSpace = getFreeDiskSpace();
            // Example: 1 GiB of media needs 1073741824 + 536870912 = 1610612736 bytes, and the
            // check fails when the reported free space is that value or less.
            enoughDiskSpace = requiredSpace < availableSpace;
            TransferLog.d("required: " + size + ", available: " + availableSpace + ", enough: " + enoughDiskSpace);
        }
        return enoughDiskSpace;
    }

    /**
     * Opens mAFC only for this read and stops it afterwards. If the service cannot start, an empty
     * list is returned instead of an error.
     */
    private List<IOSMediaReceiver.IOSMediaItem> getMediaItems() throws IOException {
        List<IOSMediaReceiver.IOSMediaItem> mediaList;
        if (!startAFC()) {
            mediaList = new ArrayList<IOSMediaReceiver.IOSMediaItem>();
        } else {
            IOSMediaReceiver reader = new IOSMediaReceiver();
            mediaList = reader.getMediaItems(mAFC);
            stopAFC();
        }
        return mediaList;
    }

    private void signalMusicTransferFileTransferred() {
        for (BackupEngine2Listener listener : mListeners) {
            listener.onMusicTransferFileTransferred();
        }
    }

    final void signalMusicTransferComplete(BackupResult result) {
        for (BackupEngine2Listener listener : mListeners) {
            listener.onMusicTransferComplete(result);
        }
    }

    /**
     * Clears mAFC first, so a failed start leaves the field null rather than pointing at an older
     * session. The service is requested from Lockdown under the MobileBackup2 label, and the
     * result reports whether mAFC was set.
     */
    private boolean startAFC() throws IOException {
        mAFC = null;
        Lockdown lockdown = new Lockdown(mBackup.getSocketManager());
        ServiceDescriptor afcService = lockdown.startService(mBackup.getDevice(), "MobileBackup2",
                "com.apple.afc", false);
        if (afcService != null) {
            mAFC = new AFC(mBackup.getSocketManager(), mBackup.getDevice(), afcService);
        }
        return (mAFC != null) ? true : false;
    }

    private void stopAFC() {
        if (mAFC != null) {
            mAFC.close();
            mAFC = null;
        }
    }

    /**
     * Returns a new HouseArrest for each call, or null if Lockdown did not start the service; the
     * caller owns the instance and closes it.
     */
    public HouseArrest startHouseArrest() throws IOException {
        HouseArrest houseArrest = null;
        Lockdown lockdown = new Lockdown(mBackup.getSocketManager());
        ServiceDescriptor houseArrestService = lockdown.startService(mBackup.getDevice(),
                "HouseArrest", "com.apple.mobile.house_arrest", true);
        if (houseArrestService != null) {
            houseArrest = new HouseArrest(mBackup.getSocketManager(), mBackup.getDevice(), houseArrestService);
        }
        return houseArrest;
    }

    /**
     * Starts the proxy, registers this engine as its listener, and subscribes to the cancel,
     * resume, suspend and domain-change notifications that then reach onNotification. It returns
     * false, with the field null, when the service could not be started.
     */
    private boolean startNotificationProxy() throws IOException {
        mNotificationProxy = null;
        Lockdown lockdown = new Lockdown(mBackup.getSocketManager());
        ServiceDescriptor notificationProxyService = lockdown.startService(mBackup.getDevice(),
                "MobileBackup2", "com.apple.mobile.notification_proxy");
        if (notificationProxyService != null) {
            mNotificationProxy = new NotificationProxy(mBackup.getSocketManager(), mBackup.getDevice(),
                    notificationProxyService);

            mNotificationProxy.startNotificationListener(this);
            mNotificationProxy.observeNotification("com.apple.itunes-client.syncCancelRequest");
            mNotificationProxy.observeNotification("com.apple.itunes-client.syncResumeRequest");
            mNotificationProxy.observeNotification("com.apple.itunes-client.syncSuspendRequest");
            mNotificationProxy.observeNotification("com.apple.mobile.backup.domain_changed");
        }
        return (mNotificationProxy != null) ? true : false;
    }

    /**
     * Safe to call twice: the first call stops the listener and clears the field, so the second
     * does nothing.
     */
    final void stopNotificationProxy() {
        if (mNotificationProxy != null) {
            mNotificationProxy.stopNotificationListener();
            mNotificationProxy = null;
        }
    }

    // Notifications are ignored
    @Override
    public void onNotification(String notification) {
    }

    /**
     * Element 1 of the message lists the requested file names. Each string entry is sent by
     * sendFile and non-strings are skipped. The first failure stops the remaining files. A 4-byte
     * zero length then ends the stream, and a status reply reports 0 or ERROR_MULTI with the
     * per-file errors collected in errors.
     */
    private boolean cmdDownloadFiles(NSArray message) throws IOException {
        NSDictionary errors = new NSDictionary();
        boolean status = true;

        NSArray files = (NSArray)message.objectAtIndex(1);
        for (int i = 0; status && i < files.count(); ++i) {
            NSObject file = files.objectAtIndex(i);
            if (file != null && file instanceof NSString) {
                String filename = file.toString();
                status = sendFile(filename, errors);
            }
        }

        // Terminate DLMessageDownloadFiles
        ByteBuffer data = ByteBuffer.allocate(4);
        data.putInt(0);
        // flip limits the buffer to the four written bytes, so sendData sends exactly the
        // terminator.
        data.flip();
        mBackup.sendData(data);

        mBackup.sendDLStatusResponse(status ? 0 : ERROR_MULTI,
                status ? null : MULTI_STATUS_STRING,
                errors);

        return status;
    }

    /**
     * Receives files pushed by the device. For each file the stream carries a 4-byte device path
     * length and the path, a 4-byte local path length and the path, then blocks made of a length,
     * a command byte and a payload. The outer loop ends only through a break: a short read, a path
     * length outside 1..4096 (a zero length breaks it too), or a decode failure. Malformed block
     * headers throw SocketException.
     */
    private boolean cmdUploadFiles(NSArray message) throws IOException {
        // The total size is read but not used
        ((NSNumber) message.objectAtIndex(3)).longValue();

        // Prepare buffer for filenames and data
        byte[] array = new byte[32768];
        // One 32 KiB buffer is reused for the lengths, paths and payload. Paths of up to 4096
        // bytes fit, and payload is read in chunks of at most the buffer's capacity.
        ByteBuffer dataBuffer = ByteBuffer.wrap(array);
        boolean status = true;
        byte cmd = RAW_CMD_DATA;
        int blockLen = 0;
        boolean error = false;
        // cmd and blockLen keep their values from the last block after the loop; the leftover
        // handling below uses them.
        while (status) {
            dataBuffer.clear();
            // Before each receive the limit is set to the number of bytes expected, and the
            // returned count is compared with it.
            dataBuffer.limit(4);
            int pathLen = mBackup.recvData(dataBuffer);
            if (pathLen < 4) {
                TransferLog.e("Failed to receive device path len, actual: " + pathLen);
                status = false;
                blockLen = 0;
                break;
            }
            dataBuffer.position(0);
            // getInt reads the length big-endian, which is the buffer's default order.
            pathLen = dataBuffer.getInt();
            // Rejects lengths that would not fit the buffer or carry no path, before the path
            // itself is read.
            if (pathLen <= 0 || pathLen > 4096) {
                TransferLog.e("Invalid device path length: " + pathLen);
                status = false;
                blockLen = 0;
                break;
            }
            dataBuffer.position(0);
            dataBuffer.limit(pathLen);
            int len = mBackup.recvData(dataBuffer); // device path
            if (len != pathLen) {
                TransferLog.e("Failed to read device path, actual: " + len +
                    " != pathLen: " + pathLen);
                status = false;
                blockLen = 0;
                break;
            }
            String devicePath = null;
            try {
                // flip makes the position 0 and the limit the received byte count, which become
                // the offset and length of the decoded path.
                dataBuffer.flip();
                devicePath = new String(dataBuffer.array(),
                    dataBuffer.position(), dataBuffer.limit(), "UTF-8");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                TransferLog.e("Failed to decode device path string");
                status = false;
                blockLen = 0;
                break;
            }

            dataBuffer.clear();
            dataBuffer.limit(4);
            pathLen = mBackup.recvData(dataBuffer);
            if (pathLen < 4) {
                TransferLog.e("Failed to receive local path len, actual: " + pathLen);
                status = false;
                blockLen = 0;
                break;
            }
            dataBuffer.position(0);
            pathLen = dataBuffer.getInt();
            if (pathLen <= 0 || pathLen > 4096) {
                TransferLog.e("Invalid local path length: " + pathLen);
                status = false;
                blockLen = 0;
                break;
            }
            dataBuffer.position(0);
            dataBuffer.limit(pathLen);
            len = mBackup.recvData(dataBuffer); // local path
            if (len != pathLen) {
                TransferLog.e("Failed to read local path, actual: " + len +
                    " != pathLen: " + pathLen);
                status = false;
                blockLen = 0;
                break;
            }
            String localPath = null;

            try {
                dataBuffer.flip();
                localPath = new String(dataBuffer.array(),
                    dataBuffer.position(), dataBuffer.limit(), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                TransferLog.e("Failed to decode local path string");
                status = false;
                blockLen = 0;
                break;
            }

            // mBackupFileManager decides whether the file is stored and where. A skipped file gets
            // no stream, so its payload is still drained from the socket but discarded.
            IOSBackupFileInfo info = mBackupFileManager.addNew(devicePath, localPath);
            OutputStream fileOutputStream = null;
            if (!info.isSkipped()) {
                File file = mBackupFileManager.getInfoAsFile(info, true, true);
                // Creates or truncates the target file behind a 128 KiB buffer.
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(file), 131072);
                // Files not on primary storage go through the manager's cipher stream, which wraps
                // the buffered stream, so data is encrypted before it is buffered and written. On
                // GeneralSecurityException the file stream is closed and an IOException
                // propagates.
                if (!info.isOnPrimaryStorage()) {
                    try {
                        fileOutputStream = mBackupFileManager.getEncryption().cipherOutputStream(fileOutputStream);
                    } catch (GeneralSecurityException e) {
                        fileOutputStream.close();
                        throw new IOException("Cannot encrypt data", e);
                    }
                }
            }

            // Each file starts as if a data block were expected, so the inner loop always reads at
            // least one block header.
            blockLen = 0;
            cmd = RAW_CMD_DATA;
            // Read data blocks until a block with another command arrives
            try {
            // Reads blocks for as long as they carry data. Any other command byte, such as SUCCESS
            // or REMOTE_ERROR, ends the current file.
            while (status && cmd == RAW_CMD_DATA) {
                // Read data
                dataBuffer.position(0);
                dataBuffer.limit(4);
                // Block length (32-bit integer, big-endian) includes the command (1 byte)
                int recvLen = mBackup.recvData(dataBuffer);
                if (recvLen == 4) {
                    dataBuffer.flip();
                    blockLen = dataBuffer.getInt();
                    // A zero or negative length carries no command byte. cmd keeps its DATA value,
                    // a zero length then ends the file, and a negative length is rejected below.
                    if (blockLen > 0) {
                        dataBuffer.position(0);
                        dataBuffer.limit(1);
                        recvLen = mBackup.recvData(dataBuffer);
                        if (recvLen != 1) {
                            TransferLog.e("Failed to read cmd header, actual: " + recvLen + " expected 1");
                            error = true;
                            status = false;
                            break;
                        }
                        dataBuffer.flip();
                        cmd = dataBuffer.get();
                        // Example: a length of 32769 means one command byte followed by 32768
                        // payload bytes.
                        --blockLen; // Subtract command length
                    }
                    if (cmd == RAW_CMD_DATA) {
                        if (blockLen >= 0) {
                            // A data block with an empty payload ends the file without a closing
                            // command.
                            if (blockLen == 0) {
                                break;
                            }
                            int readBytes = 0, readSize = 0;
                            dataBuffer.clear();
                            // Reads the payload in buffer-sized chunks; for example, a 40000-byte
                            // payload is read as 32768 and then 7232 bytes. A receive of zero or
                            // less leaves the rest of the block unread.
                            while (readBytes < blockLen) {
                                readSize = blockLen - readBytes;
                                if (readSize >= dataBuffer.capacity()) {
                                    readSize = dataBuffer.capacity();
                                }
                                dataBuffer.position(0);
                                dataBuffer.limit(readSize);
                                recvLen = mBackup.recvData(dataBuffer);
                                if (recvLen <= 0) {
                                    break;
                                }

                                dataBuffer.flip();

                                // Without a stream (a skipped file) the chunk is read and dropped,
                                // keeping the socket in step with the sender.
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.write(dataBuffer.array(), 0, recvLen);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        TransferLog.e("Failed to write to file");
                                        status = false;
                                        break;
                                    }
                                }

                                readBytes += recvLen;
                            }
                            info.setFileSize(blockLen);
                        } else {
                            TransferLog.e("Invalid block length: " + blockLen + " cmd: " +
                                cmd);
                            error = true;
                            status = false;
                            break;
                        }
                    } else {
                        info.setFileSize(blockLen);
                    }
                } else {
                    TransferLog.e("Failed to read block header, actual: " + recvLen + " expected 4");
                    error = true;
                    status = false;
                    break;
                }
            }

            } finally {
            // Runs on every exit from the block loop, including the breaks and a thrown exception.
            // A close failure is only logged.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    TransferLog.e("Failed to close file");
                }
            }
            }

            // For a remote error, blockLen is the text length left after the command byte. The
            // text is read only when it fits in the buffer and is only logged.
            if (cmd == RAW_CMD_REMOTE_ERROR) {
                String error_message = null;
                // Read error message
                dataBuffer.clear();
                if (blockLen > 0 && blockLen < dataBuffer.capacity()) {
                    dataBuffer.limit(blockLen);
                    mBackup.recvData(dataBuffer);
                    try {
                        error_message = new String(dataBuffer.array(), 0, blockLen, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                TransferLog.e("Remote error: " + error_message);
            }
        }

        // error is set only for broken block headers. Failures while reading the paths end with
        // status false and no exception.
        if (error) {
            throw new SocketException("Error in cmdUploadFiles");
        }

        // Any unread bytes of the last block beyond one are read into the buffer and dumped to the
        // log in hex before the status reply.
        int leftovers = blockLen - 1;
        if (leftovers > 0) {
            TransferLog.e("Leftovers: " + leftovers);
            dataBuffer.clear();
            dataBuffer.limit(leftovers);
            int bytes = mBackup.recvData(dataBuffer);
            TransferLog.hex(dataBuffer.array(), bytes);
        }

        // Send status
        mBackup.sendDLStatusResponse(0, null, new NSDictionary());

        // backupProcess does not use this return value, and the device always receives a zero
        // status from this handler.
        return status;
    }

    /**
     * Streams one file from the primary backup dir: its UTF-8 name with a 4-byte length, then DATA
     * blocks of at most 32768 bytes whose length field counts the command byte, then a SUCCESS
     * block or a LOCAL_ERROR block with a short text. Example: a 40000-byte file is sent as
     * 32769+32768 and 7233+7232, then 1+SUCCESS. Failures are also added to errors under the file
     * name.
     */
    private boolean sendFile(String filename, NSDictionary errors) throws IOException {
        boolean status = true;
        File file;
        file = new File(mBackupFileManager.getPrimaryBackupDir(), filename);

        // The size is taken once before sending. For a missing file it is 0, and the failed open
        // below then ends with the error block.
        long totalSize = file.length();
        long bytesSent = 0;

        ByteBuffer data = ByteBuffer.allocate(32768);
        byte[] nameBuffer = null;

        try {
            nameBuffer = filename.getBytes("UTF-8");

            data.putInt(nameBuffer.length);
            data.put(nameBuffer);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // If sending the name fails, the error is recorded but the code still goes on to open and
        // stream the file.
        data.flip();
        status = mBackup.sendData(data);
        data.clear();

        if (!status) {
            TransferLog.e("Failed to send data");
            mBackup.addFileError(errors, filename,
                    ERROR_EIO, "Failed to send data");

        }

        FileInputStream fileInputStream = null;
        FileChannel fileChannel = null;
        // The file is opened only if its canonical path lies inside the primary backup dir. A name
        // that leads outside, for example through .. segments, is reported as ERROR_ENOENT.
        if (isInsideDir(new File(mBackupFileManager.getPrimaryBackupDir(), "."), file)) {
            try {
                fileInputStream = new FileInputStream(file);
                fileChannel = fileInputStream.getChannel();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (fileInputStream == null || fileChannel == null) {
            TransferLog.secureLog(Log.ERROR, "Failed to open file: " + filename);
            mBackup.addFileError(errors, filename, ERROR_ENOENT,
                    "Failed to open file");

            status = false;
        }

        // Each pass sends one block; a failed send or read sets status false and ends the loop.
        while (status && bytesSent < totalSize) {
            long fileBytesLeft = totalSize - bytesSent;
            int bufferBytes = 0;

            if (fileBytesLeft < data.capacity()) {
                bufferBytes = (int) fileBytesLeft;
            } else {
                bufferBytes = data.capacity();
            }

            // The header and the payload go out as separate sends: first the length plus the
            // command byte, then the file bytes.
            data.putInt(bufferBytes + 1);
            data.put(RAW_CMD_DATA);
            data.flip();
            mBackup.send(data);
            data.clear();

            // Read data from file
            data.limit(bufferBytes);
            try {
                // The positional read starts at bytesSent without moving the stream's own
                // position. The limit and position are reset afterwards, so exactly bufferBytes
                // are sent.
                fileChannel.read(data, bytesSent);

                /* send file data */
                data.limit(bufferBytes);
                data.position(0);
                status = mBackup.sendData(data);
                if (!status) {
                    TransferLog.e("Failed to send data");
                    mBackup.addFileError(errors, filename,
                            ERROR_EIO,
                            "Failed to send data");
                }
            } catch (IOException e) {
                e.printStackTrace();
                status = false;
                TransferLog.e("Failed to read file");
                mBackup.addFileError(errors, filename,
                        ERROR_EIO,
                        "Failed to read file");

            }

            // Advances by the planned chunk size, which for the last chunk is exactly the
            // remaining byte count.
            bytesSent += bufferBytes;
        }

        try {
            if (fileChannel != null) {
                fileChannel.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (IOException e) {
            TransferLog.e("Failed to close file");
            e.printStackTrace();
        }

        // The closing block has length 1, meaning the command byte alone.
        if (status) {
            data.clear();
            data.putInt(1);
            data.put(RAW_CMD_SUCCESS);
            data.flip();
            mBackup.sendData(data);
        } else {
            data.clear();
            byte[] error = null;
            try {
                error = "Send failed".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Example: the 11-byte text "Send failed" gives a length field of 12, because the
            // command byte is counted too.
            data.putInt(error.length+1);
            data.put(RAW_CMD_LOCAL_ERROR);
            data.put(error);
            data.flip();
            mBackup.sendData(data);
        }


        return status;
    }

    // Handle DLContentsOfDirectory command
    private boolean cmdContentsOfDirectory(NSArray message) throws IOException{
        // Element 1 is the directory relative to mBackupDir. The reply maps each entry name to its
        // type, size and modification date. It combines local files (only when the directory
        // resolves inside mBackupDir), skipped backup files recorded for that exact directory, and
        // every file of the secondary media backup dir.
        String filename = message.objectAtIndex(1).toString();

        String dirPath = mBackupDir + filename;

        // Collect the files of the requested directory
        List<File> files = new ArrayList<File>();
        File requestedDir = new File(dirPath);
        File[] contents = isInsideDir(new File(mBackupDir), requestedDir)
                ? requestedDir.listFiles() : null;
        if (contents != null) {
            files.addAll(Arrays.asList(contents));
        }

        // Skipped backup files are reported without being stored locally
        NSDictionary files2 = new NSDictionary();
        for (IOSBackupFileInfo info : mBackupFileManager.getBackupFiles()) {
            // Skipped files have no local copy, so their recorded size and the current time are
            // reported in their entries.
            if (info.isSkipped() && dirPath.equals(info.getXperiaDirPath())) {
                NSDictionary type = new NSDictionary();
                type.put("DLFileType", "DLFileTypeRegular");
                type.put("DLFileSize", Long.valueOf(info.getFileSize()));
                type.put("DLFileModificationDate", new NSDate(new Date()));
                files2.put(info.getXperiaFileName(), type);
            }
        }

        // The secondary media files are added to the listing of every requested directory,
        // whichever one was asked for.
        File secMediaDir = mBackupFileManager.getSecondaryMediaBackupDir();
        if (secMediaDir != null) {
            contents = secMediaDir.listFiles();
            if (contents != null) {
                files.addAll(Arrays.asList(contents));
            }
        }

        // Build the returned contents data structure
        for (File file : files) {
            // Ignore "." and ".."
            if (".".equals(file.getName()) || "..".equals(file.getName())) {
                continue;
            }

            NSDictionary type = new NSDictionary();
            if (file.isDirectory()) {
                type.put("DLFileType", "DLFileTypeDirectory");
            } else {
                type.put("DLFileType", "DLFileTypeRegular");
            }
            type.put("DLFileSize", Long.valueOf(file.length()));
            type.put("DLFileModificationDate", new NSDate(new Date(file.lastModified())));

            // If necessary, add a path component
            String newPath = "";
            if (filename.contains(File.separator)) {
                // Take the given filename from its first separator on
                newPath = filename.substring(filename.indexOf(File.separator)) + File.separator;
            }
            // Example with separator /: for filename abc/Snapshot, newPath is /Snapshot/ and an
            // entry x is reported as /Snapshot/x; for a name without a separator, the bare entry
            // name is used.
            files2.put(newPath + file.getName(), type);
        }

        // Send status response
        mBackup.sendDLStatusResponse(0, null, files2);

        return true;
    }

    // Handle DLMessageCopyItem command
    private boolean cmdCopyItem(NSArray message) throws IOException {
        // Copies a file or a directory tree within mBackupDir. A path outside it or a missing
        // source is only logged, and the device receives a zero status in every case.
        String from = message.objectAtIndex(1).toString();
        String to = message.objectAtIndex(2).toString();

        from = mBackupDir + from;
        to = mBackupDir + to;
        File fromFile = new File(from);
        File toFile = new File(to);
        File baseDir = new File(mBackupDir);
        if (!isInsideDir(baseDir, fromFile) || !isInsideDir(baseDir, toFile)) {
            TransferLog.secureLog(Log.ERROR, "Invalid copy path, from: " + from + " to: " + to);
        } else if (!fromFile.exists()) {
            TransferLog.secureLog(Log.ERROR, "from: " + from + " does not exist");
        } else  {
            if (fromFile.isDirectory()) {
                copyDirectory(fromFile, toFile);
            } else {
                copyFile(fromFile, toFile);
            }
        }

        mBackup.sendDLStatusResponse(0, null, new NSDictionary());
        return true;
    }

    // Handle DLMessageCreateDirectory command
    private boolean cmdCreateDirectory(NSArray message) throws IOException {
        // mkdirs returns false when the directory already exists, so the exists() check turns that
        // case into success. A path outside mBackupDir answers ERROR_EIO.
        String path = message.objectAtIndex(1).toString();

        path = mBackupDir + path;
        File dir = new File(path);
        boolean status = false;
        if (isInsideDir(new File(mBackupDir), dir)) {
            status = dir.mkdirs();
            if (!status) {
                status = dir.exists();
            }
        }
        mBackup.sendDLStatusResponse(status ? 0 : ERROR_EIO,
                status ? null : "mkdirs failed",
                new NSDictionary());

        return status;
    }

    // Handle DLMessageMoveFiles/DLMessageMoveItems
    private boolean cmdMoveFiles(NSArray message) throws IOException {
        // Element 1 maps device paths to new local paths. For each known file, the info is pointed
        // at the new path before the rename, so mBackupFileManager holds the destination even when
        // the rename fails. An existing destination is deleted first, and missing parent folders
        // are created.
        NSDictionary files = (NSDictionary) message.objectAtIndex(1);
        String[] keys = files.allKeys();

        for (int i = 0; keys != null && i < keys.length; i++) {
            String key = keys[i];
            String value = files.objectForKey(key).toString();

            IOSBackupFileInfo fileInfo = mBackupFileManager.getInfoFromPath(key);

            // A skipped file keeps its recorded path, because there is no local copy to move.
            if (fileInfo.isSkipped()) {
                // Skipped files will not be moved
                continue;
            }

            File fromFile = new File(fileInfo.getXperiaFullPath());
            fileInfo.setXperiaLocalPath(value);
            File toFile = new File(fileInfo.getXperiaFullPath());

            // If a file with same name exists, remove it
            if (toFile.exists()) {
                toFile.delete();
            }

            File dirPath = new File(toFile.getParent());
            // If directory does not exist, create it
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }

            if (!fromFile.renameTo(toFile)) {
                TransferLog.secureLog(Log.ERROR, "Failed to move file, from: " + fromFile.getName()
                        + " toFile: " + toFile.getName());
            }
        }

        // Send status response
        mBackup.sendDLStatusResponse(0, null, new NSDictionary());

        return true;
    }

    // Handle DLMessageRemoveFiles/DLMessageRemoveItems
    private boolean cmdRemoveFiles(NSArray message) throws IOException {
        // Deletes each listed path under mBackupDir, counting a missing file as removed. The first
        // path outside mBackupDir or the first failed delete stops the list and answers
        // ERROR_ENOENT.
        NSArray files = (NSArray) message.objectAtIndex(1);
        boolean status = true;

        for (int i = 0; files != null && i < files.count(); i++) {
            String filename = files.objectAtIndex(i).toString();
            File file = new File(mBackupDir + filename);
            if (!isInsideDir(new File(mBackupDir), file)) {
                TransferLog.secureLog(Log.ERROR, "Invalid remove path: " + filename);
                status = false;
                break;
            }
            if (file.exists()) {
                status = file.delete();
                if (!status) {
                    TransferLog.secureLog(Log.ERROR, "Failed to remove file: " + file.getName());
                    break;
                }
            }
        }

        // Send status response
        mBackup.sendDLStatusResponse(status ? 0 : ERROR_ENOENT,
                status ? null : "Failed to remove file",
                new NSDictionary());

        return status;
    }

    // Handle DLMessageGetFreeDiskSpace
    private boolean cmdGetFreeDiskSpace(NSArray message) throws IOException {
        // Reports 95% of the primary free space, plus 95% of the secondary backup dir's free space
        // when one exists. Example: 10 GB and 4 GB free give 9.5 GB + 3.8 GB = 13.3 GB.
        long freeSpace = getFreeDiskSpace();
        File dataManager = mBackupFileManager.getSecondaryBackupDir();
        if (dataManager != null) {
            long freeSpaceSd = StorageUtils.getAvailableBytes(dataManager.getPath());
            //Multiply SD free space to prevent disk full error
            freeSpaceSd = (long) (0.95 * (double) freeSpaceSd);
            freeSpace += freeSpaceSd;
        }
        mBackup.sendDLStatusResponse(0, null, new NSNumber(freeSpace));
        return true;
    }

    // Return the number of available bytes on the device
    private long getFreeDiskSpace() {
        // The 95% factor keeps a margin, so a backup sized to the reported space does not fill the
        // storage completely.
        long freeSpaceInternal = StorageUtils.getExternalFreeSpace();
        //Multiply internal memory free space to prevent disk full error
        return (long) (0.95 * (double) freeSpaceInternal);
    }

    // Handle DLMessageProcessMessage
    private boolean cmdProcessMessage(NSArray message) {
        // A missing or non-numeric ErrorCode counts as 0, the only value treated as success. Code
        // 105 also calls onOutOfMemory on every listener.
        NSDictionary dictionary = (NSDictionary)message.objectAtIndex(1);

        NSObject errorCodeObject = dictionary.objectForKey("ErrorCode");
        long errorCode = (errorCodeObject != null && errorCodeObject instanceof NSNumber)
                ? ((NSNumber) errorCodeObject).longValue() : 0;
        if (errorCode == ERROR_CODE_INSUFFICIENT_MEMORY) {
            for (BackupEngine2Listener listener : mListeners) {
                listener.onOutOfMemory();
            }
        }
        NSObject errorDescriptionObject = dictionary.objectForKey("ErrorDescription");
        String errorDescription = errorDescriptionObject != null
                && errorDescriptionObject instanceof NSString
                ? errorDescriptionObject.toString() : null;

        dictionary.objectForKey("Content");

        return errorCode == 0;
    }

    // Return progress or -1 if no progress is being reported
    private double parseProgress(String message, NSArray dataArray) {
        // Progress is taken from index 3 for move, download and remove messages and from index 2
        // for uploads. Any other command, a short array or a non-numeric entry gives -1.
        double progress = -1;
        if ("DLMessageMoveFiles".equals(message) || "DLMessageMoveItems".equals(message)) {
            if (dataArray.count() >= 4) {
                NSObject item = dataArray.objectAtIndex(3);
                if (item != null && item instanceof NSNumber) {
                    progress = ((NSNumber) item).doubleValue();
                }
            }
        } else if ("DLMessageDownloadFiles".equals(message)
                || "DLMessageRemoveFiles".equals(message)
                || "DLMessageRemoveItems".equals(message)) {
            if (dataArray.count() >= 4) {
                NSObject item = dataArray.objectAtIndex(3);
                if (item != null && item instanceof NSNumber) {
                    progress = ((NSNumber) item).doubleValue();
                }
            }
        } else if ("DLMessageUploadFiles".equals(message)) {
            if (dataArray.count() >= 3) {
                NSObject item = dataArray.objectAtIndex(2);
                if (item != null && item instanceof NSNumber) {
                    progress = ((NSNumber) item).doubleValue();
                }
            }
        }
        return progress;
    }

    /**
     * Copies exactly the length measured at the start, in reads of up to 32 KiB. An existing
     * target is deleted and recreated. Errors are logged rather than thrown, and both streams are
     * closed again in finally.
     */
    private void copyFile(File fromFile, File toFile) {
        if (!fromFile.exists()) {
            return;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fromFile);
            if (toFile.exists()) {
                toFile.delete();
            }
            fos = new FileOutputStream(toFile);
            byte[] dataBuffer = new byte[32768];
            int recvLen;
            long leftovers = fromFile.length();
            long offset = 0;
            while (leftovers > offset) {
                if (leftovers - offset > dataBuffer.length) {
                    recvLen = fis.read(dataBuffer, 0, dataBuffer.length);
                } else {
                    recvLen = fis.read(dataBuffer, 0, (int)(leftovers - offset));
                }
                fos.write(dataBuffer, 0, recvLen);
                offset += recvLen;
            }
            fis.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            TransferLog.secureLog(Log.ERROR, "Failed to copy from: " + fromFile.getName() + " to: " + toFile.getName());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recreates the tree under toFile, recursing into subfolders and copying files one by one with
     * copyFile. A missing or non-directory source is only logged.
     */
    private void copyDirectory(File fromFile, File toFile) {
        if (fromFile.exists() && fromFile.isDirectory()) {
            if (!toFile.exists()) {
                toFile.mkdirs();
            }
            File[] file = fromFile.listFiles();
            for(int i = 0; file != null && i < file.length; i++) {
                File src = file[i];
                if (".".equals(src.getName()) || "..".equals(src.getName())) {
                    continue;
                }
                File dest = new File(toFile, src.getName());
                if (src.isDirectory()) {
                    copyDirectory(src, dest);
                } else {
                    copyFile(src, dest);
                }
            }
        } else {
            TransferLog.e("Invalid fromDir");
        }
    }

    /**
     * Sends no reply; backupProcess ends its loop after this command.
     */
    private boolean cmdDisconnect(NSArray message) {
        return true;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The base
     * itself counts as inside, and the separator appended to the base keeps a sibling such as
     * /data/backup2 from matching /data/backup.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base)
                || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Returns false when the directory already exists as well as when creation fails.
     */
    private boolean createDirectory(String path) {
        return new File(path).mkdirs();
    }

    /**
     * Listeners added after start miss events already raised, such as the media size report at the
     * beginning of backupProcess.
     */
    public void addBackupEngine2Listener(BackupEngine2Listener listener) {
        mListeners.add(listener);
    }

    public void removeBackupEngine2Listener(BackupEngine2Listener listener) {
        mListeners.remove(listener);
    }

    public void signalProgress(double progress) {
        if (progress >= 0) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onProgress(progress);
            }
        }
    }

    /**
     * Returns silently while any process is NOT_FINISHED. Otherwise it picks the highest-ranked
     * state and closes mBackup before notifying. Example: SUCCESS (rank 2) for the documents and
     * ERROR_NETWORK (rank 4) for the backup report ERROR_NETWORK.
     */
    public void signalBackupComplete() {
        TransferLog.d();
        BackupResult backupResult = BackupResult.SUCCESS;
        int priority = -1;

        for (State state : mProcessState.values()) {
            if (state == State.NOT_FINISHED) {
                return;
            }
            if (state.getPriority() > priority) {
                backupResult = state.getBackupResult();
                priority = state.getPriority();
            }
        }
        // All processes are finished; close the backup connection
        if (mBackup != null) {
            // The connection is closed before listeners are told, so they receive the result after
            // the session is already shut down.
            mBackup.close();
        }
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onBackupComplete(backupResult);
        }
    }

    /**
     * Called by writeInfoPlist with the absolute path of the saved Info.plist.
     */
    public void signalOnInfoPlistComplete(String filename) {
        for(int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onInforPlistCompleted(filename);
        }
    }

    /**
     * These overloads drop null values, so properties or files missing on the device are left out
     * of Info.plist rather than stored.
     */
    private void put(NSDictionary dict, String key, NSObject obj) {
        if (obj != null) {
            dict.put(key, obj);
        }
    }

    private void put(NSDictionary dict, String key, String str) {
        if (str != null) {
            dict.put(key, str);
        }
    }

    private void put(NSDictionary dict, String key, byte[] data) {
        if (data != null) {
            dict.put(key, data);
        }
    }

    /**
     * Builds Info.plist from lockdown device properties and files read through mAFC, writes the
     * media library database copies under mMediaBackupDir, then saves the plist as XML under
     * mBackupDir and notifies listeners. mAFC must be open, because every file read goes through
     * afcReadFile.
     */
    private void writeInfoPlist() throws IOException {
        // Read Info.plist properties from device, over lockdownd
        Lockdown lockdown = new Lockdown(mBackup.getSocketManager());
        // A separate lockdown session is used only for reading properties and settings, and it is
        // closed before any local file is written.
        lockdown.connect(mBackup.getDevice(), "MobileBackup2");
        lockdown.handshake();

        NSDictionary root = new NSDictionary();
        DeviceProperties properties = new DeviceProperties(lockdown);

        NSObject nameObject = properties.getProperty("BuildVersion");
        /* Build Version */
        if (nameObject != null)
            put(root, "Build Version", nameObject);
        // The device name fills both Device Name and Display Name.
        nameObject = properties.getProperty("DeviceName");
        /* Device Name */
        if (nameObject != null)
            put(root, "Device Name", nameObject);

        /* Display Name */
        if (nameObject != null)
            put(root, "Display Name", nameObject);
        // A fixed placeholder is sent as GUID
        put(root, "GUID", "---");

        nameObject = properties.getProperty("IntegratedCircuitCardIdentity");
        /* ICCID */
        if (nameObject != null)
            put(root, "ICCID", nameObject);

        nameObject = properties.getProperty("InternationalMobileEquipmentIdentity");
        /* IMEI */
        if (nameObject != null)
            put(root, "IMEI", nameObject);

        /* Last Backup Date */
        put(root, "Last Backup Date", new NSDate(new Date(System.currentTimeMillis())));

        /* Phone Number */
        nameObject = properties.getProperty("PhoneNumber");
        if (nameObject != null)
            put(root, "Phone Number", nameObject);

        /* Product Type */
        nameObject = properties.getProperty("ProductType");
        if (nameObject != null)
            put(root, "Product Type", nameObject);

        /* Product Version */
        nameObject = properties.getProperty("ProductVersion");
        if (nameObject != null)
            put(root, "Product Version", nameObject);

        /* Serial Number */
        nameObject = properties.getProperty("SerialNumber");
        if (nameObject != null)
            put(root, "Serial Number", nameObject);

        /* Target Identifier */
        String uuid = mBackup.getDevice().getUuid().toLowerCase();
        // The same UUID goes in lower case as the target identifier and in upper case as the
        // unique identifier.
        put(root, "Target Identifier", uuid);

        /* Target Type */
        put(root, "Target Type", "Device");

        /* Unique Identifier */
        put(root, "Unique Identifier", uuid.toUpperCase());

        /* iBooks Data 2 */
        byte[] iTunesBookData = afcReadFile("/Books/iBooksData2.plist", true);
        // Read with the size limit, so a books data file above 100 MiB, or a missing one, is left
        // out of the plist.
        put(root, "iBooks Data 2", iTunesBookData);

        /* iTunes Files */
        NSDictionary itunesFiles = new NSDictionary();
        String[] iTunesFileNames = {
                "ApertureAlbumPrefs",
                "IC-Info.sidb",
                "IC-Info.sidv",
                "PhotosFolderAlbums",
                "PhotosFolderName",
                "PhotosFolderPrefs",
                "iPhotoAlbumPrefs",
                "iTunesApplicationIDs",
                "iTunesPrefs",
                "iTunesPrefs.plist"};
        String libraryPath = "/iTunes_Control/iTunes/";
        for (String fileName : iTunesFileNames) {
            // Each preference file is read with the size limit; files that are missing or too
            // large are dropped by put.
            byte[] fileData = afcReadFile(libraryPath + fileName, true);
            put(itunesFiles, fileName, fileData);
        }

        /* And iTunesDB */
        String[] iTunesDBFileNames;
        int productVersion = CommandCenter.getInstance().getProductVersionInt();
        // Product versions above 4 use the media library database with its -wal and -shm companion
        // files. Older versions use the two .itdb files in the library subfolder, which is
        // appended to libraryPath.
        if (productVersion > 4) {
            iTunesDBFileNames = new String[]{"MediaLibrary.sqlitedb",
                    "MediaLibrary.sqlitedb-wal",
                    "MediaLibrary.sqlitedb-shm"};
        } else {
            libraryPath += "iTunes Library.itlp/";
            iTunesDBFileNames = new String[]{"Library.itdb", "Locations.itdb"};
        }

        List<byte[]> iTunesDBData = new ArrayList<byte[]>();
        for (String iTunesDBName : iTunesDBFileNames) {
            // Database files are read without the size limit. A file too large to buffer makes
            // afcReadFile throw, which ends writeInfoPlist and the backup, while a missing file
            // adds null.
            iTunesDBData.add(afcReadFile(libraryPath + iTunesDBName, false));
        }

        put(root, "iTunes Files", itunesFiles);

        /* iTunes Settings */
        NSDictionary itunesSettings = (NSDictionary) lockdown.getValue(
                "com.apple.iTunes", null);
        put(root, "iTunes Settings", itunesSettings);

        /* iTunes Version */
        put(root, "iTunes Version", "10.0.1");

        lockdown.stopSession();
        lockdown.close();

        // Both output folders are named by the device UUID taken as it stands, without the case
        // change used for the plist identifiers.
        final String targetDir = mBackupDir + mBackup.getDevice().getUuid();
        final String iTunesDbDir = mMediaBackupDir + mBackup.getDevice().getUuid();
        File plistFile = new File(new File(targetDir), "Info.plist");
        createDirectory(targetDir);

        // Data and names share indexes, because iTunesDBData was filled in the order of
        // iTunesDBFileNames.
        for (int i = 0; i < iTunesDBData.size(); i++) {
            writeMediaLibrary(iTunesDBData.get(i), iTunesDbDir, iTunesDBFileNames[i]);
        }
        // The plist is saved after the databases, so when the callback fires all of these files
        // are written.
        PropertyListParser.saveAsXML(root, plistFile);
        signalOnInfoPlistComplete(plistFile.getAbsolutePath());
    }

    /**
     * A null array, meaning the file was absent on the device, writes nothing. Otherwise it
     * creates the folder and overwrites the file.
     */
    private void writeMediaLibrary(byte[] mediaLibraryData, String targetDir, String fileName)
            throws IOException {
        if (mediaLibraryData != null) {
            FileOutputStream fos = null;
            try {
                File dir = new File(targetDir);
                dir.mkdirs();
                File dbFile = new File(dir, fileName);
                fos = new FileOutputStream(dbFile);
                fos.write(mediaLibraryData);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Reads a whole device file into one array sized from the st_size file info. Missing info or
     * size returns null. The 100 MiB (104857600 bytes) limit applies only when limitSize is true.
     * A size that cannot be allocated or exceeds Integer.MAX_VALUE throws IOException, and so does
     * a short read.
     */
    private byte[] afcReadFile(String filename, boolean limitSize) throws IOException {
        HashMap<String, String> fileInfo = mAFC.getFileInfo(filename);
        if (fileInfo == null) {
            return null;
        }

        String size = fileInfo.get("st_size");
        if (size == null) {
            return null;
        }

        long fileSize = Long.parseLong(size);
        // Files above 100 mb are skipped when the size is limited
        if (limitSize && fileSize > 100 * 1024 * 1024) {
            return null;
        }

        byte[] data = null;
        try {
            // Sizes above Integer.MAX_VALUE cannot index an array, so they are left unallocated
            // and rejected below.
            if (fileSize <= Integer.MAX_VALUE) {
                data = new byte[(int) fileSize];
            }
        } catch (OutOfMemoryError e) {
            // if we run out of memory, don't try to buffer this file
        }

        // An allocation that failed with OutOfMemoryError leaves data null and ends up in the same
        // IOException.
        if (data == null || fileSize > Integer.MAX_VALUE) {
            TransferLog.e("not enough memory for " + fileSize + " bytes");
            throw new IOException("Not enough memory");
        }

        ByteBuffer buffData = ByteBuffer.wrap(data);

        // The handle is closed in finally, so a failing read does not leave it open on the device.
        long handle = mAFC.openFile(filename, 1);
        long recvLen;
        try {
            recvLen = mAFC.readFile(handle, buffData);
        } finally {
            mAFC.closeFile(handle);
        }
        // Only a read that fills the whole array is accepted; a shorter one throws IOException.
        if (recvLen != data.length) {
            TransferLog.e("received " + recvLen + " bytes, expected " + data.length);
            throw new IOException("afcReadFile received not enough bytes");
        }

        return data;
    }
}
