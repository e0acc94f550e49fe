/*
 * Holds the sender on a waiting screen from the Wi-Fi Direct connection until the transfer begins.
 * onCreate registers this activity with the application's sender session (state, communication
 * events and GREET content) and with the Wi-Fi communicator, and takes the Wi-Fi lock; onDestroy
 * undoes each of these. The first resume pauses the session, and the TRANSFER_SERVICE_READY state
 * resumes it; EXTRACTION_DONE starts extraction work on a new thread, and TRANSFER_STARTED hands
 * over to SenderTransferActivity. Errors and Wi-Fi Direct changes end in a connection or version
 * dialog, and once updateDialogShown is set it silences later interruption handling.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.content.sender.SenderTransferController;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ContentTypeMismatchDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.CustomButtonDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.DontChangeSettingsDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.VersionConflictDialog;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

import java.util.Observer;

/**
 * The sender screen shown while waiting for the transfer to start.
 */

public class SenderExtractionActivity extends TransitionActivity implements
        WifiDirectManager.StateListener, ContentController.ContentRestoreListener,
        ContentController.TransferEventListener {

    /**
     * SenderController instance managed by the activity
     */
    SenderTransferController senderSession;

    /**
     * Communicator instance managed by the activity
     */
    WifiCommunicator connection;

    /**
     * Set on the first resume that has no pending permission request, so pauseTransfer runs only
     * once per activity instance even though onResume runs on every return to the screen.
     */
    private boolean transferRequested;

    /**
     * Becomes true only in showVersionConflictDialog and is never reset; after that, connection
     * interruptions and Wi-Fi Direct changes no longer show the interrupted dialog or unhook the
     * session.
     */
    private boolean updateDialogShown = false;

    /**
     * Registered for GREET content events in onCreate and removed in onDestroy by the same
     * instance, so this field must keep that one object.
     */
    private Observer greetObserver = new TransferStartObserver(this);

    private NotificationHandler notificationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sender_waiting_transfer);

        notificationHandler = NotificationHandler.getInstance(getApplicationContext());

        senderSession = ((TransferApplication) getApplication()).getSenderManager();
        senderSession.addStateListener(this);
        senderSession.addCommunicationListener(this);
        senderSession.addContentObserver(greetObserver, ContentObservers.ContentEvent.GREET);

        connection = ((TransferApplication) getApplication()).getCommunicationManager();
        connection.addStateCallback(this);

        ((TransferApplication) getApplication()).acquireWifiLock();

        requestContactsPermissions();
        // The settings warning appears on every creation; its only button dismisses the dialog.
        showDialogFragment(new DontChangeSettingsDialog().configure(this,
                new ExitTransferListener(this)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Don't start a new transfer while a permission request is pending
        if (!transferRequested && !isPermissionRequestPending()) {
            transferRequested = true;
            // Paired with the resumeTransfer call in onStateChanged when TRANSFER_SERVICE_READY
            // arrives.
            senderSession.pauseTransfer();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the screen here; it shows a confirm dialog whose two listeners
        // handle the choice.
        showDialogFragment(// cancel connection confirmation dialog
                new ConfirmDialog().buildConfirmDialog(this,
                        R.string.xt_cancel_connection_title,
                        R.string.xt_cancel_connection_text,
                        new ExtractionCancelListener(this),
                        new DialogDismissListener(this)));
    }

    /**
     * TransferEventListener interface callback, used to handle transfer events.
     */
    @Override
    public void onStateChanged(TransferStatus status, Object additionalInfo) {
        // The notification is updated before the switch, so every status, including those the
        // switch ignores, reaches updateNotification.
        updateNotification(status);

        switch (status) {
            case CONNECTED:
                break;
            case TRANSFER_SERVICE_READY:
                senderSession.resumeTransfer();
                break;
            case EXTRACTION_IN_PROGRESS:
                break;
            case EXTRACTION_DONE: {
                // ExtractionStartRunnable runs on a new thread, off the thread delivering this
                // callback, while TitleReadyRunnable is posted to the UI thread.
                Thread contactsThread = new Thread(new ExtractionStartRunnable(this));
                contactsThread.start();

                runOnUiThread(new TitleReadyRunnable(this));
                break;
            }

            case TRANSFER_IN_PROGRESS:
                break;
            case TRANSFER_STARTED: {
                // Hands over to SenderTransferActivity; finishing leads to onDestroy, which
                // unregisters every listener and releases the Wi-Fi lock.
                startActivity(new Intent(this, SenderTransferActivity.class));
                finish();
                break;
            }
            case TRANSFER_FAILED: {
                // A failure without a TransferError payload changes nothing beyond the
                // notification update.
                if (additionalInfo != null && additionalInfo instanceof TransferError) {
                    handleTransferError((TransferError) additionalInfo);
                }
                break;
            }
            case TRANSFER_CANCELLED: {
                // A cancellation releases the session and closes the screen only when it carries a
                // TransferError; otherwise the screen stays.
                if (additionalInfo != null && additionalInfo instanceof TransferError) {
                    releaseSession();
                    finish();
                }
                break;
            }
            case CONNECTION_FAILED:
                break;
            case GOODBYE_COMPLETED:
                break;
            default:
                break;
        }
    }

    /**
     * Connection setup states show the preparing notification, TRANSFER_IN_PROGRESS shows the
     * ready-for-transfer one, and failure or ending states cancel the direct-transfer
     * notification. releaseSession reuses the TRANSFER_FAILED branch for that cancel.
     */
    public void updateNotification(TransferStatus status) {
        switch (status) {
            case CONNECTED:
            case TRANSFER_SERVICE_READY:
                notificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_DIRECT_PREPARING, true);
                break;
            case TRANSFER_FAILED:
            case TRANSFER_CANCELLED:
            case CONNECTION_FAILED:
            case GOODBYE_COMPLETED:
                notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
                break;
            case TRANSFER_IN_PROGRESS:
                notificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_DIRECT_READY_FOR_TRANSFER, true);
                break;
            default:
                break;
        }
    }


    /**
     * ContentRestoreListener interface callback, used to handle communication events.
     */
    @Override
    public void onCommunicationEvent(CommunicationEvent communicationEvent) {
        switch (communicationEvent) {
            case DISPLAY_APP_VERSION_NOT_MATCH_DIALOG:
                showVersionMismatchDialog();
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
        return 4;
    }

    /**
     * Only interruption and protocol version errors act; other error types are ignored.
     */
    private void handleTransferError(TransferError error) {
        switch (error.getErrorType()) {
            case CONNECTION_INTERRUPTED:
                // Once the version conflict dialog has been shown, an interruption adds no second
                // dialog on top of it.
                if (!updateDialogShown) {
                    showConnectionInterruptedDialog();
                }
                break;
            case INVALID_PROTOCOL_VERSION:
                // showVersionConflictDialog sets updateDialogShown before the session is released,
                // so a following Wi-Fi Direct drop is not treated as an interruption.
                showVersionConflictDialog();
                releaseSession();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog notifying the user that the connection was interrupted.
     */
    private void showConnectionInterruptedDialog() {
        // Shown under the tag socketConnectionFailed; its button runs ExtractionFinishListener.
        showDialog(new CustomButtonDialog().configure(this,
                        R.string.xt_connection_error_alert_title,
                        R.string.xt_connection_error_alert_body,
                        new ExtractionFinishListener(this)),
                "socketConnectionFailed", true);
    }

    /**
     * Re-enables session communication when a session exists, releases the application's services,
     * and cancels the transfer notification through the TRANSFER_FAILED branch of
     * updateNotification.
     */
    final void releaseSession() {
        if (null != senderSession) {
            senderSession.setCommunicationEnabled(true);
        }
        ((TransferApplication) getApplication()).releaseServices();
        updateNotification(TransferStatus.TRANSFER_FAILED);
    }

    @Override
    protected void onDestroy() {
        // Removes the same listeners, observer and callback added in onCreate, and releases the
        // Wi-Fi lock acquired there, before the superclass runs.
        senderSession.removeStateListener(this);
        senderSession.removeCommunicationListener(this);
        senderSession.removeContentObserver(greetObserver, ContentObservers.ContentEvent.GREET);

        connection.removeStateCallback(this);

        ((TransferApplication) getApplication()).releaseWifiLock();

        super.onDestroy();
    }

    @Override
    public void onStateChanged(NetworkInfo.State wifiDirectState) {
        // The temp directory is cleaned on every Wi-Fi Direct state change, even after the version
        // dialog has been shown.
        TempDirCleaner.getInstance().cleanup(getApplicationContext());
        if (!updateDialogShown) {
            // Detaching first means that session state and communication events caused by the
            // cancelled extraction no longer reach this screen.
            senderSession.removeStateListener(this);
            senderSession.removeCommunicationListener(this);
            senderSession.cancelExtraction();

            // Only DISCONNECTED shows the interrupted dialog; other states just unhook the session
            // and cancel the extraction.
            if (wifiDirectState == NetworkInfo.State.DISCONNECTED) {
                showConnectionInterruptedDialog();
            }
        }
    }

    private void showVersionConflictDialog() {
        updateDialogShown = true;
        showDialog(new VersionConflictDialog().buildVersionConflictDialog(this,
                        new ExtractionFinishWithNullListener(this),
                        new ExtractionExitListener(this)),
                "update_dialog", true);
    }

    /**
     * Reached only through the DISPLAY_APP_VERSION_NOT_MATCH_DIALOG communication event; unlike
     * the version conflict dialog, it neither sets updateDialogShown nor releases the session.
     */
    private void showVersionMismatchDialog() {
        showDialogFragment(new ContentTypeMismatchDialog().buildContentTypeMismatchDialog(this,
                DeviceManager.updateOnThisDevice(this), true));
    }

}
