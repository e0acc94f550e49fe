/*
 * Runs the receiver side of a Wi-Fi transfer. In onCreate it registers with the application's
 * receiver controller, the Wi-Fi communicator, the progress tracker and the battery monitor, and
 * onDestroy removes each of these registrations. Controller states arrive in onStateChanged, which
 * stores the status and updates the notification, then redraws the progress view and title on the
 * UI thread and reacts to completion, failure and cancellation. Completion, cancellation and
 * stopTransfer all end in openResult, which sends the inverse of transferDone to the result screen
 * as its cancelled flag.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.receiver.ContentReceiverController;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.custom.progress.DirectContentProgressView;
import com.velnenor.xperiatransfermobile.ui.dialog.BatteryLowDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectionErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NotEnoughSpaceDialog;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

/**
 * Receiver screen of a Wi-Fi transfer: receives the chosen content and imports it with progress,
 * until the result screen.
 */
public class ReceiverTransferActivity extends TransitionActivity implements
        WifiDirectManager.StateListener, ContentController.ContentRestoreListener, ImportListener {

    /**
     * Taken from the application in onCreate. This screen only adds and removes its own listeners
     * on it.
     */
    ContentReceiverController transferController;

    WifiCommunicator transferSession;

    NotificationHandler notificationHandler;

    DirectContentProgressView progressView;

    /**
     * Taken from the progress view on the first restore progress update.
     */
    TransferProgress2 progressInfo;

    /**
     * Written only by setTransferStatus. onCreate reads it right after addStateListener to decide
     * whether to start the import.
     */
    TransferStatus currentState;

    boolean batteryLowNotified;

    boolean batteryTooLow;

    /**
     * Set on IMPORT_COMPLETE; the result screen then reports a finished transfer.
     */
    private boolean transferDone;

    /**
     * Added to BatteryLevelMonitor in onCreate. It is removed on IMPORT_COMPLETE and removed again
     * in onDestroy.
     */
    private final NetworkCallbacks batteryListener = new BatteryListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver_transfer_in_progress);
        hideHomeAsUp();
        notificationHandler = NotificationHandler.getInstance(getApplicationContext());

        progressView = (DirectContentProgressView) findViewById(R.id.content_transfer_container);
        // Marks the progress view as the receiving side, not the uploading one.
        progressView.setUploading(false);
        progressView.setListener(new ProgressMessageListener(this,
                NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER));
        FooterButton cancelButton = (FooterButton) findViewById(R.id.footer_button);
        cancelButton.setSender(false);
        cancelButton.setOnClickListener(new BackClickListener(this));

        TransferApplication app = (TransferApplication) getApplication();
        transferController = app.getReceiverManager();
        transferSession = app.getCommunicationManager();
        // Adding the listener replays the controller's current state into currentState.
        transferController.addStateListener(this);
        transferSession.addStateCallback(this);
        TransferProgressTracker.getInstance().setProgressListener(this);
        BatteryLevelMonitor.getInstance(this).addListener(batteryListener);
        // The Wi-Fi lock is held for the whole life of this screen and released in onDestroy.
        app.acquireWifiLock();

        // Only content that has arrived but was not asked for yet is requested, so a start from
        // the notification does not ask twice.
        if (currentState == TransferStatus.EXTRACTION_DONE) {
            // The import starts here only when the controller's replayed state is EXTRACTION_DONE.
            // The analytics "started" event is sent through a ReceiverTransferTask, and only when
            // analytics are available.
            transferController.startImport();
            if (TransferAnalytics.isAvailable()) {
                new ReceiverTransferTask(this).execute(new TransferAnalytics.TrackingEvent(
                        TransferAnalytics.getInstance().getTransferTypeName(), "transfer",
                        "started"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate, so the shared controller, communicator and
        // tracker stop calling into this finished activity.
        transferController.removeStateListener(this);
        transferSession.removeStateCallback(this);
        TransferProgressTracker.getInstance().clearProgressListener();
        BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
        ((TransferApplication) getApplication()).releaseWifiLock();
        // Stops the progress view's timer before the activity goes away.
        progressView.stopTimer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Once the import is complete, Back goes straight to the result screen. Before that, a
        // confirmation dialog asks whether to cancel.
        if (transferDone) {
            openResult();
        } else {
            showDialogFragment(new ConfirmDialog().buildConfirmDialogWithButtons(this, -1,
                    R.string.cancel_transfer_text, new CancelTransferClickListener(this),
                    R.string.yes_button, new DialogCancelListener(this), R.string.no_button));
        }
    }

    @Override
    public void onStateChanged(final TransferStatus status, final Object additionalInfo) {
        // The status and notification are updated at once on the calling thread, while view work
        // is posted through runOnUiThread.
        setTransferStatus(status);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.onTransferEvent(status, additionalInfo);
                updateTitle(status);
            }
        });
        switch (status) {
            case IMPORT_COMPLETE:
                // Must be set before openResult, so the result screen gets TRANSFER_WAS_CANCELLED
                // as false. Battery updates stop here as well.
                transferDone = true;
                BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
                openResult();
                break;
            case TRANSFER_FAILED:
            case CONNECTION_FAILED:
                // Only a TransferError payload is acted on. Any other payload leaves the screen as
                // it is.
                if (additionalInfo instanceof TransferError) {
                    handleTransferError((TransferError) additionalInfo);
                }
                break;
            case RESTORING_CANCELLED:
                onTransferCancelled();
                break;
            default:
                break;
        }
    }

    /**
     * A lost Wi-Fi Direct link before the import is complete ends the transfer.
     */
    @Override
    public void onStateChanged(NetworkInfo.State wifiDirectState) {
        // After IMPORT_COMPLETE a dropped link is ignored. Before it, the connection error dialog
        // is shown.
        if (!transferDone && wifiDirectState == NetworkInfo.State.DISCONNECTED) {
            showDialogFragment(new ConnectionErrorDialog().buildConnectionErrorDialog(this,
                    new ConfirmDialogListener(this)));
        }
    }

    @Override
    public void onRestoreProgressChanged() {
        // RestoreProgressUpdater does the view update on the UI thread, whichever thread reports
        // the progress.
        runOnUiThread(new RestoreProgressUpdater(this));
    }

    @Override
    public void onImportDone(ContentItem item) {
    }

    @Override
    public void onImportFailed(ContentItem item) {
    }

    @Override
    public void onImportCanceled() {
    }

    /**
     * Stores the status and updates the notification for it.
     */
    final void setTransferStatus(TransferStatus status) {
        currentState = status;
        switch (status) {
            case TRANSFER_IN_PROGRESS:
                notificationHandler.showNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER, false);
                break;
            case RESTORING_IN_PROGRESS:
                notificationHandler.showNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_RESTORING, false);
                break;
            case IMPORT_COMPLETE:
            case TRANSFER_FAILED:
            case CONNECTION_FAILED:
            case TRANSFER_CANCELLED:
            case RESTORING_CANCELLED:
                // Each ending state, whether complete, failed, connection lost or cancelled,
                // cancels the TYPE_DIRECT_TRANSFER notification.
                notificationHandler.cancelNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
                break;
            default:
                break;
        }
    }

    final void resetProgress() {
        // With progressInfo cleared, the next restore update takes it from the view again.
        progressInfo = null;
        progressView.updateTransferProgress(0, 0);
    }

    /**
     * Cancels the imports and leaves for the result screen.
     */
    final void stopTransfer() {
        // Stops the controller first, then the tracker's restore, then leaves. While transferDone
        // is false, the result screen shows the cancelled title.
        transferController.stopTransfer();
        TransferProgressTracker.getInstance().cancelRestore();
        openResult();
    }

    final void onTransferCancelled() {
        openResult();
    }

    final void handleBatteryTooLow() {
        showDialogFragment(new BatteryLowDialog().configure(this));
    }

    private void handleTransferError(TransferError error) {
        // Only these two error types get a dialog. NOT_ENOUGH_SPACE closes through
        // FinishDialogListener, and CONNECTION_INTERRUPTED reuses the dropped-link dialog.
        switch (error.getErrorType()) {
            case NOT_ENOUGH_SPACE:
                showDialogFragment(new NotEnoughSpaceDialog().configure(this,
                        new FinishDialogListener(this)));
                break;
            case CONNECTION_INTERRUPTED:
                showDialogFragment(new ConnectionErrorDialog().buildConnectionErrorDialog(this,
                        new ConfirmDialogListener(this)));
                break;
            default:
                break;
        }
    }

    private void updateTitle(TransferStatus status) {
        // Only the transfer and restore phases change the title. Other states keep the current
        // text.
        TextView title = (TextView) findViewById(R.id.transition_title);
        switch (status) {
            case TRANSFER_IN_PROGRESS:
                title.setText(R.string.transfer_in_progress_screen_title);
                break;
            case RESTORING_IN_PROGRESS:
                title.setText(R.string.restore_in_progress_screen_title);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the result screen once; it lists the received content.
     */
    private void openResult() {
        // After finish() isFinishing is true, so a later path reaching here, such as Back after
        // IMPORT_COMPLETE, starts no second result screen.
        if (!isFinishing()) {
            Intent intent = new Intent(this, ReceiverResultActivity.class);
            // Example: IMPORT_COMPLETE sets transferDone to true, so the extra is false and
            // ReceiverResultActivity stores status 33. A cancel leaves transferDone false, so the
            // extra is true and the status stored is 34.
            intent.putExtra("TRANSFER_WAS_CANCELLED", !transferDone);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected int getTitleTextColor() {
        // Uses the receiver color for the title, as the waiting screen does.
        return getResources().getColor(R.color.receiver_main_color);
    }

    @Override
    protected int getStepNumber() {
        // Step 5 of the flow, the same step number ReceiverResultActivity reports.
        return 5;
    }
}
