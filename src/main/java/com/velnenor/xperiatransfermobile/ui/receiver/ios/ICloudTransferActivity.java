/*
 * Runs the iCloud receive screen through its stages. It binds to an ICloudConnectionService that
 * is already running, or sends the user to sign-in instead, and shows collection progress while
 * the backup manifest downloads. Once the manifest arrives it fills in each item's size and count,
 * lists the content for selection, and then runs and tracks the restore before handing off to the
 * completed screen. The service state read in onServiceConnected and onResume picks the stage to
 * show, and the callbacks onIteration and onProgress move the screen forward. listAdapter,
 * itemManager and connectionService are declared outside this class and shared with it; the
 * adapter must exist before any stage touches the list, which adapterInitialized guards. A restore
 * starts through onItemsLoaded, which checks the network, the disclaimers and the default SMS app
 * before startRestoring and startIcloudTransfer run.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfer.libxt.ContentInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupHelper;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIteration;
import com.velnenor.xperiatransfermobile.communication.transfer.service.ICloudConnectionService;
import com.velnenor.xperiatransfermobile.communication.transfer.service.TransferStep;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.receiver.storage.FileBatch;
import com.velnenor.xperiatransfermobile.ios.util.IosDisclaimers;
import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferState;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.ui.custom.ContentTypeListener;
import com.velnenor.xperiatransfermobile.ui.custom.FakedProgressBar;
import com.velnenor.xperiatransfermobile.ui.custom.ProgressListener;
import com.velnenor.xperiatransfermobile.ui.custom.SpaceSizeAndTime;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.IcloudConnectionErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.GooglePlayErrorDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.RequestDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.ICloudBaseActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.ICloudSignInActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.TransferTimeFormatter;
import com.velnenor.xperiatransfermobile.util.ContentTypeMapper;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ICloudTransferActivity extends ICloudBaseActivity {

    private ListView listView;

    private Button cancelButton;

    NotificationHandler notificationHandler;

    private TextView notEnoughSpaceView;

    private FakedProgressBar fakedProgressBar;

    /**
     * Receives updates from the service's progress tracker during a restore; it is attached in
     * startRestoring and detached in onDestroy.
     */
    private ProgressListener progressListener = new ICloudProgressListener(this);

    TextView percentageView;

    private TextView subtitleView;

    private TextView stepInfoView;

    private TextView titleView;

    private SpaceSizeAndTime spaceSizeView;

    TextView timeLeftView;

    private ContentList contentListContainer;

    private ProgressBar progressBar;

    private boolean inBackground;

    /**
     * Step number returned by getStepNumber: 3 while collecting and selecting, raised to 4 when
     * the restore starts.
     */
    int stepIndex = 3;

    /**
     * Start time used for the time-left text and for the analytics timer; finishTransfer sets it
     * back to 0 after reporting.
     */
    long transferStartTime = 0L;

    /**
     * Makes sure the analytics timer is reported at most once per transfer; finishTransfer clears
     * it right after reporting.
     */
    boolean timingStarted = false;

    boolean restoreRequested = false;

    /**
     * Set when the battery ran out during the restore; the completed screen says so.
     */
    boolean batteryLow;

    /**
     * Lets showTransferButton scroll the list to the bottom only the first time it is shown;
     * onResume clears it when the service is ready to restore.
     */
    private boolean contentListShown;

    /**
     * Set once the list adapter is built in onServiceConnected. Until then,
     * onAllPermissionsGranted reconnects to the service instead of starting the restore.
     */
    private boolean adapterInitialized;

    private ContentTypeListener adapterListener = new ICloudTransferCallback(this);

    /**
     * Registered with BatteryLevelMonitor only while a restore runs: startRestoring adds it, and
     * finishTransfer and onDestroy remove it.
     */
    private NetworkCallbacks batteryListener = new ICloudTransferStateListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        setContentView(R.layout.view_transfer_initial_icloud);
        initViews();
        // Binding happens here, but the connection callback, not onCreate, decides which stage is
        // shown.
        bindConnectionService(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.setTransferType(getApplicationContext(), XTConstants.TRANSFER_TYPE_ICLOUD);
        inBackground = false;
        // Without content permission, and with no dialog already up, the service is rebound so
        // that onServiceConnected runs again and asks for the permissions.
        if (!PermissionUtil.isContentPermissionGranted(this) && !isDialogShowing()) {
            unbindConnection();
            bindConnectionService(this);
        }
        // Returning while the list is waiting for a selection: clearing contentListShown makes
        // showTransferButton scroll to the bottom again.
        if (connectionService != null
                && connectionService.getServiceState() == TransferState.STATE_READY_TO_RESTORE) {
            contentListShown = false;
            showTransferButton();
        }
    }

    @Override
    public void onDestroy() {
        // The service's progress keeps no part of this screen once it is gone.
        if (connectionService != null && connectionBound) {
            connectionService.removeRestoreProgressListener(listAdapter);
            connectionService.getProgressTracker().removeListener(progressListener);
            connectionService.getProgressTracker().removeListener(fakedProgressBar);
        }
        super.onDestroy();
        BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
    }

    /**
     * Builds the one adapter used by every stage of this screen. It is called once, from
     * onServiceConnected, under the adapterInitialized guard.
     */
    private void setupListAdapter() {
        listAdapter = new TransferListAdapter(this);
        listAdapter.setContentInfoListener(adapterListener);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new ItemSelectionListener(this));
    }

    @Override
    protected void bindConnectionService(ICloudBaseActivity context) {
        // Only a service that is already running gets bound; if none is running, the user is sent
        // to sign-in instead.
        if (isConnectionServiceRunning()) {
            Intent serviceIntent = new Intent(context, ICloudConnectionService.class);
            // The service is started, and not just bound, only when content permission is held, so
            // it keeps running after the binding ends.
            if (PermissionUtil.isContentPermissionGranted(this)) {
                startService(serviceIntent);
            }
            // The activity passed in is also the ServiceConnection, so its onServiceConnected
            // receives the binder.
            bindService(serviceIntent, context, Context.BIND_NOT_FOREGROUND);
        } else {
            openSignIn();
        }
    }

    private boolean isConnectionServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares each running service's class name with ICloudConnectionService; the method
        // returns false when none matches, including when the list is empty.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ICloudConnectionService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remembered so that finishTransfer can tell the completed screen to move its task to the
        // back.
        inBackground = true;
    }

    @Override
    public void onIteration(CloudIteration iteration) {
        // Any other iteration result is ignored. A fetched manifest fills item sizes from the
        // media batches; a completed restore refreshes the list, pauses the faked bar and opens
        // the result screen with cancelled set to false.
        switch (iteration.getResult()) {
            case MANIFEST_FETCH_COMPLETED:
                applyBackupInfo(iteration.getMedia());
                break;
            case RESTORE_COMPLETED:
                TransferLogger.info("onRestoreCompleted");
                listAdapter.notifyDataSetChanged();
                fakedProgressBar.pause();
                finishTransfer(false);
                handleTransferState(TransferState.STATE_FINISHED);
                break;
        }
    }

    @Override
    public void onError(SiCSErrorState error) {
        TransferLogger.debug("error = [" + error + "]");
        super.onError(error);
    }

    @Override
    public void onProgress(double progress, TransferStep step) {
        // Maps the two collection steps onto one 0–100 bar: device selection fills the first 20
        // percent and the manifest download fills the other 80. Progress 0.5 gives 10 during
        // SELECT_DEVICE and 0.5*80+20 = 60 during DOWNLOAD_MANIFEST_FILES, where the min caps the
        // value at 100. Any other step returns without touching the bar.
        int percent = 0;
        switch (step) {
            case SELECT_DEVICE:
                percent = (int) (progress * 0.2 * 100);
                break;
            case DOWNLOAD_MANIFEST_FILES:
                percent = (int) Math.min((progress * 80) + 20, 100);
                break;
            default:
                return;
        }
        progressBar.setProgress(percent);
        percentageView.setText(getString(R.string.transfer_collecting_percentage, percent));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        // A service still in STATE_SPAWNED is not used: the binding is dropped and sign-in is
        // opened.
        if (connectionService.getServiceState() == TransferState.STATE_SPAWNED) {
            unbindConnection();
            openSignIn();
            return;
        }

        // Without content permission the flow stops here. Because the adapter is not yet set up,
        // onAllPermissionsGranted later rebinds and this method runs again.
        if (!PermissionUtil.isContentPermissionGranted(this)) {
            requestStoragePermissions();
            return;
        }

        if (!adapterInitialized) {
            adapterInitialized = true;
            setupListAdapter();
        }

        // Resumes whatever stage the service is in. While preparing, the backup of the device id
        // from the launching intent is selected. startRestoring(false) reattaches to a restore
        // already running without resetting progress, and a finished service goes straight to the
        // result screen.
        switch (connectionService.getServiceState()) {
            case STATE_PREPARING_TRANSFER:
                Intent intent = this.getIntent();
                if (intent != null && intent.hasExtra("EXTRA_DEVICE_ID")) {
                    connectionService.selectBackup(getIntent().getLongExtra(
                            "EXTRA_DEVICE_ID", 0L));
                } else {
                    TransferLogger.debug("intent was null or no device id in intent");
                }
                break;
            case STATE_READY_TO_RESTORE:
                showReadyToRestore();
                break;
            case STATE_RESTORING:
                startRestoring(false);
                break;
            case STATE_FINISHED:
                finishTransfer(false);
                break;
            default:
                break;
        }
    }

    private void openSignIn() {
        Intent intent = new Intent(this, ICloudSignInActivity.class);
        // If a sign-in screen is already in the task, CLEAR_TOP closes the activities above it,
        // this one included, and brings it back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Drops the current binding and binds again, so onServiceConnected re-checks the service
     * state.
     */
    protected void restartConnection() {
        unbindConnection();
        bindConnectionService(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen directly; it asks for confirmation first.
        showCancelDialog();
    }

    public void onCancel(View view) {
        showCancelDialog();
    }

    @Override
    protected int getStepNumber() {
        return stepIndex;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results move on; any other result leaves the screen as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Sent by requestDefaultSmsApp. Disclaimers were
            // already handled before that request, so they are skipped.
            case ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP:
                onItemsLoaded(false);
                break;
            // Code 2 comes from the completed screen started in finishTransfer. On OK the
            // ready-to-restore list is shown again, or the activity finishes when there is no
            // service reference.
            case 2:
                if (connectionService == null) {
                    finish();
                } else {
                    showReadyToRestore();
                }
                break;
        }
    }

    private void initViews() {

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(getString(R.string.transfer_subtitle_preparing_icloud));

        setHelpAnchor(this, 9);

        percentageView = (TextView) findViewById(R.id.textView_percentage_completed);
        timeLeftView = (TextView) findViewById(R.id.text_view_time_left);
        stepInfoView = (TextView) findViewById(R.id.select_content_after_step_info);
        titleView = (TextView) findViewById(R.id.transition_title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        fakedProgressBar = (FakedProgressBar) findViewById(R.id.faked_progress_bar);
        spaceSizeView = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        contentListContainer = (ContentList) findViewById(R.id.transfer_list_container);
        // The list view lives inside the ContentList container, which also owns the footer button.
        listView = contentListContainer.getListView();
        notEnoughSpaceView = (TextView) findViewById(R.id.notEnoughSpace);
        notEnoughSpaceView.setText(R.string.not_enough_storage_free_space);
    }

    final void refreshContentSummary() {
        // Recomputes the size summary from the selected items, then updates the footer button and
        // the space warning.
        final List<TransferItem> selected = itemManager.getSelectedItems();

        spaceSizeView.updateSizeText();
        spaceSizeView.updateFromIosItems(selected);
        updateSpaceStatus();
    }

    private void updateSpaceStatus() {
        // The transfer button is enabled only when at least one item is selected and the size view
        // is ready. The warning shows whenever the selection does not fit the available space.
        contentListContainer.setFooterButtonEnabled(itemManager.hasSelected()
                && spaceSizeView.isReady());
        notEnoughSpaceView.setVisibility(spaceSizeView.fitsAvailable() ? View.GONE : View.VISIBLE);
    }

    private void applyBackupInfo(Map<ContentType2, FileBatch> result) {

        // Photos, videos and documents take their size and count from the fetched media batches,
        // keyed by content type. Music is left unchanged. Every other type reads its values from
        // the backup info under the service's target directory, and conversations also get SMS and
        // MMS counts.
        for (TransferItem item : itemManager.getItems()) {
            switch (item.getContentType()) {

                case PHOTOS:
                case VIDEO:
                case DOCUMENTS:
                    FileBatch files = result.get(item.getContentType());
                    item.setTotalBytes(files.getTotalSize());
                    item.setItemCount(files.getFileCount());
                    break;

                case MUSIC:
                    break;

                default:
                    // The backup info is read again for each item that falls into this branch.
                    IPhoneBackupInfo info = IPhoneBackupHelper.getBackupInfo(
                            connectionService.getTargetDirectory(), true);
                    IPhoneContentMerger.ContentType cType = ContentTypeMapper
                            .toIPhoneMergerType(item.getContentType());
                    item.setTotalBytes(info.getContentSize(cType));
                    item.setItemCount(info.getContentCount(cType));

                    if (item.getContentType() == ContentType2.CONVERSATIONS) {
                        item.setSmsCount(info
                                .getContentInfoCount(ContentInfo.ContentInfoType.SMSMessages));
                        item.setMmsCount(info.getContentInfoCount(ContentInfo.ContentInfoType.MMSMessages));
                    }
                    break;
            }

            // An item counts as supported only when it has bytes to transfer, so a type with size
            // 0 is shown as unsupported.
            item.setSupported(item.getTransferSize() > 0);
        }
        // Once every item is filled, the service moves to STATE_READY_TO_RESTORE so that a later
        // rebind or onResume shows the selection list; the notification and the list are updated
        // after that.
        connectionService.setServiceState(TransferState.STATE_READY_TO_RESTORE);
        handleTransferState(TransferState.STATE_READY_TO_RESTORE);
        showReadyToRestore();
    }

    /**
     * Keeps the iCloud status notification in step with the transfer. It shows the completed,
     * ready or restoring notification, cancels it on cancel or while preparing, and leaves it
     * alone for any other state.
     */
    void handleTransferState(TransferState state) {
        switch (state) {
            case STATE_FINISHED:
                notificationHandler.showNotification(
                        NotificationHandler.NotificationType.TYPE_ICLOUD_COMPLETED, false);
                break;
            case STATE_CANCELLED:
            case STATE_PREPARING_TRANSFER:
                notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_ICLOUD);
                break;
            case STATE_READY_TO_RESTORE:
                notificationHandler.showNotification(
                        NotificationHandler.NotificationType.TYPE_ICLOUD_READY_TO_RESTORE, false);
                break;
            case STATE_RESTORING:
                notificationHandler.showNotification(
                        NotificationHandler.NotificationType.TYPE_ICLOUD_RESTORING, false);
                break;
            default:
                //do nothing
                break;
        }
    }

    private void showReadyToRestore() {
        timeLeftView.setVisibility(View.GONE);
        percentageView.setVisibility(View.GONE);
        // The adapter is refilled from scratch: it is cleared and then given every item, in sorted
        // order.
        listAdapter.setTransferState(TransferListAdapter.TransferState.TRANSFER);
        listAdapter.clear();
        List<TransferItem> items = itemManager.getItems();
        // Sorts the list returned by getItems in place, using the items' natural order, before the
        // adapter gets it.
        Collections.sort(items);
        listAdapter.addAll(items);
        refreshContentSummary();
        showTransferButton();
        findViewById(R.id.loading_animation).setVisibility(View.GONE);
        titleView.setText(R.string.transfer_title_ready_for);
        subtitleView.setText(R.string.transfer_subtitle_ready_for);
        spaceSizeView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        fakedProgressBar.setVisibility(View.GONE);
        percentageView.setVisibility(View.GONE);
        stepInfoView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        findViewById(R.id.lineDivider).setVisibility(View.GONE);

        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackIosCategories(itemManager.getItems());
        }
    }

    /**
     * Starts restoring the selected categories. Updates the UI to show the restore progress and
     * sets up a listener for the restore progress.
     */
    private void startRestoring(boolean start) {
        BatteryLevelMonitor.getInstance(this).addListener(batteryListener);
        // Marks swipe-away from recents as critical until finishTransfer resets all critical
        // times.
        IddReporter.setCriticalTime(IddEventKeys.InterruptType.SWIPE_FROM_RECENT, true);

        // Raises the reported step to 4 before the action bar is refreshed.
        stepIndex = 4;
        refreshActionBar();
        handleTransferState(TransferState.STATE_RESTORING);
        TransferLogger.debug();
        listAdapter.setTransferState(TransferListAdapter.TransferState.TRANSFER_IN_PROGRESS);
        contentListContainer.setFooterButtonEnabled(true);
        contentListContainer.setVisibility(View.VISIBLE);
        stepInfoView.setVisibility(View.GONE);
        timeLeftView.setVisibility(View.VISIBLE);
        percentageView.setVisibility(View.VISIBLE);
        percentageView.setText(getString(R.string.transfer_downloaded_percentage, 0));
        // Elapsed progress 0 here gives the initial time-left text.
        timeLeftView.setText(TransferTimeFormatter.formatTimeLeftWithSpeed(this,
                transferStartTime,
                0));
        contentListContainer.getListView().setAdapter(listAdapter);
        // While restoring, the footer button becomes cancel and the transfer button is replaced.
        contentListContainer.addFooterButtonVisible(android.R.string.cancel,
                new ICloudStartClickListener(this), false);
        spaceSizeView.setVisibility(View.GONE);

        titleView.setText(R.string.transfer_title_restoring);
        subtitleView.setText(getString(R.string.sender_receiver_transfer_be_patient_text) + '\n'
                + getString(R.string.sender_receiver_transfer_notified_text));

        // start is true for a new restore and false when reattaching to one already running from
        // onServiceConnected. Only a new restore resets the adapter's progress, before and after
        // the list is refilled, and stops the faked bar.
        if (start) {
            listAdapter.resetProgress();
        }
        listAdapter.clear();

        // The adapter follows per-item restore progress, and only the selected items are listed
        // during the restore.
        connectionService.addRestoreProgressListener(listAdapter);
        List<TransferItem> selectedItems = itemManager.getSelectedItems();
        listAdapter.addAll(selectedItems);

        // The faked bar is driven by the service's progress tracker only when the service is
        // bound; it is reset on every call.
        if (connectionService != null && connectionBound) {
            fakedProgressBar.setProgressModel(connectionService.getProgressTracker());
            connectionService.getProgressTracker().addListener(progressListener);
            fakedProgressBar.reset();
        }

        if (start) {
            fakedProgressBar.stop();
            listAdapter.resetProgress();
        }

        progressBar.setVisibility(View.GONE);
        fakedProgressBar.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Shows the transfer result screen.
     *
     * @param cancelled true if the restore was cancelled
     */
    final void finishTransfer(boolean cancelled) {
        TransferLogger.debug();

        BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
        // Status is 0x20 combined with 1 for a finished restore or 2 for a cancelled one, giving
        // 0x21 (33) or 0x22 (34).
        int state = 0x20 | (cancelled ? 2 : 1);
        AppPreferences.setLatestReceiverTransferStatus(this, state);

        listAdapter.setTransferState(
                TransferListAdapter.TransferState.TRANSFER_COMPLETED);
        AppPreferences.setBackupCompleted(this, true);

        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackBackupResult(cancelled, getTotalSelectedSize());

            // The elapsed time is sent once per transfer: timingStarted is cleared and the start
            // time is set to zero right after.
            if (timingStarted) {
                timingStarted = false;
                TransferAnalytics.getInstance().trackTimer(
                        System.currentTimeMillis() - transferStartTime);
                transferStartTime = 0L;
            }
        }

        // Resets every critical time set in startRestoring, records each type's result from the
        // adapter, prepares the result event and resets the session.
        IddReporter.resetCriticalTimes();
        IddReporter.setIosContentTypesResult(listAdapter);
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_TRANSFER_RESULT);
        IddReporter.resetSession(false);

        Intent intent = new Intent(this, ICloudTransferCompletedActivity.class);
        intent.putExtra("IS_IN_BACKGROUND", inBackground);
        intent.putExtra("TRANSFER_WAS_CANCELLED", cancelled);
        intent.putExtra("EXTRA_IS_BATTERY_LOW", batteryLow);
        // The completed screen gets the background, cancelled and battery flags, and request code
        // 2, whose OK result onActivityResult handles.
        startActivityForResult(intent, 2);
    }

    final void showCancelDialog() {
        ConfirmDialog dialog = new ConfirmDialog().buildConfirmDialogWithButtons(
                this,
                -1,
                R.string.cancel_transfer_text,
                new ICloudCancelDialogListener(this),
                R.string.yes_button,
                new ICloudCancelAlertListener(this),
                R.string.no_button);
        showDialogFragment(dialog);
    }

    /**
     * The OK result comes back through onActivityResult, which calls onItemsLoaded(false) so the
     * flow goes on without showing the disclaimers again.
     */
    private void requestDefaultSmsApp() {
        Intent intent = new Intent(this, RequestDefaultSmsAppActivity.class);
        startActivityForResult(intent, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
    }

    /**
     * This screen lists content: with every permission held, the restore goes on at once. Before
     * the list is set up, the service is reconnected instead, so the list is shown first.
     */
    @Override
    protected void onAllPermissionsGranted() {
        if (!adapterInitialized) {
            restartConnection();
            return;
        }
        onItemsLoaded(true);
    }

    @Override
    protected void onItemsLoaded(boolean checkDisclaimers) {
        // Without internet the restore does not start, and a non-cancelable error dialog is shown
        // instead.
        if (!DeviceManager.isInternetAvailable(getApplicationContext())) {
            showNetworkErrorDialog();
        } else {
            // Records status 16 before the restore begins; finishTransfer later overwrites it with
            // 33 or 34.
            AppPreferences.setLatestReceiverTransferStatus(this, 16);

            List<Integer> disclaimerItems = IosDisclaimers
                    .getDisclaimerMessages(itemManager);
            // The disclaimer dialog is shown only on the first pass, when checkDisclaimers is
            // true, and only if there is at least one message; the dialog's listener takes over
            // from there.
            if (checkDisclaimers && !disclaimerItems.isEmpty()) {
                showDialogFragment(IosDisclaimers.createDisclaimerDialog(
                        this, disclaimerItems, new ICloudStopDialogListener(this)));
            } else {
                TransferItem conversations = itemManager
                        .findItem(ContentType2.CONVERSATIONS);
                // When conversations need this app as default SMS app, the restore waits for that
                // request. The OK result re-enters here through that request code.
                if (conversations != null
                        && ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplication(),
                        conversations.isRestorable())) {
                    requestDefaultSmsApp();
                } else {
                    // startRestoring sets up the list and the progress listeners before
                    // beginRestore is called, so they are in place when the service begins.
                    startRestoring(true);
                    startIcloudTransfer();
                }
            }
        }
    }

    void startIcloudTransfer() {
        // Without a bound service nothing starts and no started event is reported.
        if (connectionService != null && connectionBound) {
            IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_TRANSFER_STARTED_ON_RECEIVER);
            connectionService.beginRestore();
        }
    }

    private long getTotalSelectedSize() {
        // Sums the iCloud byte totals of restorable items only. For example, restorable items of
        // 100 and 200 bytes plus one that is not restorable give 300. The result is 0 when no item
        // is restorable.
        long totalSize = 0;
        for (TransferItem item : itemManager.getItems()) {
            if (item.isRestorable()) {
                totalSize += item.getTotalBytesWithICloud();
            }
        }

        return totalSize;
    }

    void showUnavailableContentDialog(ContentType2 type) {
        // Shows the content type's own info text under the unavailable-content title.
        GooglePlayErrorDialog dialog = new GooglePlayErrorDialog().configureWithMessage(this, R.string.unavailable_content_info_dialog_title, type.getInfoRes());
        showDialogFragment(dialog);
    }

    private void showTransferButton() {
        contentListContainer.setVisibility(View.VISIBLE);
        // Puts the transfer button in the list footer; the scroll to the bottom happens only once
        // until contentListShown is cleared.
        contentListContainer.addFooterButton(R.string.transfer_button, new ICloudSelectClickListener(this));

        if (!contentListShown) {
            contentListShown = true;
            contentListContainer.scrollToBottom();
        }
    }

    private void showNetworkErrorDialog() {
        IcloudConnectionErrorDialog dialog = new IcloudConnectionErrorDialog().configure(this, new ICloudNoOpClickListener(this));
        // Not cancelable, so the dialog stays until its button is pressed.
        dialog.setCancelable(false);
        showDialogFragment(dialog);
    }
}
