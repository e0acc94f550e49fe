/*
 * Base Android service for a cloud upload or download. It tracks the transfer state, holds wake
 * and Wi-Fi locks while data moves, and relays UploadListener callbacks to one bound listener.
 * onCreate puts the service in the foreground, and onStartCommand registers for connectivity
 * changes, creates the TransferProgressTracker and handles the notification pause and resume
 * actions. updateState is the only writer of the state field and keeps the tracker, the
 * in-progress preference flags and the locks in step, telling the listener of each real change.
 * Losing internet, or having only mobile data when Wi-Fi is required, routes to onPaused.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadListener;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadService;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

/**
 * Subclasses supply resumeTransfer and restartTransfer. Whether an instance uploads is decided in
 * onStartCommand by checking whether it is an UploadService.
 */
public abstract class CloudTransferService extends Service implements ConnectivityListener, UploadListener {

    /**
     * UI-side receiver for every relayed callback. It is null until setListener is called, and
     * each relay checks for null, so callbacks arriving with no listener are dropped.
     */
    protected UploadListener listener;

    /**
     * Created once with this service and returned from every onBind call.
     */
    protected final IBinder binder = new CloudTransferBinder(this);

    /**
     * True for UploadService subclasses. It picks the upload or download preference flag, the
     * tracker mode, and UPLOADING or DOWNLOADING on resume.
     */
    protected boolean uploading;

    /**
     * Created lazily by updateWifiLock and set back to null once released, so the next acquire
     * builds a new lock.
     */
    protected WifiManager.WifiLock wifiLock;

    /**
     * Created lazily by updateWakeLock and set back to null once released.
     */
    protected PowerManager.WakeLock wakeLock;

    private TransferProgressTracker progressTracker;

    private TransferProgress2 transferProgress;

    /**
     * Starts at INITIAL and changes only in updateState, and only when the new value differs.
     */
    private TransferState state = TransferState.INITIAL;

    public abstract void resumeTransfer();

    public abstract void restartTransfer();

    /**
     * Acquires or releases a partial wake lock, which keeps the CPU running with the screen off.
     * The isHeld checks make repeated calls harmless, and after a release the reference is dropped
     * so the next acquire creates a fresh lock.
     */
    private void updateWakeLock(boolean acquire) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(
                    POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "XTM");
        }
        if (acquire) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (!wakeLock.isHeld()) {
                wakeLock = null;
            }
        }
    }

    private void updateWifiLock(boolean acquire) {
        boolean wifiConnected = DeviceManager.isInternetAvailableThroughWifi(this);
        // With no Wi-Fi internet and no held lock there is nothing to do, so neither acquire nor
        // release happens. A lock that is still held is released even after Wi-Fi drops.
        if (!wifiConnected && (wifiLock == null || !wifiLock.isHeld())) {
            return;
        }
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // High-performance mode keeps the Wi-Fi radio at full throughput while the lock is
            // held. The WifiManager is taken from the application context.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "XTM");
        }
        if (acquire) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } else {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            if (!wifiLock.isHeld()) {
                wifiLock = null;
            }
        }
    }

    /**
     * true acquires both locks and false releases them. It is called from each state change that
     * starts or stops data movement.
     */
    protected void updateLocks(boolean mode) {
        updateWakeLock(mode);
        updateWifiLock(mode);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so each notification action registers this service for
        // connectivity changes again. onDestroy and stopConnectionMonitoring remove it.
        ConnectionMonitor.getInstance(getApplicationContext()).addListener(this);
        uploading = this instanceof UploadService;
        // The tracker survives later start commands. It is dropped only when the state becomes
        // STOPPED, after which the next start command creates a fresh one.
        if (progressTracker == null) {
            progressTracker = new TransferProgressTracker(this, uploading);
        }
        // Resume and pause actions first pass the user request to the listener, then move the
        // state, which in turn updates the locks and preferences.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "notificationResumeAction":
                    onResumedByUser();
                    updateState(uploading ? TransferState.UPLOADING : TransferState.DOWNLOADING);
                    break;
                case "notificationPauseAction":
                    onPausedByUser();
                    updateState(TransferState.PAUSED);
                    break;
                default:
                    break;
            }
        }
        // Not sticky: if the system kills the process, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground only when the NotificationHandler already has a notification to
        // show.
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        updateLocks(false);
        ConnectionMonitor.getInstance(getApplicationContext()).removeListeners(this);
        TransferApplication.trackContext(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void showProgress(TransferProgress2 progress) {
    }

    @Override
    public void onUiStateChanged(TransferState state) {
        // not used
    }

    /**
     * A repeat of the current state is ignored. Example: PAUSED while already PAUSED changes
     * nothing and sends no callback. UPLOADING to PAUSED makes the tracker save its counters,
     * releases the locks and keeps the in-progress flag true so the transfer can be resumed.
     */
    public void updateState(TransferState newState) {
        if (newState != state) {
            // Created lazily so that the first state change has an object to record the state in.
            // It is cleared again on STOPPED.
            if (transferProgress == null) {
                transferProgress = new TransferProgress2();
            }
            this.state = newState;
            transferProgress.setReceiver(state);
            if (progressTracker != null) {
                progressTracker.updateState(state, uploading);
            }
            switch (state) {
                case PAUSED:
                    updateLocks(false);
                    if (uploading) {
                        AppPreferences.setXtcloudUploadInProgress(this, true);
                    } else {
                        AppPreferences.setXtcloudDownloadInProgress(this, true);
                    }
                    break;
                // STOPPED discards the tracker and progress object, calls
                // CloudSettingsReset.clearAll and marks no transfer in progress, so a later start
                // begins from nothing.
                case STOPPED:
                    progressTracker = null;
                    transferProgress = null;
                    CloudSettingsReset.clearAll(this);
                    if (uploading) {
                        AppPreferences.setXtcloudUploadInProgress(this, false);
                    } else {
                        AppPreferences.setXtcloudDownloadInProgress(this, false);
                    }
                    updateLocks(false);
                    break;
                // All three active states mark the transfer as in progress and hold the locks, in
                // either direction.
                case DOWNLOADING:
                case EXTRACTING:
                case UPLOADING:
                    if (uploading) {
                        AppPreferences.setXtcloudUploadInProgress(this, true);
                    } else {
                        AppPreferences.setXtcloudDownloadInProgress(this, true);
                    }
                    updateLocks(true);
                    break;
                default:
                    break;
            }
            if (listener != null) {
                listener.onUiStateChanged(state);
            }
        }
    }

    /**
     * transferProgress and progressTracker must already exist, which needs a prior updateState and
     * onStartCommand. The item becomes the current category, the tracker fills in the figures, and
     * the listener is then shown the same progress object.
     */
    @Override
    public void onItemStarted(ContentItem item) {
        transferProgress.setCategory(item);
        progressTracker.updateProgress(transferProgress);
        if (listener != null) {
            listener.showProgress(transferProgress);
            listener.onItemStarted(item);
        }
    }

    /**
     * Swiping the app away from recents is reported as an interruption. Progress is saved for a
     * later resume, and the service leaves the foreground and stops itself before telling the
     * listener it finished.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        IddReporter.reportActivityState(IddEventKeys.IddEvent.XTM_ERROR, IddEventKeys.InterruptType.SWIPE_FROM_RECENT);
        updateLocks(false);
        if (progressTracker != null) {
            progressTracker.saveProgress(this);
        }
        stopForeground(true);
        stopSelf();
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onFinished() {
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onAllItemsTransferred() {
    }

    /**
     * Tells the listener first, then releases the locks and moves to FINISHED, which updateState
     * leaves out of its lock and preference handling.
     */
    @Override
    public void cancel() {
        if (listener != null) {
            listener.cancel();
        }
        updateLocks(false);
        updateState(TransferState.FINISHED);
    }

    @Override
    public void onItemDone(ContentItem item) {
        if (listener != null) {
            listener.onItemDone(item);
        }
    }

    @Override
    public void onItemFailed(ContentItem item) {
        if (listener != null) {
            listener.onItemFailed(item);
        }
    }

    @Override
    public void onUploadSetupFailed() {
        if (listener != null) {
            listener.onUploadSetupFailed();
        }
    }

    @Override
    public void onNotEnoughSpace() {
        if (listener != null) {
            listener.onNotEnoughSpace();
        }
    }

    @Override
    public void onImportDone(ContentItem item) {
        if (listener != null) {
            listener.onImportDone(item);
        }
    }

    @Override
    public void onImportFailed(ContentItem item) {
        if (listener != null) {
            listener.onImportFailed(item);
        }
    }

    @Override
    public void onImportCanceled() {
        if (listener != null) {
            listener.onImportCanceled();
        }
    }

    @Override
    public void onRestoreProgressChanged() {
        if (listener != null) {
            listener.onRestoreProgressChanged();
        }
    }

    @Override
    public void onServiceBound() {
        if (listener != null) {
            listener.onServiceBound();
        }
    }

    /**
     * Releases the locks and stops connectivity callbacks, so no further automatic pauses come
     * from network changes.
     */
    public void stopConnectionMonitoring() {
        updateLocks(false);
        ConnectionMonitor.getInstance(getApplicationContext()).removeListeners(this);
    }

    public void releaseConnectionMonitor() {
        updateLocks(false);
        ConnectionMonitor.getInstance(getApplicationContext()).removeListeners(this);
    }

    /**
     * With a listener, this releases the locks and lets the listener handle the pause. With none,
     * the service also stops listening for connectivity changes.
     */
    @Override
    public void onPaused() {
        if (listener != null) {
            updateLocks(false);
            listener.onPaused();
        } else {
            stopConnectionMonitoring();
        }
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        // Mobile-only internet pauses the transfer only when the Wi-Fi-required preference is set.
        // Losing internet always pauses, and other results are ignored.
        switch (result) {
            case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                if (AppPreferences.isWifiRequired(getApplicationContext())) {
                    onPaused();
                }
                break;
            case RESULT_INTERNET_UNAVAILABLE:
                onPaused();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResumedByUser() {
        if (listener != null) {
            listener.onResumedByUser();
        }
    }

    @Override
    public void onPausedByUser() {
        if (listener != null) {
            listener.onPausedByUser();
        }
    }

    private void showForegroundNotification() {
        NotificationHandler handler = NotificationHandler.getInstance(getApplicationContext());
        Notification notification = handler.getNotification();
        if (notification != null) {
            startForeground(handler.getNotificationId(), notification);
        }
    }
}
