/*
 * Runs an SD card backup or restore screen and passes its callbacks on to the progress view, to
 * notifications and to the next screen. The isSender extra picks SdCardBackupConnection or
 * SdCardRestoreConnection as transferController, with this activity as its listener, and
 * onServiceBound starts the transfer. Item, progress and state callbacks update progressView and
 * notifications, and currentState decides which notification each callback may touch. cancel opens
 * SdCardTransferCompletedActivity, while the back key and the cancel button only show a confirm
 * dialog.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.content.receiver.sdcard.SdCardRestoreConnection;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardServiceConnection;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferListener;
import com.velnenor.xperiatransfermobile.content.sender.sdcard.SdCardBackupConnection;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.custom.progress.SdCardContentProgressView;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardTransferCompletedActivity;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

/**
 * Activity displaying progress on sd card receiver and sender side.
 */
public class SdCardTransferInProgressActivity extends TransitionActivity
        implements SdCardTransferListener
{
    /**
     * Backup connection on the sender side and restore connection on the receiver side; it also
     * receives every state through forwardState.
     */
    SdCardServiceConnection transferController;

    SdCardContentProgressView progressView;

    /**
     * Overwritten in onCreate from the intent, where a missing extra means the receiver side.
     */
    boolean isSender = true;

    /**
     * Last progress from showProgress; it is null until the first call and is then reused by the
     * restoring notification.
     */
    TransferProgress2 transferProgress;

    /**
     * Set by onItemFailed and not reset here; it is sent to the completed screen as
     * hasSomethingWentWrong.
     */
    boolean somethingWentWrong;

    /**
     * Starts null, so the first reported state always counts as a change.
     */
    private TransferStatus currentState;

    NotificationHandler notificationHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before bindViews, which looks up views from it.
        setContentView(R.layout.activity_sd_card_transfer_in_progress);
        notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        isSender = getIntent().getBooleanExtra("isSender", false);
        bindViews();

        transferController = isSender ? new SdCardBackupConnection(getApplicationContext(), this) :
                new SdCardRestoreConnection(getApplicationContext(), this);
        // Only the receiver side prepares the transfer-started event.
        if (!isSender) {
            IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_TRANSFER_STARTED_ON_RECEIVER);
        }
        hideHomeAsUp();
        // super.onCreate runs after the layout, the views and the controller are ready.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleTextColor()
    {
        return getResources().getColor(isSender ? R.color.sender_main_color : R.color.receiver_main_color);
    }

    @Override
    public void onImportCanceled()
    {

    }

    @Override
    protected void onDestroy()
    {
        // Stops the progress view's timer before the activity is torn down.
        progressView.stopTimer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The back key never leaves directly; it asks for confirmation, like the cancel button.
        showCancelDialog();
    }

    public void onCancelTransfer(View view)
    {
        showCancelDialog();
    }

    private void bindViews()
    {
        ((FooterButton)findViewById(R.id.footerButton)).setSender(isSender);
        ((TextView)findViewById(R.id.transition_title)).setText(
                isSender ? R.string.transfer_title_preparing : R.string.restore_in_progress_screen_title);
        progressView = (SdCardContentProgressView)findViewById(R.id.content_transfer_container);
        // The progress view shows uploading on the sender side and not on the receiver side.
        progressView.setUploading(isSender);
    }

    @Override
    public void onItemStarted(final ContentItem item)
    {
        progressView.setPendingContent(item);
    }

    @Override
    public void showProgress(final TransferProgress2 progress)
    {
        transferProgress = progress;
        progressView.updateProgressInfo(progress);
        // During extraction and restoring, setNotificationForState drives the notification, so
        // plain progress updates touch it only in other states. Example: in TRANSFER_IN_PROGRESS
        // each progress call refreshes TYPE_SD_CARD_TRANSFER.
        if (currentState != TransferStatus.EXTRACTION_IN_PROGRESS
                && currentState != TransferStatus.RESTORING_IN_PROGRESS) {
            updateTransferNotification(progress);
        }
    }

    @Override
    public void cancel()
    {
        // Reports a failed backup with the progress view's total bytes, but only when analytics is
        // available.
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackBackupResult(false, progressView.getProgressInfo().getTotalBytes());
        }
        // TRANSFER_DONE falls to the default branch, which cancels the transfer notification
        // before the completed screen opens and the service is started.
        setNotificationForState(TransferStatus.TRANSFER_DONE);
        openCompletedScreen();
        transferController.startService(getApplicationContext());
    }

    @Override
    public void onItemDone(ContentItem item)
    {
        progressView.onContentReady(item);
    }

    @Override
    public void onItemFailed(ContentItem item)
    {
        // Only records the failure for the completed screen.
        somethingWentWrong = true;
    }

    @Override
    public void onTransferStateChanged(final TransferStatus state, Object data)
    {
        TransferLogger.debug("onStateChanged " + state);
        // Notification and title change only on a new state; the view update and the forwarding
        // below run on every call, repeats included.
        if (currentState != state) {
            setNotificationForState(state);
            showStateOnUi(state);
            // Assigned after setNotificationForState and showStateOnUi, which use the passed
            // state; showProgress and onRestoreProgressChanged read it later.
            currentState = state;
        }
        progressView.updateStatus(state, data);
        if (transferController != null) {
            transferController.forwardState(state, data);
        }
    }

    @Override
    public void onServiceBound()
    {
        // Starts the controller's transfer when onServiceBound fires.
        transferController.startTransfer();
    }

    @Override
    public void onAllItemsTransferred()
    {
        // Registers this activity with the tracker, cast to ImportListener, then changes the
        // screen title on the UI thread.
        TransferProgressTracker.getInstance().setProgressListener((ImportListener) this);
        runOnUiThread(new RestoreTitleRunnable(this));
    }

    @Override
    public void onFinished()
    {
        transferController.resetService(getApplicationContext(), true);
    }

    @Override
    public void onImportDone(ContentItem content)
    {
        TransferLogger.debug("onImportDone content: " + content.getContentType());
    }

    @Override
    public void onImportFailed(ContentItem content)
    {
        TransferLogger.debug("onImportFailed content: " + content.getContentType());
    }

    @Override
    public void onRestoreProgressChanged()
    {
        // Restore progress is shown only in RESTORING_IN_PROGRESS, and runOnUiThread moves the
        // view work onto the UI thread.
        if (currentState == TransferStatus.RESTORING_IN_PROGRESS) {
            runOnUiThread(new RestoreProgressRunnable(this));
        }
    }

    private void showStateOnUi(TransferStatus state)
    {
        // The title change runs on the UI thread through SdCardTransitionTitleRunnable.
        runOnUiThread(new SdCardTransitionTitleRunnable(this, state));
    }

    public void setNotificationForState(TransferStatus state)
    {
        // TRANSFER_IN_PROGRESS passes no progress. RESTORING passes the last transferProgress,
        // which is null until showProgress has run. Any other state cancels only
        // TYPE_SD_CARD_TRANSFER.
        switch (state) {
            // Extraction shows a text notification and links the progress view to it.
            case EXTRACTION_IN_PROGRESS:
                showNotificationMessage(
                        getResources().getString(
                                R.string.xt_cloud_upload_in_progress_screen_extracting_content_first_message),
                        NotificationHandler.NotificationType.TYPE_SD_CARD_EXTRACTING_APPS);
                break;
            case TRANSFER_IN_PROGRESS:
                notificationHandler
                        .updateProgressNotification(isSender, null,
                                NotificationHandler.NotificationType.TYPE_SD_CARD_TRANSFER, false, true);
                break;
            case RESTORING_IN_PROGRESS:
                notificationHandler
                        .updateProgressNotification(false, transferProgress,
                                NotificationHandler.NotificationType.TYPE_SD_CARD_RESTORING, false,
                                true);
                break;
            default:
                notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_TRANSFER);
                break;
        }
    }

    private void showNotificationMessage(final String message, NotificationHandler.NotificationType notificationType)
    {
        notificationHandler.updateNotificationText(notificationType, isSender, message);
        // The view's listener is replaced on each call and is tied to the given notification type.
        progressView.setListener(new SdCardProgressClickListener(this, notificationType));
    }

    private void updateTransferNotification(TransferProgress2 progress)
    {
        // No notification updates are made once the activity is finishing.
        if (!isFinishing()) {
            notificationHandler.updateProgressNotification(isSender, progress,
                    NotificationHandler.NotificationType.TYPE_SD_CARD_TRANSFER, false, false);
        }
    }

    private void showCancelDialog()
    {
        // Yes goes to SdCardCancelListener and no goes to SdCardDismissListener.
        showDialogFragment(new ConfirmDialog().buildConfirmDialogWithButtons(this, -1, R.string.cancel_transfer_text,
                new SdCardCancelListener(this), R.string.yes_button, new SdCardDismissListener(this), R.string.no_button
        ));
    }

    final void openCompletedScreen()
    {
        // finish() below makes isFinishing true, so a second call starts no second completed
        // screen.
        if (!isFinishing()) {
            Intent intent = new Intent(this, SdCardTransferCompletedActivity.class);
            intent.putExtra("isSender", isSender);
            intent.putExtra("hasSomethingWentWrong", somethingWentWrong);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected int getStepNumber()
    {
        return 3;
    }

}
