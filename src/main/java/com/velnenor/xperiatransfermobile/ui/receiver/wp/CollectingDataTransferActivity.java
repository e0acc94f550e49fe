/*
 * Drives the receiving side's preparation step after pairing. It first shows a preparing screen
 * whose faked progress bar runs a data-collection task, and once setupScreen swaps in the
 * extraction list it lets the user start receiving. It listens to both the transfer service and
 * the receiver manager: failed or aborted transfers become a connection error dialog or an
 * app-update check, and the updateRequired flag keeps connection errors from covering the update
 * dialog. Opening the transfer screen detaches this activity's receiver listeners and asks the
 * receiver manager to prepare the transfer. onResume initializes the receiver manager and starts
 * collection only on the first resume.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.wp;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.TransferServiceConnection;
import com.velnenor.xperiatransfermobile.communication.connection.session.SessionListener;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile.content.ConnectionState;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.StateListener;
import com.velnenor.xperiatransfermobile.content.TransferCategory;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.ui.custom.FakedProgressBar;
import com.velnenor.xperiatransfermobile.ui.custom.ItemActionListener;
import com.velnenor.xperiatransfermobile.ui.custom.ProgressTask;
import com.velnenor.xperiatransfermobile.ui.custom.SpaceSizeAndTime;
import com.velnenor.xperiatransfermobile.ui.custom.SpaceSizeListener;
import com.velnenor.xperiatransfermobile.ui.custom.SpaceWarning;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.InfoDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.QuestionDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.UpdateDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.DialogHost;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverTransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferRestrictionChecker;

import java.util.Observer;

public class CollectingDataTransferActivity extends TransitionActivity implements SessionListener,
        TransferListener, StateListener, SpaceSizeListener, DialogHost {

    /**
     * Shown in the extraction list. Its primary and secondary item listeners are set in onCreate,
     * and it is marked aborted when the transfer fails or is aborted.
     */
    private com.velnenor.xperiatransfermobile.ui.sender.ContentAdapter contentAdapter;

    /**
     * Null until setupScreen shows the extraction layout, which is why onContentChanged and
     * onDestroy test it before use.
     */
    private SpaceSizeAndTime spaceAndSize;

    FakedProgressBar progressBar;

    /**
     * Assigned only in the first onResume, so it stays null if the activity is closing before
     * then; onDestroy and releaseResources check for that.
     */
    private com.velnenor.xperiatransfermobile.content.receiver.ReceiverManager receiverManager;

    private TransferServiceConnection transferService;

    /**
     * When true at setupScreen, the transfer button state is refreshed and the space warning
     * checked right away.
     */
    boolean extractionPending;

    boolean cancelled = false;

    private boolean initialized;

    /**
     * Set when an app update is offered on this device; while true, interrupted or aborted
     * connections show no connection error, so the update dialog stays in view.
     */
    private boolean updateRequired = false;

    /**
     * 4 while the preparing screen is shown and 5 after setupScreen switches to the extraction
     * list; onResume uses 5 to refresh that list.
     */
    private int screenId;

    private final ItemActionListener primaryActionListener = new PrimaryActionListener(this);

    private final ItemActionListener secondaryActionListener = new SecondaryActionListener(this);

    /**
     * Registered for GREET content in the first onResume and removed again in openTransferScreen,
     * releaseResources and onDestroy.
     */
    private Observer greetObserver;

    public CollectingDataTransferActivity() {
        super();
        greetObserver = new GreetObserver(this);
    }

    /**
     * Starts the data collection task on the faked progress bar
     */
    public void startDataCollection() {
        // The task is attached to this activity and handed to the progress bar, which is started
        // and then made visible.
        ProgressTask task = new DataCollectionTask(this);
        task.attach(this);
        progressBar.setTask(task);
        progressBar.start();
        progressBar.show();
    }

    @Override
    public void setupScreen() {
        // Replaces the preparing layout with the extraction list; from here on getScreenId returns
        // 5.
        setContentView(R.layout.activity_receiver_extraction);
        screenId = 5;
        setupActionBar();
        findViewById(R.id.loading_animation).setVisibility(View.GONE);

        spaceAndSize = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        // This activity takes the space-size callbacks, so the transfer button can follow the
        // free-space state.
        spaceAndSize.setListener(this);

        setupList();

        if (extractionPending) {
            refreshExtractionList();
            if (!spaceAndSize.hasEnoughSpace()) {
                SpaceWarning.show(this);
            }
        }
    }

    @Override
    public void onContentChanged() {
        // spaceAndSize is null on the preparing screen, so content changes before setupScreen
        // leave the list alone.
        if (spaceAndSize != null) {
            refreshExtractionList();
        }
    }

    @Override
    public void onProgressChanged(int progress) {
    }

    @Override
    public void onStateChanged(ConnectionState state, Object arg) {
        ConnectionState connectionState = state;

        switch (connectionState) {
        case TRANSFER_SERVICE_READY:
            receiverManager.onServiceReady();
            break;
        case TRANSFER_FAILED:
            // Only a TransferError argument selects an error handler; the adapter is marked
            // aborted whatever the argument is.
            if (arg != null && arg instanceof TransferError) {
                handleTransferError((TransferError) arg);
            }
            contentAdapter.setAborted(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void onTransferAborted() {
        // Ignored while an update is required; otherwise both listener registrations end here, so
        // this screen gets no further transfer callbacks.
        if (!updateRequired) {
            cancelled = true;
            receiverManager.removeStateListener(this);
            transferService.removeListener(this);
            contentAdapter.setAborted(true);
            showConnectionError();
        }
    }

    @Override
    public void onBackPressed() {
        // Both Back and the cancel button ask for confirmation; CancelConfirmListener and
        // CancelDismissListener handle the two answers.
        showTaggedDialog(new QuestionDialog().create(this, R.string.xt_cancel_connection_title,
                R.string.xt_cancel_connection_text, new CancelConfirmListener(this),
                new CancelDismissListener(this)), "cancelCurrentOperation", false);
    }

    @Override
    public void showFragmentDialog(final DialogFragment dialog) {
        showTaggedDialog(dialog, "docomo_kddi_dialog", true);
    }

    @Override
    public void finishIfReady() {
        // Called through DialogHost; the transfer screen opens only if spaceAndSize still allows a
        // transfer.
        if (spaceAndSize.canTransfer()) {
            openTransferScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_transfer_initial);
        ((TextView) findViewById(R.id.subtitle))
                .setText(R.string.transfer_windows_subtitle_preparing);
        findViewById(R.id.textView_received_bytes).setVisibility(View.GONE);
        findViewById(R.id.button_cancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        screenId = 4;
        setupActionBar();
        progressBar = (FakedProgressBar) findViewById(R.id.progressBar);
        setupProgress();
        // The service listener added here is removed in onDestroy or when the transfer is aborted.
        transferService = ((TransferApplication) getApplication()).getTransferService();
        transferService.addListener(this);
        contentAdapter = new com.velnenor.xperiatransfermobile.ui.sender.ContentAdapter(this);
        contentAdapter.setPrimaryActionListener(primaryActionListener);
        contentAdapter.setSecondaryActionListener(secondaryActionListener);
        registerScreen(this, 13);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isClosing keeps an activity that is already going away from setting up the receiver
        // manager and starting collection.
        if (!initialized && !isClosing()) {
            initialized = true;
            receiverManager = ((TransferApplication) getApplication()).getReceiverManager();
            // initialize runs before the listeners are added and before the collection task
            // starts.
            receiverManager.initialize();
            receiverManager.addStateListener(this);
            receiverManager.addObserver(greetObserver,
                    TransferCategory.GREET);
            startDataCollection();
        }

        // Back on the extraction screen, the button, free-space figures and list are refreshed,
        // and the space warning is shown again if space is still short.
        if (screenId == 5) {
            ContentList list = (ContentList) findViewById(R.id.extraction_list);
            setupTransferButton(list);
            spaceAndSize.refresh();
            list.refresh();
            if (!spaceAndSize.hasEnoughSpace()) {
                SpaceWarning.show(this);
            }

        }
    }

    @Override
    protected void onDestroy() {
        if (receiverManager != null) {
            receiverManager.removeStateListener(this);
            receiverManager.removeObserver(greetObserver, TransferCategory.GREET);
        }
        if (spaceAndSize != null) {
            spaceAndSize.release();
        }

        // contentAdapter and transferService are always set in onCreate, so they are released
        // without a null check.
        contentAdapter.release();
        transferService.removeListener(this);

        super.onDestroy();
    }

    @Override
    protected int getScreenId() {
        return screenId;
    }

    private void setupList() {
        ContentList list = (ContentList) findViewById(R.id.extraction_list);
        list.getListView().setOverscrollHeader(
                getResources().getDrawable(R.drawable.ic_tick));
        setupTransferButton(list);
        list.refresh();
        list.getListView().setAdapter(contentAdapter);
    }

    private void setupTransferButton(ContentList list) {
        list.setButton(R.string.transfer_button, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startReceiving();
            }
        });
    }

    private void handleTransferError(TransferError error) {
        // An interrupted connection shows the connection error unless an update is pending, and a
        // protocol version mismatch starts the update check; other reasons show nothing here.
        switch (error.getReason()) {
        case CONNECTION_INTERRUPTED:
            if (!updateRequired) {
                showConnectionError();
            }
            break;
        case INVALID_PROTOCOL_VERSION:
            checkAppUpdate();
            break;
        default:
            break;
        }
    }

    private void showConnectionError() {
        // Confirming the error releases the receiver resources and closes this screen.
        showTaggedDialog(new ErrorDialog().create(this, R.string.xt_connection_error_alert_title,
                R.string.xt_connection_error_alert_body, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        releaseResources();
                        finish();
                    }
                }), "socketConnectionFailed", true);
    }

    private void checkAppUpdate() {
        // If an update can be installed here, updateRequired is set and the update dialog is
        // shown: cancelling it only finishes, while its button also releases resources. Otherwise
        // the update-unavailable message appears.
        if (DeviceManager.updateOnThisDevice(this)) {
            updateRequired = true;
            showTaggedDialog(new UpdateDialog().create(this, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    releaseResources();
                    finish();
                }
            }), "update_dialog", true);

        } else {
            showUpdateUnavailable();
        }
    }

    @Override
    protected void onAppUpdateRequired() {
        checkAppUpdate();
    }

    final void startReceiving() {
        // Nothing happens when spaceAndSize forbids the transfer. A false result from the
        // restriction checker opens the transfer screen at once; a true result ends this method,
        // and the checker is given this activity as its DialogHost.
        if (spaceAndSize.canTransfer()) {
            TransferRestrictionChecker checker = new TransferRestrictionChecker(this,
                    CollectingDataTransferActivity.this,
                    contentAdapter);
            if (!checker.check()) {
                openTransferScreen();
            }
        }
    }

    private void openTransferScreen() {
        // Listeners are detached first, so this screen receives no further state or GREET updates
        // once the transfer screen takes over; the activity itself is not finished here.
        receiverManager.removeStateListener(this);
        receiverManager.removeObserver(greetObserver, TransferCategory.GREET);
        receiverManager.prepareTransfer();

        Intent intent = new Intent(this, ReceiverTransferActivity.class);
        startActivity(intent);
    }

    final void releaseResources() {
        // Without an initialized receiver manager, only the application's transfer state is reset.
        if (receiverManager != null) {
            receiverManager.stop();
            receiverManager.removeObserver(greetObserver, TransferCategory.GREET);
            contentAdapter.release();
            receiverManager.setCancelled(true);
        }
        ((TransferApplication) getApplication()).resetTransfer();
    }

    private void refreshExtractionList() {
        ContentList list = (ContentList) findViewById(R.id.extraction_list);
        // The transfer button is enabled only while spaceAndSize reports that a transfer is
        // possible.
        list.setButtonEnabled(spaceAndSize.canTransfer());
    }

    private void showUnavailableContentDialog(Content content) {

        // Shows the content's own description under a fixed title.
        showDialog(new InfoDialog()
                .create(this, R.string.unavailable_content_info_dialog_title,
                        content.getDescription()));
    }

    final void showConfirmDialog() {
        showDialog(new ConfirmDialog().create(this, false, true));
    }

}
