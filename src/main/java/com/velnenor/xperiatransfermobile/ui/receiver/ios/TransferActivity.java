/*
 * Drives an iPhone-to-device restore by starting and binding IOSBackgroundService, then following
 * the service's state. The screen moves from preparing, to a list of the backup content to choose
 * from, to restoring with progress, and ends by opening TransferCompletedActivity for result. On
 * connect, this screen and two progress callbacks are registered with the service, and the screen
 * is rebuilt to match whatever state the service already has. Every service callback except
 * onStarted hands its work to the UI thread through runOnUiThread. restoreHandler is non-null only
 * between connect and unbind, so every path that uses it checks for null first. Cancel and stop
 * paths end in stopSync, which stops the service and unbinds.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSBackgroundService;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferState;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.TransferCancelledActivity;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.ui.custom.IOSContentBaseActivity;
import com.velnenor.xperiatransfermobile.ui.custom.SpaceSizeAndTime;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.CustomButtonDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.GooglePlayErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NotEnoughSpaceDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.RequestDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.util.Collections;
import java.util.List;

/**
 * Receiver screen of an iPhone transfer over cable or Wi-Fi. It drives IOSBackgroundService: the
 * iPhone backup is collected, its content is shown to choose from, then restored with progress,
 * and TransferCompletedActivity shows the result.
 */
public class TransferActivity extends IOSContentBaseActivity implements ServiceConnection,
        IOSBackgroundService.BackgroundServiceListener {

    /**
     * Active flag and counters of the running transfer.
     */
    static final class TransferSettings {
        /**
         * Set true when preparation or restore starts; cleared by stopSync, resetState and
         * showTransferCompleted.
         */
        private boolean transferActive;
        private int transferredCount;
        /**
         * Holds the total byte count last reported by onBytesTransferred; resetState sets it back
         * to 0.
         */
        private long transferredSize;

        boolean isTransferActive() {
            return transferActive;
        }

        void setTransferActive(boolean active) {
            transferActive = active;
        }

        void setTransferredCount(int count) {
            transferredCount = count;
        }

        void setTransferredSize(long size) {
            transferredSize = size;
        }
    }

    /**
     * Whether the preparation still runs. A preparation that ends while not running was cancelled.
     */
    static final class TransferController {
        /**
         * Volatile, so a write made on one thread is seen by reads on any other thread.
         */
        private volatile boolean running;

        boolean isRunning() {
            return running;
        }

        void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * Tells the screen that the backup was read and its content can be chosen.
     */
    final class TransferNotifier {
        void notifyPrepared() {
            showReadyToRestore();
        }
    }

    /**
     * Assigned in onCreate, so it is null before that and must not be used earlier, including by
     * onDestroy paths.
     */
    NotificationHandler notificationHandler;

    final TransferSettings transferSettings = new TransferSettings();

    final TransferController transferController = new TransferController();

    final TransferNotifier transferNotifier = new TransferNotifier();

    /**
     * The bound IOSBackgroundService, or null while unbound.
     */
    IOSBackgroundService restoreHandler;

    /**
     * Registered with ConnectionMonitor while the restore runs, null otherwise.
     */
    ConnectivityListener connectivityChecker;

    /**
     * Set while a music error waits for retry or skip.
     */
    boolean musicActive;

    boolean batteryLowAlertShown;

    /**
     * Passed to the completed screen as EXTRA_IS_BATTERY_LOW.
     */
    boolean stoppedForLowBattery;

    /**
     * Registered only when a restore starts, and removed in showTransferCompleted and onDestroy.
     */
    private final NetworkCallbacks batteryListener = new BatteryStateListener(this);

    /**
     * Added next to listAdapter as a progress callback on connect, and removed again in unbind.
     */
    private final TransferProgressCallback progressLogger = new TransferProgressLogger(this);

    /**
     * Holds the bindService result, so unbindService runs at most once even though stopSync and
     * onDestroy both call unbind.
     */
    private boolean bound;

    /**
     * True from onStop until the next onResume; sent to the completed screen as IS_IN_BACKGROUND.
     */
    private boolean inBackground;

    private ListView listView;

    private ContentList contentListContainer;

    private SpaceSizeAndTime spaceSizeView;

    private TextView titleView;

    private TextView subtitleView;

    private TextView notEnoughSpaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        setContentView(R.layout.view_transfer_initial);
        titleView = (TextView) findViewById(R.id.transition_title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        spaceSizeView = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        notEnoughSpaceView = (TextView) findViewById(R.id.notEnoughSpace);
        notEnoughSpaceView.setText(R.string.not_enough_storage_free_space);
        contentListContainer = (ContentList) findViewById(R.id.transfer_list_container);
        listView = contentListContainer.getListView();
        findViewById(R.id.button_cancel).setOnClickListener(new TransferBackClickListener(this));
        // Preparation has no measurable progress, so the percentage, time-left and progress views
        // stay hidden until content is listed.
        findViewById(R.id.faked_progress_bar).setVisibility(View.GONE);
        findViewById(R.id.textView_percentage_completed).setVisibility(View.GONE);
        findViewById(R.id.text_view_time_left).setVisibility(View.GONE);
        subtitleView.setText(R.string.transfer_subtitle_preparing_ios);
        setHelpAnchor(this, 9);

        // The adapter must exist before binding completes, because onServiceConnected registers it
        // as a progress callback.
        listAdapter = new TransferListAdapter(this);
        listAdapter.setContentInfoListener(new TransferItemSelectListener(this));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new TransferItemClickListener(this));

        AppPreferences.setTransferType(getApplicationContext(), XTConstants.TRANSFER_TYPE_IOS);
        Intent serviceIntent = new Intent(this, IOSBackgroundService.class);
        // Starting the service before binding keeps it alive after this screen unbinds; only
        // stopSync ends it through stopService.
        startService(serviceIntent);
        bound = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    @Override
    protected void onDestroy() {
        // Unbinding does not stop the started service, so a transfer not ended through stopSync
        // keeps running after this screen is destroyed.
        BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
        removeConnectivityChecker();
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
        unbind();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The LocalBinder cast works only because the service runs in this app's process.
        restoreHandler = ((IOSBackgroundService.LocalBinder) binder).getService();
        restoreHandler.addListener(this);
        restoreHandler.addProgressCallback(listAdapter);
        restoreHandler.addProgressCallback(progressLogger);
        // A recreated screen reconnects to a service that may already be busy. For example,
        // STATE_RESTORING calls startRestoring(false), which rebuilds the restore view without
        // resetting the progress shown so far.
        switch (restoreHandler.getState()) {
            case STATE_PREPARING_TRANSFER:
                // Preparation is already running in the service, so it is only marked as running
                // and not started again.
                transferController.setRunning(true);
                break;
            case STATE_READY_TO_RESTORE:
                showReadyToRestore();
                break;
            case STATE_RESTORING:
                startRestoring(false);
                break;
            case STATE_FINISHED:
                showTransferCompleted(false);
                break;
            default:
                // A new transfer: the backup of the paired iPhone is collected first.
                transferController.setRunning(true);
                transferSettings.setTransferActive(true);
                notificationHandler.showNotification(
                        NotificationHandler.NotificationType.TYPE_IOS_PREPARING, false);
                restoreHandler.startPreparingTransfer();
                break;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this only when the service is lost unexpectedly, so unbind clears
        // restoreHandler itself for a normal unbind.
        restoreHandler = null;
    }

    @Override
    public void onBackPressed() {
        onBackClicked();
    }

    public void onCancel(View view) {
        onBackClicked();
    }

    /**
     * Back and the cancel button ask before the transfer is cancelled.
     */
    final void onBackClicked() {
        // Yes runs CancelRestoreClickListener; the No listener does nothing, so the dialog simply
        // closes and the transfer continues.
        showDialogFragment(new ConfirmDialog().buildConfirmDialogWithButtons(this, -1,
                R.string.cancel_transfer_text, new CancelRestoreClickListener(this),
                R.string.yes_button, (dialog, which) -> { }, R.string.no_button));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The default SMS request: the restore goes on once it is granted.
            case ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP:
                if (resultCode == Activity.RESULT_OK) {
                    // Passing false skips the empty-selection check, because the selection was
                    // already checked before the SMS request was made.
                    onItemsLoaded(false);
                }
                break;
            // 2 is the completed screen; the pairing screen closes with this one.
            case 2:
                resetState();
                setResult(71254);
                finish();
                break;
            // 3 is the Wi-Fi paused screen; only a device back on Wi-Fi continues.
            case 3:
                // Any other outcome cancels the transfer. For example, leaving the paused screen
                // with RESULT_CANCELED, or without the continue extra, ends it.
                if (resultCode != Activity.RESULT_OK
                        || data == null || !data.getBooleanExtra("continue", false)) {
                    cancelTransfer();
                }
                break;
            default:
                break;
        }
    }

    // BackgroundServiceListener

    @Override
    public void onStarted() {
        // The device left the Wi-Fi network; the paused screen waits for it.
        notificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_IOS_PAUSED,
                false);
        // Unlike the other callbacks, this one starts the activity directly on the calling thread
        // rather than through runOnUiThread.
        startActivityForResult(new Intent(this, WifiPausedActivity.class), 3);
    }

    @Override
    public void onPaused() {
        runOnUiThread(new TransferUiUpdateTask(this));
    }

    /**
     * The preparation ended; SUCCESS means the content can be chosen.
     */
    @Override
    public void onError(TransferResult result) {
        // The same callback reports both success and failure; TransferCompletionTask receives the
        // flag and the raw result.
        boolean succeeded = result == TransferResult.SUCCESS;
        runOnUiThread(new TransferCompletionTask(this, succeeded, result));
    }

    @Override
    public void onMediaError(final TransferResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogFragment(new CustomButtonDialog().configure(TransferActivity.this,
                        R.string.receiver_transfer_failed, R.string.error_not_all_transferred,
                        new ResetAndFinishClickListener(TransferActivity.this)));
            }
        });
    }

    @Override
    public void onFinished(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is inverted: a restore that did not succeed is shown as cancelled.
                showTransferCompleted(!success);
            }
        });
    }

    /**
     * Music failed: retry, skip or cancel the music transfer.
     */
    @Override
    public void onMusicResult(final TransferResult result) {
        // Set on the calling thread before the dialog is posted, so the flag is already true while
        // the dialog is pending. resetState clears it.
        musicActive = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogFragment(new ConfirmDialog().buildConfirmDialogWithButtons(
                        TransferActivity.this, R.string.music, R.string.error_not_all_transferred,
                        new TransferRetryDialogListener(TransferActivity.this),
                        R.string.error_btn_retry,
                        new TransferSkipDialogListener(TransferActivity.this),
                        R.string.error_btn_skip));
            }
        });
    }

    @Override
    public void onStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogFragment(new CustomButtonDialog().configure(TransferActivity.this,
                        R.string.sender_receiver_transfer_aborted_title,
                        R.string.transfer_cancelled_text,
                        new StopTransferClickListener(TransferActivity.this)));
            }
        });
    }

    @Override
    public void onBytesTransferred(long totalBytes) {
        // The size is stored on the calling thread first, then a UI refresh is posted to show it.
        transferSettings.setTransferredSize(totalBytes);
        runOnUiThread(new TransferUiUpdateTask(this));
    }

    // Content selection

    @Override
    protected void proceedWithSettings() {
        refreshState();
    }

    @Override
    protected void onAllPermissionsGranted() {
        // Passing true makes an empty selection a no-op rather than starting an empty restore.
        checkSelectedItems();
        onItemsLoaded(true);
    }

    /**
     * The chosen content is restored, through the default SMS request when messages are chosen.
     */
    @Override
    protected void onItemsLoaded(boolean checkForEmpty) {
        if (checkForEmpty && itemManager.getSelectedItems().isEmpty()) {
            return;
        }
        // Chosen conversations may first need this app to become the default SMS app. In that case
        // the restore resumes from onActivityResult with REQUEST_CODE_DEFAULT_SMS_APP.
        TransferItem conversations = itemManager.findItem(ContentType2.CONVERSATIONS);
        if (conversations != null && ConversationUtil.shouldRequestDefaultSmsAppPermission(
                getApplication(), conversations.isRestorable())) {
            startActivityForResult(new Intent(this, RequestDefaultSmsAppActivity.class),
                    ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
        } else if (restoreHandler != null) {
            // Records status 16 before the restore starts; showTransferCompleted later overwrites
            // it with 33 or 34.
            AppPreferences.setLatestReceiverTransferStatus(this, 16);
            // The view switches to restoring, with its progress reset, before the service is told
            // to start.
            startRestoring(true);
            IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_TRANSFER_STARTED_ON_RECEIVER);
            restoreHandler.startRestore();
        }
    }

    /**
     * The size views follow the current selection.
     */
    final void refreshState() {
        spaceSizeView.updateSizeText();
        spaceSizeView.updateFromIosItems(itemManager.getSelectedItems());
        // The footer button is enabled only when at least one item is selected and the size view
        // reports it is ready. The not-enough-space text appears only when the selection does not
        // fit.
        contentListContainer.setFooterButtonEnabled(itemManager.hasSelected()
                && spaceSizeView.isReady());
        notEnoughSpaceView.setVisibility(spaceSizeView.fitsAvailable() ? View.GONE : View.VISIBLE);
    }

    final void handleTypeSelected(ContentType2 type) {
        showDialogFragment(new GooglePlayErrorDialog().configureWithMessage(this,
                R.string.unavailable_content_info_dialog_title, type.getInfoRes()));
    }

    final void updateUi() {
        listAdapter.notifyDataSetChanged();
    }

    final void onConnectivityChanged() {
        updateUi();
    }

    TransferState getTransferState() {
        // Returns STATE_UNKNOWN while unbound, which includes any time after stopSync or unbind.
        return restoreHandler == null ? TransferState.STATE_UNKNOWN : restoreHandler.getState();
    }

    final void handleAction(String action) {
        // Only the cancel action is handled; any other string is ignored.
        if ("cancel".equals(action)) {
            cancelTransfer();
        }
    }

    final void handleStopTransfer(boolean keepService) {
        // The state must be read before stopSync, because stopSync unbinds and clears
        // restoreHandler, after which this would return STATE_UNKNOWN.
        TransferState state = getTransferState();
        if (!keepService) {
            stopSync();
        }
        if (state == TransferState.STATE_RESTORING) {
            // Stopping during a restore still shows the completed screen, marked as cancelled; in
            // any other state the screen just closes.
            showTransferCompleted(true);
        } else {
            finish();
        }
    }

    final void cancelTransfer() {
        // The order is: stop the service, record status 34, clear counters and notification, then
        // close the screen.
        stopSync();
        notifyTransferCancelled();
        resetState();
        finish();
    }

    final void abortTransfer() {
        // Unlike cancelTransfer, this leaves the counters intact and does not close the screen.
        notifyTransferCancelled();
        stopSync();
    }

    final void skipTransfer() {
        stopSync();
    }

    /**
     * Stops the background service and the device sync.
     */
    final void stopSync() {
        transferSettings.setTransferActive(false);
        transferController.setRunning(false);
        if (restoreHandler != null) {
            // Removes this screen as a listener before stopping the service. unbind repeats the
            // removal only if the screen is still bound.
            restoreHandler.removeListener(this);
            restoreHandler.stopService();
        }
        unbind();
    }

    final void resumeAfterBatteryLow() {
        // Resumes only while the service still reports a restore; in any other state the call does
        // nothing.
        if (restoreHandler != null && getTransferState() == TransferState.STATE_RESTORING) {
            restoreHandler.startRestore();
        }
    }

    /**
     * Tells the iPhone sync that the rest of the content is not wanted.
     */
    final void rejectContentInIosDevice() {
        IosSyncManager.getInstance().stopBackupEngine();
    }

    final void resetState() {
        // Clears both counters, the music flag and the iOS notification, but does not touch the
        // service or the binding.
        transferSettings.setTransferActive(false);
        transferSettings.setTransferredCount(0);
        transferSettings.setTransferredSize(0L);
        musicActive = false;
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_IOS);
    }

    final void notifyCancelledBeforeRestore() {
        // Same status as notifyTransferCancelled, but without reporting a cancelled status to
        // IddReporter.
        AppPreferences.setLatestReceiverTransferStatus(this, 34);
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_IOS);
    }

    final void notifyTransferCancelled() {
        IddReporter.setCancelledStatus();
        AppPreferences.setLatestReceiverTransferStatus(this, 34);
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_IOS);
    }

    final void showCancelTransferAndroid() {
        startActivity(new Intent(this, TransferCancelledActivity.class));
    }

    final void showNotEnoughSpace() {
        showDialogFragment(new NotEnoughSpaceDialog().configure(this,
                new CancelActionClickListener(this)));
    }

    final void showTransferFailed() {
        showDialogFragment(new CustomButtonDialog().configure(this,
                R.string.receiver_transfer_failed, R.string.xt_connection_error_alert_body,
                new TransferFinishDialogListener(this)));
    }

    /**
     * The backup is read: its content is listed to choose from.
     */
    final void showReadyToRestore() {
        // Called on connect when the service is ready, or through TransferNotifier once
        // preparation ends.
        notificationHandler.showNotification(
                NotificationHandler.NotificationType.TYPE_IOS_READY_TO_RESTORE, false);
        listAdapter.setTransferState(TransferListAdapter.TransferState.TRANSFER);
        listAdapter.clear();
        List<TransferItem> items = itemManager.getItems();
        // Sorts the list returned by getItems in place, using TransferItem's natural order.
        Collections.sort(items);
        listAdapter.addAll(items);
        findViewById(R.id.loading_animation).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.progress_bar)).setVisibility(View.GONE);
        findViewById(R.id.select_content_after_step_info).setVisibility(View.GONE);
        findViewById(R.id.lineDivider).setVisibility(View.GONE);
        // The cancel button is hidden here; the footer button added below starts the restore
        // instead.
        findViewById(R.id.button_cancel).setVisibility(View.GONE);
        titleView.setText(R.string.transfer_title_ready_for);
        subtitleView.setText(R.string.transfer_subtitle_ready_for);
        spaceSizeView.setVisibility(View.VISIBLE);
        contentListContainer.setVisibility(View.VISIBLE);
        contentListContainer.addFooterButton(R.string.transfer_button,
                new TransferSelectClickListener(this));
        // Sets the initial enabled state of the footer button and the space warning for the
        // current selection.
        refreshState();
    }

    private void startRestoring(boolean start) {
        transferSettings.setTransferActive(true);
        // The battery and connectivity listeners live only for the restore phase and are removed
        // in showTransferCompleted.
        BatteryLevelMonitor.getInstance(this).addListener(batteryListener);
        connectivityChecker = new ConnectionStateListener(this);
        ConnectionMonitor.getInstance(getApplicationContext()).addListener(connectivityChecker);
        notificationHandler.showNotification(
                NotificationHandler.NotificationType.TYPE_IOS_RESTORING, false);
        listAdapter.setTransferState(TransferListAdapter.TransferState.TRANSFER_IN_PROGRESS);
        // Progress is reset only for a new restore; reconnecting to a running restore passes false
        // and keeps the progress already shown.
        if (start) {
            listAdapter.resetProgress();
        }
        listAdapter.clear();
        // During a restore, only the selected items are listed.
        listAdapter.addAll(itemManager.getSelectedItems());
        spaceSizeView.setVisibility(View.GONE);
        notEnoughSpaceView.setVisibility(View.GONE);
        titleView.setText(R.string.transfer_title_restoring);
        subtitleView.setText(getString(R.string.sender_receiver_transfer_be_patient_text) + '\n'
                + getString(R.string.sender_receiver_transfer_notified_text));
        contentListContainer.setVisibility(View.VISIBLE);
        // The footer button turns into cancel, which leads to the same confirm dialog as Back.
        contentListContainer.addFooterButtonVisible(android.R.string.cancel,
                new TransferBackClickListener(this), false);
        contentListContainer.setFooterButtonEnabled(true);
    }

    /**
     * Opens the completed screen for the result; the screen closes when it returns.
     */
    final void showTransferCompleted(boolean cancelled) {
        // Avoids opening a second completed screen when the activity is already closing, for
        // example after cancelTransfer has called finish.
        if (isFinishing()) {
            return;
        }
        TransferLogger.debug("cancelled = " + cancelled);
        BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
        removeConnectivityChecker();
        // A cancelled restore gives 0x22 (34), and a completed one gives 0x21 (33).
        AppPreferences.setLatestReceiverTransferStatus(this, 0x20 | (cancelled ? 2 : 1));
        transferSettings.setTransferActive(false);
        listAdapter.setTransferState(TransferListAdapter.TransferState.TRANSFER_COMPLETED);
        notificationHandler.showNotification(
                NotificationHandler.NotificationType.TYPE_IOS_COMPLETED, false);
        // The per-type results are taken from the adapter before the session is reset.
        IddReporter.setIosContentTypesResult(listAdapter);
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_TRANSFER_RESULT);
        IddReporter.resetSession(false);

        Intent intent = new Intent(this, TransferCompletedActivity.class);
        intent.putExtra("IS_IN_BACKGROUND", inBackground);
        intent.putExtra("TRANSFER_WAS_CANCELLED", cancelled);
        intent.putExtra("EXTRA_IS_BATTERY_LOW", stoppedForLowBattery);
        // Request code 2 brings control back to onActivityResult, which resets state and closes
        // this screen.
        startActivityForResult(intent, 2);
    }

    private void removeConnectivityChecker() {
        // The null check lets both showTransferCompleted and onDestroy call this without removing
        // the listener twice.
        if (connectivityChecker != null) {
            ConnectionMonitor.getInstance(getApplicationContext())
                    .removeListeners(connectivityChecker);
            connectivityChecker = null;
        }
    }

    private void unbind() {
        if (bound) {
            // Cleared before unbindService, so a nested or repeated call skips the block.
            bound = false;
            if (restoreHandler != null) {
                restoreHandler.removeListener(this);
                restoreHandler.removeProgressCallback(listAdapter);
                restoreHandler.removeProgressCallback(progressLogger);
            }
            unbindService(this);
            // Cleared here because a normal unbind does not trigger onServiceDisconnected.
            restoreHandler = null;
        }
    }

    @Override
    protected int getStepNumber() {
        return 4;
    }
}
