package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.receiver.ContentReceiverController;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.ui.custom.ContentCategoryItemList;
import com.velnenor.xperiatransfermobile.ui.custom.ContentItemListener;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectionErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.VersionConflictDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

import java.util.List;
import java.util.Observer;

/**
 * The receiver screen shown while waiting for the sender. Once the sender's content list has
 * arrived it is shown to choose from, and the footer button starts the transfer.
 */
public class ReceiverWaitingTransferActivity extends TransitionActivity implements
        WifiDirectManager.StateListener, ContentController.ContentRestoreListener,
        ContentController.TransferEventListener, ContentItemListener {

    /**
     * The application's receiver controller; it outlives this activity.
     */
    ContentReceiverController receiverController;

    WifiCommunicator connection;

    /**
     * The list of the sender's content, to choose from.
     */
    ContentCategoryItemList contentSelection;

    /**
     * Set by ContentUpdateObserver once the sender's content list has arrived.
     */
    boolean contentReady;

    /**
     * True from CONNECTED on, so a cancel also drops the link.
     */
    boolean connected;

    /**
     * Cleared by stopWaiting, which removes the listeners added in onCreate once.
     */
    private boolean waiting;

    /**
     * Set on the first resume, so the transfer service is prepared only once.
     */
    private boolean transferRequested;

    private NotificationHandler notificationHandler;

    private final Observer visibilityObserver = new ContentListVisibilityObserver(this);

    private final Observer contentObserver = new ContentUpdateObserver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver_waiting_transfer);
        notificationHandler = NotificationHandler.getInstance(getApplicationContext());

        contentSelection = (ContentCategoryItemList) findViewById(R.id.content_list);
        contentSelection.setSelectionMode(false);
        contentSelection.setListeners(this, null, null, null, null);
        FooterButton footer = (FooterButton) findViewById(R.id.footer_button);
        footer.setSender(false);
        setContentVisibility(View.GONE);
        setProgressVisibility(View.VISIBLE);
        setHeaderTitle(R.string.transfer_title_preparing);

        TransferApplication app = (TransferApplication) getApplication();
        receiverController = app.getReceiverManager();
        connection = app.getCommunicationManager();
        waiting = true;
        receiverController.addStateListener(this);
        receiverController.addCommunicationListener(this);
        // Observable notifies the observer added last first, so the list is updated before the
        // visibility check runs.
        receiverController.addContentObserver(visibilityObserver,
                ContentObservers.ContentEvent.CONTENT_INFO);
        receiverController.addContentObserver(contentObserver,
                ContentObservers.ContentEvent.CONTENT_INFO);
        connection.addStateCallback(this);
        app.acquireWifiLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The transfer service is prepared once; TRANSFER_SERVICE_READY then greets the sender.
        if (!transferRequested) {
            transferRequested = true;
            receiverController.pause();
        }
    }

    @Override
    protected void onDestroy() {
        stopWaiting();
        ((TransferApplication) getApplication()).releaseWifiLock();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showDialogFragment(new ConfirmDialog().buildConfirmDialog(this,
                R.string.xt_cancel_connection_title, R.string.xt_cancel_connection_text,
                new WaitingDialogBackListener(this), new WaitingDismissListener(this)));
    }

    /**
     * Footer button: stores the chosen content and opens the transfer screen, through the
     * default-SMS request when messages are chosen.
     */
    public void onStartTransfer(View view) {
        List<ContentItem> selected = contentSelection.getSelectedItems();
        ContentObservers store = ((TransferApplication) getApplication()).getContentStore();
        store.addItems(ContentObservers.ContentEvent.TRANSFER, selected);
        for (ContentItem item : selected) {
            if (!item.isSelectedForTransfer()) {
                store.removeItem(ContentObservers.ContentEvent.TRANSFER, item);
            }
        }
        // The restore progress starts from the estimate for the chosen content.
        TransferProgressTracker.getInstance().estimateTransferTimes(getApplicationContext(),
                AppPreferences.getTransferType(this), selected, false);
        stopWaiting();
        Intent intent = new Intent(this, ReceiverTransferActivity.class);
        if (ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplication())) {
            Intent smsIntent = new Intent(this, RequestDefaultSmsAppActivity.class);
            smsIntent.putExtra("transferActivityIntent", intent);
            startActivity(smsIntent);
        } else {
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onStateChanged(TransferStatus status, Object additionalInfo) {
        switch (status) {
            case CONNECTED:
                connected = true;
                updateState(status);
                break;
            case TRANSFER_SERVICE_READY:
                connected = true;
                receiverController.resume();
                updateState(status);
                break;
            case TRANSFER_FAILED:
            case CONNECTION_FAILED:
                if (additionalInfo instanceof TransferError) {
                    handleTransferError((TransferError) additionalInfo);
                }
                break;
            case TRANSFER_CANCELLED:
                updateState(status);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCommunicationEvent(CommunicationEvent event) {
        if (event == CommunicationEvent.DISPLAY_APP_VERSION_NOT_MATCH_DIALOG) {
            showVersionConflictDialog();
        }
    }

    /**
     * Any Wi-Fi Direct state change while waiting means the sender is gone.
     */
    @Override
    public void onStateChanged(NetworkInfo.State wifiDirectState) {
        if (waiting && wifiDirectState == NetworkInfo.State.DISCONNECTED) {
            onSessionInactive();
        }
    }

    /**
     * Removes the listeners added in onCreate; later calls do nothing.
     */
    final void stopWaiting() {
        if (!waiting) {
            return;
        }
        waiting = false;
        receiverController.removeStateListener(this);
        receiverController.removeCommunicationListener(this);
        receiverController.removeContentObserver(visibilityObserver,
                ContentObservers.ContentEvent.CONTENT_INFO);
        receiverController.removeContentObserver(contentObserver,
                ContentObservers.ContentEvent.CONTENT_INFO);
        connection.removeStateCallback(this);
    }

    /**
     * Cleans temporary files and releases the application's transfer services.
     */
    final void cleanUp() {
        TempDirCleaner.getInstance().cleanup(getApplicationContext());
        ((TransferApplication) getApplication()).releaseServices();
    }

    /**
     * Updates the notification for the status; failed and cancelled states close the screen.
     */
    final void updateState(TransferStatus status) {
        switch (status) {
            case CONNECTED:
            case TRANSFER_SERVICE_READY:
                notificationHandler.showNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_PREPARING, false);
                break;
            case TRANSFER_FAILED:
            case TRANSFER_CANCELLED:
            case CONNECTION_FAILED:
                notificationHandler.cancelNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
                finish();
                break;
            default:
                break;
        }
    }

    final void updateContentView(List<ContentItem> items) {
        contentSelection.populate(items);
        onItemSelected(null);
    }

    /**
     * The footer starts a transfer only while some content is chosen.
     */
    @Override
    public void onItemSelected(ContentItem item) {
        findViewById(R.id.footer_button).setEnabled(!contentSelection.getSelectedItems().isEmpty());
    }

    final void setProgressVisibility(int visibility) {
        findViewById(R.id.waiting_progress).setVisibility(visibility);
    }

    final void setContentVisibility(int visibility) {
        findViewById(R.id.content_container).setVisibility(visibility);
    }

    final void setHeaderTitle(int titleRes) {
        ((TitleAndHelpIcon) findViewById(R.id.title_and_subtitle)).setTitle(titleRes);
    }

    /**
     * The list is shown: the notification now says the content is ready to choose from.
     */
    final void onContentShown() {
        notificationHandler.showNotification(
                NotificationHandler.NotificationType.TYPE_DIRECT_READY_FOR_TRANSFER, false);
    }

    /**
     * The sender is gone before the transfer began.
     */
    final void onSessionInactive() {
        showDialogFragment(new ConnectionErrorDialog().buildConnectionErrorDialog(this,
                new WaitingDialogCloseListener(this)));
    }

    private void handleTransferError(TransferError error) {
        switch (error.getErrorType()) {
            case CONNECTION_INTERRUPTED:
                showDialogFragment(new ConnectionErrorDialog().buildConnectionErrorDialog(this,
                        new WaitingCancelListener(this)));
                break;
            case INVALID_PROTOCOL_VERSION:
                showVersionConflictDialog();
                break;
            default:
                break;
        }
    }

    private void showVersionConflictDialog() {
        showDialogFragment(new VersionConflictDialog().buildVersionConflictDialog(this,
                new WaitingDialogFinishListener(this), new WaitingDialogExitListener(this)));
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.receiver_main_color);
    }

    @Override
    protected int getStepNumber() {
        return 4;
    }
}
