/*
 * Runs the screen shown while cloud content is uploaded (sender) or downloaded and restored
 * (receiver). onCreate reads the role from the intent, creates the matching CloudServiceConnection
 * and registers with the connection and battery monitors. The connection then reports back through
 * callbacks such as onUiStateChanged, showProgress and onItemStarted. onUiStateChanged is the
 * central switch: it records the state, updates notifications, toggles the pause, resume and stop
 * buttons and forwards the state to the connection. The flags paused, transferring, userPaused,
 * stopped and notified are shared by these callbacks and decide whether pausing, resuming or a
 * network change has any effect. Ending goes through cancel or stopTransfer, which clear cloud
 * settings and then open the result screen, start a token request, or delete uploaded content from
 * the cloud.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthException;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.cloud.CloudServiceConnection;
import com.velnenor.xperiatransfermobile.content.cloud.CloudSettingsReset;
import com.velnenor.xperiatransfermobile.content.cloud.deletion.CloudContentDeleter;
import com.velnenor.xperiatransfermobile.content.receiver.cloud.DownloadServiceLauncher;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.content.sender.cloud.CloudUploadConnection;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadListener;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.custom.progress.CloudContentProgressView;
import com.velnenor.xperiatransfermobile.ui.dialog.CloudStopDownloadDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.CloudStopUploadDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoInternetDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoWifiDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NotEnoughSpaceDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.UploadFailedDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.CloudTransferResultActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ContentCallback;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.IOException;
import java.util.ArrayList;

public class CloudTransferInProgressActivity extends TransitionActivity
        implements ConnectivityListener, UploadListener, ContentCallback {
    /**
     * When true, resuming by the user unregisters batteryListener, and the running and paused
     * notification states also show the battery pause notification.
     */
    boolean batteryListening;
    /**
     * Set only by stopTransfer and passed to the result screen as TRANSFER_WAS_CANCELLED, so a
     * normal finish reports false.
     */
    private boolean cancelled;
    /**
     * Read from the intent with default 0 and used only by the receiver's stop dialog.
     */
    private int daysLeft;
    private Handler handler;
    /**
     * True only after onUiStateChanged reaches UPLOADING or DOWNLOADING. EXTRACTING, RESTORING and
     * a receiver Wi-Fi networks item clear it. onPauseTransfer and onConnectionChanged do nothing
     * while it is false.
     */
    private boolean transferring;
    FooterButton pauseButton;
    private FooterButton resumeButton, stopButton;
    CloudContentProgressView progressView;
    private NetworkState networkState;
    /**
     * The default true is always replaced in onCreate, where a missing extra gives false, that is,
     * the receiver.
     */
    boolean isSender = true;

    /**
     * Whether the transfer is paused and waiting to be resumed
     */
    private boolean paused = false;
    /**
     * Whether the transfer has reached the stopped state
     */
    private boolean stopped = false;
    /**
     * Whether the first progress update has been handled
     */
    private boolean notified = false;
    /**
     * Whether or not the user paused the transfer
     */
    boolean userPaused = false;
    /**
     * Whether a resume of the transfer has been requested
     */
    private boolean transferResumed = false;
    /**
     * Whether or not transfer is timed
     */
    private boolean timing=false;
    /**
     * List of transfer start times
     */
    private ArrayList<Long> startTimes=new ArrayList<>();
    /**
     * List of transfer pause times
     */
    private ArrayList<Long> pauseTimes=new ArrayList<>();

    /**
     * A CloudUploadConnection on the sender and a DownloadServiceLauncher on the receiver, chosen
     * once in onCreate.
     */
    CloudServiceConnection transfer;
    NotificationHandler notificationHandler;
    /**
     * Replaced by every showProgress call. It starts as an empty object so that notifications have
     * something to show before the first update.
     */
    TransferProgress2 transferProgress;
    /**
     * Changed only in onUiStateChanged, and only when the new state differs, so the same state
     * arriving twice does not repeat notifications or title changes.
     */
    TransferState state = TransferState.INITIAL;
    private NetworkCallbacks batteryListener = new BatteryStateListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        setContentView(R.layout.activity_cloud_transfer_in_progress);
        Intent intent = getIntent();
        // isSender must be set before bindViews and initTransferConnection, because both branch on
        // it.
        isSender = intent.getBooleanExtra("isSender", false);
        if (!isSender) {
            IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_TRANSFER_STARTED_ON_RECEIVER);
        }
        daysLeft = intent.getIntExtra(
                "daysLeft", 0);
        bindViews();
        handler = new Handler();
        networkState = new NetworkState();
        transfer = initTransferConnection();
        transferProgress = new TransferProgress2();
        // The INITIAL state is pushed into the progress object and the notification before any
        // callback from the connection can arrive.
        transferProgress.setReceiver(state);
        updateNotifications(state);
        // Both registrations are undone in onDestroy. ConnectionMonitor listeners are also cleared
        // on RESTORING, cancel and when the finish task completes.
        ConnectionMonitor.getInstance(getApplicationContext()).addListener(this);
        BatteryLevelMonitor.getInstance(this).addListener(batteryListener);
        hideHomeAsUp();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stop action from the notification is handled; any other action, or none, is
        // ignored.
        if (intent.getAction() != null) {
            final String action = intent.getAction();
            switch (action)
            {
                case "notificationStopAction":
                    showStopDialog();
                    break;
            }
        }
    }

    /**
     * Creates the cloud connection for the sender or the receiver
     *
     * @return the connection
     */
    private CloudServiceConnection initTransferConnection() {
        return isSender ? new CloudUploadConnection(getApplicationContext(), this)
                : new DownloadServiceLauncher(getApplicationContext(), this);
    }

    /**
     * Pause transfer pressed
     *
     * @param view the view that was clicked upon, or null when forced
     */
    public void onPauseTransfer(View view) {
        // Pauses are accepted only in a running upload or download state; during extracting or
        // restoring the call returns with no effect.
        if (!transferring) {
            return;
        }
        // Only a click on the pause button counts as a user pause. A null view (a forced pause)
        // leaves userPaused unchanged, so later connection changes can still act.
        if (view != null && view.getId() == R.id.button_pause) {
            userPaused=true;
        }
            // Analytics closes the current timing interval, if one is open, so the paused time is
            // not counted.
            if (TransferAnalytics.isAvailable()) {
                if (timing) {
                    pauseTiming();
                }
                String action = view == null ? "forced pause" : "user pause";
                TransferAnalytics.getInstance().trackEvent(TransferAnalytics.getInstance().getTransferTypeName(), "transfer", action);
            }
        // Cleared so that the next onResumeTransfer call is not ignored as a duplicate.
        transferResumed = false;
        transfer.handleState(TransferState.PAUSED);
        progressView.updateProgressInfo(transferProgress);
        // A flagged progress view has its flag cleared, its status shown again and its spinner
        // stopped.
        if (progressView.isFlagged()) {
            progressView.setFlag(false);
            progressView.setStatus(View.VISIBLE, progressView.getContentTitle());
            progressView.getProgressBar().setSpinning(false);
        }
    }

    /**
     * Resume transfer pressed
     *
     * @param view the view that was clicked upon, or null when forced
     */
    public void onResumeTransfer(View view) {
        // A second resume before the next pause is ignored, and so is any resume while the battery
        // is below the monitor's alert threshold.
        if (transferResumed || DeviceManager
                .isBatteryBelowLevel(this, BatteryLevelMonitor.alertThreshold)) {
            return;
        }
        transferResumed = true;
        if (TransferAnalytics.isAvailable()) {
            startTiming();
            String action = view == null ? "forced resume" : "user resume";
            TransferAnalytics.getInstance().trackEvent(TransferAnalytics.getInstance().getTransferTypeName(), "transfer", action);
        }
        // Only the resume button clears userPaused and registers this activity with
        // ConnectionMonitor again. A forced resume (null view) leaves both unchanged.
        if (view != null && view.getId() == R.id.button_resume) {
            userPaused = false;
            ConnectionMonitor.getInstance(getApplicationContext()).addListener(this);
            if (batteryListening) {
                BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
            }
        }
    }

    /**
     * Stop transfer pressed
     *
     * @param view the view that was clicked upon
     */
    public void onStopTransfer(View view) {
        showStopDialog();
    }

    @Override
    public void onItemStarted(ContentItem contentItem) {
        progressView.setPendingContent(contentItem);
        // On the receiver, a Wi-Fi networks item clears transferring. From then on, pause
        // requests and connection changes are ignored.
        if (!isSender && contentItem.getContentType().getTypeId()
                == XTConstants.CONTENT_ID_WIFI_NETWORKS) {
            transferring = false;
        }
    }

    @Override
    public void showProgress(TransferProgress2 progress) {
        boolean notifyImmediately = false;
        boolean showNotification = false;

        // True only for the first qualifying update. Example: on the sender, a first update whose
        // category has not finished extraction gives false and notified stays false; a later
        // update with extraction done gives true. On the receiver the very first update gives
        // true.
        boolean shouldEnableButtons =
                !notified && isSender && progress.getCategory().isExtractionDone() || !notified && !isSender;
        if (shouldEnableButtons) {
            runOnUiUpdate();
            notifyImmediately = true;
            showNotification = true;
            notified = true;
        }
        transferProgress = progress;
        progressView.updateProgressInfo(progress);
        // Progress notifications are skipped while extracting or restoring, because
        // updateNotifications shows its own notification for those states.
        if (state != TransferState.EXTRACTING && state != TransferState.RESTORING) {
            notifyProgress(progress, notifyImmediately, showNotification);
        }
    }

    /**
     * @param progress the progress info
     * @param notifyImmediately notify now
     * @param showNotification  show a notification
     */
    private void notifyProgress(TransferProgress2 progress, boolean notifyImmediately, boolean showNotification) {
        // Always uses the TYPE_XTCLOUD notification type, with the sender flag choosing upload or
        // download wording inside NotificationHandler.
        notificationHandler.updateProgressNotification(isSender, progress,
                NotificationHandler.NotificationType.TYPE_XTCLOUD, notifyImmediately, showNotification);
    }

    /**
     * Update buttons using the UI thread
     */
    private void runOnUiUpdate() {
        // Progress callbacks are not assumed to arrive on the UI thread, so the button update is
        // posted with runOnUiThread.
        runOnUiThread(new EnableButtonRunnable(this));
    }

    /**
     * Runs the final UI update on the UI thread
     */
    private void onUiReady() {
        runOnUiThread(new CloudButtonDisableRunnable(this));
    }

    /**
     * Completion path. The total time is recorded as complete and the upload or download counter
     * is incremented. The sender then requests a token before finishing, while the receiver drops
     * its restore progress listener and opens the result screen at once.
     */
    @Override
    public void cancel() {
        ConnectionMonitor.getInstance(getApplicationContext()).clearListeners();
        if (TransferAnalytics.isAvailable()) {
            stopTiming(true);
            AppPreferences.incrementTransferCounter(this, isSender ? "nbr_of_xtcloud_uploads" : "nbr_of_xtcloud_downloads");
        }
        if (isSender) {
            sendFinishedRequest();
        } else {
            TransferProgressTracker.getInstance().clearProgressListener();
            openResultActivity();
        }
        // After either branch, the connection's onConnected is called, cloud settings are cleared,
        // and the final button update is posted.
        transfer.onConnected(getApplicationContext());
        CloudSettingsReset.clearAll(this);
        onUiReady();
    }

    /**
     * Requests an access token for the account and continues in the callback
     */
    final void sendFinishedRequest() {
        // The request runs with the stored account name. What happens next is decided in
        // CloudTransferCallback.
        TokenManager.getInstance(this)
                .requestToken(AppPreferences.getAccountName(this), new CloudTransferCallback(this));
    }

    @Override
    public void onItemDone(ContentItem contentItem) {
        progressView.onContentReady(contentItem);
    }

    @Override
    public void onItemFailed(ContentItem contentItem) {
        // Timing is dropped without reporting. forceResume may then start a fresh interval.
        if (TransferAnalytics.isAvailable()) {
            // Both lists are cleared together so the start and pause entries stay paired by index.
            startTimes.clear();
            pauseTimes.clear();
            timing = false;
        }
        forceResume();
    }

    @Override
    public void onUploadSetupFailed() {
        // Upload setup failures matter only to the sender; on the receiver this callback does
        // nothing.
        if (isSender){
            showErrorDialog();
        }
    }

    @Override
    public void onNotEnoughSpace() {
        // setForeground is called with true and cloud settings are cleared before the dialog
        // shows. CloudAbortListener handles the dialog's outcome.
        transfer.setForeground(getApplicationContext(), true);
        CloudSettingsReset.clearAll(this);
        NotEnoughSpaceDialog notEnoughSpaceDialog = new NotEnoughSpaceDialog()
                .configure(this, new CloudAbortListener(this));
        notEnoughSpaceDialog.setTitleRes(R.string.xt_extract_alert_not_enough_space_title);
        notEnoughSpaceDialog.setTextRes(R.string.xt_extract_alert_not_enough_space_body);
        notEnoughSpaceDialog.setCancelable(true);
        showDialogFragment(notEnoughSpaceDialog);
    }

    /**
     * Triggers the state changing in the UI thread
     *
     * @param state the target state
     */
    private void postStateChange(TransferState state) {
        // Goes through handler, which was created on the UI thread in onCreate, so title changes
        // run there whatever thread reported the state.
        handler.post(new CloudTitleStateRunnable(this, state));
    }

    @Override
    public void onUiStateChanged(TransferState newState) {
        // Side effects of a state change run only on a real change, and state is assigned last.
        // The switch below and the forwarding to the connection still run even when the same state
        // arrives again.
        TransferState oldState = state;
        if (oldState != newState) {
            transferProgress.setReceiver(newState);
            updateNotifications(newState);
            postStateChange(newState);
            state = newState;
        }
        switch (newState) {
            case EXTRACTING:
                transferring = false;
                break;
            case UPLOADING:
            case DOWNLOADING:
                // Entering a running state from a non-running one re-applies the last stored
                // connection result. This can pause the transfer or open a dialog straight away
                // if, for example, the network was lost meanwhile.
                if (!transferring) {
                    networkState.applyNetworkResult();
                }

                transferring = true;
                pauseButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                // paused marks a pending pause. Reaching a running state clears it and any
                // open dialog.
                if (paused) {
                    // paused marks a pending pause; reaching a running state clears it and any
                    // open dialog.
                    resetTransfer();
                }
                break;
            case RESTORING:
                // Restoring is local work, so connectivity and battery changes no longer matter.
                // Pause is hidden and only stop is offered.
                ConnectionMonitor.getInstance(getApplicationContext()).clearListeners();
                BatteryLevelMonitor.getInstance(getApplicationContext()).clearListeners();
                transferring = false;
                pauseButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                break;
            case PAUSED:
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                // The resume button shown just before is handled by onResumeTransfer.
                pauseTransfer();
                break;
            case STOPPED:
                // Once set, stopped is never cleared here. It blocks retryIfConnected and
                // forceResume for the rest of this screen.
                stopped = true;
                break;
            default:
                break;
        }
        progressView.setState(newState);
        // Every state, including a repeated one, is forwarded to the connection after the view is
        // updated.
        if (transfer != null) {
            transfer.handleState(newState);
        }
    }


    @Override
    public void onServiceBound() {
        // When the activity was opened to resume an earlier transfer, it starts paused and waits
        // for the user. Otherwise the connection starts or continues right away.
        if (getIntent().getBooleanExtra("RESUME_TRANSFER", false)) {
            transfer.handleState(TransferState.PAUSED);
            paused = true;
        } else {
            transfer.resumeTransfer();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen. It shows the stop dialog, pauses a running transfer and
        // marks the pause as the user's, so connection changes are ignored until resume.
        showStopDialog();
        pauseIfRunning();
        userPaused = true;
    }

    @Override
    protected void onDestroy() {
        ConnectionMonitor.getInstance(getApplicationContext()).removeListeners(new ConnectivityListener[]{this});
        BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
        progressView.stopTimer();
        CloudSettingsReset.clearAll(this);
        super.onDestroy();
    }

    /**
     * Goes back, first asking to change the default SMS app when needed
     */
    final void handleBack() {
        // The request code must match the check in onActivityResult.
        if (!ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
            // When this app is not the default SMS app, back goes through at once. Otherwise the
            // reset request is started and back happens in onActivityResult.
            super.onBackPressed();
        } else {
            ConversationUtil.requestResetDefaultSmsApp(this,
                    ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back proceeds whatever the result code is. If the app is no longer the default SMS app,
        // its SMS receivers are disabled first.
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP) {
            if (!ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
                ((TransferApplication) getApplicationContext()).disableSmsReceivers();
            }
            super.onBackPressed();
        }
    }

    /**
     * Update notifications based on the new state
     *
     * @param newState the new state
     */
    private void updateNotifications(TransferState newState) {
        // Branches follow TransferState's declaration order, so reordering the enum changes which
        // notification each state gets. Any ordinal above 5 falls to the default, which cancels
        // both the cloud and battery notifications.
        switch (newState.ordinal()) {
            case 0:
                notificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_XTCLOUD_PREPARING, isSender);
                break;
            case 1:
                showNotification(getResources().getString(R.string.xt_cloud_upload_in_progress_screen_extracting_content_first_message),
                        NotificationHandler.NotificationType.TYPE_XTCLOUD_EXTRACTING_APPS);
                break;
            case 2:
            case 3:
            case 5:
                // notified is passed as notifyImmediately, so the notification is immediate only
                // after the first progress update has been handled.
                notifyProgress(transferProgress, notified, true);
                if (batteryListening) {
                    notificationHandler.showBatteryPausedNotification(isSender);
                }
                break;
            case 4:
                notificationHandler.updateProgressNotification(false, transferProgress,
                        NotificationHandler.NotificationType.TYPE_XTCLOUD_RESTORING, true, true);
                break;
            default:
                notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_XTCLOUD);
                notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
                break;
        }
    }

    /**
     * Shows a notification with the given text
     *
     * @param text the text to be shown
     * @param type the notification type
     */
    private void showNotification(String text, NotificationHandler.NotificationType type) {
        // The listener lets the progress view update this notification's text later with the same
        // type.
        notificationHandler.updateNotificationText(type, isSender, text);
        progressView.setListener(new NotificationTextListener(this, type));

    }

    /**
     * Stops the transfer
     */
    final void stopTransfer() {
        // cancelled is set first, so the result screen opened below reports a cancelled transfer.
        cancelled = true;
        if (TransferAnalytics.isAvailable()) {
            stopTiming(false);
        }
        // The connection gets STOPPED directly, without going through onUiStateChanged.
        transfer.handleState(TransferState.STOPPED);
        if (transfer != null) {
            transfer.setForeground(getApplicationContext(), true);
        }
        CloudSettingsReset.clearAll(this);
        // The sender, which always has a progress object, has its uploaded content deleted from
        // the cloud before leaving. The receiver marks the event as cancelled, cancels any restore
        // and opens the result screen.
        if (isSender && transferProgress != null) {
            showCloudFinishDialog();
        } else {
            IddReporter.setCancelledStatus();
            TransferProgressTracker.getInstance().cancelRestore();
            openResultActivity();
        }
        progressView.stopTimer();
    }

    /**
     * Each call appends a start time. Each pauseTiming call appends a pause time, and stopTiming
     * pairs the two lists by index.
     */
    private void startTiming(){
        timing = true;
        startTimes.add(System.currentTimeMillis());
    }

    private void stopTiming(boolean complete){
        // An open interval is closed first, so the last running stretch is counted.
        if (timing) {
            pauseTiming();
        }
        if (complete) {
            long total = 0;
            int loop = 0;
            // Sums the matched pairs. Example: starts at 1000 and 5000 with pauses at 3000 and
            // 6000 give (3000-1000)+(6000-5000) = 3000 ms. A start with no matching pause is
            // skipped.
            while (loop < startTimes.size() && loop < pauseTimes.size()) {
                total += pauseTimes.get(loop) - startTimes.get(loop);
                loop++;
            }
            TransferAnalytics.getInstance().trackTimer(total);
        }
        // The inverse of complete is reported together with the total bytes of the current
        // progress info, when any exists.
        if (progressView.getProgressInfo() != null) {
            TransferAnalytics.getInstance().trackBackupResult(
                    !complete, progressView.getProgressInfo().getTotalBytes());
        }
        startTimes.clear();
        pauseTimes.clear();
    }

    private void pauseTiming(){
        timing = false;
        pauseTimes.add(System.currentTimeMillis());
    }

    /**
     * Shows a dialog when only mobile data is available and Wi-Fi is required
     */
    private void showContinueDialog() {
        // Shown when only mobile data is available and the settings require Wi-Fi. The buttons
        // read continue and pause.
        CloudTransferCancelListener cancelListener = new CloudTransferCancelListener(this);
        CloudRetryListener okListener = new CloudRetryListener(this);
        showDialogFragment(new NoWifiDialog()
                .configure(this, cancelListener, okListener,
                        R.string.xt_continue_button, R.string.pause_button));
    }

    /**
     * Shows a dialog when the internet is unavailable
     */
    private void showRetryDialog() {
        // Shown when no internet is available. The buttons read retry and pause.
        CloudResumeListener restartListener = new CloudResumeListener(this);
        CloudRestartListener cancelListener = new CloudRestartListener(this);
        showDialogFragment(new NoInternetDialog()
                .configure(this, restartListener, cancelListener,
                        R.string.error_btn_retry, R.string.pause_button));
    }

    /**
     * Show dialog when error occurs during upload
     */
    private void showErrorDialog() {
        // The dialog shows retry and cancel, handled by CloudPauseListener and
        // CloudInterruptListener.
        CloudPauseListener positiveListener = new CloudPauseListener(this);
        CloudInterruptListener negativeListener = new CloudInterruptListener(this);
        showDialogFragment(new UploadFailedDialog().buildUploadFailedDialog(this,
                positiveListener, negativeListener, R.string.error_btn_retry, R.string.cancel_button));
    }

    @Override
    protected int getTitleTextColor() {
        // The title colour matches the role.
        return getResources().getColor(isSender ? R.color.sender_main_color : R.color.receiver_main_color);
    }

    /**
     * Transfer has been paused
     */
    void pauseTransfer() {
        // Called from the PAUSED branch of onUiStateChanged. setForeground gets false here, while
        // the finishing paths pass true.
        if (transfer != null) {
            transfer.setForeground(getApplicationContext(), false);
        }
        // The paused flag is read by pauseIfRunning, retryIfConnected and forceResume.
        paused = true;
        transferResumed = false;
    }

    /**
     * Tracks the latest connection result
     */
    private class NetworkState {
        /**
         * Starts as RESULT_NONE with both booleans true, so canStart is true before any connection
         * result arrives.
         */
        ConnectionResult result = ConnectionResult.RESULT_NONE;
        boolean mobileAllowed = true;
        boolean wifiAvailable = true;

        /**
         * @return whether or not wifi is available for usage
         */
        private boolean isWifiAvailable() {
            return wifiAvailable;
        }

        /**
         * @return whether or not transfer can be continued
         */
        private boolean canStart() {
            // Reduces to Wi-Fi available, or mobile allowed while the settings do not require
            // Wi-Fi.
            return isWifiAvailable() || !isWifiAvailable() && mobileAllowed && !AppPreferences.isWifiRequired(CloudTransferInProgressActivity.this);
        }

        private void applyNetworkResult() {
            // Both flags are reset first, so only the matching case below turns either back on.
            mobileAllowed = false;
            wifiAvailable = false;
            switch (result) {
                // Mobile data without a Wi-Fi requirement falls through into the Wi-Fi case.
                // Example: mobile with Wi-Fi required leaves mobileAllowed true and wifiAvailable
                // false, shows the continue dialog and pauses. Without that requirement, both
                // flags become true and a retry is tried.
                case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                    mobileAllowed = true;
                    if (AppPreferences.isWifiRequired(CloudTransferInProgressActivity.this)) {
                        showContinueDialog();
                        pauseIfRunning();
                        break;
                    }
                case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                    wifiAvailable = true;
                    retryIfConnected();
                    break;
                // Lost internet pauses first and then offers retry.
                case RESULT_INTERNET_UNAVAILABLE:
                    pauseIfRunning();
                    showRetryDialog();
                    break;
                // RESULT_NONE only pauses. forceResume relies on this.
                case RESULT_NONE:
                    pauseIfRunning();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts a retry when the transfer is paused and the network allows it
     */
    final void retryIfConnected() {
        // A retry is posted only for a pending pause that has not been stopped. Because Wi-Fi
        // available already makes canStart true, the Wi-Fi check alone decides here.
        if (paused && !stopped
                && networkState.isWifiAvailable() && networkState.canStart()) {
            handler.post(new CloudTitleUpdateRunnable(this));
        }
    }

    /**
     * Pauses the transfer unless it is already paused
     */
    final void pauseIfRunning() {
        // Prevents a second pause from being posted while one is already pending.
        if (!paused) {
            onPaused();
        }
    }

    /**
     * Clears the paused state and dismisses the dialog, if any
     */
    private void resetTransfer() {
        // Called when a running state arrives while paused is set. After clearing the flags, any
        // dialog from the pause, such as a network dialog, is dismissed.
        transfer.pauseTransfer();
        progressView.onContentReady(null);
        paused = false;
        transferResumed = false;
        if (isDialogShowing()) {
            dismissDialog(currentDialog, currentDialog.getTag());
        }
    }

    /**
     * Shows the dialog for stopping the transfer
     */
    private void showStopDialog() {
        // The stop and reset listeners are shared by both roles. Only the receiver's dialog shows
        // daysLeft.
        CloudStopListener positiveListener = new CloudStopListener(this);
        CloudResetListener negativeListener = new CloudResetListener(this);
        showDialogFragment(isSender
                ? new CloudStopUploadDialog().buildStopUploadDialog(this, positiveListener, negativeListener)
                : new CloudStopDownloadDialog().buildStopDownloadDialog(this, positiveListener, negativeListener, daysLeft));
    }

    /**
     * Shows a progress dialog while the cloud content is removed
     */
    private void showCloudFinishDialog() {
        // The progress dialog cannot be dismissed while deletion runs. The category's content type
        // name is passed, or null when progress has no category.
        showDialogFragment(new ProgressDialog().configureCancelable(this, false));
        CloudContentDeleter.getInstance().deleteFromCloud(this, new CloudUploadCancelCallback(this),
                transferProgress.getCategory() == null ? null : transferProgress.getCategory().getContentType().name());
    }

    /**
     * Each imported item is added to the shared content store as a TRANSFER event.
     */
    @Override
    public void onImportDone(ContentItem contentItem) {
        ((TransferApplication) getApplicationContext()).getContentStore().addItem(
                ContentObservers.ContentEvent.TRANSFER, contentItem);
    }

    @Override
    public void onItemProcessed(ContentItem contentItem) { }

    @Override
    public void onImportFailed(ContentItem contentItem) { }

    @Override
    public void onRestoreProgressChanged() {
        // Restore progress is reported off the UI thread, so the view update is posted with
        // runOnUiThread.
        runOnUiThread(new CloudRestoreProgressRunnable(this));
    }

    @Override
    protected int getStepNumber() {
        // Fixed step index for this screen in the transition layout.
        return 3;
    }

    @Override
    public void onImportCanceled() {}

    /**
     * Binds all views used for transfer
     */
    private void bindViews() {
        // Pause starts disabled. The first qualifying showProgress call posts
        // EnableButtonRunnable.
        pauseButton = (FooterButton) findViewById(R.id.button_pause);
        pauseButton.setEnabled(false);
        pauseButton.setSender(isSender);
        resumeButton = (FooterButton) findViewById(R.id.button_resume);
        resumeButton.setSender(isSender);
        stopButton = (FooterButton) findViewById(R.id.button_stop);
        stopButton.setSender(isSender);
        progressView = (CloudContentProgressView) findViewById(
                R.id.content_transfer_container);
        progressView.setUploading(isSender);
        ((TextView) findViewById(R.id.transition_title)).setText(
                isSender ? R.string.transfer_title_preparing :
                        R.string.xt_cloud_download_in_progress_screen_title);
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        // The result is stored even when ignored, so a later applyNetworkResult (on entering a
        // running state) uses the latest value.
        networkState.result = result;
        if (userPaused || !transferring) {
            return;
        }
        onConnectionResult(result);
        // Applied only when no dialog is open, so a second network dialog does not stack on the
        // first.
        if (!isDialogShowing()) {
            networkState.applyNetworkResult();
        }
    }

    @Override
    public void onPaused() {
        // Posted through handler so the pause runs on the UI thread.
        handler.post(new PauseTransferRunnable(this));
    }

    @Override
    public void onResumedByUser() {
        userPaused = false;
        if (batteryListening) {
            BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
        }
    }

    @Override
    public void onPausedByUser() {
        userPaused = true;
    }

    @Override
    public void onAllItemsTransferred() {
        // The receiver switches to restoring: this activity becomes the import listener, the title
        // changes, and the RESTORING branch of onUiStateChanged runs.
        TransferProgressTracker.getInstance().setProgressListener((ImportListener) this);
        TextView textView = (TextView) findViewById(R.id.transition_title);
        textView.setText(R.string.restore_in_progress_screen_title);
        onUiStateChanged((TransferState.RESTORING));
    }

    public void forceResume()
    {
        // Acts only after the first progress update has been handled, and only while the transfer
        // is not paused, not stopped and not paused by the user.
        if(notified)
            if(!paused)
                if(!stopped)
                    if(!userPaused)
                    {
                        // Feeding RESULT_NONE pauses a running transfer, unless a dialog is open.
                        // A new timing interval is then started and refreshState is called on the
                        // monitor.
                        onConnectionChanged(ConnectionResult.RESULT_NONE);
                        if (TransferAnalytics.isAvailable()) {
                            startTiming();
                            TransferAnalytics.getInstance().trackEvent(TransferAnalytics.getInstance().getTransferTypeName(),
                                "transfer", "forced resume");
                        }
                        ConnectionMonitor.getInstance(getApplicationContext()).refreshState();
                    }
    }

    @Override
    public void onFinished() {
        // Final cleanup: setForeground gets true, both cloud and battery notifications are
        // cancelled, and temporary files are cleaned.
        transfer.setForeground(getApplicationContext(), true);
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_XTCLOUD);
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
        TempDirCleaner.getInstance().cleanup(getApplicationContext());
    }

    /**
     * Checks in the background whether the uploaded content exists on the server, then always
     * opens the result screen on the UI thread.
     */
    class NotifyFinishedTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String contentKey;

        public NotifyFinishedTask(Context context, String contentKey) {
            this.context = context;
            this.contentKey = contentKey;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendFinished(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFinishedSent(result);
        }

        protected Boolean sendFinished(Void... args)
        {
            try {
                // An IO or auth failure is logged and turns into false instead of propagating.
                return CloudTransfer.contentExists(context, contentKey);
            } catch (IOException e) {
                TransferLogger.error("Failed to tell the server that we are finished", e);
            } catch (AuthException e) {
                TransferLogger.error("Invalid access token", e);
            }
            return false;
        }

        protected void onFinishedSent(Boolean result) {
            if (!result) {
                TransferLogger.debug("Failed to tell the server that we are finished");
            }

            // The outcome is only logged; listeners are cleared and the result screen opens even
            // on failure.
            ConnectionMonitor.getInstance(getApplicationContext()).clearListeners();
            openResultActivity();
        }
    }

    /**
     * Open a result screen class
     */
    private void openResultActivity() {
        // Guarded so a second call while finishing does not start the result screen twice.
        if (!isFinishing()) {
            // Notifications are switched to the finished state before leaving.
            updateNotifications(TransferState.FINISHED);
            Intent finishedIntent = new Intent(this, CloudTransferResultActivity.class);
            finishedIntent.putExtra("isSender", isSender);
            // The result screen gets the role and whether stopTransfer ran before this call.
            finishedIntent.putExtra("TRANSFER_WAS_CANCELLED", cancelled);
            startActivity(finishedIntent);
            finish();
        }
    }
}
