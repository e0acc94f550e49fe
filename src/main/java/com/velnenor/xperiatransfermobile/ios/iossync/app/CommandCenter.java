/*
 * A single shared hub coordinates a connected iOS device and reports back through
 * CommandCenterListener callbacks. Device attach, detach and basic-info events from IOSSyncHelper
 * decide which device is current (mDevice) and move a small state machine. Backup, music and
 * document work runs on new threads through a BackupEngine2 built on lockdown services, and the
 * engine's callbacks are forwarded to the listeners. setSyncHelper and setBackupHelper have to run
 * before device events arrive, because getDeviceInfo, startService, onDestroy and progressState
 * depend on those helpers. The state goes STATE_INITIAL to STATE_SYNC_FINISHED on basic info, and
 * startSync then runs STATE_APPS back to STATE_SYNC_FINISHED.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile.ios.backup.Backups;
import com.velnenor.xperiatransfermobile.ios.backup.app.App;
import com.velnenor.xperiatransfermobile.ios.backup.music.MusicParser;
import com.velnenor.xperiatransfermobile.ios.backup.music.Track;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupEngine2;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.MobileBackup2;
import com.velnenor.xperiatransfermobile.ios.iossync.heartbeat.Heartbeat;
import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.HouseArrest;
import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.IOSDocumentFile;
import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.IOSDocumentManager;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.Lockdown;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDeviceTCP;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDeviceUSB;
import com.velnenor.xperiatransfermobile.ios.iossync.notification.NotificationProxy;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Central control of iOSync.  Coordinates between various components, and returns
 * results and state updates via an asynchronous callback fashion.
 */

public class CommandCenter implements IOSBackupHelper.Callback, IOSSyncHelper.IOSSyncHelperDeviceListener,
        IOSSyncHelper.IOSSyncHelperListener, BackupEngine2.BackupEngine2Listener,
        NotificationProxy.NotificationProxyListener {

    private static final boolean DEBUG = false;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CommandCenter sInstance;

    /**
     * Set by signalDeviceIncompatible and cleared again by every attach or detach callback.
     */
    private boolean mDeviceIncompatible = false;
    private int mDeviceVersion;
    public boolean isDeviceIncompatible() {
        return mDeviceIncompatible;
    }
    public int getDeviceVersion() {
        return mDeviceVersion;
    }

    /**
     * addListener rejects null and duplicates, so each listener gets each broadcast once.
     */
    private List<CommandCenterListener> mListeners = new ArrayList<CommandCenterListener>();

    // States of the sync process.
    public static final int STATE_INITIAL = 1;
    /**
     * Reached from STATE_INITIAL when basic info is processed, and from STATE_APPS once the app
     * list has been fetched.
     */
    public static final int STATE_SYNC_FINISHED = 2;
    public static final int STATE_FINISHED = 3;
    /**
     * Set by startSync after the app-list request has been issued.
     */
    public static final int STATE_APPS = 4;

    private NotificationProxy mNotificationProxy;

    private Heartbeat mHeartbeat;

    /**
     * Replaced on each backup, music or document start and set to null by stopBackupService, so
     * threads may see it change at any time.
     */
    BackupEngine2 mBe2;

    IOSSyncHelper mSyncHelper;
    private IOSBackupHelper mBackupHelper;
    IOSDevice mDevice;
    private List<App> mApps;
    private List<IOSDocumentFile> mDocs;
    private IOSContentTypeList mContentList = IOSContentTypeList.getInstance();

    /**
     * Keyed by whatever string the caller passes, and a second put with the same key replaces the
     * earlier bag.
     */
    private HashMap<String, NSObject> mEscrowBags = new HashMap<String, NSObject>();

    private String mDeviceName;

    /**
     * Keeps this default until setDevice reads a non-empty device class from the device
     * properties.
     */
    private String mDeviceClass = "iPhone";

    private int mState = STATE_INITIAL;

    private String mProductType = "iPhone";
    private String mProductVersion;
    /**
     * Major version parsed by setProductVersion, with 5 as the fallback when parsing fails, and 0
     * until a version is first set.
     */
    private int mProductVersionInt;
    private int mProgress = 0;
    private long mProgressBytes = 0;
    /**
     * Created with no Looper argument, so it binds to the thread that first calls getInstance, and
     * that thread needs a Looper.
     */
    private Handler mDeviceReconnectHandler = new Handler();

    /**
     * In milliseconds, as passed to postDelayed: a reconnecting USB device gets 30 seconds before
     * it is treated as detached.
     */
    private static final int RECONNECT_TIMEOUT = 30000;
    private boolean mLastDeviceWasWifi;

    /**
     * Runs only when a detach was put off for a reconnecting device. It clears the reconnecting
     * flag first, so onDeviceDetached takes the reset branch instead of posting this task again.
     * It does nothing if the device is no longer USB or the state has already left STATE_INITIAL.
     */
    private Runnable mReconnectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (mDevice != null && mDevice instanceof IOSDeviceUSB && !isPaired()) {
                TransferLog.d("Reconnect timeout, detach mDevice.");
                ((IOSDeviceUSB) mDevice).setReconnecting(false);
                onDeviceDetached(mDevice);
            }
        }

    };

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CommandCenter getInstance() {
        if (sInstance == null) {
            sInstance = new CommandCenter();
        }

        return sInstance;
    }

    private CommandCenter() {

    }

    public IOSSyncHelper getSyncHelper() {
        return mSyncHelper;
    }

    /**
     * Registers for both device and sync events, then forces a state broadcast even when the state
     * has not changed, so listeners see the current state.
     */
    public void setSyncHelper(IOSSyncHelper s) {
        mSyncHelper = s;
        mSyncHelper.addListener(this);
        mSyncHelper.addDeviceListener(this);
        // to trigger any state updates with change
        setState(mState, true);
    }

    public IOSBackupHelper getBackupHelper() {
        return mBackupHelper;
    }

    /**
     * Registers this object for backup-helper callbacks such as parsed backups and parsed music.
     */
    public void setBackupHelper(IOSBackupHelper s) {
        mBackupHelper = s;
        mBackupHelper.addCallback(this);

    }

    public IOSDevice getDevice() {
        return mDevice;
    }

    public void setEscrowBag(String key, NSObject bag) {
        TransferLog.secureLog("deviceUuid = [" + key + "]");

        mEscrowBags.put(key, bag);
    }

    public NSObject getEscrowBag(String key) {
        TransferLog.secureLog("deviceKey = [" + key + "]");

        return mEscrowBags.get(key);
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getDeviceClass() {
        return mDeviceClass;
    }

    public boolean isWifiEnabled() {
        return mSyncHelper == null ? false : mSyncHelper.isWifiEnabled();
    }

    /**
     * When Wi-Fi is turned off while the last device came over Wi-Fi and is still connected, the
     * device is dropped and the state returns to STATE_INITIAL.
     */
    public void setWifiEnabled(boolean enabled) {
        if (mSyncHelper != null) {
            mSyncHelper.setWifiEnabled(enabled);
        }
        if (!enabled && isConnected() && lastDeviceWasWifi()) {
            setStateToInitial();
        }
    }

    /**
     * Returns false when no sync helper is set; otherwise returns whatever the helper reports.
     */
    public boolean canContinueViaWifi() {
        return mSyncHelper == null || !mSyncHelper.canContinueViaWifi() ? false : true;
    }

    /**
     * Access is allowed for a USB device at any version, or for a Wi-Fi device below major version
     * 8. For example, a Wi-Fi device at "9.3" gives 9, which is not below 8, so the result is
     * false.
     */
    public boolean isAfcOrHouseArrestAllowed() {
        boolean afcAllowed = !lastDeviceWasWifi() || (getProductVersionInt() < 8);
        TransferLog.d("isAfcOrHouseArrestAllowed = " + afcAllowed);
        return afcAllowed;

    }

    public int getProductVersionInt() {
        return mProductVersionInt;
    }

    public String getProductVersion() {
        return mProductVersion;
    }

    /**
     * null or empty input leaves both stored values unchanged. For "10.3.1" the text before the
     * first dot is "10", giving 10. For "9" there is no dot, so substring(0, -1) throws and the
     * integer falls back to 5.
     */
    public void setProductVersion(String productVersion) {
        if (TextUtils.isEmpty(productVersion) == false) {
            mProductVersion = productVersion;
            try {
                mProductVersionInt = Integer
                        .valueOf(productVersion.substring(0, productVersion.indexOf('.')))
                        .intValue();
            } catch (Exception e) {
                mProductVersionInt = 5;
            }

            TransferLog.i("productVersion = " + productVersion);
            TransferLog.i("productVersionInt = " + mProductVersionInt);
        }
    }

    /**
     * Sets our internal copy of the currently attached device.
     *
     * @param device An IOSDevice representing the connection, or null to clear.
     */
    public synchronized void setDevice(IOSDevice device, boolean force) {

        // While a USB device is current, a non-USB device is ignored unless force is set. A null
        // device still gets through this check and clears the device.
        TransferLog.d("type = " + (device == null ? "null" : device.getClass().getName()));
        if (!force && mDevice != null && mDevice instanceof IOSDeviceUSB) {
            if (device != null && !(device instanceof IOSDeviceUSB)) {
                TransferLog.d("ignored; already connected via USB");
                return;
            }
        }

        // A TCP device is accepted only while Wi-Fi is enabled and its UUID matches the active
        // Wi-Fi device. A TCP device with a null UUID passes the UUID test. isWifiEnabled being
        // true means mSyncHelper is not null.
        if (device != null && device instanceof IOSDeviceTCP) {
            if (!isWifiEnabled()
                    || (device.getUuid() != null && !device.getUuid().equals(
                    mSyncHelper.getActiveWifiDeviceUuid()))) {
                TransferLog.d("ignored wifi device");
                return;
            }
        }

        // While a Wi-Fi device has an active engine or heartbeat, every change is refused,
        // including clearing to null.
        if (isWifiConnectedAndRunning()) {
            TransferLog.d("ignored; already connected via wifi and syncing");
            return;
        }

        // Any pending reconnect timeout is cancelled because the current device is being
        // reassigned.
        mDeviceReconnectHandler.removeCallbacks(mReconnectTimeoutTask);

        // When the device changes, the old heartbeat is always stopped. The old device's monitor
        // is stopped only when a new device replaces it, not when the device is cleared.
        if (mDevice != null && mDevice != device) {
            stopHeartbeatService();
            if (device != null) {
                mSyncHelper.stopDeviceMonitor(mDevice);
            }
        }

        mDevice = device;

        if (mDevice != null) {
            // This flag is not reset when setStateToInitial clears mDevice, so it keeps describing
            // the last device that was set.
            mLastDeviceWasWifi = (mDevice instanceof IOSDeviceTCP);
            IOSSyncHelper.DeviceInfo deviceInfo = getDeviceInfo();

            // Each property is copied only when present and non-empty, so values from an earlier
            // device can remain.
            if (deviceInfo != null && deviceInfo.mDeviceProperties != null) {
                String deviceName = deviceInfo.mDeviceProperties.getDeviceName();
                if (deviceName != null) {
                    mDeviceName = deviceName;
                }

                String productType = deviceInfo.mDeviceProperties.getProductType();
                String deviceClass = deviceInfo.mDeviceProperties.getDeviceClass();
                if (productType != null && !productType.isEmpty()) {
                    mProductType = productType;
                }
                if (deviceClass != null && !deviceClass.isEmpty()) {
                    mDeviceClass = deviceClass;
                }

                String productVersion = deviceInfo.mDeviceProperties.getProductVersion();
                setProductVersion(productVersion);
                IddManager.addIddDataSenderInfo(deviceInfo.mDeviceProperties);
                TransferLog.secureLog(deviceInfo.mDeviceProperties.toString());
            }
        }
        // Listeners are notified for both setting and clearing the device.
        signalDeviceUpdated();
    }

    /**
     * Returns an empty list, never null, before any app list has arrived.
     */
    public List<App> getAppList() {
        if (mApps == null) {
            mApps = new ArrayList<App>();
        }

        return mApps;
    }

    public int getState() {
        return mState;
    }

    /**
     * Needs mSyncHelper to be set; a null mDevice is passed on to the helper as is.
     */
    public IOSSyncHelper.DeviceInfo getDeviceInfo() {
        return mSyncHelper.getDeviceInfo(mDevice);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public long getProgressBytes() {
        return mProgressBytes;
    }

    public void setProgressBytes(long progress) {
        mProgressBytes = progress;
    }

    public boolean isConnected() {
        return mDevice != null;
    }

    public boolean lastDeviceWasWifi() {
        return mLastDeviceWasWifi;
    }

    /**
     * Any state other than STATE_INITIAL counts as paired.
     */
    public boolean isPaired() {
        return mState != STATE_INITIAL;
    }

    public void rePairConnectedUsbDevice() {
        if (mDevice != null && mDevice instanceof IOSDeviceUSB) {

            final IOSDeviceUSB usbDevice = (IOSDeviceUSB) mDevice;
            usbDevice.rePair();
        }
    }

    /**
     * If the device or either helper is missing, everything is reset instead of moving the state.
     * From STATE_INITIAL the state goes to STATE_SYNC_FINISHED and Bonjour stops. From STATE_APPS
     * the state goes to STATE_SYNC_FINISHED and a successful sync is reported. Other states are
     * left unchanged.
     */
    private void progressState() {
        // Not all twiddled bits and nanobots are in place.
        if (mDevice == null || mSyncHelper == null || mBackupHelper == null) {
            TransferLog.e("Error in state change, " +
                    "mDevice: " + mDevice +
                    " mSyncHelper: " + mSyncHelper);
            reset();
            return;
        }

        TransferLog.d();

        switch (mState) {
            case CommandCenter.STATE_INITIAL:
                setState(STATE_SYNC_FINISHED, false);
                mSyncHelper.stopBonjour();
                break;
            case CommandCenter.STATE_APPS:
                setState(STATE_SYNC_FINISHED, false);
                // The flag is cleared before signalling, so a later setStateToInitial does not
                // report a second, ERROR_NETWORK, completion.
                mSyncInProgress = false;
                signalSyncCompleted(BackupResult.SUCCESS);
                break;
            default:
                break;
        }

    } // progressState()

    // Signals to let various listeners know if anything is happening.
    private synchronized void signalDeviceUpdated() {
        TransferLog.d();
        for (CommandCenterListener listener : mListeners) {
            listener.onDeviceUpdated();
        }
    }

    /**
     * Stores the version for getDeviceVersion before notifying, so listeners can read it inside
     * the callback.
     */
    public void signalDeviceIncompatible(int version) {
        mDeviceIncompatible = true;
        mDeviceVersion = version;
        for (CommandCenterListener listener : mListeners) {
            listener.onDeviceIncompatible();
        }
    }

    private synchronized void signalPairingError(CommandCenterResult res) {
        TransferLog.d("result = [" + res + "]");
        for (CommandCenterListener listener : mListeners) {
            listener.onPairingFailed(res);
        }
    }

    private synchronized void signalStateChange(int oldState, int newState) {
        TransferLog.d("oldState = [" + oldState + "], newState = [" + newState + "]");

        for (CommandCenterListener listener : mListeners) {
            listener.onStateChange(oldState, newState);
        }

    }

    private synchronized void signalProgress(double progress) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onProgress(progress);
        }
    }

    final synchronized void signalBackupFetched(BackupResult ret) {
        for (CommandCenterListener listener : mListeners) {
            listener.onBackupFetched(ret);
        }
    }

    private synchronized void signalSyncCompleted(BackupResult ret) {
        TransferLog.d("result = [" + ret + "]");
        for (CommandCenterListener listener : mListeners) {
            listener.onSyncCompleted(ret);
        }
    }

    /**
     * One backup result reaches listeners twice: first as onDocumentsScanned, then as
     * onBackupFetched.
     */
    private synchronized void signalDocumentsScanned(BackupResult ret) {
        TransferLog.d("result = [" + ret + "]");
        for (CommandCenterListener listener : mListeners) {
            listener.onDocumentsScanned(ret);
        }
        signalBackupFetched(ret);
    }

    final synchronized void signalDocumentsTransferComplete(BackupResult ret) {
        for (CommandCenterListener listener : mListeners) {
            listener.onDocumentsTransferComplete(ret);
        }
    }

    /**
     * The device monitor is started on every call, even when a heartbeat is already active. The
     * heartbeat service is opened only when none is active. If opening or starting it fails, the
     * failure is only logged, and a later call tries again while no active heartbeat exists.
     */
    final void startHeartbeatService() {
        mSyncHelper.startDeviceMonitor(mDevice);
        if (mHeartbeat != null && mHeartbeat.isActive()) {
            return;
        }

        TransferLog.i();

        ServiceDescriptor sdesc = startService("IOSSyncHelper", "com.apple.mobile.heartbeat");
        if (sdesc != null) {
            try {
                mHeartbeat = new Heartbeat(mSyncHelper.getSocketManager(), mDevice, sdesc);
                mHeartbeat.startHeartbeat();
            } catch (IOException e) {
                TransferLog.e("Exception starting heart beat", e);
            }
        }
    }

    /**
     * Nulls the field so the next startHeartbeatService builds a fresh Heartbeat.
     */
    private void stopHeartbeatService() {
        TransferLog.i("stopHeartbeatService>");
        if (mHeartbeat != null) {
            mHeartbeat.stopHeartbeat();
            mHeartbeat = null;
        }
    }

    /**
     * Starts up a backup
     */

    public synchronized void startBackupService() {
        // The engine is created and started on a new thread. If it cannot be created, listeners
        // get onBackupFetched with ERROR_NETWORK. Otherwise completion arrives later through
        // onBackupComplete.
        TransferLog.d();

        new Thread(new Runnable() {

            @Override
            public void run() {
                mBe2 = startBackupEngine();

                if (mBe2 == null) {
                    signalBackupFetched(BackupResult.ERROR_NETWORK);
                } else {
                    TransferLog.i("Calling init");

                    mBe2.start("Backup");

                    TransferLog.i("Init called");
                }
            }
        }).start();

    }

    /**
     * The restore count is zeroed before the transfer starts, so onMusicTransferFileTransferred
     * counts from zero. The monitor interval is set on the calling thread, usually before the
     * engine exists.
     */
    public synchronized void startTransferService(final List<Track> tracks, final File destination) {
        TransferLog.d();

        IOSContentInformation infor = mContentList.get(Content.MUSIC);
        infor.setRestoreCount(0L);

        new Thread(new Runnable() {

            @Override
            public void run() {
                mBe2 = startBackupEngine();

                if (mBe2 == null) {
                    onMusicTransferComplete(BackupResult.ERROR_NETWORK);
                } else {

                    mBe2.startMusicTransfer(tracks, destination);
                }
            }
        }).start();
        mSyncHelper.setDeviceMonitorInterval(mDevice, 500);
    }

    /**
     * Documents are copied app by app, using only apps allowed by HouseArrest. An IOException on
     * one app marks the result ERROR_NOT_ALL_FILES_TRANSFERRED and the loop moves on. A missing
     * engine ends the loop with ERROR_OTHER. A later success does not undo an earlier error.
     */
    public void startDocumentsTransfer() {
        TransferLog.d();

        new Thread(new Runnable() {

            @Override
            public void run() {
                mBe2 = startBackupEngine();

                if (mBe2 != null) {

                    List<App> apps = IOSDocumentManager.getInstance().getAppsWithDocuments();
                    BackupResult ret = BackupResult.SUCCESS;
                    for (App app : apps) {

                        try {
                            if (HouseArrest.isAllowedApp(app)) {
                                // The field is copied into a local first, because
                                // stopBackupService on another thread can null mBe2 between the
                                // check and the use.
                                BackupEngine2 be2 = mBe2;
                                if (be2 != null) {
                                    HouseArrest hs = be2.startHouseArrest();
                                    try {
                                        hs.transferDocuments(app);
                                    } finally {
                                        hs.close();
                                    }
                                } else {
                                    ret = BackupResult.ERROR_OTHER;
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            ret = BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
                        }
                    }
                    signalDocumentsTransferComplete(ret);
                } else {
                    signalDocumentsTransferComplete(BackupResult.ERROR_NETWORK);
                }
            }
        }).start();
        mSyncHelper.setDeviceMonitorInterval(mDevice, 500);
    }

    /**
     * Returns null if the mobilebackup2 service cannot be started or the engine cannot be built.
     * The heartbeat starts only after the service has started. Registering this object routes the
     * engine's progress and completion callbacks here.
     */
    final BackupEngine2 startBackupEngine() {
        BackupEngine2 engine = null;

        ServiceDescriptor sdesc = startService("MobileBackup2",
                "com.apple.mobilebackup2");
        if (sdesc != null) {
            startHeartbeatService();

            try {
                MobileBackup2 mb2 = new MobileBackup2(mSyncHelper.getSocketManager(),
                        mDevice, sdesc);
                engine = new BackupEngine2(mb2);
                engine.addBackupEngine2Listener(CommandCenter.this);
            } catch (Exception e) {
                TransferLog.e("Exception in startBackupEngine", e);
            }
        }
        return engine;
    }

    /**
     * A new Lockdown is created for every call; a null result means the service could not be
     * started.
     */
    private ServiceDescriptor startService(String name, String service) {
        return new Lockdown(mSyncHelper.getSocketManager()).startService(mDevice, name, service);

    }

    /**
     * The listener is removed before stop, so this object stops receiving callbacks from the
     * engine being shut down.
     */
    public void stopBackupService() {
        if (mBe2 != null) {
            mBe2.removeBackupEngine2Listener(this);
            mBe2.stop();
            mBe2 = null;
        }
    }

    // Received error indications from lower-level classes.
    public enum CommandCenterResult {
        ERROR_PASSWORD_PROTECTED,
        ERROR_PAIRING_FAILURE,
        SUCCESS
    }

    /**
     * Set by startSync and cleared when the sync completes or fails. setStateToInitial reads it to
     * report an interrupted sync as ERROR_NETWORK.
     */
    boolean mSyncInProgress;

    /**
     * Returns 0 when no sync helper is set.
     */
    public long getTotalBytesReceived() {
        return mSyncHelper != null ? mSyncHelper.getSocketManager().getTotalBytesReceived() : 0;
    }

    /**
     * True only for a TCP device whose engine or heartbeat is active. setDevice and
     * onDeviceDetached use it to ignore changes during a Wi-Fi sync.
     */
    public boolean isWifiConnectedAndRunning() {
        return mDevice instanceof IOSDeviceTCP && isBackupOrSyncRunning();
    }

    private boolean isBackupOrSyncRunning() {
        return (mBe2 != null && mBe2.isActive()) || (mHeartbeat != null && mHeartbeat.isActive());
    }

    /**
     * Calls setDevice without force, so a USB device already attached keeps priority over a newly
     * attached Wi-Fi device.
     */
    @Override
    public void onDeviceAttached(IOSDevice device) {
        TransferLog.d();
        mDeviceIncompatible = false;
        setDevice(device, false);

    }

    /**
     * Only the current device, when it reports reconnecting, gets the delayed timeout. Every other
     * detach, including one for a device that is not current, resets the state at once unless a
     * Wi-Fi sync is running.
     */
    @Override
    public synchronized void onDeviceDetached(IOSDevice device) {
        mDeviceIncompatible = false;
        TransferLog.d();
        if (isWifiConnectedAndRunning() == false) {
            if (device == mDevice && device.isReconnecting()) {
                TransferLog.d("device is reconnecting, delay detach");
                mDeviceReconnectHandler.postDelayed(mReconnectTimeoutTask,
                        RECONNECT_TIMEOUT);
            } else {
                setStateToInitial();
            }
        } else {
            TransferLog.d("onDeviceDetached: ignored; connected via wifi and syncing");
        }
    }

    @Override
    public void onDeviceIsPasswordProtected(IOSDevice device) {
        signalPairingError(CommandCenterResult.ERROR_PASSWORD_PROTECTED);

    }

    @Override
    public void onDeviceConnectionFailure() {
        signalPairingError(CommandCenterResult.ERROR_PAIRING_FAILURE);

    }

    @Override
    public void onBonjourConnected() {
        for (CommandCenterListener listener : mListeners) {
            listener.onBonjourConnected();
        }
    }

    /**
     * The state is forced, so listeners get a broadcast even when already in STATE_INITIAL. An
     * interrupted sync is reported once as ERROR_NETWORK, and the flag is cleared first.
     */
    public void setStateToInitial() {
        if (mDevice != null) {
            mDevice.stop();
        }
        mDevice = null;
        mDeviceName = null;
        setState(STATE_INITIAL, true);
        if (mSyncInProgress) {
            mSyncInProgress = false;
            signalSyncCompleted(BackupResult.ERROR_NETWORK);
        }
        stopHeartbeatService();
    }

    /**
     * The sync helper is reset only when Wi-Fi is enabled.
     */
    private void reset() {
        TransferLog.i();
        setStateToInitial();
        if (isWifiEnabled()) {
            mSyncHelper.reset();
        }
    }

    /**
     * With force set, the current state is broadcast again with oldState equal to newState.
     */
    final void setState(int s, boolean force) {
        if (s != mState || force) {
            int oldState = mState;
            mState = s;
            signalStateChange(oldState, mState);
        }
    }

    /**
     * A null info resets everything only when no device is current, and otherwise it is ignored.
     */
    @Override
    public void onBasicInfo(IOSSyncHelper.DeviceInfo info) {
        TransferLog.d();

        if (info == null) {
            if (mDevice == null) {
                reset();
            }
            return;
        }

        setDevice(info.mDevice, false);

        // Old backup data is cleared only if setDevice accepted this device. The background task
        // reads mDevice when it runs, so it acts on whichever device is current at that moment.
        if (mDevice == info.mDevice) {
            // Clear any previous backup data of this device
            if (XTConstants.CLEAR_BACKUP_DATA_IOS) {
                Runnable o = new Runnable() {

                    @Override
                    public void run() {
                        if (mDevice != null && mDevice.getUuid() != null) {
                            FileUtil.clearDirectoryContent(TransferApplication.iosBackupDir, mDevice.getUuid());
                            IOSBackupFileManager.getInstance().setDeviceUuid(mDevice.getUuid());
                        }
                    }
                };

                // We'll do this is in a background thread
                new Thread(o).start();
            }
        }

        // Runs even if setDevice ignored the device; progressState then resets everything if no
        // device is current.
        progressState();
    }

    @Override
    public void onInforPlistCompleted(String path) {

    }

    @Override
    public void onDeviceListChanged() {

    }

    // Start of the usual sequence of events.
    synchronized public void startSync() {
        // Runs on a new thread. The heartbeat starts first, then the flag is set and the app list
        // is requested. The state moves to STATE_APPS only after the request has been issued.
        new Thread(new Runnable() {

            @Override
            public void run() {
                startHeartbeatService();

                mSyncInProgress = true;
                mSyncHelper.getAppsAsync(mSyncHelper.getDeviceInfo(mDevice));
                setState(STATE_APPS, false);
            }
        }).start();
    }

    /**
     * A null list is replaced by an empty one. On success, progressState moves STATE_APPS to
     * STATE_SYNC_FINISHED and reports SUCCESS. On failure the flag is cleared before reset, so
     * listeners get the real error instead of ERROR_NETWORK.
     */
    @Override
    public void onAppList(IOSSyncHelper.DeviceInfo info, List<App> apps, BackupResult ret) {
        TransferLog.d();
        mApps = apps;

        if (mApps == null) {
            mApps = new ArrayList<App>();
        }

        if (ret == BackupResult.SUCCESS) {
            progressState();
        } else {
            mSyncInProgress = false;
            reset();
            signalSyncCompleted(ret);
        }
    }

    public synchronized void addListener(CommandCenterListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(CommandCenterListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void onNotification(String msg) {
        TransferLog.i("event = [" + msg + "]");
    }

    // Interface for listeners to receive events of interest.
    public interface CommandCenterListener {
        void onDeviceUpdated();

        void onDeviceIncompatible();

        void onStateChange(int oldState, int newState);

        void onPairingFailed(CommandCenterResult result);

        void onProgress(double progress);

        void onImageVideoSizeCalculated(long size);

        /**
         * Sent just before onBackupFetched, with the same result.
         */
        void onDocumentsScanned(BackupResult ret);

        void onBackupFetched(BackupResult ret);

        void onSyncCompleted(BackupResult ret);

        void onDocumentsTransferComplete(BackupResult ret);

        void onBonjourConnected();

        void onMusicTransferComplete(BackupResult ret);

        void onOutOfMemory();
    }

    @Override
    public void onProgress(double progress) {
        signalProgress(progress);
    }

    /**
     * Forwards the engine's size figure to each listener unchanged.
     */
    @Override
    public void onImageVideoSizeCalculated(long size) {
        for (CommandCenterListener listener : mListeners) {
            listener.onImageVideoSizeCalculated(size);
        }
    }

    // Signal when a backup operation has completed
    @Override
    public void onBackupComplete(BackupResult result) {
        // Forwarded through signalDocumentsScanned, which also sends onBackupFetched.
        TransferLog.d("onBackupComplete, result: " + result);
        signalDocumentsScanned(result);
    }

    @Override
    public synchronized void onOutOfMemory() {
        TransferLog.d();
        for (CommandCenterListener listener : mListeners) {
            listener.onOutOfMemory();
        }
    }

    /**
     * The heartbeat and device monitor are stopped only on success; after a failure they keep
     * running.
     */
    @Override
    public synchronized void onMusicTransferComplete(BackupResult result) {
        for (CommandCenterListener listener : mListeners) {
            listener.onMusicTransferComplete(result);
        }
        if (result == BackupResult.SUCCESS) {

            stopHeartbeatService();
            mSyncHelper.stopDeviceMonitor(mDevice);

        }
    }

    /**
     * Gives a percentage of the music count. For example, a 10th file out of 40 gives 100.0 * 10 /
     * 40 = 25.0. A count of 0 gives 0 instead of dividing by zero.
     */
    @Override
    public void onMusicTransferFileTransferred() {
        IOSContentInformation infor = mContentList.get(Content.MUSIC);
        infor.setRestoreCount(infor.getRestoreCount() + 1);
        double progress = (infor.getCount() == 0) ? 0 : 100.0 * infor.getRestoreCount()
                / infor.getCount();
        TransferLog.d("onMusicTransferFileTransferred: " + infor.getRestoreCount() + "/"
                + infor.getCount() + ", " + progress + "%");
        infor.setRestoreProgress(progress);
    }

    /**
     * Needs mSyncHelper to be set. The second heartbeat stop does nothing, because
     * setStateToInitial has already nulled the heartbeat.
     */
    public void onDestroy() {
        TransferLog.i();
        setStateToInitial();
        stopHeartbeatService();
        if (mNotificationProxy != null) {
            mNotificationProxy.stopNotificationListener();
            mNotificationProxy = null;
        }

        mDeviceReconnectHandler.removeCallbacks(mReconnectTimeoutTask);
        mSyncHelper.close();
    }

    /**
     * Parsed backups only move the state machine forward; the list itself is not stored.
     */
    @Override
    public void onParsedBackups(List<Backups.Backup> backups) {
        progressState();
    }

    /**
     * Records each skipped track as "artist - title", along with the count of skipped tracks and
     * the sum of their file sizes, on the music entry of the content list.
     */
    @Override
    public void onParsedMusic(MusicParser parser) {
        IOSContentInformation infor = mContentList.get(Content.MUSIC);
        ArrayList<String> tracks = new ArrayList<String>();
        long skippedSize = 0;
        for (Track track : parser.getSkippedTracks()) {
            skippedSize += track.getFileSize();
            tracks.add(track.getArtist() + " - " + track.getTitle());
        }
        infor.setSkippedItems(tracks);
        infor.setSkippedCount(tracks.size());
        infor.setSkippedSize(skippedSize);
    }

    /**
     * Builds the base path by plain string concatenation, so baseDir needs its own leading
     * separator. Only the immediate subdirectories are returned, as absolute paths. A missing or
     * unreadable base gives an empty list.
     */
    public ArrayList<String> getBackupDirs(Context context, String baseDir) {
        File file;
        File[] fileDirs;
        ArrayList<String> dirs;

        // Get our base data directory
        file = new File(context.getFilesDir() + baseDir);
        dirs = new ArrayList<String>();

        if (file == null) {
            return dirs;
        }

        // Get our list of folders contents
        fileDirs = file.listFiles();

        // Return list empty if no files exist
        if (fileDirs == null) {
            return dirs;
        }

        // Add all sub-dirs
        for (File dir : fileDirs) {
            if (dir.isDirectory()) {
                dirs.add(dir.getAbsolutePath());
            }
        }

        return dirs;
    }

    /**
     * Returns true once a media library path has been handed to the backup helper. That does not
     * mean parsing has finished or succeeded. It returns false when no device is current.
     */
    public boolean parseMusic() {
        if (getDevice() != null) {
            String mediaLibraryPath =
                    TransferApplication.iosMediaDbDir + getDevice().getUuid();
            if (!mediaLibraryPath.isEmpty()) {
                mBackupHelper.parseMusic(mediaLibraryPath);
                return true;
            }
        }

        return false;
    }
}
