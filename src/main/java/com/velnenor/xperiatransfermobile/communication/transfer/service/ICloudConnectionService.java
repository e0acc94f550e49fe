/*
 * Runs an Android bound service that drives a SiCSSession through cloud backup login,
 * trusted-device and code checks, backup selection and file download, then restores the chosen
 * content items one at a time. UI calls such as login, selectTrustedDevice, submitAuthCode and
 * selectBackup feed input into the session, set the step on the shared iterationState and queue a
 * SessionRunnerTask. These tasks run one after another on AsyncTask's serial executor and step the
 * session until it needs input, finishes or fails, then report to the single
 * CloudIterationListener on the UI thread. During some steps a ProgressPollTask samples the
 * session's progress and forwards it. After beginRestore, processNextRestore and the import
 * callbacks pass each pending item along until the registry reports all done and finishService
 * closes the session.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import com.velnenor.xperiatransfer.libsics.SiCSCloudBackup;
import com.velnenor.xperiatransfer.libsics.SiCSCloudFile;
import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfer.libsics.SiCSFileStatus;
import com.velnenor.xperiatransfer.libsics.SiCSInput;
import com.velnenor.xperiatransfer.libsics.SiCSSession;
import com.velnenor.xperiatransfer.libsics.SiCSState;
import com.velnenor.xperiatransfer.libsics.SiCSTrustedDevice;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.TransferView;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentImportManager;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.content.receiver.storage.BatchFile;
import com.velnenor.xperiatransfermobile.content.receiver.storage.CloudFileSorter;
import com.velnenor.xperiatransfermobile.content.receiver.storage.FileBatch;
import com.velnenor.xperiatransfermobile.ios.util.WakeLockHelper;
import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferState;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ui.custom.ProgressSimulator;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItemRegistry;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferProgressCallback;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ICloudConnectionService extends Service implements ImportListener {

    /**
     * Returned from every onBind, so all clients share this one service instance and its session.
     */
    private LocalBinder binder = new LocalBinder(this);

    /**
     * Only one listener is held at a time; every notify method is a no-op while it is null.
     */
    private CloudIterationListener listener;

    /**
     * Receives restore progress listeners and the content type being imported; abortTransfer
     * resets it.
     */
    private TransferProgressTracker progressTracker = new TransferProgressTracker();

    /**
     * Replaced by a new list, sorted with BackupDateComparator, each time the session asks for a
     * backup device; selectBackup searches it by backupId.
     */
    private ArrayList<SiCSCloudBackup> cloudBackups = new ArrayList<>();

    /**
     * Replaced each time the session asks for a trusted device ID; the by-name lookup searches
     * this list.
     */
    private ArrayList<SiCSTrustedDevice> trustedDevices = new ArrayList<>();

    /**
     * Set by selectBackup; its udid names the download directory, and while it is null onDestroy
     * skips the download cleanup.
     */
    private SiCSCloudBackup selectedBackup;

    /**
     * Full cloud file list from the session, kept so that importConversations can later pick the
     * SMS attachment files out of it.
     */
    private ArrayList<SiCSCloudFile> cloudFiles = new ArrayList<>();

    /**
     * One mutable object shared by the service and every SessionRunnerTask: it carries the current
     * step, required input, result, error state, media batches and the continue flag between
     * calls.
     */
    private CloudIteration iterationState = new CloudIteration();

    /**
     * Checked by the session loop: STATE_CANCELLED makes a Canceled step rewind and retry instead
     * of ending in ERROR.
     */
    private TransferState serviceState = TransferState.STATE_SPAWNED;

    /**
     * Every session task started so far; additions and the cancel-all in resumeOrCancel lock on
     * the session object, and finishService and resumeOrCancel cancel and clear it.
     */
    private List<AsyncTask<CloudIteration, TransferStep, CloudIteration>> runningTasks = new ArrayList<>();

    /**
     * Created lazily and replaced on login; finishService closes it and sets it to null, after
     * which startRestore or onStartCommand must create a new one.
     */
    private SiCSSession session;

    /**
     * Item whose extra cloud files are being downloaded; set by downloadAdditionalFiles, read by
     * the session loop to track missing files, and cleared once the download result is handled.
     */
    private TransferItem currentRestoreItem;

    /**
     * Created once on the first beginRestore, with this service registered as its import listener.
     */
    private ContentImportManager contentImporter;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The session is only created here if none exists, so repeated start commands keep an
        // ongoing session. START_NOT_STICKY means the system does not recreate the service after
        // killing it.
        super.onStartCommand(intent, flags, startId);
        if (session == null) {
            session = new SiCSSession();
        }
        TransferItemRegistry.getInstance().loadItems(getApplicationContext());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Deleting downloads runs only when the config flag is on and a backup was selected; the
        // wake lock and foreground notification are released so they do not outlive the service.
        startDownloadCleanup();
        WakeLockHelper.releaseWakeLock(this);
        stopForegroundNotification();
        TransferApplication.trackContext(this);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away from recents is reported as an interruption error before the
        // notification is removed.
        IddReporter.reportActivityState(IddEventKeys.IddEvent.XTM_ERROR,
                IddEventKeys.InterruptType.SWIPE_FROM_RECENT);
        stopForegroundNotification();
        super.onTaskRemoved(rootIntent);
    }

    private void stopForegroundNotification() {
        // Passing true also removes the foreground notification; the explicit cancel clears the
        // cloud notification when it was posted outside startForeground.
        stopForeground(true);
        NotificationHandler.getInstance(getApplicationContext())
                .cancelNotification(NotificationHandler.NotificationType.TYPE_ICLOUD);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Cancels the session and runs the stop task on a separate thread.
     */
    public void restartTransfer() {
        // Cancelling first makes the session's current step stop before the stop task runs on its
        // own thread.
        session.cancelNow();
        new Thread(new StopServiceTask(this)).start();
    }

    /**
     * Aborts the transfer and any running imports.
     */
    public void abortTransfer() {
        // Resets the tracker and cancels the session before any running imports, so no session
        // step or import keeps reporting after the abort.
        progressTracker.reset(true);
        stopForegroundNotification();
        cancelSession();
        if (contentImporter != null) {
            contentImporter.cancelImports();
        }
    }

    public void cancelSession() {
        TransferLogger.debug();
        session.cancelNow();
    }

    public TransferState getServiceState() {
        return serviceState;
    }

    public void setServiceState(TransferState serviceState) {
        this.serviceState = serviceState;
    }

    public String getTargetDirectory() {
        // Builds the path as the app's private files directory plus the selected backup's udid,
        // creating it if needed; selectedBackup must be set before this is called.
        File dir = new File(getFilesDir().getAbsolutePath() + "/" + selectedBackup.udid);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public synchronized void setListener(CloudIterationListener listener) {
        this.listener = listener;
    }

    public synchronized void removeListener(CloudIterationListener listener) {
        // Clears only when the caller passes the same instance, so a screen that detaches late
        // cannot remove a listener registered after it.
        if (listener == this.listener) {
            this.listener = null;
        }
    }

    public synchronized void selectTrustedDevice(SiCSTrustedDevice device) {
        TransferLogger.debug("device = [" + device.name + "]");
        // The device ID goes into the session first; the task then resumes at
        // ENTER_AUTENTICATION_CODE, a step that starts progress polling.
        session.inputTrustedDeviceID(device.deviceId);
        iterationState.setState(TransferStep.ENTER_AUTENTICATION_CODE);
        iterationState.setTrustedDevice(device);
        startSessionTask(iterationState);
    }

    public synchronized void submitAuthCode(String authCode, boolean twoFactor) {
        TransferLogger.debugLocally("authCode = [***]");
        // The flag picks which session input receives the code; both paths resume the same step.
        if (twoFactor) {
            session.inputTwoFactorAuthorization(authCode);
        } else {
            session.inputAuthenticationCode(authCode);
        }
        iterationState.setState(TransferStep.ENTER_AUTENTICATION_CODE);
        startSessionTask(iterationState);
    }

    public void login(String username, String password) {
        TransferLogger.debug();
        // Any earlier session is closed and replaced, so login always starts from a fresh session
        // with reset progress.
        if (session != null) {
            session.close();
        }
        session = new SiCSSession();
        session.resetProgress();
        session.inputUserLogin(username, password);
        iterationState.setState(TransferStep.LOGIN);
        startSessionTask(iterationState);
    }

    /**
     * Selects the backup.
     *
     * @param deviceId id to select
     */
    public void selectBackup(long deviceId) {
        TransferLogger.debug("deviceId = [" + deviceId + "]");
        // Matches on backupId; with no match selectedBackup keeps its previous value, yet the ID
        // is still passed to the session.
        for (SiCSCloudBackup backup : cloudBackups) {
            if (backup.backupId == deviceId) {
                selectedBackup = backup;
                break;
            }
        }
        IddReporter.setBackupDevice(selectedBackup);
        session.inputBackupDevice(deviceId);
        iterationState.setState(TransferStep.SELECT_DEVICE);
        startSessionTask(iterationState);
    }

    /**
     * Called when restore start is requested
     */
    public void startRestore() {
        // Clearing the result and going back to INITIAL makes the next task start the flow over;
        // an existing session is rewound one step with its progress reset rather than replaced.
        serviceState = TransferState.STATE_PREPARING_TRANSFER;
        TransferLogger.debug();
        iterationState.setState(TransferStep.INITIAL);
        iterationState.setResult(null);
        if (session == null) {
            session = new SiCSSession();
        } else {
            resetAndReverse();
        }
        startSessionTask(iterationState);
    }

    public void startBackup() {
        TransferLogger.debug();
        // Only notifies the listener with START_BACKUP; no session work or task is started here.
        iterationState.setResult(CloudIterationResult.START_BACKUP);
        notifyIteration(iterationState);
    }

    /**
     * Resume session if resumable, otherwise cancels.
     */
    public void resumeOrCancel() {
        TransferLogger.debug();
        serviceState = TransferState.STATE_PREPARING_TRANSFER;
        // The session counts as resumable only while it waits for the cloud file list and its
        // progress is exactly 1; it is then rewound so the next session task repeats that step.
        if (session.getRequiredInput() == SiCSInput.CloudFiles && session.getProgress() == 1) {
            resetAndReverse();
        } else {
            session.cancelNow();
            // Setting STATE_CANCELLED before the tasks are cancelled lets a session loop that
            // still sees a Canceled step rewind instead of reporting an error.
            serviceState = TransferState.STATE_CANCELLED;
            synchronized (session) {
                for (AsyncTask<CloudIteration, TransferStep, CloudIteration> runningTask :
                        runningTasks) {
                    runningTask.cancel(true);
                }
                runningTasks.clear();
            }
        }
    }

    public void stepBack() {
        TransferLogger.debug();
        // Rewinds the session and records SELECT_TRUSTED_DEVICE without starting a task; the next
        // selection call queues the run.
        session.reverseStep();
        iterationState.setState(TransferStep.SELECT_TRUSTED_DEVICE);
    }

    /**
     * Tries to find a trusted device with the name provided and injects it in the session. If no
     * matching device is found, nothing happens.
     *
     * @param deviceName the name of the trusted device to be selected
     */
    public void selectTrustedDeviceByName(String deviceName) {
        TransferLogger.debug();
        SiCSTrustedDevice device = findTrustedDeviceByName(deviceName);
        if (device != null) {
            // Unlike selectTrustedDevice, this rewinds the session one step before entering the
            // ID, so it can replace a device that was already chosen.
            session.reverseStep();
            session.inputTrustedDeviceID(device.deviceId);
            iterationState.setState(TransferStep.ENTER_AUTENTICATION_CODE);
            startSessionTask(iterationState);
        }
    }

    public CloudIteration getIterationState() {
        return iterationState;
    }

    public ArrayList<SiCSCloudBackup> getCloudBackups() {
        return cloudBackups;
    }

    public ArrayList<SiCSTrustedDevice> getTrustedDevices() {
        return trustedDevices;
    }

    /**
     * Finds trusted device with the given name.
     *
     * @param deviceName the name of the device to find
     * @return the trusted device with the given name, or null if none was found
     */
    public SiCSTrustedDevice findTrustedDeviceByName(String deviceName) {
        for (SiCSTrustedDevice device : trustedDevices) {
            // Returns the first device whose name equals the argument; names are compared exactly,
            // case-sensitive.
            if (device.name.equals(deviceName)) {
                return device;
            }
        }
        return null;
    }

    public void beginRestore() {
        // Marks the service as restoring and keeps the CPU awake until finishService or onDestroy
        // releases the lock.
        serviceState = TransferState.STATE_RESTORING;
        WakeLockHelper.acquireWakeLock(this);

        // Only the first call creates the importer and marks the selected items pending, so
        // calling beginRestore again does not re-queue them.
        if (contentImporter == null) {
            contentImporter = new ContentImportManager(this, null);
            contentImporter.addListener(this);
            deliverRestoreItems();
        }
        NotificationHandler nh = NotificationHandler.getInstance(getApplicationContext());

        Notification notification = nh.getNotification();
        if (notification != null) {
            // Foreground mode is entered only if the handler already has a notification built.
            startForeground(nh.getNotificationId(), notification);
        }
        // Media item update intervals are set from the batch sizes before the first item is
        // processed.
        applyFileOffsets();
        processNextRestore();
    }

    @Override
    public void onImportDone(ContentItem item) {
        // A finished import is recorded as SUCCESS and moves on to the next item through the
        // private overload.
        onImportDone(item.getContentType(), TransferResult.SUCCESS);
    }

    @Override
    public void onImportFailed(ContentItem item) {
        // The rounded percent picks the failure kind: 0 gives ERROR_OTHER, anything above, e.g.
        // 40, gives ERROR_NOT_ALL_FILES_TRANSFERRED. The restore then moves on to the next item.
        int percent = item.getPercentRounded();
        TransferItemRegistry.getInstance()
                .updateItemState(item.getContentType(), percent == 0 ? TransferResult.ERROR_OTHER :
                        TransferResult.ERROR_NOT_ALL_FILES_TRANSFERRED);
        processNextRestore();
    }

    @Override
    public void onImportCanceled() {
        // A cancelled import ends the service without the RESTORE_COMPLETED notice or the download
        // cleanup.
        finishService(false);
    }

    @Override
    public void onRestoreProgressChanged() {

    }

    public void addRestoreProgressListener(TransferProgressCallback callback) {
        TransferLogger.debug("Added restore progress listener");
        progressTracker.addListener(callback);
    }

    public void removeRestoreProgressListener(TransferProgressCallback callback) {
        progressTracker.removeListener(callback);
    }

    public ProgressSimulator getProgressTracker() {
        return progressTracker;
    }

    public void startSessionTask(CloudIteration state) {
        // Tasks queue on the serial executor, so a task started from another task's result runs
        // only after that one returns.
        TransferLogger.debug();
        synchronized (session) {
            runningTasks.add(
                    new SessionRunnerTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, state));
        }
    }

    @SuppressWarnings("unused")
    public void reverseLastStep() {
        TransferLogger.debug();
        if (session != null) {
            session.reverseStep();
        }
    }

    public void clearError() {
        TransferLogger.debug();
        // Clears the error both in the session and in the shared iteration state, so the next
        // result does not report it again.
        session.resetErrorState();
        iterationState.setErrorState(SiCSErrorState.NoError);
    }

    private void resetAndReverse() {
        // Resets progress before rewinding so the poll and the resume check in resumeOrCancel do
        // not read the old step's final value.
        session.resetProgress();
        session.reverseStep();
    }

    private void notifyError(SiCSErrorState error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void notifyIteration(CloudIteration state) {
        if (listener != null) {
            listener.onIteration(state);
        }
    }

    private void notifyProgress(double progress, TransferStep step) {
        if (listener != null) {
            listener.onProgress(progress, step);
        }
        if (currentRestoreItem != null) {
            // The session reports progress as a fraction, stored on the item as a percent: 0.42
            // becomes 42.0.
            currentRestoreItem.setProgress(progress * 100);
        }
    }

    /**
     * Runs the session off the UI thread: it steps until input is needed, the session finishes or
     * fails, or a download step completes, then turns the shared iteration state into a listener
     * notification on the UI thread.
     */
    class SessionRunnerTask
            extends AsyncTask<CloudIteration, TransferStep, CloudIteration> {

        /**
         * Poll tasks started by this task; all are cancelled when its result is handled or it is
         * cancelled.
         */
        private final List<AsyncTask<TransferStep, Double, Void>> progressTasks =
                new ArrayList<>();

        private SessionRunnerTask() {
        }

        /**
         * Runs the session on a background thread.
         *
         * @param iterationStates the iteration state to run with
         * @return the iteration state after the run
         */
        @Override
        protected CloudIteration doInBackground(CloudIteration... iterationStates) {
            return runSession(iterationStates);
        }

        /**
         * Runs session steps until the task is cancelled or the iteration should not continue.
         *
         * @param iterationStates expected to be only one
         * @return holds the state after the execution
         */
        protected CloudIteration runSession(CloudIteration... iterationStates) {
            TransferLogger.debug();
            CloudIteration iterationState = iterationStates[0];
            // Set to true here; handleIteration sets it false for every required input but
            // TargetDirectory, and errors and Finished also stop the loop.
            iterationState.setShouldContinue(true);
            while (!isCancelled() && iterationState.isShouldContinue()) {
                switch (iterationState.getState()) {
                    case LOGIN:
                    case SELECT_DEVICE:
                    case DOWNLOAD_MANIFEST_FILES:
                    case DOWNLOAD_ADDITIONAL_FILES:
                    case ENTER_AUTENTICATION_CODE:
                        // Only these steps start a progress poll; other steps run without progress
                        // updates.
                        publishProgress(iterationState.getState());
                        break;
                }
                // Blocks until the session step returns its resulting state.
                SiCSState state = session.runStep();

                // Collect the files that are not downloaded yet and delete their local copies.
                ArrayList<String> cloudFilePaths = new ArrayList<>();
                // After each step, for the item being restored, every file of its content type
                // that is neither downloaded nor copied is recorded and its partial local file
                // deleted. If 3 batch files exist and 2 are downloaded, the item's paths hold 1
                // name, and the result handler later reports not all files transferred.
                if (currentRestoreItem != null) {
                    FileBatch mediaBatches = iterationState.getMedia()
                            .get(currentRestoreItem.getContentType());
                    if (mediaBatches != null) {
                        for (BatchFile batchFile : mediaBatches.getFiles()) {
                            if (session.getCloudFileStatus(batchFile.getPath())
                                    != SiCSFileStatus.SuccessfullyDownloaded
                                    && !batchFile.isCopied()) {
                                cloudFilePaths.add(batchFile.getFileName());
                                StorageFileUtils.deleteRecursively(batchFile.getLocalFile());
                            }
                        }
                        currentRestoreItem.setPaths(cloudFilePaths);
                    }
                }
                TransferLogger.debug("mSession.runStep() = " + state);
                if (state == SiCSState.Canceled) {
                    // During a user cancel the step is rewound and the loop re-checks its
                    // condition; otherwise the step is marked CANCELLED, which the Canceled case
                    // below replaces with ERROR.
                    if (serviceState == TransferState.STATE_CANCELLED) {
                        resetAndReverse();
                        serviceState = TransferState.STATE_PREPARING_TRANSFER;
                        continue;
                    } else {
                        iterationState.setState(TransferStep.CANCELLED);
                    }
                }
                // A download step needs one runStep only: the state flips to its completed form
                // and the break leaves the while loop, not just the if.
                if (iterationState.getState() == TransferStep.DOWNLOAD_MANIFEST_FILES) {
                    iterationState.setState(TransferStep.MANIFEST_FILES_DOWNLOADED);
                    break;
                } else if (iterationState.getState()
                        == TransferStep.DOWNLOAD_ADDITIONAL_FILES) {
                    iterationState.setState(TransferStep.ADDITIONAL_FILES_DOWNLOADED);
                    break;
                }
                switch (state) {
                    case RequireInput:
                        // The input the session waits for is stored so that handleIteration and
                        // the result handler can act on it.
                        iterationState.setInput(session.getRequiredInput());
                        handleIteration(iterationState);
                        break;

                    case Error:
                    case Canceled:
                        TransferLogger.error("mSession.getErrorState() = "
                                + session.getErrorState());
                        // Both error and cancel end the run as ERROR with the session's error
                        // state; the result handler then forwards that error to the listener.
                        iterationState.setState(TransferStep.ERROR);
                        iterationState.setErrorState(session.getErrorState());
                        iterationState.setShouldContinue(false);
                        break;
                    case Finished:
                        iterationState.setShouldContinue(false);
                        break;
                    default:
                        break;
                }
            }
            return iterationState;
        }

        /**
         * Initiate progress polling.
         */
        protected void publishSessionProgress(TransferStep... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread for each published step and starts a poll on the thread pool,
            // so polling runs alongside the serial session tasks instead of queuing behind them.
            progressTasks
                    .add(new ProgressPollTask()
                            .executeOnExecutor(THREAD_POOL_EXECUTOR, progress[0]));
        }

        /**
         * Process the results of the session.
         *
         * @param result the iteration state after the run
         */
        protected void handleSessionResult(CloudIteration result) {
            // Runs on the UI thread; every path ends by cancelling this task's progress polls.
            TransferLogger.debug("result = " + result.toString());
            super.onPostExecute(result);
            CloudIterationResult iterationResult = CloudIterationResult.NONE;
            switch (result.getState()) {
                case CANCELLED:
                    resetAndReverse();
                    cancelProgressTasks();
                    return;
                case MANIFEST_FILES_DOWNLOADED:
                    // A finished manifest download is reported as MANIFEST_FETCH_COMPLETED.
                    iterationResult = CloudIterationResult.MANIFEST_FETCH_COMPLETED;
                    result.setResult(iterationResult);
                    notifyIteration(result);
                    cancelProgressTasks();
                    return;
                case ADDITIONAL_FILES_DOWNLOADED:
                    if (currentRestoreItem != null) {
                        ContentType2 contentType = currentRestoreItem.getContentType();
                        long smsCount = currentRestoreItem.getSmsCount();
                        long mmsCount = currentRestoreItem.getMmsCount();
                        // An empty path list means the session loop found no missing files for
                        // this item's type.
                        boolean allFilesPresent = currentRestoreItem.getPaths().size() == 0;
                        // Cleared before the import calls so that the next processNextRestore
                        // starts without an item being tracked.
                        currentRestoreItem = null;
                        switch (contentType) {
                            case VIDEO:
                            case PHOTOS:
                            case DOCUMENTS:
                                // Media files were already copied to device storage when the item
                                // was picked, so they are marked done here without going through
                                // the importer.
                                onImportDone(contentType, allFilesPresent ? TransferResult.SUCCESS
                                        : TransferResult.ERROR_NOT_ALL_FILES_TRANSFERRED);
                                break;
                            default:
                                // Other types go to the importer; its done or failed callbacks
                                // then move the restore on to the next item.
                                importContent(contentType, smsCount, mmsCount);
                        }
                    } else {
                        // Without a tracked item nothing moves the restore forward; the case is
                        // only logged and sent to analytics.
                        TransferLogger.error("IOSContentInformation missing for successfully"
                                + " downloaded additional files");
                        TransferAnalytics.getInstance().trackEvent(
                                "iCloud: transfer",
                                "warning",
                                "IOSContentInformation is missing for files successfully"
                                        + " downloaded."
                        );
                    }
                    break;
                case ERROR:
                    break;
                default:
                    // Maps the required input to what the UI must show next; BackupDeviceIndex
                    // means login worked and the sorted backup list is ready.
                    switch (result.getInput()) {
                        case UserLogin:
                            iterationResult = CloudIterationResult.LOGIN_REQUIRED;
                            break;
                        case TrustedDeviceID:
                            iterationResult = CloudIterationResult.SELECT_TRUSTED_DEVICE;
                            break;
                        case AuthenticationCode:
                            iterationResult = CloudIterationResult.AUTHENTICATION_REQUIRED;
                            break;
                        case TwoFactorAuthorization:
                            iterationResult = CloudIterationResult.TWO_FACTOR_AUTH_REQUIRED;
                            break;
                        case BackupDeviceIndex:
                            iterationResult = CloudIterationResult.LOGIN_SUCCESS;
                            break;
                        case CloudFiles:
                            // Once the wanted files are queued, the manifest download is started
                            // at once with no listener notification, because iterationResult stays
                            // NONE.
                            iterationState.setState(TransferStep.DOWNLOAD_MANIFEST_FILES);
                            startSessionTask(iterationState);
                            break;
                    }
                    if (iterationResult != CloudIterationResult.NONE) {
                        result.setResult(iterationResult);
                        notifyIteration(result);
                    }
                    cancelProgressTasks();
                    return;
            }
            // Reached for ERROR and for finished additional downloads; the listener only gets the
            // error when one is set.
            if (result.getErrorState() != null) {
                notifyError(result.getErrorState());
            }
            cancelProgressTasks();
        }

        /**
         * Stops the progress polling when the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelProgressTasks();
        }

        private void cancelProgressTasks() {
            for (AsyncTask<TransferStep, Double, Void> task : progressTasks) {
                // Cancel without interrupt; each poll sees it on its next check, within about 250
                // ms.
                task.cancel(false);
            }
            progressTasks.clear();
        }

        @Override
        protected void onProgressUpdate(TransferStep... progress) {
            // Delegating starts a progress poll for the step published from the background loop.
            publishSessionProgress(progress);
        }

        @Override
        protected void onPostExecute(CloudIteration result) {
            handleSessionResult(result);
        }

        private void handleIteration(CloudIteration currentIteration) {
            TransferLogger.debug("iteration.getSiCSInput() = " + currentIteration.getInput());
            // Defaults to stopping the loop: only TargetDirectory can be answered here without the
            // user, so only it keeps the session stepping.
            boolean shouldContinue = false;
            switch (currentIteration.getInput()) {
                case UserLogin:
                    break;
                case TrustedDeviceID:
                    // Lists come from the session at the moment it asks for that input, so they
                    // match what the user will pick from.
                    trustedDevices = session.getTrustedDevices();
                    break;
                case AuthenticationCode:
                    break;
                case BackupDeviceIndex:
                    ArrayList<SiCSCloudBackup> backups = session.getCloudBackups();
                    Collections.sort(backups, new BackupDateComparator(this));
                    cloudBackups = backups;
                    for (SiCSCloudBackup cloudBackup : cloudBackups) {
                        TransferLogger.debug("Device OS: " + cloudBackup.os);
                        TransferLogger.debug("Device name: " + cloudBackup.name);
                    }
                    break;
                case TargetDirectory:
                    // Answers the directory request itself, using the selected backup's udid
                    // folder, and continues the loop without UI input.
                    session.inputTargetDirectory(getTargetDirectory());
                    currentIteration.setState(TransferStep.SELECT_TARGET_DIRECTORY);
                    shouldContinue = true;
                    break;
                case CloudFiles:
                    // Queues the files to download; the result handler then starts the manifest
                    // download step.
                    fetchCloudFiles(currentIteration);
                    break;
            }
            currentIteration.setShouldContinue(shouldContinue);
        }
    }

    /**
     * Polls the session's progress about every 250 ms and forwards each value with its step to the
     * listener and the current restore item.
     */
    private class ProgressPollTask extends AsyncTask<TransferStep, Double, Void> {

        /**
         * Set from the first argument before polling, read on the UI thread with each progress
         * value.
         */
        private TransferStep step;

        /**
         * Polls the session progress on a background thread.
         *
         * @param ignore the step the progress belongs to
         * @return nothing
         */
        @Override
        protected Void doInBackground(TransferStep... steps) {
            return pollProgress(steps);
        }

        protected Void pollProgress(TransferStep... steps) {
            step = steps[0];
            // Resets the session progress so a value left at 1.0 by the last step does not end the
            // poll at once.
            session.resetProgress();
            double currentProgress = session.getProgress();
            double lastProgress = currentProgress;
            // Stops when done, cancelled or when the progress goes backwards.
            while (!isCancelled() && currentProgress != 1.0
                    && lastProgress <= currentProgress) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    TransferLogger.error("Failed to sleep progress poll thread");
                }
                publishProgress(currentProgress);
                lastProgress = currentProgress;
                if (session != null) {
                    currentProgress = session.getProgress();
                }
            }
            if (!isCancelled()) {
                // A completed poll always ends with an explicit 1.0, also when it stopped because
                // progress went backwards.
                publishProgress(1.0D);
            }
            return null;
        }

        /**
         * Forwards the polled progress on the UI thread.
         *
         * @param values The values indicating progress.
         */
        @Override
        protected void onProgressUpdate(Double... values) {
            onProgressPolled(values);
        }

        protected void onProgressPolled(Double... progress) {
            notifyProgress(progress[0], step);
        }
    }

    private void fetchCloudFiles(CloudIteration iterationState) {
        // The full file list is kept and sorted into media batches per content type for later
        // copying and status checks.
        cloudFiles = session.getCloudFiles();
        iterationState.setMedia(CloudFileSorter.sortByCategory(cloudFiles));
        // Queues fixed backup files in addition to the media list; the first is saved under the
        // target directory as applist.plist.
        session.inputCloudFileWithTargetPath("HomeDomain-Library/SpringBoard/IconState.plist",
                getTargetDirectory() + "/applist.plist");
        session.inputCloudFile("HomeDomain-Library/SMS/sms.db");
        session.inputCloudFile("HomeDomain-Library/AddressBook/AddressBook.sqlitedb");
        session.inputCloudFile("WirelessDomain-Library/CallHistory/call_history.db");
        session.inputCloudFile("HomeDomain-Library/CallHistoryDB/CallHistory.storedata");
        session.inputCloudFile("HomeDomain-Library/SMS/sms.db");
        session.inputCloudFile("HomeDomain-Library/Calendar/Calendar.sqlitedb");
        session.inputCloudFile("HomeDomain-Library/Notes/notes.sqlite");
        session.inputCloudFile("HomeDomain-Library/Safari/Bookmarks.db");
        session.inputCloudFile("MediaDomain-Media/iTunes_Control/iTunes/MediaLibrary.sqlitedb");
        session.inputCloudFile("MediaDomain-Media/iTunes_Control/iTunes/MediaLibrary.sqlitedb-shm");
        session.inputCloudFile("MediaDomain-Media/iTunes_Control/iTunes/MediaLibrary.sqlitedb-wal");
    }

    /**
     * Hands all selected {@link TransferItem}s over to the importer.
     */
    private void deliverRestoreItems() {
        List<TransferItem> selectedItems = TransferItemRegistry.getInstance().getSelectedItems();
        // All selected items are marked pending at once; processNextRestore then takes them in
        // registry order.
        contentImporter.markPendingContents(selectedItems.toArray(
                new TransferView[selectedItems.size()]));
    }

    /**
     * Finishes when all items are done, otherwise restores the next pending
     * {@link TransferItem} if any.
     */
    private synchronized void processNextRestore() {
        TransferLogger.debug();
        TransferItemRegistry itemRegistry = TransferItemRegistry.getInstance();

        // The registry decides completion; only then does the service finish and notify
        // RESTORE_COMPLETED.
        if (itemRegistry.isAllDone()) {
            finishService(true);
        } else {
            TransferItem pendingItem = null;
            for (TransferItem item : itemRegistry.getItems()) {
                if (item.isPending()) {
                    pendingItem = item;
                    break;
                }
            }
            if (pendingItem != null) {
                ContentType2 currentContentType = pendingItem.getContentType();
                TransferLogger.debug("Restoring " + currentContentType + " from iCloud.");
                // Marked blocked before its download or import starts, so it is no longer pending
                // and the next call moves on to a different item.
                pendingItem.markBlocked();
                switch (currentContentType) {
                    case VIDEO:
                    case PHOTOS:
                    case DOCUMENTS:
                        // Documents go to the documents directory; photos and videos both go to
                        // the pictures directory. The copy happens before the extra download,
                        // whose result then ends this item.
                        CloudFileSorter.copyToDevice(this,
                                currentContentType == ContentType2.DOCUMENTS
                                        ? Environment.DIRECTORY_DOCUMENTS
                                        : Environment.DIRECTORY_PICTURES,
                                iterationState.getMedia().get(
                                        currentContentType),
                                session);
                        importRestoreItem(pendingItem);
                        break;
                    case CONTACTS:
                    case CONTACTS_AND_CALL_LOG:
                        // Contacts and calendar first download one extra database file; the import
                        // runs after the download result is handled.
                        importSingleCloudFile(pendingItem,
                                "HomeDomain-Library/AddressBook/AddressBookImages.sqlitedb");
                        break;
                    case CALENDAR:
                        importSingleCloudFile(pendingItem,
                                "HomeDomain-Library/Calendar/Extras.db");
                        break;
                    case CONVERSATIONS:
                        importConversations(pendingItem);
                        break;
                    default:
                        long smsCount = 0;
                        long mmsCount = 0;
                        // Counts come from the tracked item if one is set, otherwise both stay 0.
                        if (currentRestoreItem != null) {
                            smsCount = currentRestoreItem.getSmsCount();
                            mmsCount = currentRestoreItem.getMmsCount();
                        }
                        importContent(currentContentType, smsCount, mmsCount);
                        break;
                }
            }
        }
    }

    private void importContent(ContentType2 contentType, long mmsCount, long smsCount) {
        progressTracker.setContentType(contentType);
        // The importer reads the downloaded files from the target directory, so selectedBackup
        // must still be set.
        CountedFileSet fileSet = new CountedFileSet(new File(getTargetDirectory()), -1);
        ContentItem contentItem = new ContentItem(contentType);
        // Only conversation items carry message counts in their extra stats.
        if (contentType == ContentType2.CONVERSATIONS) {
            ((ConversationStats) contentItem.getExtra()).setMmsCount(mmsCount);
            ((ConversationStats) contentItem.getExtra()).setSmsCount(smsCount);
        }
        contentItem.setStats(fileSet);
        contentImporter.importContent(contentItem);
    }

    private void importRestoreItem(TransferItem item) {
        downloadAdditionalFiles(item);
    }

    private void importSingleCloudFile(TransferItem item, String path) {
        progressTracker.setContentType(item.getContentType());
        // The extra path is queued on the session before the download task starts, so that step
        // fetches it.
        session.inputCloudFile(path);
        downloadAdditionalFiles(item);
    }

    private void importConversations(TransferItem item) {
        // Every SMS-related file found in the cloud list is queued for the conversation download.
        ArrayList<BatchFile> smsFiles = new ArrayList<>(CloudFileSorter.collectSmsFiles(cloudFiles));
        for (BatchFile batchFile : smsFiles) {
            session.inputCloudFile(batchFile.getPath());
        }
        downloadAdditionalFiles(item);
    }

    private void downloadAdditionalFiles(TransferItem item) {
        // Set before the task starts so the session loop already tracks missing files for this
        // item during the download.
        currentRestoreItem = item;
        iterationState.setState(TransferStep.DOWNLOAD_ADDITIONAL_FILES);
        startSessionTask(iterationState);
    }

    private void onImportDone(ContentType2 contentType, TransferResult result) {
        TransferLogger.debug("onImportDone for: " + contentType);

        TransferItemRegistry registry = TransferItemRegistry.getInstance();
        // Content of this type is reloaded into the cache as soon as its import is recorded.
        ContentCache.INSTANCE.startLoading(this, contentType);

        // Update state
        if (contentType == ContentType2.CONTACTS_AND_CALL_LOG) {
            // The combined type has no registry state of its own; its result is written to both
            // contacts and call log.
            TransferItemRegistry.getInstance()
                    .updateItemState(ContentType2.CONTACTS, result);
            registry.updateItemState(ContentType2.CALL_LOG, result);

        } else {
            registry.updateItemState(contentType, result);
        }

        processNextRestore();
    }

    private void checkAllDoneAndStop() {
        // Cleanup starts only when every registry item has started; one not started keeps the
        // downloaded files.
        boolean allStarted = true;
        for (TransferItem item : TransferItemRegistry.getInstance().getItems()) {
            if (!item.isStarted()) {
                allStarted = false;
                break;
            }
        }
        if (allStarted) {
            startDownloadCleanup();
        }
    }

    private void startDownloadCleanup() {
        if (AppConfig.CLEAN_UP_DOWNLOADS && selectedBackup != null) {
            DeleteFileTask deleteTask = new DeleteFileTask(this);
            new Thread(deleteTask).start();
        }
    }

    private void finishService(boolean finish) {
        TransferLogger.debug();
        // true records a finished restore, false a cancelled one; only a finished one checks for
        // cleanup and tells the listener.
        serviceState = finish ? TransferState.STATE_FINISHED : TransferState.STATE_CANCELLED;
        if (finish) {
            checkAllDoneAndStop();
        }
        WakeLockHelper.releaseWakeLock(this);
        // false keeps the notification on screen while the service leaves the foreground.
        stopForeground(false);
        StorageFileUtils.runAsyncCleanup(getApplicationContext());
        if (finish) {
            iterationState.setResult(CloudIterationResult.RESTORE_COMPLETED);
            notifyIteration(iterationState);
        }
        for (AsyncTask<CloudIteration, TransferStep, CloudIteration> task : runningTasks) {
            task.cancel(true);
        }
        runningTasks.clear();
        // The session is closed and dropped last, after tasks are cancelled, so a later restore
        // must create a new one.
        session.close();
        session = null;
    }

    private void applyFileOffsets() {
        for (TransferItem item : TransferItemRegistry.getInstance().getItems()) {
            if (item.isPending()) {
                switch (item.getContentType()) {
                    case VIDEO:
                    case PHOTOS:
                    case DOCUMENTS:
                        // Each pending media item gets the total size of its batch; media batches
                        // must already be set by the cloud file fetch.
                        item.setUpdateInterval(iterationState.getMedia()
                                .get(item.getContentType()).getTotalSize());
                }
            }
        }
    }
}
