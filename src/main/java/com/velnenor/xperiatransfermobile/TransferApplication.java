/*
 * Holds process-wide state for the app: static flags set once in onCreate, plus lazily created
 * transfer objects that activities and services fetch through the getters. The sender and receiver
 * controllers exclude each other, so asking for one disconnects and drops the other. Both
 * controllers are built on the same shared content store and Wi-Fi communicator. releaseServices
 * tears these down, and the next getter call builds fresh ones. The Wi-Fi lock is reference
 * counted, so each acquireWifiLock call needs a matching releaseWifiLock call.
 */
package com.velnenor.xperiatransfermobile;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.communication.PairingSession;
import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.AnalyticsReceiver;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.reflection.NotificationHelper;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.OnTaskRemovedReceiver;
import com.velnenor.xperiatransfermobile.content.extraction.BackupCache;
import com.velnenor.xperiatransfermobile.content.receiver.ContentReceiverController;
import com.velnenor.xperiatransfermobile.content.sender.SenderTransferController;
import com.velnenor.xperiatransfermobile.receivers.MmsReceiver;
import com.velnenor.xperiatransfermobile.receivers.SmsReceiver;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.SignatureVerifier;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.File;
import java.util.List;

/**
 * This class handles variables available for entire application
 * such as sender and receiver controller and network manager
 */
public class TransferApplication extends Application {

    public static boolean isDeviceSupported;

    public static boolean isSmsRoleAvailable;

    public static boolean isNetworkAvailable;

    public static String iosBackupDir;

    public static String iosMediaDbDir;

    public static boolean isIosBackupEnabled;

    public static boolean isMediaSyncEnabled;

    public static String deviceModel;

    /**
     * Created on first use by getContentStore. releaseServices drops it, so the next controller
     * gets a new store.
     */
    private ContentObservers contentStore;

    /**
     * Created on first use and never cleared here, so it lasts for the life of the process.
     */
    private ContentDatabase contentDatabase;

    /**
     * Shared by whichever controller is live. releaseServices stops it and clears it.
     */
    private WifiCommunicator communicationManager;

    /**
     * After a getSenderManager or getReceiverManager call, at most one of these two controllers is
     * non-null.
     */
    private SenderTransferController senderManager;

    private ContentReceiverController receiverManager;

    /**
     * Stays null unless installed in onCreate. trackObject checks for null, so watching is then a
     * no-op.
     */
    private RefWatcher analytics;

    /**
     * Created lazily in acquireWifiLock and cleared in releaseWifiLock once no reference still
     * holds it.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Handed over through setPendingUri and getPendingUri. This class never clears it.
     */
    private Uri pendingUri;

    /**
     * Process-wide flags that start out false. They are changed only through the static setters
     * below.
     */
    private static boolean syncPaused;

    private static boolean transferCancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        if ("release".equals("thour") && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.N_MR1)) {
            if (LeakCanary.isInAnalyzerProcess((Context) this)) {
                return;
            }
            analytics = LeakCanary.install(this);
        }
        // Test builds log everything; other builds log warnings and above only.
        if (SignatureVerifier.isTestBuild(getApplicationContext())) {
            TransferLogger.setLogLevel(Log.VERBOSE);
        } else {
            TransferLogger.setLogLevel(Log.WARN);
        }
        isDeviceSupported = AppPreferences.isOverrideForceXtCloudProduction(this);
        isSmsRoleAvailable = DeviceManager.hasDevicePhoneCapabilities(this)
            && (!DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1) || PermissionUtil.isContentPermissionGranted(getApplicationContext()))
            && ("release".equals("thour") || AppPreferences.isOverrideLogToFile(this));
        isIosBackupEnabled = AppPreferences.isOverrideSaveAndroidBackup(this);
        isMediaSyncEnabled = AppPreferences.isOverrideSaveIosBackup(this);
        deviceModel = DeviceManager.getHwConfig(this);
        // Both directories sit under internal app storage, and the media database folder is nested
        // inside the backup folder.
        iosBackupDir = getFilesDir() + "/iosbackup/";
        iosMediaDbDir = getFilesDir() + "/iosbackup/iosmediadb/";
        // The backup cache gets the internal backup folder as its primary path and removable
        // storage as its secondary path.
        BackupCache.getInstance().setPrimaryPath(new File(iosBackupDir));
        BackupCache.getInstance().setSecondaryPath(StorageUtils.getRemovableStorageDir(this));

        isNetworkAvailable = DeviceManager.hasDevicePhoneCapabilities(getApplicationContext());

        TransferAnalytics.getInstance().initialize(getApplicationContext());

        TransferLogger.info("BuildConfig.REPORT_ANALYTICS = false");
        TransferLogger.info("BuildConfig.REPORT_CRASHES = false");

        // Library logging is switched off, but a listener is still installed to receive library
        // log callbacks.
        LibLog.setLoggingEnabled(false);
        LibLog.setLibLoggerListener(new LogListener(this));

        // Cleanup runs on its own thread so onCreate does not block on it. Nothing joins or tracks
        // the thread.
        CleanupRunnable cleanupRunnable = new CleanupRunnable(this);
        Thread thread = new Thread(cleanupRunnable);
        thread.start();

        // Notification channels are created only where the platform supports them.
        if (DeviceManager.isNotificationChannelAvailable()) {
            NotificationHelper.addNotificationChannel(getApplicationContext(), "xtm_channel",
                    getString(R.string.xtm_notification_channel_name));
        }

        // Both receivers are registered for the life of the process and are not unregistered here.
        registerReceiver(new OnTaskRemovedReceiver(), new IntentFilter("ON_TASK_REMOVED"));
        registerReceiver(new AnalyticsReceiver(), new IntentFilter("com.google.android.gms.analytics.ANALYTICS_DISPATCH"));
    }

    /**
     * Watches the context itself, such as an activity, for leaks once it is destroyed.
     */
    public static void trackContext(Context context) {
        trackObject(context, context);
    }

    public static void trackObject(Context context, Object target) {

        // The cast below needs the application context to be this class. Otherwise the call logs
        // and does nothing.
        if (!(context.getApplicationContext() instanceof TransferApplication)) {
            TransferLogger.debug("Error: Context not an instance of TransferApplication");
            return;
        }

        TransferApplication transferApplication = (TransferApplication) context.getApplicationContext();
        if (transferApplication.analytics != null) {
            transferApplication.analytics.watch(target, target.getClass().getSimpleName());
        }
    }

    /**
     * Does nothing on devices where the app cannot switch Wi-Fi itself.
     */
    public void enableWifi() {
        if (DeviceManager.canControlWifi()) {
            WifiManager wifiManager = ((WifiManager) getSystemService(Context.WIFI_SERVICE));
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Checks whether the application is still running.
     *
     * @param context
     *            Context to use for getting package name and running apps
     * @return true if running, false if not running
     */
    public static boolean isAppRunning(Context context) {
        // Only a process whose name equals the package name counts, which is the main process. A
        // null process list gives false.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(packageName)) {
                    TransferLogger.debug("Application " + packageName + " is running.");
                    return true;
                }
            }
        }
        TransferLogger.debug("Application " + packageName + " is not running.");
        return false;
    }

    /**
     * Sets the status of if Sync is paused.
     */
    public static void setSyncPaused(boolean pauseStatus) {
        syncPaused = pauseStatus;
    }

    /**
     * Gets the status of if Sync is paused or not.
     *
     * @return true if paused, false otherwise.
     */
    public static boolean isSyncPaused() {
        return syncPaused;
    }

    /**
     * Sets the status of if a Transfer is cancelled.
     */
    public static void setTransferCancelled(boolean status) {
        transferCancelled = status;
    }

    /**
     * Gets the status of if Transfer is cancelled or not.
     *
     * @return true if cancelled, false otherwise.
     */
    public static boolean isTransferCancelled() {
        return transferCancelled;
    }

    public void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    public Uri getPendingUri() {
        return pendingUri;
    }

    /**
     * DONT_KILL_APP applies the component state change without stopping the running app.
     */
    public void enableSmsReceivers() {
        ComponentName smsReceiver = new ComponentName(getApplicationContext(), SmsReceiver.class);
        ComponentName mmsReceiver = new ComponentName(getApplicationContext(), MmsReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(smsReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(mmsReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void disableSmsReceivers() {
        // Ends the critical-time mark for the default-SMS-app interrupt before the receivers are
        // changed.
        IddReporter.setCriticalTime(IddEventKeys.InterruptType.DEFAULT_SMS_APP, false);
        ComponentName smsReceiver = new ComponentName(getApplicationContext(), SmsReceiver.class);
        ComponentName mmsReceiver = new ComponentName(getApplicationContext(), MmsReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        // On Android P and lower the receivers are always disabled. On later versions they stay
        // enabled while this app is still the default SMS app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || !ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
            pm.setComponentEnabledSetting(smsReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(mmsReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Stops the communicator first and then disconnects both controllers. The pairing session,
     * content database and Wi-Fi lock are left untouched.
     */
    public void releaseServices() {
        if (communicationManager != null) {
            communicationManager.stopTransfer();
            communicationManager = null;
        }
        if (senderManager != null) {
            senderManager.disconnect();
            senderManager = null;
        }
        if (receiverManager != null) {
            receiverManager.disconnect();
            receiverManager = null;
        }
        contentStore = null;
    }

    /**
     * One pairing session per application instance. releaseServices does not reset it.
     */
    private final PairingSession pairingSession = new PairingSession();

    public PairingSession getPairingSession() {
        return pairingSession;
    }

    public WifiCommunicator getCommunicationManager() {
        if (communicationManager == null) {
            communicationManager = new WifiCommunicator(getApplicationContext());
        }
        return communicationManager;
    }

    /**
     * Get the sender orchestrator
     *
     * @return Sender controller implementation
     */
    public SenderTransferController getSenderManager() {
        // Example: after getReceiverManager, calling this disconnects the receiver, nulls it, then
        // builds a sender on the existing store and communicator.
        if (receiverManager != null) {
            receiverManager.disconnect();
            receiverManager = null;
        }
        if (senderManager == null) {
            senderManager = new SenderTransferController(getApplicationContext(), getContentStore(), getCommunicationManager());
        }
        return senderManager;
    }

    /**
     * Get the receiver orchestrator
     *
     * @return Receiver controller implementation
     */
    public ContentReceiverController getReceiverManager() {
        // Mirror of getSenderManager: any live sender is disconnected first so only the receiver
        // remains.
        if (senderManager != null) {
            senderManager.disconnect();
            senderManager = null;
        }
        if (receiverManager == null) {
            receiverManager = new ContentReceiverController(getApplicationContext(), getContentStore(), getCommunicationManager());
        }
        return receiverManager;
    }

    public ContentObservers getContentStore() {
        if (contentStore == null) {
            contentStore = new ContentObservers();
        }
        return contentStore;
    }

    public ContentDatabase getContentDatabase() {
        if (contentDatabase == null) {
            contentDatabase = new ContentDatabase();
        }
        return contentDatabase;
    }

    /**
     * Make sure that the wifi does not go to sleep during a transfer.
     */
    public void acquireWifiLock() {
        // Reference counted, so two acquire calls need two release calls before Wi-Fi may sleep
        // again.
        if (DeviceManager.canControlWifi()) {
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock("XTM");
                wifiLock.setReferenceCounted(true);
            }
            wifiLock.acquire();
        }
    }

    /**
     * Return the wifi to default running regime.
     */
    public void releaseWifiLock() {
        // Releases one reference. Example: after two acquires, the first release leaves the lock
        // held and kept; the second release lets it go, and the field is nulled.
        if (DeviceManager.canControlWifi() && null != wifiLock) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            if (!wifiLock.isHeld()) {
                wifiLock = null;
            }
        }
    }

}
