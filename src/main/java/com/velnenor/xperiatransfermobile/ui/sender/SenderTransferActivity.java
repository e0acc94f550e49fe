/*
 * Shows the sender's direct transfer progress and leads to a finished or cancelled screen. State
 * events from the application's sender session drive notifications, progress titles and error
 * dialogs, while the Wi-Fi communicator reports Wi-Fi Direct changes; a battery monitor listener
 * stays until TRANSFER_DONE or destroy. Dialogs raised while the activity is paused are parked in
 * a field and shown on the next resume. GOODBYE_COMPLETED tears down, restoring the earlier Wi-Fi
 * state and releasing the temp directory, session communication and Wi-Fi lock, then stores a
 * result code and opens the result screen.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.content.sender.SenderTransferController;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.TransferCancelledActivity;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectionErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.DialogBase;
import com.velnenor.xperiatransfermobile.ui.dialog.NotEnoughSpaceDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Activity for displaying the Sender transfer progress.
 */
public class SenderTransferActivity extends TransitionActivity implements
        WifiDirectManager.StateListener, ContentController.ContentRestoreListener {

    SenderTransferController senderSession;

    /**
     * The last status passed to the notification and progress title; a repeated status skips those
     * updates but still runs the switch in onStateChanged.
     */
    private TransferStatus lastState;

    private WifiCommunicator connection;

    /**
     * Listener registered with the battery level monitor.
     */
    private NetworkCallbacks batteryListener = new BatteryNotificationCallback(this);

    /**
     * Holds a dialog created while paused until onResume shows and clears it. Only one is kept, so
     * a second dialog created while paused replaces the first.
     */
    private DialogBase dialog;

    /**
     * True between onPause and onResume; the dialog methods check it to decide whether to show now
     * or park.
     */
    private boolean paused;

    /**
     * Set on TRANSFER_DONE and never cleared; it picks the result screen, the Back behaviour, and
     * whether a Wi-Fi Direct change tears down or reports an interruption.
     */
    private boolean transferDone = false;

    NotificationHandler notificationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sender_transfer_in_progress);

        notificationHandler = NotificationHandler.getInstance(getApplicationContext());

        senderSession = ((TransferApplication) getApplication()).getSenderManager();

        connection = ((TransferApplication) getApplication()).getCommunicationManager();
        // Wi-Fi Direct changes reach onStateChanged(NetworkInfo.State) until tearDown,
        // handleTransferError or onDestroy removes this callback.
        connection.addStateCallback(this);

        ((TransferApplication) getApplication()).acquireWifiLock();

        // The same listener instance is removed on TRANSFER_DONE and again in onDestroy.
        BatteryLevelMonitor.getInstance(this).addListener(batteryListener);

        // A small transfer can end before this screen is up, and adding the listener replays only
        // the latest state. So it is added last, once the screen is set up, and a TRANSFER_DONE
        // that a later state replaced is replayed first.
        if (senderSession.isTransferDone()) {
            onStateChanged(TransferStatus.TRANSFER_DONE, null);
        }
        senderSession.addStateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // A dialog parked while paused is shown now under the tag state_dialog and then dropped,
        // so it appears only once.
        if (null != dialog) {
            dialog.show(getFragmentManager(), "state_dialog");
            dialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        onFinish(null);

        senderSession.removeStateListener(this);
        connection.removeStateCallback(this);
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);

        BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);

        // stopTransfer runs only after this activity has left the session's listeners and the
        // communicator's callbacks, so the screen is no longer registered when the session stops.
        senderSession.stopTransfer();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Stores the transfer result, opens the matching result screen and releases the connection.
     */
    final void showResultScreen() {
        // Worked values: done gives 1 | 0x20 = 33 and not done gives 2 | 0x20 = 34, stored before
        // the matching screen starts.
        int status = transferDone
                ? 1
                : 2;
        status |= 0x20;
        AppPreferences.setLatestSenderTransferStatus(this, status);
        Intent intent;
        if (transferDone) {
            intent = new Intent(this, FinishActivity.class);
        } else {
            intent = new Intent(this, TransferCancelledActivity.class);
        }

        startActivity(intent);
        connection.release();
    }

    @Override
    public void onBackPressed() {
        // After TRANSFER_DONE, Back finishes directly; before that, a yes/no dialog appears where
        // yes runs TransferCancelConfirmListener and no runs DismissClickListener.
        if (transferDone) {
            onFinish(null);
        } else {
            // Kept in the inherited currentDialog field and shown under the tag dialog.
            currentDialog = new ConfirmDialog().buildConfirmDialogWithButtons(this, -1,
                    R.string.cancel_transfer_text, new TransferCancelConfirmListener(this),
                    R.string.yes_button, new DismissClickListener(this), R.string.no_button);
            currentDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Listener registered with the SenderController to receive events and updates
     */
    @Override
    public void onStateChanged(TransferStatus status, Object additionalInfo) {
        // preventing possible duplicates
        if (status != lastState) {
            // Example: TRANSFER_IN_PROGRESS arriving twice updates the notification and title
            // once, but TRANSFER_FAILED arriving twice with a TransferError calls
            // handleTransferError twice, since the switch below sits outside this check.
            lastState = status;
            updateNotification(status);
            updateProgressScreen(status);
        }

        switch (status) {
            case TRANSFER_DONE:
                // Battery notifications stop once the transfer is done, and a later Wi-Fi Direct
                // change now tears down instead of reporting an interruption.
                transferDone = true;
                BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
                break;
            case TRANSFER_FAILED:
            case CONNECTION_FAILED:
                // Failures without a TransferError payload only update the notification.
                if (null != additionalInfo && additionalInfo instanceof TransferError) {
                    TransferError error = (TransferError) additionalInfo;
                    handleTransferError(error);
                }

                break;
            case GOODBYE_COMPLETED:
                // tearDown runs first, so Wi-Fi is restored and resources are released before the
                // result code is stored and the connection released.
                tearDown();

                showResultScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Title updates are posted to the main looper, so this works from whichever thread delivers
     * the state event.
     */
    void updateProgressScreen(TransferStatus status) {
        switch (status) {
            case EXTRACTION_STARTED:
            case EXTRACTION_IN_PROGRESS:
                new Handler(Looper.getMainLooper()).post(new PreparingTitleRunnable(this));
                break;
            case TRANSFER_IN_PROGRESS:
                new Handler(Looper.getMainLooper()).post(new TransferProgressTitleRunnable(this));
                break;
            default:
                break;
        }
    }

    /**
     * Every ending state, TRANSFER_DONE included, cancels the direct-transfer notification;
     * extraction states set the extracting-apps notification text, and TRANSFER_IN_PROGRESS shows
     * the transfer notification.
     */
    void updateNotification(TransferStatus status) {
        switch (status) {
            case TRANSFER_DONE:
            case TRANSFER_FAILED:
            case CONNECTION_FAILED:
            case GOODBYE_COMPLETED:
            case TRANSFER_CANCELLED:
                notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
                break;
            case EXTRACTION_STARTED:
            case EXTRACTION_IN_PROGRESS:
                String text = getResources().getString(R.string.xt_cloud_upload_in_progress_screen_extracting_content_first_message);
                notificationHandler.updateNotificationText(NotificationHandler.NotificationType.TYPE_DIRECT_EXTRACTING_APPS, true, text);
                break;
            case TRANSFER_IN_PROGRESS:
                notificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.sender_main_color);
    }

    @Override
    protected int getStepNumber() {
        return 5;
    }

    /**
     * Stores 34, the same value showResultScreen stores when the transfer is not done. Unlike
     * showResultScreen, it does not release the connection.
     */
    final void cancelTransfer() {
        connection.startTransfer(true);
        AppPreferences.setLatestSenderTransferStatus(this, 34);
        Intent intent = new Intent(this, TransferCancelledActivity.class);

        startActivity(intent);
        // TRANSFER_FAILED is passed only to reach updateNotification's cancel branch; lastState
        // and the progress title are left unchanged.
        updateNotification(TransferStatus.TRANSFER_FAILED);
    }

    private void handleTransferError(TransferError error) {
        // The connection is released for every error type, including those the switch ignores.
        connection.release();

        switch (error.getErrorType()) {
            case NOT_ENOUGH_SPACE: {
                // Leaving the session's listeners stops further state events, so the
                // not-enough-space dialog is the last session event this screen reacts to.
                senderSession.removeStateListener(this);
                showNotEnoughSpaceDialog();
                break;
            }
            case CONNECTION_INTERRUPTED: {
                // Removing the Wi-Fi Direct callback keeps onStateChanged(NetworkInfo.State) from
                // showing the same dialog again.
                connection.removeStateCallback(this);
                showConnectionInterruptedDialog();
                break;
            }
            default:
                break;
        }
    }

    private void showNotEnoughSpaceDialog() {
        // While paused, the dialog waits in the dialog field for onResume; otherwise it is shown
        // now and the field is cleared.
        dialog = new NotEnoughSpaceDialog().configure(this, new FinishClickListener(this));
        if (!paused) {
            dialog.show(getFragmentManager(), "not_enough_space");
            dialog = null;
        }
    }

    private void showConnectionInterruptedDialog() {
        dialog = new ConnectionErrorDialog().buildConnectionErrorDialog(this,
                new TransferFailedConfirmListener(this));
        // Same park-or-show rule as the not-enough-space dialog, under the tag
        // connection_interrupted.
        if (!paused) {
            dialog.show(getFragmentManager(), "connection_interrupted");
            dialog = null;
        }
    }

    @Override
    public void onStateChanged(NetworkInfo.State wifiDirectState) {
        // Removing the state listener first means no further session events arrive after a Wi-Fi
        // Direct change.
        senderSession.removeStateListener(this);

        // After TRANSFER_DONE a change only tears down; before it, the interrupted dialog is
        // shown.
        if (transferDone) {
            tearDown();
        } else {
            senderSession.removeStateListener(this);

            showConnectionInterruptedDialog();
        }
    }

    /**
     * Shared by GOODBYE_COMPLETED and by a Wi-Fi Direct change after the transfer is done.
     */
    final void tearDown() {
        TransferLogger.debug();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Sets Wi-Fi enabled or disabled to match the state that WifiDirectManager recorded as the
        // previous one.
        wifiManager.setWifiEnabled(WifiDirectManager.getPreviousWifiState());

        connection.removeStateCallback(this);
        releaseResources();
    }

    /**
     * Clears the temp directory, re-enables session communication and releases the Wi-Fi lock
     * taken in onCreate.
     */
    private void releaseResources() {
        TempDirCleaner.getInstance().cleanup(getApplicationContext());
        senderSession.setCommunicationEnabled(true);
        ((TransferApplication) getApplication()).releaseWifiLock();
    }

}
