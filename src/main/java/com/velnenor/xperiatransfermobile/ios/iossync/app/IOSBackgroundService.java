package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import com.velnenor.xperiatransfer.libxt.ContentInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupHelper;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfer.libxt.IPhoneFileInfo;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.TransferView;
import com.velnenor.xperiatransfermobile.content.extraction.BackupCache;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentImportManager;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.content.receiver.storage.IosMediaScanner;
import com.velnenor.xperiatransfermobile.content.receiver.storage.IosMediaScanner.MediaFile;
import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.DocumentCache;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ios.musicdb.MusicTrack;
import com.velnenor.xperiatransfermobile.ios.util.WakeLockHelper;
import com.velnenor.xperiatransfermobile.ui.custom.ProgressListener;
import com.velnenor.xperiatransfermobile.ui.custom.ProgressSimulator;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItemRegistry;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferProgressCallback;
import com.velnenor.xperiatransfermobile.util.ContentTypeMapper;
import com.velnenor.xperiatransfermobile.util.FeatureFlags;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background service for iOS that is managing the sync and restore of contents
 */
public class IOSBackgroundService extends Service
        implements IosMediaScanner.ScanListener, ImportListener, IosSyncManager.SyncListener,
        ProgressListener {

    /** binder used to bind to this service */
    private LocalBinder binder = new LocalBinder();

    private NotificationHandler notificationHandler;

    /** list of listeners to the state of the service */
    private CopyOnWriteArrayList<BackgroundServiceListener> listeners =
            new CopyOnWriteArrayList<BackgroundServiceListener>();

    /** maintains state for current iteration through content types */
    private ContentType2 currentType;

    /** the complete path to where the iOS backup is located */
    private String backupPath = "";

    /** the different states that this service can be in */
    private TransferState state = TransferState.STATE_SPAWNED;

    private Handler handler = new Handler();

    /** This is used to simulate progress dots during syncing */
    private ProgressSimulator progressSimulator = new ByteProgressUpdater();

    /** This is used to simulate progress bar during music transferring */
    private MusicSyncUpdater musicSyncUpdater = new MusicSyncUpdater();

    /** used to calculate progress dots */
    private long receivedBytes = 0;

    /** flag to indicate if it is syncing over wifi **/
    private boolean syncingOverWifi;

    /** coordinates the syncing between iOS and this device */
    IosSyncManager syncManager = IosSyncManager.getInstance();

    private TransferItemRegistry transferItemRegistry = TransferItemRegistry.getInstance();

    private ContentImportManager contentImportManager;

    /** set once the backup step succeeded, so that it is not run twice */
    private boolean backupDone;

    /** Used to scan for media files */
    private IosMediaScanner mediaScanner;

    /** list of photo files received during media scanning */
    private List<IosMediaScanner.MediaFile> photoFiles;

    /** list of video files received during media scanning */
    private List<IosMediaScanner.MediaFile> videoFiles;

    /** list of songs received during the music sync */
    private List<MusicTrack> songs;

    /** the directory the music files are copied to */
    private File musicDir;

    /** receiving start time */
    private long syncStartTime = 0;

    /** flag for timer status */
    private boolean timerStarted = false;

    private BroadcastReceiver serviceEventReceiver;

    /** Receiver for receiving usb detach broadcasts */
    private BroadcastReceiver usbDetachReceiver = new UsbDetachReceiver(this);

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Resets the byte snapshot only on a first attempt or when nothing has arrived yet. A
        // retry that already moved data keeps the old snapshot, so progress does not drop back to
        // zero.
        if (syncManager.getRetryCount() == 0 || syncManager.getTransferredBytes() == 0) {
            progressSimulator.reset();
        }
        progressSimulator.addListener(this);

        // get a reference to self to be used by local receiver
        if (serviceEventReceiver == null) {
            serviceEventReceiver = new ServiceEventReceiver(this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(serviceEventReceiver, new IntentFilter("finish_action"), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(serviceEventReceiver, new IntentFilter("finish_action"));
            }
        }

        // Set up the reception of USB detaching
        IntentFilter detachFilter = new IntentFilter();
        detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbDetachReceiver, detachFilter);

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        syncManager.removeListener(this);
        progressSimulator.removeListener(this);
        unregisterReceiver(serviceEventReceiver);
        unregisterReceiver(usbDetachReceiver);
        if (mediaScanner != null) {
            mediaScanner.removeListener(this);
        }
        // Flushing starts before the wake lock is released.
        startFlushTask();
        WakeLockHelper.releaseWakeLock(this);
        progressSimulator.stop();
        musicSyncUpdater.stop();
        TransferApplication.trackContext(this);
        super.onDestroy();
    }

    /**
     * called when the app is swipe-terminated from recent app (or equivalent)
     * @param rootIntent The original root Intent that was used to launch
     *                   the task that is being removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        IddReporter.reportActivityState(IddEventKeys.IddEvent.XTM_ERROR,
                IddEventKeys.InterruptType.SWIPE_FROM_RECENT);
        // Swiping the app away is reported as an interruption and stops the transfer.
        stopService();
    }

    /**
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Adds a listener receiving callbacks about state changes
     * @param listener
     */
    public synchronized void addListener(BackgroundServiceListener listener) {
        if (listener != null) {
            // A listener is added only once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes a registered listener
     * @param listener
     */
    public synchronized void removeListener(BackgroundServiceListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }

        // With no listener left there is no progress to show, so both simulators stop.
        if (listeners.isEmpty()) {
            progressSimulator.stop();
            musicSyncUpdater.stop();
        }
    }

    public void addProgressCallback(TransferProgressCallback callback) {
        TransferLogger.debug("Added restore progress listener");
        musicSyncUpdater.addListener(callback);
    }

    public void removeProgressCallback(TransferProgressCallback callback) {
        musicSyncUpdater.removeListener(callback);
    }

    /**
     * Getter for state
     * @return state
     */
    public TransferState getState() {
        return state;
    }

    /**
     * Getter for progress simulator
     * @return progressSimulator
     */
    public ProgressSimulator getProgressSimulator() {
        return progressSimulator;
    }

    /**
     * Getter for musicSyncUpdater
     * @return musicSyncUpdater
     */
    public ProgressSimulator getMusicSyncUpdater() {
        return musicSyncUpdater;
    }

    public boolean isSyncingOverWifi() {
        return syncingOverWifi;
    }

    /**
     * Setter for state
     * @param state state
     */
    public void setState(TransferState state) {
        this.state = state;
    }

    /** Beginning step in getting data out of the iOS backup */
    public void startPreparingTransfer() {
        TransferLogger.debug();

        WakeLockHelper.acquireWakeLock(this);
        syncManager.addListener(this);

        transferItemRegistry.loadItems(getApplicationContext());

        DocumentCache.getInstance().clear();
        MuxDevice device = syncManager.getDevice();
        if (device != null) {
            File docDir = StorageUtils.getRemovableStorageDir(this);
            BackupCache.getInstance().setSecondaryPath(docDir);

            backupPath = TransferApplication.iosBackupDir + device.getDeviceId();
            startForegroundNotification();

            // clear and reset
            photoFiles = null;
            videoFiles = null;
            songs = null;

            musicSyncUpdater.stop();

            // Once the backup step has succeeded, a restart skips the idle watch and goes straight
            // to startBackup through onComplete.
            if (!backupDone) {
                syncManager.startIdleWatch();
            } else {
                onComplete(TransferResult.SUCCESS);
            }
            state = TransferState.STATE_PREPARING_TRANSFER;

            // The timer starts only once per run. stopService and getElapsedMillis clear
            // timerStarted again.
            if (TransferAnalytics.isAvailable() && !timerStarted) {
                syncStartTime = System.currentTimeMillis();
                timerStarted = true;
            }

        } else {
            // No attached device is handled as a network error. Over wifi this leads to waiting
            // for the device or to a retry.
            handleSyncResult(TransferResult.ERROR_NETWORK);
        }
    }

    /** Second step in the process after start extraction
     */
    public void startRestore() {
        WakeLockHelper.acquireWakeLock(this);

        // The import manager is created once. Pending contents are marked only on the first
        // restore, not when a restart calls startRestore again.
        if (contentImportManager == null) {
            contentImportManager = new ContentImportManager(getApplicationContext(), null);
            contentImportManager.addListener(this);
            markPendingContents();
        }

        if (TransferAnalytics.isAvailable() && !timerStarted) {
            syncStartTime = System.currentTimeMillis();
            timerStarted = true;
        }

        state = TransferState.STATE_RESTORING;
        progressSimulator.stop();

        // Clearing the wifi flag calls restartCurrentStep, which runs startRestore again with
        // state RESTORING. That second pass reaches restoreNextItem.
        if (syncingOverWifi) {
            setSyncingOverWifi(false);
        } else {
            restoreNextItem();
        }
    }

    public void cancelImports() {
        if (contentImportManager != null) {
            contentImportManager.cancelImports();
        }
    }

    /** Method for stopping this service from running any more
     */
    public void stopService() {
        TransferLogger.debug("stop backup engine and service");
        timerStarted = false;
        this.state = TransferState.STATE_UNKNOWN;
        syncManager.removeListener(IOSBackgroundService.this);
        syncManager.stopBackupEngine();
        NotificationHandler.getInstance(getApplicationContext()).cancelNotification(NotificationHandler.NotificationType.TYPE_IOS);
        stopForeground(true);
        stopSelf();
    }

    private void markPendingContents() {
        List<?> items = transferItemRegistry.getSelectedItems();
        TransferView[] itemArray = new TransferView[items.size()];
        contentImportManager.markPendingContents(items.toArray(itemArray));
    }

    /**
     * Method to iterate through content types to pull from iOS then reading out of backup
     */
    private synchronized void restoreNextItem() {
        TransferLogger.debug();
        // Despite its name this deletes nothing. It starts the flush task once every non-music
        // item is started.
        removeFinishedItems();
        // finishRestore(true) moves state to FINISHED, so the state check below returns without
        // picking another item.
        if (transferItemRegistry.isAllDone()) {
            currentType = null;
            finishRestore(true);
        }

        if (state != TransferState.STATE_RESTORING) {
            TransferLogger.debug("stop restoring");
            return;
        }

        if (TransferAnalytics.isAvailable() && !timerStarted) {
            TransferLogger.debug("timer should have been running!!!");
        }

        TransferItem item = null;
        // Takes the first pending item in registry order. markBlocked below keeps it from being
        // picked again.
        for (TransferItem i : transferItemRegistry.getItems()) {
            if (i.isPending()) {
                item = i;
                break;
            }
        }
        currentType = item == null ? null : item.getContentType() ;
        musicSyncUpdater.setContentType(currentType);

        if (item != null) {
            TransferLogger.debug("restore " + currentType);

            item.markBlocked();

            // Requires a finished media scan: mediaScanner and the photo and video lists are set
            // by startMediaScan and splitMediaFiles.
            if (currentType == ContentType2.PHOTOS || currentType == ContentType2.VIDEO) {
                mediaScanner.transferFiles(
                        currentType == ContentType2.PHOTOS ? photoFiles : videoFiles,
                                currentType);
            } else if (currentType == ContentType2.MUSIC) {
                // When a wifi device is not reachable, music waits for it. onSyncStateChanged
                // later clears the flag and restarts this step.
                if (!syncManager.hasDevice() && syncManager.isWifiDevice()) {
                    setSyncingOverWifi(true);
                } else {
                    startMusicTransfer();
                }
            } else if (currentType == ContentType2.DOCUMENTS) {
                syncManager.startContentSync();
            } else {
                CountedFileSet fileset = new CountedFileSet(new File(backupPath), -1);
                ContentItem contentItem = new ContentItem(currentType);
                // Passes the message counts stored on the item by updateItemSizes on to the
                // import.
                if (currentType == ContentType2.CONVERSATIONS) {
                    ConversationStats stats = (ConversationStats) contentItem.getExtra();
                    stats.setMmsCount(item.getMmsCount());
                    stats.setSmsCount(item.getSmsCount());
                }
                contentItem.setStats(fileset);
                contentImportManager.importContent(contentItem);
            }
        }
    }

    private void removeFinishedItems() {
        boolean allReady = true;
        for (TransferItem i : transferItemRegistry.getItems()) {
            // Music is left out because it is transferred through syncManager rather than read
            // from the backup.
            if (i.getContentType() != ContentType2.MUSIC) {
                allReady = allReady && i.isStarted();
            }
        }

        if (allReady) {
            startFlushTask();
        }
    }

    private void startFlushTask() {
        // The flush runs only when FeatureFlags.FLUSH_DATA is set, and on its own thread.
        if (FeatureFlags.FLUSH_DATA) {
            FlushDataTask task = new FlushDataTask(this);
            new Thread(task).start();
        }
    }

    /** Starts the music file transfer
     */
    private void startMusicTransfer() {
        TransferLogger.debug();
        // songs comes from the song export and musicDir from updateMusicSize, so both are set
        // before restore starts.
        syncManager.startMusicTransfer(songs, musicDir);
    }

    /** This will make sure that the service runs in the foreground until stopped
     */
    private void startForegroundNotification() {
        notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        Notification notification = notificationHandler.getNotification();
        // Without a notification the service is not moved to the foreground.
        if (notification != null) {
            startForeground(notificationHandler.getNotificationId(), notification);
        }
    }

    /**
     * Start scanning on the external storage device root to find photos and videos
     */
    private void startMediaScan() {
        if (mediaScanner == null) {
            mediaScanner = new IosMediaScanner(getApplicationContext());
            mediaScanner.addListener(this);
        }
        mediaScanner.startScan();
    }

    /** Processes results from types of syncs and decide if to restore next step
     *  @param result the result of the extraction step of process
     */
    private void handleSyncResult(TransferResult result) {
        TransferLogger.debug();
        boolean proceed = false;
        if (result == TransferResult.SUCCESS) {
            updateItemSizes();
            if (TransferAnalytics.isAvailable() && timerStarted) {
                TransferAnalytics.getInstance().trackIosCategories(transferItemRegistry.getItems());
            }

            // On success, listeners get onError with SUCCESS as well. They tell the outcomes apart
            // by the result.
            setState(TransferState.STATE_READY_TO_RESTORE);
            proceed = true;

        } else {
            boolean isWifi = syncManager.isWifiDevice();
            // Waiting for wifi and retrying leave proceed false, so the wake lock stays held and
            // listeners are not told.
            if (isWifi && !syncManager.hasDevice()) {
                setSyncingOverWifi(true);
            } else if (isWifi && result == TransferResult.ERROR_NETWORK) {
                retryTransfer();
            } else {
                // Any other failure returns the service to its initial state before listeners are
                // notified.
                state = TransferState.STATE_SPAWNED;
                proceed = true;
            }
        }

        if (proceed) {
            WakeLockHelper.releaseWakeLock(this);
            for (BackgroundServiceListener listener : listeners) {
                listener.onError(result);
            }
        }
    }

    /** Called when transfer is complete or an error occurred
     *  @param success true if the extraction and import was successful
     */
    private void finishRestore(boolean success) {
        TransferLogger.debug();

        if (success) {
            WakeLockHelper.releaseWakeLock(this);
            this.state = TransferState.STATE_FINISHED;
            if (TransferAnalytics.isAvailable() && timerStarted) {
                TransferAnalytics.getInstance().trackTimer(getElapsedMillis());
            }
        } else {
            this.state = TransferState.STATE_READY_TO_RESTORE;
        }

        // Notify listeners that we are done
        for (BackgroundServiceListener listener : listeners) {
            listener.onFinished(success);
        }
    }

    private long getElapsedMillis() {
        // Reading the elapsed time also stops the timer, so it is tracked once per run.
        timerStarted = false;
        return (System.currentTimeMillis() - syncStartTime);
    }

    /** After the extraction and before the restore sends updated information
     * about the data received so that the correct values are displayed on the activity
     */
    private void updateItemSizes() {
        TransferLogger.debug();
        MuxDevice device = syncManager.getDevice();
        if (device != null) {
            String path = TransferApplication.iosBackupDir + device.getDeviceId();
            IPhoneBackupInfo info = IPhoneBackupHelper.getBackupInfo(path, true);
            if (info != null) {
                // Both calls dereference photoFiles, videoFiles and songs. The SUCCESS path
                // reaches here only after the scan and the song export have both reported.
                updatePhotoAndVideoSizes();
                updateMusicSize();

                // App domain files are deleted from the backup only after its info has been read.
                deleteAppDomainFiles(path, info);

                for (TransferItem item : transferItemRegistry.getItems()) {
                    // Documents, music, photos and videos get their sizes elsewhere: from
                    // DocumentCache, the song list and the media scan. Only the remaining types
                    // take size and count from the backup info.
                    if (item.getContentType() != ContentType2.DOCUMENTS
                            && item.getContentType() != ContentType2.MUSIC
                            && item.getContentType() != ContentType2.PHOTOS
                            && item.getContentType() != ContentType2.VIDEO) {
                        IPhoneContentMerger.ContentType type =
                                ContentTypeMapper.toIPhoneMergerType(item.getContentType());
                        item.setTotalBytes(info.getContentSize(type));
                        item.setItemCount(info.getContentCount(type));

                        // The message counts are handed to ConversationStats later, in
                        // restoreNextItem.
                        if (item.getContentType() == ContentType2.CONVERSATIONS) {
                            item.setSmsCount(
                                    info.getContentInfoCount(ContentInfo.ContentInfoType.SMSMessages));
                            item.setMmsCount(
                                    info.getContentInfoCount(ContentInfo.ContentInfoType.MMSMessages));
                        }
                    }

                    // Without AFC access, documents and music are marked unsupported whatever
                    // their size. Any other item is supported only when it has something to
                    // transfer.
                    if (!( IosSyncManager.getInstance().isAfcAllowed())
                            && (item.getContentType() == ContentType2.DOCUMENTS ||
                                item.getContentType() == ContentType2.MUSIC)) {
                        item.setSupported(false);
                    } else {
                        item.setSupported(item.getTransferSize() > 0);
                    }
                }
            }
        }
    }

    /**
     * Deletes all appDomain files
     */
    private void deleteAppDomainFiles(String backupPath, IPhoneBackupInfo backupinfo) {
        if (backupinfo != null && backupinfo.files != null && backupPath != null) {
            for (IPhoneFileInfo fileInfo : backupinfo.files) {
                if (fileInfo.iphoneDomain.contains("AppDomain")) {
                    try {
                        File file = new File (backupPath, fileInfo.backupFilename);
                        file.delete();
                    } catch (NullPointerException e) {
                        TransferLogger.error("Tried to delete non existing file "
                                + fileInfo.backupFilename);
                    }
                }
            }
        }
    }

    /**
     * Updates photo and video content sizes based on media scanning results
     */
    private void updatePhotoAndVideoSizes() {
        TransferLogger.debug("PHOTOS size: " + photoFiles.size());
        TransferItem item = transferItemRegistry.findItem(ContentType2.PHOTOS);
        // The estimated-bytes field holds the file count. Example: 3 photos of 2000000 bytes give
        // 3 and a total of 6000000.
        item.setItemCount(photoFiles.size());
        long size = 0;
        for (MediaFile file : photoFiles) {
            size += file.size;
        }
        item.setTotalBytes(size);

        TransferLogger.debug("VIDEOS size: " + videoFiles.size());
        item = transferItemRegistry.findItem(ContentType2.VIDEO);
        item.setItemCount(videoFiles.size());
        size = 0;
        for (MediaFile file : videoFiles) {
            size += file.size;
        }
        item.setTotalBytes(size);
    }

    private void splitMediaFiles(final List<MediaFile> mediaFiles) {
        // Both lists are always replaced, even when the scan returns null. The empty lists still
        // mark the scan as done for the join in onError. Types other than photos and videos are
        // dropped.
        photoFiles = new ArrayList<IosMediaScanner.MediaFile>();
        videoFiles = new ArrayList<IosMediaScanner.MediaFile>();

        if (mediaFiles != null) {
            for (MediaFile file : mediaFiles) {
                switch (file.mediaType) {
                    case PHOTOS:
                        photoFiles.add(file);
                        break;
                    case VIDEO:
                        videoFiles.add(file);
                        break;
                    default:
                        break;

                }
            }
        }
    }

    /**
     * Updates music content size
     */
    private void updateMusicSize() {
        TransferLogger.debug();
        long size = 0;
        long itemCount = 0;
        for (MusicTrack song : songs) {
            size += song.getFileSize();
            itemCount++;
        }
        TransferItem item = transferItemRegistry.findItem(ContentType2.MUSIC);

        // add 5% because the actual file size might be different
        long dirFreeBytesNeeded = (long) (size * 1.05);

        musicDir = StorageUtils.getMediaDirectory(this, Environment.DIRECTORY_MUSIC, dirFreeBytesNeeded);

        // With no songs the free space check is skipped. When space is short, music is marked
        // finished and unsupported, and its sizes are left unchanged.
        if (!songs.isEmpty() && (StorageUtils.getAvailableBytes(musicDir.getPath()) < dirFreeBytesNeeded)) {
            item.setFinished(true);
            item.setSupported(false);
        } else {
            item.setTotalBytes(size);
            item.setItemCount(itemCount);
        }
    }

    private void restartCurrentStep() {
        // Other states have no step to restart, so the call does nothing.
        if (state == TransferState.STATE_PREPARING_TRANSFER) {
            startPreparingTransfer();
        } else if (state == TransferState.STATE_RESTORING) {
            startRestore();
        }
    }

    private void retryTransfer() {
        TransferLogger.debug("retry transfer");
        try {
            // Pauses the calling thread for one second before retrying. An interrupt just shortens
            // the wait.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        restartCurrentStep();
    }

    private void setSyncingOverWifi(boolean state) {
        // A restart happens only when the flag goes from true to false. onStarted is sent every
        // time the flag is left true, even when it already was.
        boolean restart = syncingOverWifi && !state;
        syncingOverWifi = state;
        if (restart) {
            restartCurrentStep();
        }
        if (syncingOverWifi) {
            for (BackgroundServiceListener listener : listeners) {
                listener.onStarted();
            }
        }
    }

    private void notifyMediaError(TransferResult result) {
        for (BackgroundServiceListener listener : listeners) {
            listener.onMediaError(result);
        }
    }

    private void handleContentError(TransferResult result) {
        // With a listener bound, the listener decides what follows. Otherwise music is disabled if
        // it never started, and the restore moves on.
        if (!listeners.isEmpty()) {
            for (BackgroundServiceListener listener : listeners) {
                listener.onMusicResult(result);
            }
        } else {
            TransferItem item = transferItemRegistry.findItem(ContentType2.MUSIC);
            if (!item.isStarted()) {
                item.setEnabled(false);
            }
            restoreNextItem();
        }
    }

    /**
     * Class used for when binding to the service
     */
    public class LocalBinder extends Binder {
        /**
         * @return this.
         */
        public IOSBackgroundService getService() {
            return IOSBackgroundService.this;
        }
    }

    /**
     * Listener for the state of this service
     */
    public interface BackgroundServiceListener {

        /** Called when the service starts waiting for the device over wifi */
        void onStarted();

        /** called when the progress reached completion */
        void onPaused();

        /** called when there was an error */
        void onError(TransferResult result);

        /** called when there was an error for media transfer */
        void onMediaError(TransferResult result);

        /** called when the restore finished or was aborted */
        void onFinished(boolean success);

        /** Called when a content transfer failed */
        void onMusicResult(TransferResult result);

        /** called when a stop of the service was requested */
        void onStopped();

        /** record the total bytes transmitted so far */
        void onBytesTransferred(long totalBytes);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onSyncStateChanged(int event, int param) {
        // A busy wifi device means the connection is back, so the wait ends and the current step
        // restarts.
        if (syncingOverWifi && syncManager.isBusy()
                && syncManager.isWifiDevice()) {
            setSyncingOverWifi(false);
        }
    }

    @Override
    public void onProgress(double progress) {

    }

    @Override
    public void onResult(IosSyncManager.SyncResult result) {
    }

    /**
     * The cast holds because progressSimulator is always created as a ByteProgressUpdater.
     */
    @Override
    public void onBytesTransferred(long bytes) {
        ((ByteProgressUpdater) progressSimulator).setBaseline(bytes);
    }

    @Override
    public void onBackupStarted(TransferResult result) {
        TransferLogger.verbose("result = [" + result + "]");
        //If result is success we scan the files, else we handle a the error case
        if (result == TransferResult.SUCCESS) {
            startMediaScan();
        } else {
            handleSyncResult(result);
        }
    }

    /**
     * Called when the music transfer has ended
     * @param result the result of the music transfer
     */
    @Override
    public void onSyncResult(TransferResult result) {
        TransferLogger.debug("result: " + result);
        // Runs for every result, so files already copied are indexed even after a failure.
        StorageFileUtils.scanMediaFiles(this, musicDir);
        if (result == TransferResult.SUCCESS) {
            TransferItem musicItem = transferItemRegistry.findItem(ContentType2.MUSIC);
            // Paths left on the music item count as files that did not arrive, so the success
            // becomes a partial result.
            if (musicItem.getPaths().size() > 0) {
                result = TransferResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
            }
            setContentResult(ContentType2.MUSIC, result);
        } else {
            // if the xfer is over wifi and there is an error, see if wifi is actually connected
            boolean handled = false;
            // Over wifi, a network error either waits for the device to come back or retries after
            // one second.
            if (syncManager.isWifiDevice() && result == TransferResult.ERROR_NETWORK) {
                if (!syncManager.hasDevice()) {
                    setSyncingOverWifi(true);
                } else {
                    retryTransfer();
                }
                handled = true;
            }

            if (!handled) {
                //if result is ERROR_NOT_ALL_FILES_TRANSFERRED then we should update
                //the item in ui
                if (result == TransferResult.ERROR_NOT_ALL_FILES_TRANSFERRED) {
                    // The music item gets the partial state before the error is handled.
                    transferItemRegistry.updateItemState(ContentType2.MUSIC, result);
                }
                handleContentError(result);
            }
        }
    }

    @Override
    public void onWifiDisconnected() {
    }

    @Override
    public void onBackupFinished(TransferResult result) {
        if (result == TransferResult.SUCCESS) {
            TransferItem docsItem = transferItemRegistry.findItem(ContentType2.DOCUMENTS);
            docsItem.setItemCount(DocumentCache.getInstance().getDocumentCount());
            docsItem.setTotalBytes(DocumentCache.getInstance().getTotalSize());
            // Documents are supported only when something was found to transfer.
            docsItem.setSupported(docsItem.getTransferSize() > 0);
        }
    }

    @Override
    public void onFailed(TransferResult result) {
        setContentResult(ContentType2.DOCUMENTS, result);
    }

    @Override
    public void onProgress(int progress) {
        IosSyncManager.getInstance().onProgress(progress);
    }

    @Override
    public void onComplete(TransferResult result) {
        if (result == TransferResult.SUCCESS) {
            // Recorded before starting the backup, so restartCurrentStep does not repeat the
            // backup step.
            backupDone = true;
            syncManager.startBackup();
        } else {
            onBackupStarted(result);
        }
    }

    @Override
    public void onSessionStarted() {

    }

    private void updateTransferredBytes(long transferredBytes) {
        syncManager.setTransferredBytes(transferredBytes);
        for (BackgroundServiceListener listener : listeners) {
            listener.onBytesTransferred(transferredBytes);
        }
    }

    @Override
    public void onDeviceBusy() {
        onStopRequested();
    }

    public void onStopRequested() {
        TransferLogger.debug();
        for (BackgroundServiceListener listener : listeners) {
            listener.onStopped();
        }
        stopService();
    }


    /**
     * Callback method for notifying that all the files are scaned and ready for restore.
     * @see com.velnenor.xperiatransfermobile.content.receiver.storage.IosMediaScanner.ScanListener#onFilesFound(java.util.List)
     */
    @Override
    public void onFilesFound(final List<MediaFile> filesFound) {
        TransferLogger.verbose();
        splitMediaFiles(filesFound);

        // The media scan and the song export finish in either order. Whichever finishes second
        // starts handleSyncResult(SUCCESS), because the size update needs photoFiles, videoFiles
        // and songs all non-null.
        if (songs != null) {
            handleSyncResult(TransferResult.SUCCESS);
        }
    }

    // Media scanner listener
    @Override
    public void onProgress(TransferResult result, int bytes, List<String> paths,
            ContentType2 type) {
        TransferLogger.verbose("onMediaMovedComplete, result: " + result);
        TransferItem item = transferItemRegistry.findItem(type);
        item.setPaths(paths);
        item.setBytesTransferred(bytes);
        // A removed storage goes to listeners and does not advance to the next item.
        if (result == TransferResult.ERROR_STORAGE_REMOVED) {
            notifyMediaError(result);
        } else {
            setContentResult(type, result);
        }
    }

    /**
     * Called when a song export is complete
     * @param pair the result and the exported songs
     */
    @Override
    public void onError(Pair<TransferResult, List<MusicTrack>> pair) {
        TransferLogger.debug();
        // A null song list becomes an empty one, so updateMusicSize and the join check can rely on
        // songs being non-null.
        songs = pair.second == null ? new ArrayList<MusicTrack>() : pair.second;
        if (pair.first != TransferResult.SUCCESS) {
            handleContentError(pair.first);
        } else if (photoFiles != null && videoFiles != null) {
            handleSyncResult(TransferResult.SUCCESS);
        }
    }

    @Override
    public void onImportDone(ContentItem item) {
        setContentResult(item.getContentType(), TransferResult.SUCCESS);
    }

    private void setContentResult(ContentType2 content, TransferResult result) {
        TransferLogger.verbose("content = [" + content + "], result = [" + result + "]");
        // The combined type sets both the contacts and the call log items.
        if (content == ContentType2.CONTACTS_AND_CALL_LOG) {
            transferItemRegistry.updateItemState(ContentType2.CONTACTS, result);
            transferItemRegistry.updateItemState(ContentType2.CALL_LOG, result);
        } else {
            transferItemRegistry.updateItemState(content, result);
        }
        // Every content result moves the restore on to the next pending item.
        restoreNextItem();
    }

    @Override
    public void onImportFailed(ContentItem item) {
        // A single failed import ends the whole restore. State returns to READY_TO_RESTORE.
        finishRestore(false);
    }

    @Override
    public void onImportCanceled() {
        finishRestore(false);
    }

    @Override
    public void onComplete() {
        for (BackgroundServiceListener listener : listeners) {
            listener.onPaused();
        }
    }

    /*
     * Subclass of ProgressSimulator that calculates progress dots based on receivedBytes
     * and baselineBytes.
     */
    private class ByteProgressUpdater extends ProgressSimulator {
        private double baseline = 500000000;   // this is initial estimate, will be updated

        private long startBytes;

        private void setBaseline(long bytes) {
            // The baseline is always 500000000 plus the reported byte count, so an early report
            // keeps the estimate above what has arrived.
            this.baseline = 500000000 + bytes;
        }

        @Override
        public void reset() {
            startBytes = syncManager.getFreeSpace();
        }

        @Override
        protected void advance() {
            // Received is the change in syncManager.getFreeSpace() since the last reset(), not a
            // count reported by the device.
            long received = syncManager.getFreeSpace() - startBytes;
            TransferLogger.debug("received " + received / 1024 + "K");
            double received1 = received;
            double ratio = 0.05;

            // Maps the share f = received / (baseline + received) to a progress ratio in two
            // linear pieces. Below f = 0.005 the ratio rises from 0 to 0.05, so the first dots
            // appear quickly. Above it the ratio grows by 0.995 per unit of f. Example with
            // baseline 500000000 and 500000000 received: f = 0.5, ratio = 0.05 + 0.495 * 0.995 =
            // 0.5425, progress 542.
            if (received1 / (baseline + received1) < 0.005) {
                ratio = (0.05 * (received1 / (baseline + received1))) / 0.005;
            } else {
                ratio += (received1 / (baseline + received1) - 0.005) * 0.995;
            }

            receivedBytes = received;
            updateTransferredBytes(receivedBytes);

            // The ratio is scaled to tenths of a percent, so 0.05 becomes 50.
            setProgress((int) (1000 * ratio));
        }
    }

    @Override
    public void onRestoreProgressChanged() {

    }

}
