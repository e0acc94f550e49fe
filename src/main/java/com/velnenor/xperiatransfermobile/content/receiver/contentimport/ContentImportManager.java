package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.alarms.AlarmsImporter;
import com.velnenor.libxtadditionals.apps.ApplicationImporter;
import com.velnenor.libxtadditionals.calls.CallLogImporter;
import com.velnenor.libxtadditionals.email.EmailAccountImporter;
import com.velnenor.libxtadditionals.home.HomeLayoutImporter;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferView;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.crypto.KeyManager2;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore.BackupImporter;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore.FullRestoreImporter;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.merge.MergeImporter;
import com.velnenor.xperiatransfermobile.restore.ImportManager;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Dispatches content imports to the concerned importers and notifies
 * registered listeners about the import events.
 */
public class ContentImportManager implements com.velnenor.xperiatransfermobile.restore.ImportListener, ImportOperation.OperationListener {

    /**
     * The context of this application
     */
    private Context context;

    // Importers
    private BackupImporter restoreImporter;
    private MergeImporter backupImporter;
    private FullRestoreImporter mergeImporter;
    ImportManager calendarImporter;

    /**
     * Importer for call logs
     */
    CallLogImporter callLogImporter;

    /**
     * Importer for Email
     */
    private EmailAccountImporter emailImporter;

    /**
     * Importer for Application
     */
    ApplicationImporter applicationImporter;

    /**
     * Importer for home layout
     */
    private HomeLayoutImporter homeLayoutImporter;

    // Import requests
    ImportRequest emailRequest;
    ImportRequest callLogRequest;
    ImportRequest homeLayoutRequest;

    private boolean appDataPending = false;
    private boolean homeLayoutPending = false;

    private ContentItem currentContent;

    // List of components that are able to react to restore events.
    private List<ImportListener> listeners = new ArrayList<ImportListener>();

    /**
     * Importer for Alarms
     */
    AlarmsImporter alarmsImporter;

    // Import requests
    ImportRequest alarmsRequest;

    /**
     * The running countdown timers per content type
     */
    Map<ContentType2, CountDownTimer> countdownTimers = new HashMap<ContentType2, CountDownTimer>();

    /**
     * Constructs a content import manager
     *
     * @param context    The context of this application
     * @param encryption The AppEncryption object
     */
    public ContentImportManager(Context context, AppEncryption encryption) {
        super();
        this.context = context;
        // The key is read once and shared by the three importers built next, so all stages of one
        // chain use the same key.
        String key = KeyManager2.getEncryptionKey(this.context);

        // Each importer reports back to this manager, which lets onDone hand a request from one
        // stage to the next.
        this.restoreImporter = new BackupImporter(this.context, key);
        this.restoreImporter.setListener(this);

        this.backupImporter = new MergeImporter(this.context, encryption, key);
        this.backupImporter.setListener(this);

        this.mergeImporter = new FullRestoreImporter(this.context, key);
        this.mergeImporter.setListener(this);

        this.calendarImporter = new ImportManager(this.context, encryption);
        calendarImporter.setListener(this);

        this.callLogImporter = new CallLogImporter(this.context, encryption,
                new CallLogRestoreListener(this));

        // For iPhone transfers the constructor stops here and leaves the email, application, home
        // layout and alarms importers null, so those content types must not reach importContent in
        // that mode.
        if (AppPreferences.isTransferTypeIphone(this.context)) {
            return;
        }

        this.emailImporter = new EmailAccountImporter(encryption,
                new EmailRestoreListener(this));

        // This importer takes the key string from the encryption object instead of the object
        // itself.
        this.applicationImporter = new ApplicationImporter(encryption.getEncryptionKey());

        this.homeLayoutImporter = new HomeLayoutImporter(
                encryption,
                new HomeLayoutRestoreListener(this));

        this.alarmsImporter = new AlarmsImporter(encryption,
                new AlarmsRestoreListener(this));
    }


    /**
     * Marks the special contents that should be import in pending state
     *
     * @param contents The contents to marks
     */
    public void markPendingContents(TransferView[] contents) {

        // Flags are only ever set true here; appDataPending is cleared by clearAppDataPending or
        // resumePendingHomeLayout.
        for (TransferView content : contents) {
            switch (content.getContentType()) {
                case APPLICATION_DATA:
                    appDataPending = true;
                    break;
                case HOME_SCREEN_LAYOUT:
                    homeLayoutPending = true;
                    break;
                default:
                    // Nothing
            }
        }
    }

    /**
     * Clears the pending state of the contents
     *
     * @param type The type of the content to change
     */
    public void clearAppDataPending(ContentType2 type) {
        // Any other type, including null, leaves the flag unchanged.
        if (ContentType2.APPLICATION_DATA.equals(type)) {
            appDataPending = false;
        }
    }

    /**
     * Registers a listener for receiving events from this class.
     *
     * @param listener The listener to register
     */
    public void addListener(ImportListener listener) {
        // Duplicates are kept, so a listener added twice receives every event twice; remove drops
        // only one entry.
        listeners.add(listener);
    }

    /**
     * Unregisters a previously registered listener.
     *
     * @param listener The listener to unregister
     */
    public void removeListener(ImportListener listener) {
        listeners.remove(listener);
    }

    /**
     * Import the content using concerned agent
     * @param content The content to import
     */
    public void importContent(ContentItem content) {

        ImportRequest request;

        // Each case stores its request in the field its listener reads back before the import
        // starts, so callbacks always find a request.
        switch (content.getContentType()) {
            case EMAIL_ACCOUNTS:

                emailRequest = new ImportRequest(content);
                emailImporter.importContent(this.context,
                        new OperationContent(content.getStats().getFirstPath()),
                        content.getStats().getKey(), false);

                break;

            case CALENDAR:

                calendarImporter.startImport(content);

                break;

            case CALL_LOG:

                callLogRequest = new ImportRequest(content);
                callLogImporter.importContent(this.context,
                        new OperationContent(content.getStats().getFirstPath()),
                        content.getStats().getKey(), false);

                break;

            case APPLICATION_DATA:

                importApplications(content);

                break;

            case HOME_SCREEN_LAYOUT:

                // currentContent must be set before importHomeLayout reads it. The return skips
                // the countdown below because importHomeLayout starts its own, and only if the
                // import really runs.
                currentContent = content;
                importHomeLayout();

                return;

            case ALARMS:

                alarmsRequest = new ImportRequest(content);
                alarmsImporter.importContent(this.context,
                        new OperationContent(content.getStats().getFirstPath()),
                        content.getStats().getKey(),
                        false);

                break;

            case CONTACTS:

            case CONVERSATIONS:

                // Contacts and conversations go through restoreImporter on devices where
                // DeviceUtil2 reports no support, and through calendarImporter otherwise.
                if (!DeviceManager.shouldUseContentProvidersForRestore(this.context)) {
                    request = new ImportRequest(content);
                    restoreImporter.startBackup(request);
                } else {
                    calendarImporter.startImport(content);
                }

                break;

            case MUSIC:
            case PHOTOS:
            case VIDEO:

            case DOCUMENTS:

                // Media and documents need no import step here; they are reported done at once,
                // and returning avoids starting a timer for content already finished.
                onDone(ImportOperation.OperationType.RESTORE, new ImportRequest(content));

                return;

            default:
                request = new ImportRequest(content);
                restoreImporter.startBackup(request);

                break;
        }

        // One timer is kept per content type; put replaces any earlier map entry for the same
        // type.
        startCountdown(content);
    }

    /**
     * Cancels currently running imports
     */
    public void cancelImports() {
        // The null checks matter because the constructor skips several importers in iPhone
        // transfer mode.
        if (this.calendarImporter != null) {
            this.calendarImporter.cancelAll();

            for (CountDownTimer timer : countdownTimers.values()) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            countdownTimers.clear();
        }

        if (this.alarmsImporter != null) {
            this.alarmsImporter.cancelImport();
        }

        if (this.callLogImporter != null) {
            this.callLogImporter.cancelImport();
        }

        if (this.applicationImporter != null) {
            this.applicationImporter.cancelImport();
        }
    }

    @Override
    public void onDone(ImportOperation.OperationType type, ImportRequest request) {

        switch (type) {
            case BACKUP:
                this.backupImporter.startMerge(request);
                break;

            case MERGE:
                this.mergeImporter.startRestore(request);
                break;

            case RESTORE:

                // The countdown is stopped first so its onFinish cannot later report a failure for
                // content that has already completed.
                cancelCountdown(request.getContent().getContentType());

                request.getContent().setProgressPercent(100);
                TransferProgressTracker.getInstance().updateUiProgress();
                notifyListeners(ImportEvent.IMPORT_DONE, request.getContent());

                // A peer item is notified as a separate done event after the main content.
                if (request.getPeerContent() != null) {
                    notifyListeners(ImportEvent.IMPORT_DONE, request.getPeerContent());
                }

                break;

            default:
                break;
        }
    }

    /**
     * Invoked when an operation is cancelled
     * @param type The type of operation
     */
    @Override
    public void onCancelled(ImportOperation.OperationType type) {
        // The operation type is not passed on, so listeners receive no content for a cancel.
        notifyListeners(ImportEvent.IMPORT_CANCELED, null);
    }

    /**
     * Invoked when an operation is failed
     * @param type The type of operation
     * @param request The current import request
     */
    @Override
    public void onFailed(ImportOperation.OperationType type, ImportRequest request) {
        switch (type) {
            case BACKUP:
            case MERGE:
            case RESTORE:
                // A null request reaches the listeners as a null content.
                if (request != null) {
                    cancelCountdown(request.getContent().getContentType());
                }
                notifyFailed(request == null ? null : request.getContent());
                break;

            default:
                // Nothing to do
        }
    }

    /**
     * Notifies the failed event to listeners
     */
    final void notifyFailed(ContentItem content) {
        notifyListeners(ImportEvent.IMPORT_FAILED, content);
    }

    /**
     * Notifies the registered listeners about the specified restore event.
     *
     * @param event   The restore event type
     * @param content The content instance associated with the event
     *                This parameter is not used in some event types and hence may be null
     */
    final void notifyListeners(ImportEvent event, ContentItem content) {

        // Listeners run in list order on the calling thread; adding or removing a listener from
        // inside a callback throws ConcurrentModificationException. IMPORT_HOLD matches no case
        // and reaches no listener.
        for (ImportListener listener : this.listeners) {

            switch (event) {
                case IMPORT_DONE:
                    listener.onImportDone(content);
                    break;

                case IMPORT_FAILED:
                    listener.onImportFailed(content);
                    break;

                case IMPORT_CANCELED:
                    listener.onImportCanceled();
                    break;

                case IMPORT_RESTORE_PROGRESS_CHANGED:
                    listener.onRestoreProgressChanged();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onImportDone(ContentItem content) {
        // These callbacks dereference content, so the caller must always pass a non-null item.
        cancelCountdown(content.getContentType());
        notifyListeners(ImportEvent.IMPORT_DONE, content);
    }

    @Override
    public void onImportFailed(ContentItem content) {
        cancelCountdown(content.getContentType());
        notifyListeners(ImportEvent.IMPORT_FAILED, content);
    }

    @Override
    public void onImportCancelled(ContentItem content) {
        cancelCountdown(content.getContentType());
        notifyListeners(ImportEvent.IMPORT_CANCELED, content);
    }

    @Override
    public void onImportStarted(ContentItem content) {
        // A start is reported as a progress change; the countdown keeps running.
        notifyListeners(ImportEvent.IMPORT_RESTORE_PROGRESS_CHANGED, content);
    }

    /**
     * Imports the applications using related agent
     *
     * @param content The content to import
     */
    private void importApplications(final ContentItem content) {
        // The app data is read from the first matching temp folder; getTempDirPath returns an
        // empty path when none is found.
        ImportRequest request = new ImportRequest(content);
        applicationImporter.doImportApplications(
                this.context,
                new OperationContent(getTempDirPath()),
                new AppRestoreListener(this, request, content),
                content.getStats().getKey(),
                StorageUtils.getTempDirectory(this.context),
                new AppInstallListener(this));
    }

    /**
     * Resumes the pending home layout import after the app installation
     */
    final void resumePendingHomeLayout() {
        // Clearing appDataPending first lets importHomeLayout pass its guard. Nothing happens if
        // no home layout was marked pending.
        if (homeLayoutPending) {
            appDataPending = false;
            importHomeLayout();
        }
    }

    /**
     * Starts or restarts countdowns for given content type
     *
     * @param content The type of content to countdown on
     */
    private void startCountdown(final ContentItem content) {

        // iPhone transfers get no timers at all, matching the same check in cancelCountdown.
        if (!AppPreferences.isTransferTypeIphone(this.context)) {
            long timeout = content.getMaxTimeout();
            String title = this.context.getString(content.getContentType().getTitleRes(false));

            TransferLogger.debug(
                    "Countdown timer for content "
                            + title + " started for " + TimeUnit.MILLISECONDS.toSeconds(timeout) + " seconds.");

            // CountDownTimer posts through a Handler on the current thread's Looper, so a background
            // caller without one has the countdown started on the main thread, ahead of any result
            // the import has already posted there.
            if (Looper.myLooper() == null) {
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        startCountdown(content);
                    }
                });
                return;
            }

            CountDownTimer timer = new ContentCountdownTimer(
                    this,
                    timeout,
                    TimeUnit.SECONDS.toMillis(1),
                    title,
                    content);

            timer.start();

            countdownTimers.put(content.getContentType(), timer);
        }
    }

    /**
     * Stops the countdown for a content type
     *
     * @param type The content type to stop countdowns on
     */
    private void cancelCountdown(ContentType2 type) {

        // Types without a running timer are ignored, so calling this twice for the same type is
        // harmless.
        if (!AppPreferences.isTransferTypeIphone(this.context) && countdownTimers.containsKey(type)) {

            String name = this.context.getString(type.getTitleRes(false));

            countdownTimers.get(type).cancel();
            countdownTimers.remove(type);

            TransferLogger.debug("Countdown timer for content " + name + " has been canceled.");
        }
    }

    private String getTempDirPath() {

        // The temp folder is "XperiaTransferTemp" at the root of removable storage when that is in
        // use, otherwise at the root of external storage.
        String appDataPath = AppPreferences.isTransferTypeSdCard(this.context)
                ? new File(StorageUtils.getRemovableStoragePath(context),
                "XperiaTransferTemp").getPath()
                : new File(Environment.getExternalStorageDirectory(),
                "XperiaTransferTemp").getPath();

        List<File> files = LibFileUtil.filterFiles(new File(appDataPath),
                new AppDataFileFilter(this));

        // Only the first match is used; with no match the result is an empty string, not null.
        return files.size() > 0 ? files.get(0).getAbsolutePath() : "";
    }

    /**
     * Imports the home screen layout using related importer
     */
    private void importHomeLayout() {
        // Home layout waits while app data is still importing, because shortcuts may point at apps
        // being installed; resumePendingHomeLayout retries it later.
        if (!appDataPending && currentContent != null) {
            homeLayoutRequest = new ImportRequest(currentContent);

            // An empty folder is passed when the content has no source.
            String fileFolder = "";
            if (currentContent.hasSource()) {
                fileFolder = homeLayoutRequest.getRecord().getFirstPath();
            }

            homeLayoutImporter.doImportHomeLayout(
                    this.context,
                    new OperationContent(currentContent.getStats().getFirstPath()),
                    "com.velnenor.xperiatransfermobile.ShortcutIconProvider",
                    fileFolder);

            // The countdown starts only when the import really starts, not while it is deferred.
            startCountdown(currentContent);
            homeLayoutPending = false;
        }
    }

    /**
     * Defines the import events for listeners.
     */
    enum ImportEvent {
        IMPORT_CANCELED,
        IMPORT_DONE,
        IMPORT_FAILED,
        IMPORT_HOLD,
        IMPORT_RESTORE_PROGRESS_CHANGED
    }
}
