/*
 * Holds the single process-wide record of the connected iOS device, reached over USB mux or Wi-Fi,
 * and turns events from the helper, result notifier, sync session and notification proxy into
 * calls on its own SyncListener list. Attach events go through setDevice, which filters and
 * replaces the device, stops the old heartbeat and reads device info. handleStateChange then moves
 * the state from NO_DEVICE to READY, or finishes a backup. Backup, music and content work run on
 * new threads that open device services through lockdown and store the engine in backupEngine.
 * setSyncHelper and setResultNotifier must be called before any device event arrives, and shutdown
 * releases the helper.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.os.Handler;
import android.text.TextUtils;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.device.LockdownSession;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.heartbeat.HeartbeatSession;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.UsbMuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.WifiDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.notification.NotificationProxyClient;
import com.velnenor.xperiatransfermobile.ios.iossync.session.PlistChannel;
import com.velnenor.xperiatransfermobile.ios.iossync.session.SyncSession;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ios.musicdb.MusicParser;
import com.velnenor.xperiatransfermobile.ios.musicdb.MusicTrack;
import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItemRegistry;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// $COVERAGE-OFF$

/**
 * Singleton that tracks the connected iOS device and dispatches sync events to listeners.
 */
public class IosSyncManager implements ResultNotifier.ResultListener,
        IosSyncManager2.DeviceListener, IosSyncManager2.SyncListener,
        SyncSession.SyncListener, NotificationProxyClient.NotificationListener {

    // State constants
    public static final int STATE_NO_DEVICE = 1;
    /**
     * isBusy reports true for every state other than STATE_NO_DEVICE. setState notifies listeners
     * with these values.
     */
    public static final int STATE_READY = 2;
    public static final int STATE_BACKUP_ONGOING = 4;

    private static IosSyncManager instance;

    /**
     * Written by BackupRunnable and MusicTransferRunnable on their worker threads. It is non-null
     * while an engine is open and cleared by stopBackupEngine.
     */
    SyncSession backupEngine;

    private NotificationProxyClient notificationProxy;
    private HeartbeatSession heartbeatService;

    /**
     * Set by onSessionStarted and reset to false on every attach or detach event, so isSyncStarted
     * reports only a session begun on the current connection.
     */
    private boolean connected = false;
    private List<SyncListener> listeners = new ArrayList<>();
    private int state = STATE_NO_DEVICE;

    private TransferItemRegistry transferItemRegistry = TransferItemRegistry.getInstance();

    // Session information
    private HashMap<String, NSObject> deviceKeys = new HashMap<>();

    /**
     * Only stored and returned here. Other code reads and writes these values.
     */
    private int retryCount = 0;
    private long transferredBytes = 0;

    IosSyncManager2 syncHelper;

    private ResultNotifier resultNotifier;
    /**
     * Posted with a 30000 ms delay when the current device detaches but still reports itself
     * attached. setDevice and shutdown cancel it.
     */
    private Runnable reconnectRunnable = new ReconnectTimeoutTask(this);

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * needs a Looper, such as the main thread.
     */
    private Handler handler = new Handler();
    private String deviceName;

    /**
     * Defaults stay in place when the device info reports null or empty values.
     */
    private String modelName = "iPhone";
    private String hardwareModel = "iPhone";

    private String productVersion;
    /**
     * Stays 0 until setProductVersion parses a version. A version that cannot be parsed gives 5.
     */
    private int productMajorVersion;
    MuxDevice device;
    private boolean isWifi;
    /**
     * Cleared when a backup completes or app loading fails. If a disconnect finds it still set,
     * listeners get onComplete with ERROR_NETWORK.
     */
    boolean pendingBackup;

    private List<Playlist> appList;
    private int sessionId;

    private IosSyncManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized IosSyncManager getInstance() {
        if (instance == null) {
            instance = new IosSyncManager();
        }
        return instance;
    }

    public boolean isSyncStarted() {
        return connected;
    }

    public int getSessionId() {
        return sessionId;
    }

    public IosSyncManager2 getSyncHelper() {
        return syncHelper;
    }

    public void setSyncHelper(IosSyncManager2 syncHelper) {
        this.syncHelper = syncHelper;
        this.syncHelper.addSyncListener(this);
        this.syncHelper.addDeviceListener(this);

        // Forced so that listeners registered before the helper get the current state at once. For
        // example, the service receives onSyncStateChanged(1, 1) right after it registers.
        setState(state, true);
    }

    public ResultNotifier getResultNotifier() {
        return resultNotifier;
    }

    public void setResultNotifier(ResultNotifier resultNotifier) {
        this.resultNotifier = resultNotifier;
        this.resultNotifier.addListener(this);
    }

    public MuxDevice getDevice() {
        return device;
    }

    public void putDeviceKey(String deviceUuid, NSObject deviceKey) {
        TransferLogger.debugLocally("deviceUuid = [" + deviceUuid + "]");
        deviceKeys.put(deviceUuid, deviceKey);
    }

    public NSObject getDeviceKey(String deviceUuid) {
        TransferLogger.debugLocally("deviceKey = [" + deviceUuid + "]");
        return deviceKeys.get(deviceUuid);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getHardwareModel() {
        return hardwareModel;
    }

    public boolean isHelperReady() {
        // False when no helper is set. Otherwise this is the helper's Wi-Fi switch.
        return syncHelper == null ? false : syncHelper.isWifiEnabled();
    }

    /**
     * Turning Wi-Fi off drops the current device only when that device is the Wi-Fi one. A USB
     * device stays connected.
     */
    public void setHelperActive(boolean raiseFlag) {
        if (syncHelper != null) {
            syncHelper.setWifiEnabled(raiseFlag);
        }
        if (!raiseFlag && hasDevice() && isWifiDevice()) {
            disconnectDevice();
        }
    }

    public boolean isHelperBusy() {
        return syncHelper != null && syncHelper.hasConnectedDevice();
    }

    /**
     * AFC and house arrest are not allowed over Wi-Fi on iOS 8 and later.
     */
    public boolean isAfcAllowed() {
        // USB is always allowed. Over Wi-Fi, iOS 7.1 gives major 7, which is below 8, so it is
        // allowed, while iOS 8.0 is not. Before any version is set the major is 0, so it is
        // allowed.
        final boolean allowed = !isWifiDevice() || getProductMajorVersion() < 8;
        TransferLogger.debug("isAfcOrHouseArrestAllowed = " + allowed);
        return allowed;
    }

    public int getProductMajorVersion() {
        return productMajorVersion;
    }

    public String getProductVersion() {
        return productVersion;
    }

    /**
     * Null or empty input keeps the previous values. For "12.4.1", indexOf('.') is 2, so "12"
     * gives 12. For "12" with no dot, indexOf returns -1, substring throws, and the catch sets 5.
     * A non-numeric prefix also gives 5.
     */
    public void setProductVersion(String productVersion) {
        if (!TextUtils.isEmpty(productVersion)) {
            this.productVersion = productVersion;
            try {
                String version;
                version = productVersion.substring(0, productVersion.indexOf('.'));
                productMajorVersion = Integer.parseInt(version);
            } catch (Exception nfe) {
                productMajorVersion = 5;
            }
            TransferLogger.info("productVersion = " + productVersion);
            TransferLogger.info("productVersionInt = " + productMajorVersion);
        }
    }

    /**
     * Synchronized so that attach events from different threads change the device one at a time.
     * Rejected devices return before the pending detach is cancelled and before listeners hear
     * anything.
     */
    public synchronized void setDevice(MuxDevice device, boolean startHeartbeat) {
        TransferLogger.debug("type = " + (device == null ? "null" : device.getClass().getName()));

        // Unless startHeartbeat is true, a USB device already held is not replaced by a non-USB
        // device. Every call shown passes false.
        if (!startHeartbeat && this.device != null && this.device instanceof UsbMuxDevice && device != null &&
                !(device instanceof UsbMuxDevice)) {
            TransferLogger.debug("ignored; already connected via USB");
            return;
        }
        // A Wi-Fi device is accepted only when the helper's Wi-Fi is enabled and the device id is
        // null or equals the helper's connected device name.
        if (device != null && device instanceof WifiDevice &&
                (!isHelperReady() || device.getDeviceId() != null &&
                !device.getDeviceId().equals(syncHelper.getConnectedDeviceName()))) {
            TransferLogger.debug("ignored wifi device");
            return;
        }
        // While a Wi-Fi device syncs, no event may swap it out or clear it.
        if (isSyncingOverWifi()) {
            TransferLogger.debug("ignored; already connected via wifi and syncing");
            return;
        }

        // Any accepted event cancels a delayed detach that is still pending, so a device that
        // reconnects within 30 s is not dropped.
        handler.removeCallbacks(reconnectRunnable);

        // The old device's heartbeat stops on any change. The old device's Wi-Fi monitor is
        // suspended only when a new device replaces it, not when the device is cleared.
        if (this.device != null && this.device != device) {
            stopHeartbeat();
            if (device != null) {
                syncHelper.suspendWifiMonitor(this.device);
            }
        }
        // A null device clears the record here, but deviceName and the other info fields are
        // cleared only by disconnectDevice.
        this.device = device;
        if (this.device != null) {
            isWifi = this.device instanceof WifiDevice;

            // Needs syncHelper to be set. Device info comes from the helper's session for the new
            // device, and it may be missing, in which case the previous name and model values
            // remain.
            IosSyncManager2.DeviceSession deviceSession = getDeviceSession();
            if (deviceSession != null && deviceSession.deviceInfo != null) {
                final String deviceName = deviceSession.deviceInfo.getDeviceName();
                if (deviceName != null) {
                    this.deviceName = deviceName;
                }

                String modelName = deviceSession.deviceInfo.getProductType();
                final String hardwareModel = deviceSession.deviceInfo.getHardwareModel();

                if (modelName != null && !modelName.isEmpty()) {
                    this.modelName = modelName;
                }

                if (hardwareModel != null && !hardwareModel.isEmpty()) {
                    this.hardwareModel = hardwareModel;
                }

                setProductVersion(deviceSession.deviceInfo.getProductVersion());
                IddReporter.setIosDevice(deviceSession.deviceInfo);
                TransferLogger.debugLocally(deviceSession.deviceInfo.toString());
            }
        }
        // Listeners get onConnected for every accepted call, including one that clears the device.
        notifySyncReady();
    }

    /**
     * Created lazily, so callers always get a list, even before any apps are loaded.
     */
    public List<Playlist> getAppList() {
        if (appList == null) {
            appList = new ArrayList<>();
        }
        return appList;
    }

    /**
     * Throws if no helper is set. The helper maps the current device to its session.
     */
    public IosSyncManager2.DeviceSession getDeviceSession() {
        return syncHelper.getSession(device);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    public boolean hasDevice() {
        return device != null;
    }

    public boolean isWifiDevice() {
        return isWifi;
    }

    public boolean isBusy() {
        return state != STATE_NO_DEVICE;
    }

    /**
     * Only a USB mux device has a receiver to restart. For Wi-Fi or no device this does nothing.
     */
    public void resetConnection() {
        if (device != null && device instanceof UsbMuxDevice) {
            ((UsbMuxDevice) device).restartReceiver();
        }
    }

    /**
     * If the device, helper or notifier is missing, the manager disconnects and restarts Bonjour
     * browsing. A new device in NO_DEVICE moves to READY and stops browsing, since a device has
     * been found. A finished backup returns to READY and reports SUCCESS. READY itself is left
     * unchanged.
     */
    private void handleStateChange() {
        if (device == null || syncHelper == null || resultNotifier == null) {
            TransferLogger.error("Error in state change, mDevice: " + device + " mSyncHelper: " +
                                 syncHelper);
            resetState();
            return;
        }
        TransferLogger.debug();
        switch (state) {
            case STATE_NO_DEVICE:
                setState(STATE_READY, false);
                syncHelper.stopBonjourBrowsing();
                break;

            case STATE_BACKUP_ONGOING:
                setState(STATE_READY, false);
                pendingBackup = false;
                notifyComplete(TransferResult.SUCCESS);
                break;

            default:
                break;
        }
    }

    /**
     * The notify methods are synchronized on the manager, so addListener and removeListener cannot
     * change the list while it is being walked.
     */
    private synchronized void notifySyncReady() {
        TransferLogger.debug();
        for (SyncListener listener : listeners) {
            listener.onConnected();
        }
    }

    /**
     * Records the session id that getSessionId returns and marks the sync as started until the
     * next attach or detach event.
     */
    public void onSessionStarted(int sessionId) {
        connected = true;
        this.sessionId = sessionId;
        for (SyncListener listener : listeners) {
            listener.onSessionStarted();
        }
    }

    private synchronized void notifyResult(SyncResult result) {
        TransferLogger.debug("result = [" + result + "]");
        for (SyncListener listener : listeners) {
            listener.onResult(result);
        }
    }

    private synchronized void notifyStateChanged(int oldState, int newState) {
        TransferLogger.debug("oldState = [" + oldState + "], newState = [" + newState + "]");
        for (SyncListener listener : listeners) {
            listener.onSyncStateChanged(oldState, newState);
        }
    }

    private synchronized void notifyProgress(double progress) {
        for (int i = 0; i < listeners.size(); i++) {
            SyncListener listener = listeners.get(i);
            listener.onProgress(progress);
        }
    }

    synchronized void notifyBackupStarted(TransferResult result) {
        for (SyncListener listener : listeners) {
            listener.onBackupStarted(result);
        }
    }

    private synchronized void notifyComplete(TransferResult result) {
        TransferLogger.debug("result = [" + result + "]");
        for (SyncListener listener : listeners) {
            listener.onComplete(result);
        }
    }

    /**
     * After onBackupFinished, each listener also receives onBackupStarted with the same result.
     * The nested call can lock again because Java monitors are reentrant.
     */
    private synchronized void notifyBackupFinished(TransferResult result) {
        TransferLogger.debug("result = [" + result + "]");
        for (SyncListener listener : listeners) {
            listener.onBackupFinished(result);
        }
        notifyBackupStarted(result);
    }

    final synchronized void notifyFailed(TransferResult result) {
        for (SyncListener listener : listeners) {
            listener.onFailed(result);
        }
    }

    /**
     * Starts the heartbeat service unless it is already running.
     */

    final void startHeartbeat() {
        // The session is announced to the helper on every call. The heartbeat service is opened
        // only if none is running. If starting it throws an IOException, the error is logged and
        // heartbeatService keeps its old value.
        syncHelper.notifySessionAdded(syncHelper.getSession(device));
        if (heartbeatService == null || !heartbeatService.isRunning()) {
            TransferLogger.info();
            ServiceInfo heartbeatServiceInfo = startService("IOSSyncHelper", "com.apple.mobile.heartbeat");
            if (heartbeatServiceInfo != null) {
                try {
                    heartbeatService = new HeartbeatSession(syncHelper.getMuxManager(), device,
                            heartbeatServiceInfo);
                    heartbeatService.start();
                } catch (IOException e) {
                    TransferLogger.error("Exception starting heart beat", e);
                }

            }
        }
    }

    /**
     * Does nothing when no heartbeat is running, so callers may call it repeatedly.
     */
    private void stopHeartbeat() {
        TransferLogger.info("stopHeartbeatService>");
        if (heartbeatService != null) {
            heartbeatService.stop();
            heartbeatService = null;
        }
    }

    /**
     * Returns at once. The result arrives through listener callbacks from the worker thread and
     * the engine.
     */
    public synchronized void startBackup() {
        TransferLogger.debug();
        Thread backupThread = new Thread(new BackupRunnable(this));
        backupThread.start();
    }

    public synchronized void startMusicTransfer(final List<MusicTrack> tracks, final File musicPath) {
        TransferLogger.debug();
        // The music item's counter is reset because onItemProcessed adds one for each transferred
        // track.
        final TransferItem musicItem = transferItemRegistry.findItem(ContentType2.MUSIC);
        musicItem.setBytesTransferred(0);
        new Thread(new MusicTransferRunnable(this, tracks, musicPath)).start();
        // Sets the helper's Wi-Fi monitor interval for this device to 500 after the transfer
        // thread has started.
        syncHelper.setWifiMonitorInterval(device, 500);
    }

    public void startContentSync() {
        TransferLogger.debug();
        new Thread(new TransferTask(this)).start();
        syncHelper.setWifiMonitorInterval(device, 500);
    }

    /**
     * Opens MobileBackup2 through lockdown. The heartbeat starts only if that works. Null comes
     * back when the service cannot be opened or the channel or session constructor throws, and the
     * callers treat null as a network error.
     */
    final SyncSession startBackupEngine() {
        SyncSession engine = null;
        ServiceInfo syncServiceInfo = startService("MobileBackup2", "com.apple.mobilebackup2");
        if (syncServiceInfo != null) {
            startHeartbeat();
            try {
                PlistChannel session = new PlistChannel(syncHelper.getMuxManager(), device,
                        syncServiceInfo);
                engine = new SyncSession(session);
                engine.addListener(this);
            } catch (Exception e) {
                TransferLogger.error("Exception in startBackupEngine", e);
            }
        }
        return engine;
    }

    /**
     * Each call opens a new lockdown session on the helper's mux manager for the current device.
     */
    private ServiceInfo startService(String tag, String serviceName) {
        LockdownSession recoverySession = new LockdownSession(syncHelper.getMuxManager());
        return recoverySession.startService(device, tag, serviceName);
    }

    /**
     * Detaches this manager as listener, cancels the engine and clears the field, so isSyncingNow
     * no longer counts the engine.
     */
    public void stopBackupEngine() {
        if (backupEngine != null) {
            backupEngine.removeListener(this);
            backupEngine.cancel();
            backupEngine = null;
        }
    }

    /**
     * Returns the mux manager's bytes-received counter, or 0 when no helper is set.
     */
    public long getFreeSpace() {
        long free = 0;
        if (syncHelper != null) {
            free = syncHelper.getMuxManager().getBytesReceived();
        }
        return free;
    }

    public boolean isSyncingOverWifi() {
        return device instanceof WifiDevice && isSyncingNow();
    }

    /**
     * Counts as syncing while either the backup engine or the heartbeat reports that it is
     * running.
     */
    private boolean isSyncingNow() {
        return backupEngine != null && backupEngine.isRunning() ||
               heartbeatService != null && heartbeatService.isRunning();
    }

    /**
     * Called when a device has been attached.
     */
    @Override
    public void onResult(MuxDevice device) {
        TransferLogger.debug();
        // A new attach ends any started session until onSessionStarted fires again.
        connected = false;
        setDevice(device, false);
    }

    /**
     * Called when a device has been detached. The detach is delayed while the current device
     * is reconnecting, and ignored while syncing over Wi-Fi.
     */
    @Override
    public synchronized void onDeviceRemoved(MuxDevice device) {
        connected = false;
        TransferLogger.debug();

        if (isSyncingOverWifi()) {
            TransferLogger.debug("onDeviceDetached: ignored; connected via wifi and syncing");
            return;
        }
        // The check compares identity, so it applies only to the exact device object held. If that
        // device still reports attached, ReconnectTimeoutTask runs after 30000 ms unless setDevice
        // cancels it. Otherwise the device is dropped at once.
        if (device == this.device && device.isAttached()) {
            TransferLogger.debug("device is reconnecting, delay detach");
            handler.postDelayed(reconnectRunnable, 30000);
        } else {
            disconnectDevice();
        }
    }

    @Override
    public void onDeviceReady(MuxDevice device) {
        // Listeners receive ERROR_PASSWORD_PROTECTED as the result of this callback.
        notifyResult(SyncResult.ERROR_PASSWORD_PROTECTED);
    }

    @Override
    public void onWifiConnected() {
        // Notify the listener of the error
        notifyResult(SyncResult.ERROR_PAIRING_FAILURE);
    }

    @Override
    public void onWifiDisconnected() {
        for (SyncListener listener : listeners) {
            listener.onWifiDisconnected();
        }
    }

    /**
     * State NO_DEVICE is forced, so listeners are notified even when the state has not changed. A
     * backup still pending is ended with ERROR_NETWORK, and the heartbeat is stopped last.
     */
    public void disconnectDevice() {
        if (device != null) {
            device.stop();
        }
        device = null;
        deviceName = null;
        setState(STATE_NO_DEVICE, true);
        if (pendingBackup) {
            pendingBackup = false;
            notifyComplete(TransferResult.ERROR_NETWORK);
        }
        stopHeartbeat();
    }

    /**
     * After dropping the device, Bonjour browsing restarts only if the helper's Wi-Fi is enabled.
     */
    private void resetState() {
        TransferLogger.info();
        disconnectDevice();
        if (isHelperReady()) {
            syncHelper.startBonjourBrowsing();
        }
    }

    /**
     * Listeners hear only real changes unless force is set. With state READY, setState(READY,
     * false) does nothing, while setState(READY, true) sends onSyncStateChanged(2, 2).
     */
    void setState(int theState, boolean force) {
        if (theState != state || force) {
            int oldState = state;
            state = theState;
            notifyStateChanged(oldState, state);
        }
    }

    @Override
    public void onResult(IosSyncManager2.DeviceSession deviceSession) {
        TransferLogger.debug();

        // A null session resets everything only when no device is held. An existing device is
        // kept.
        if (deviceSession == null) {
            if (device == null) {
                resetState();
            }
            return;
        }

        setDevice(deviceSession.device, false);

        // The device-name task runs only if setDevice accepted this session's device, and not
        // while it syncs: a session announced again then must not delete the backup restored.
        if (device == deviceSession.device && !isSyncingNow()) {
            SaveDeviceNameTask task = new SaveDeviceNameTask(this);
            Thread thread = new Thread(task);
            thread.start();
        }
        // Runs even if setDevice rejected the device. With no device held, it resets the state.
        handleStateChange();
    }

    public synchronized void startIdleWatch() {
        Thread thread = new Thread(new CompleteStartTask(this));
        thread.start();
    }

    /**
     * A null playlist list is replaced by an empty one. On failure the device is dropped, the
     * pending backup is cleared and listeners receive the failing result through onComplete.
     */
    @Override
    public void onAppsLoaded(IosSyncManager2.DeviceSession session, List<Playlist> playlists, TransferResult result) {
        TransferLogger.debug();
        appList = playlists;
        if (appList == null) {
            appList = new ArrayList<>();
        }
        if (result == TransferResult.SUCCESS) {
            handleStateChange();
        } else {
            resetState();
            pendingBackup = false;
            notifyComplete(result);
        }
    }

    /**
     * Add a listener for sync progress, disconnections and errors.
     */
    public synchronized void addListener(SyncListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     */
    public synchronized void removeListener(SyncListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Logs notifications from the iOS device.
     */
    @Override
    public void onNotification(String notification) {
        TransferLogger.info("event = [" + notification + "]");
    }

    @Override
    public void onMessage(String messages) {
    }

    @Override
    public void onProgress(double percent) {
        notifyProgress(percent);
    }

    @Override
    public synchronized void onSizeEstimate(long bytes) {
        for (SyncListener listener : listeners) {
            listener.onBytesTransferred(bytes);
        }
    }

    @Override
    public void onFinished(TransferResult result) {
        TransferLogger.debug("onBackupComplete, result: " + result);
        notifyBackupFinished(result);
    }

    @Override
    public void onSyncSessionsChanged() {
    }

    @Override
    public synchronized void onDeviceBusy() {
        TransferLogger.debug();
        for (SyncListener listener : listeners) {
            listener.onDeviceBusy();
        }
    }

    @Override
    public synchronized void onSyncResult(TransferResult result) {
        for (SyncListener listener : listeners) {
            listener.onSyncResult(result);
        }
        // On success the heartbeat stops and the device's Wi-Fi monitor is suspended.
        if (result == TransferResult.SUCCESS) {
            stopHeartbeat();
            syncHelper.suspendWifiMonitor(device);
        }
    }

    /**
     * Counts tracks, not bytes: each callback adds one. With a transfer size of 40, the tenth
     * track gives 100 * 10 / 40 = 25.0. A size of 0 gives 0 instead of dividing by zero.
     */
    @Override
    public void onItemProcessed() {//Music Track Transferred only
        TransferItem musicItem = transferItemRegistry.findItem(ContentType2.MUSIC);
        musicItem.setBytesTransferred(musicItem.getBytesTransferred() + 1);
        double progress;
        if (musicItem.getTransferSize() == 0) {
            progress = 0;
        } else {
            progress = 100 * (double) musicItem.getBytesTransferred() /
                    musicItem.getTransferSize();
        }
        TransferLogger.debug("onMusicTransferFileTransferred: " +
                musicItem.getBytesTransferred() + "/" + musicItem.getTransferSize() +
                ", " + progress + "%");
        musicItem.setProgress(progress);
    }

    /**
     * Needs syncHelper to be set. The device, heartbeat and notification proxy stop first, the
     * pending detach is cancelled, and the helper is released last.
     */
    public void shutdown() {
        TransferLogger.info();
        disconnectDevice();
        stopHeartbeat();
        if (notificationProxy != null) {
            notificationProxy.stopListening();
            notificationProxy = null;
        }
        handler.removeCallbacks(reconnectRunnable);
        syncHelper.release();
    }

    @Override
    public void onResult(MusicParser parser) {
        // Only skipped tracks are counted. Two skipped tracks of 3,000,000 and 5,000,000 bytes
        // give two "artist - title" paths, a count of 2 passed to setICloudBytes and 8,000,000
        // passed to setDeviceBytes.
        TransferItem musicItem = transferItemRegistry.findItem(ContentType2.MUSIC);
        List<String> tracks = new ArrayList<>();
        long dataSizeToTransfer = 0;
        for (MusicTrack track : parser.getSkippedTracks()) {
            dataSizeToTransfer += track.getFileSize();
            tracks.add(track.getArtist() + " - " + track.getTitle());
        }

        musicItem.setPaths(tracks);
        musicItem.setICloudBytes(tracks.size());
        musicItem.setDeviceBytes(dataSizeToTransfer);
    }

    /**
     * The folder is the media database directory plus the current device id. True means a load was
     * handed to the result notifier, and the result comes back later through
     * onResult(MusicParser).
     */
    public boolean loadLibrary() {
        if (getDevice() != null) {
            String mediaDBFolderName = TransferApplication.iosMediaDbDir + getDevice().getDeviceId();
            if (!mediaDBFolderName.isEmpty()) {
                resultNotifier.load(mediaDBFolderName);
                return true;
            }
        }
        return false;
    }

    public enum SyncResult {
        ERROR_PASSWORD_PROTECTED, ERROR_PAIRING_FAILURE, SUCCESS
    }

    /**
     * Callbacks run on whichever thread raised the event. For example, onBackupStarted after a
     * failed engine open runs on the worker thread started by startBackup.
     */
    public interface SyncListener {

        public void onConnected();

        public void onResult(IosSyncManager.SyncResult result);

        public void onProgress(double percent);

        public void onSyncStateChanged(int oldState, int newState);

        public void onBytesTransferred(long bytes);

        public void onBackupStarted(TransferResult result);

        public void onSyncResult(TransferResult result);

        public void onWifiDisconnected();

        public void onBackupFinished(TransferResult result);

        public void onFailed(TransferResult result);

        public void onComplete(TransferResult result);

        public void onDeviceBusy();

        public void onSessionStarted();

    }

}
// $COVERAGE-ON$
