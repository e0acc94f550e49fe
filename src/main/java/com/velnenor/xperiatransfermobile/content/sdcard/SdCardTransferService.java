/*
 * Runs a bound service that relays transfer callbacks to one UI listener. Transfer code calls the
 * SdCardTransferListener methods on the service, and each one with a body forwards to the listener
 * set through setListener, while state changes go through setTransferState. Clients reach the
 * service through the binder from onBind. A partial wake lock is held from the moment the state
 * becomes TRANSFER_IN_PROGRESS until a cancel, task removal or destroy releases it.
 */
package com.velnenor.xperiatransfermobile.content.sdcard;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.TransferProgress;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.sender.sdcard.SdCardBackupService;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

/**
 * Base service for sd card backup and restore transfers.
 */
public abstract class SdCardTransferService extends Service implements SdCardTransferListener {

    protected final IBinder binder = new SdCardBinder(this);

    /**
     * Single receiver of forwarded callbacks; a later setListener replaces it, and every forward
     * checks it for null.
     */
    protected SdCardTransferListener listener;

    private TransferStatus transferState = TransferStatus.NONE;

    /**
     * Created on the first state change and reused for every item; onItemStarted reads it, so a
     * state must have been set before the first item starts.
     */
    private TransferProgress2 batch;

    protected PowerManager.WakeLock wakeLock;
    protected boolean isBackup;

    private TransferProgress progressTracker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set here rather than in onCreate, so before the first start command isBackup is false
        // and setTransferState records the receiver status.
        isBackup = this instanceof SdCardBackupService;
        // The guard keeps the tracker and its start time from being reset by later start commands.
        if (progressTracker == null) {
            progressTracker = new TransferProgress(this, isBackup);
            progressTracker.setStartTime(TransferProgressTracker.getInstance().getTimeForType(8, isBackup));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground only when the notification handler already has a notification; otherwise
        // the service runs in the background.
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        updateWakeLock(false);
        TransferApplication.trackContext(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Set the provided listener to be notified of service updates.
     *
     * @param listener Listener that is notified of transfer and/or backup updates.
     */
    public void setListener(final SdCardTransferListener listener) {
        this.listener = listener;
    }

    /**
     * Begins the sd card transfer.
     */
    public abstract void startTransfer();

    /**
     * Set the current transfer status.
     * After the state has been changed, notify any listener of the
     * change.
     *
     * @param state Transfer status to set.
     * @param data  Additional data
     */
    public void setTransferState(final TransferStatus state, final Object data) {
        // Repeating the current state is ignored, so listeners see each change once and the wake
        // lock is acquired once per entry into TRANSFER_IN_PROGRESS.
        if (state != transferState) {
            if (batch == null) {
                batch = new TransferProgress2();
            }
            transferState = state;
            switch (transferState) {
                case TRANSFER_IN_PROGRESS:
                    if (isBackup) {
                        AppPreferences.setLatestSenderTransferStatus(SdCardTransferService.this,
                                16);
                    } else {
                        AppPreferences.setLatestReceiverTransferStatus(SdCardTransferService.this,
                                16);
                    }
                    updateWakeLock(true);
                    break;

                default:
                    break;
            }
            if (listener != null) {
                listener.onTransferStateChanged(transferState, data);
            }
        }
    }

    /**
     * Left empty: the service's own state changes are reported through setTransferState instead.
     */
    @Override
    public void onTransferStateChanged(final TransferStatus state, final Object data) {
    }

    @Override
    public void onItemStarted(final ContentItem item) {
        // The shared batch is updated and fed to the progress tracker, then handed to the listener
        // before the item callback.
        batch.setCategory(item);
        progressTracker.onProgress(batch);
        if (listener != null) {
            listener.showProgress(batch);
            listener.onItemStarted(item);
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // A swipe from recents ends everything: the event is reported, the wake lock released, the
        // service stopped and its notification removed before the listener hears onFinished.
        IddReporter.reportActivityState(IddEventKeys.IddEvent.XTM_ERROR,
                IddEventKeys.InterruptType.SWIPE_FROM_RECENT);
        updateWakeLock(false);
        stopForeground(true);
        stopSelf();
        NotificationHandler.getInstance(getApplicationContext())
                .cancelNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_TRANSFER);
        listener.onFinished();
    }

    @Override
    public void cancel() {
        // Unlike cancelTransfer, this forwards the cancel to the listener and leaves the
        // Encryption cancel flag alone.
        if (listener != null) {
            listener.cancel();
        }
        updateWakeLock(false);
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onItemDone(final ContentItem item) {
        if (listener != null) {
            listener.onItemDone(item);
        }

    }

    @Override
    public void onItemFailed(final ContentItem item) {
        if (listener != null) {
            listener.onItemFailed(item);
        }
    }

    @Override
    public void onImportDone(final ContentItem item) {
        if (listener != null) {
            listener.onImportDone(item);
        }
    }

    @Override
    public void onImportFailed(final ContentItem item) {
        if (listener != null) {
            listener.onImportFailed(item);
        }
    }

    @Override
    public void onImportCanceled() {
        if (listener != null) {
            listener.onImportCanceled();
        }
        // The new state also reaches the listener through onTransferStateChanged, unless
        // RESTORING_CANCELLED was already the state.
        setTransferState(TransferStatus.RESTORING_CANCELLED, null);
    }

    @Override
    public void showProgress(final TransferProgress2 batch) {

    }

    @Override
    public void onServiceBound() {
        if (listener != null) {
            listener.onServiceBound();
        }
    }

    public void cancelTransfer() {
        // Sets the cancel flag in Encryption and releases the wake lock; the service itself keeps
        // running.
        Encryption.setIsCancelled(true);
        updateWakeLock(false);
    }

    private void showForegroundNotification() {
        final NotificationHandler handle = NotificationHandler.getInstance(getApplicationContext());
        final Notification notification = handle.getNotification();
        if (notification != null) {
            startForeground(handle.getNotificationId(), notification);
        }
    }

    protected void updateWakeLock(final boolean on) {
        if (wakeLock == null) {
            final String tag = "XTM";
            wakeLock = ((PowerManager) getSystemService(
                    Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        }
        if (on) {
            wakeLock.acquire();
        } else {
            // Android wake locks are reference counted by default, so after two acquires one
            // release leaves the lock held and the reference is kept; only a fully released lock
            // is dropped.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (!wakeLock.isHeld()) {
                wakeLock = null;
            }
        }
    }
}
