/*
 * Receives transferred content and routes each item to a restore path according to its type. Most
 * types run a chain: Backup, then Merge, then Restore, each reporting back through
 * onOperationDone, which starts the next step. Calendar, and contacts or conversations when the
 * device calls for it, go through ContentImporter; alarms, call log, email, apps and home layout
 * go to library importers; media finishes at once. Each started import arms a per-type countdown
 * timer that reports failure if it runs out, and completion callbacks cancel it. prepareForImport
 * must run before importContent, because the home layout is held back until app data has been
 * handled.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.libxtadditionals.IddListener;
import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.alarms.AlarmsImporter;
import com.velnenor.libxtadditionals.apps.ApplicationImporter;
import com.velnenor.libxtadditionals.calls.CallLogImporter;
import com.velnenor.libxtadditionals.email.EmailAccountImporter;
import com.velnenor.libxtadditionals.home.HomeLayoutImporter;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.IContentInformation;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.encryption.EncryptionTool;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore.Backup;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore.Restore;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.merge.Merge;
import com.velnenor.xperiatransfermobile.importing.ContentImportListener;
import com.velnenor.xperiatransfermobile.importing.ContentImporter;
import com.velnenor.xperiatransfermobile.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Decides how and in what order import logic is performed for each type of content.
 */
public class ImportController implements ContentOperation.OperationListener, ContentImportListener {

    /**
     * Selects which ImportListener callback notifyListeners calls; only the four values with a
     * case there reach listeners.
     */
    enum ImportListenerMethod {
        IMPORT_CANCELED, IMPORT_DONE, IMPORT_FAILED, IMPORT_HOLD, IMPORT_RESTORE_PROGRESS_CHANGED
    }

    private Context mContext;

    private Backup mBackup;

    private Merge mMerge;

    private Restore mRestore;

    private CallLogImporter mCallLogImporter;

    private EmailAccountImporter mEmailAccountImporter;

    private ApplicationImporter mApplicationImporter;

    private HomeLayoutImporter mHomeImporter;

    private AlarmsImporter mAlarmsImporter;

    /**
     * Runs the content-provider imports, and is also used to cancel a single content when its
     * timer expires.
     */
    ContentImporter mContentImporter;

    /**
     * Wrapper for the alarm import in flight. Library callbacks only receive an OperationContent,
     * so they use this field to report against the right content. Each new import of the type
     * overwrites it, so only one import per type can be tracked at a time.
     */
    ImportContentInformation mAlarmsImportContentInformation;

    /**
     * Call log counterpart of mAlarmsImportContentInformation; its progress callback also reads
     * the main content information from here.
     */
    ImportContentInformation mCallLogImportContentInformation;

    ImportContentInformation mEmailImportContentInformation;

    ImportContentInformation mHomeImportContentInformation;

    /**
     * Home layout that is waiting for app data to finish. restoreHome clears it once started, so
     * the layout is imported at most once per stored value.
     */
    private ContentInformation mHomeLayoutContentInfo;

    /**
     * While true, restoreHome does not start. It is set by prepareForImport and cleared when app
     * data fails to transfer or when app restore ends.
     */
    private boolean mAreAppsInTransferList = false;

    private boolean mIsHomeLayoutInTransferList = false;

    private List<ImportListener> mListeners = new ArrayList<>();

    /**
     * One timer per content type. A later put for the same type replaces the map entry, which is
     * why onFinish checks identity before removing.
     */
    Map<Content, CountDownTimer> mTimersMap = new HashMap<>();

    /**
     * Registers this controller on Backup, Merge, Restore and ContentImporter, so their completion
     * callbacks drive the chain. Each library importer gets an anonymous listener that converts
     * its events into RESTORE events for the matching wrapper field.
     */
    public ImportController(@NonNull Context context, @NonNull Encryption encryption) {
        mContext = context;
        // One password is read here and shared by backup, merge and restore, so all three stages
        // work with the same encrypted data.
        String encryptionPassword = EncryptionTool.getEncryptionPassword(context);
        mBackup = new Backup(mContext, encryptionPassword);
        mBackup.addOperationListener(this);
        mMerge = new Merge(mContext, encryption, encryptionPassword);
        mMerge.addOperationListener(this);
        mRestore = new Restore(mContext, encryptionPassword);
        mRestore.addOperationListener(this);
        mContentImporter = new ContentImporter(mContext, encryption);
        mContentImporter.addListener(this);
        // A call log callback reports against mCallLogImportContentInformation. That field must be
        // set before importing starts, and importContent sets it.
        mCallLogImporter = new CallLogImporter(mContext, encryption, new LibOperationListener() {
            @Override
            public void onOperationDone(OperationContent operationContent) {
                ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, mCallLogImportContentInformation);
            }

            @Override
            public void onOperationFailed(OperationContent operationContent) {
                ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, mCallLogImportContentInformation);
            }

            @Override
            public void onOperationCancelled() {
                onOperationCanceled(ContentOperation.Operation.RESTORE);
            }

            @Override
            public void onOperationProgress(long progress) {
                // Progress is stored on the content first, so the remaining-time estimate and the
                // listeners both see the new value.
                final ContentInformation mainContentInformation = mCallLogImportContentInformation.getMainContentInformation();
                mainContentInformation.updateRestoreProgress(progress);
                RestoreProgressManager.getInstance().updateRemainingRestoreTime();
                notifyListeners(ImportListenerMethod.IMPORT_RESTORE_PROGRESS_CHANGED, mainContentInformation);
            }

            @Override
            public void onRestoreComplete() {

            }
        });
        // On iOS transfers, construction stops here. The email, application, home layout and alarm
        // importers stay null; only the call log importer is created.
        if (XTPreferences.isIOSTransfer(mContext)) {
            return;
        }
        mEmailAccountImporter = new EmailAccountImporter(encryption, new LibOperationListener() {
            @Override
            public void onOperationDone(OperationContent operationContent) {
                ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, mEmailImportContentInformation);
            }

            @Override
            public void onOperationFailed(OperationContent operationContent) {
                ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, mEmailImportContentInformation);
            }

            @Override
            public void onOperationCancelled() {
                onOperationCanceled(ContentOperation.Operation.RESTORE);
            }

            @Override
            public void onOperationProgress(long progress) {

            }

            @Override
            public void onRestoreComplete() {

            }
        });
        // The application importer takes only the key here; restoreApplications supplies its
        // listener on each call.
        mApplicationImporter = new ApplicationImporter(encryption.getEncryptionKey());
        mHomeImporter = new HomeLayoutImporter(encryption, new LibOperationListener() {
            @Override
            public void onOperationDone(OperationContent operationContent) {
                ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, mHomeImportContentInformation);
            }

            @Override
            public void onOperationFailed(OperationContent operationContent) {
                ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, mHomeImportContentInformation);
            }

            @Override
            public void onOperationCancelled() {
                onOperationCanceled(ContentOperation.Operation.RESTORE);
            }

            @Override
            public void onOperationProgress(long progress) {

            }

            @Override
            public void onRestoreComplete() {

            }
        });
        mAlarmsImporter = new AlarmsImporter(encryption, new LibOperationListener() {
            @Override
            public void onOperationDone(OperationContent operationContent) {
                ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, mAlarmsImportContentInformation);
            }

            @Override
            public void onOperationFailed(OperationContent operationContent) {
                ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, mAlarmsImportContentInformation);
            }

            @Override
            public void onOperationCancelled() {
                onOperationCanceled(ContentOperation.Operation.RESTORE);
            }

            @Override
            public void onOperationProgress(long progress) {

            }

            @Override
            public void onRestoreComplete() {

            }
        });
    }

    /**
     * Records whether app data and home layout are part of this transfer. Other types are ignored,
     * and nothing here resets a flag to false. Example: contents [APPLICATION_DATA,
     * HOME_SCREEN_LAYOUT] sets both flags, so the home layout waits for apps.
     */
    public void prepareForImport(IContentInformation[] contents) {
        for (IContentInformation content : contents) {
            switch (content.getContentType()) {
                case APPLICATION_DATA:
                    mAreAppsInTransferList = true;
                    break;
                case HOME_SCREEN_LAYOUT:
                    mIsHomeLayoutInTransferList = true;
                    break;
            }
        }
    }

    /**
     * If app data never arrives, clearing the flag lets the home layout restore as soon as it is
     * imported, instead of waiting for apps that will never finish.
     */
    public void setTransferFailed(Content failedContent) {
        if (Content.APPLICATION_DATA.equals(failedContent)) {
            mAreAppsInTransferList = false;
        }
    }

    public void addImportListener(ImportListener listener) {
        mListeners.add(listener);
    }

    public void removeImportListener(ImportListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Checks the type of a given content and imports it according to the type received.
     *
     * @param contentInformation Item with all required information for importing a type of
     *                           content.
     */
    public void importContent(final ContentInformation contentInformation) {
        // Types handled by the Backup, Merge, Restore chain or by library importers continue to
        // setTimer at the end. The home and media cases return early.
        switch (contentInformation.getContentType()) {
            case APPLICATION_DATA:
                restoreApplications(contentInformation);
                break;
            case HOME_SCREEN_LAYOUT:
                // The home layout is stored rather than imported directly. restoreHome starts it
                // only when no app restore is pending, and arms its own timer when it does.
                mHomeLayoutContentInfo = contentInformation;
                restoreHome();
                return;
            // Media files need no restore step. They are reported done at once through the RESTORE
            // branch, and no timer is armed.
            case MUSIC:
            case PHOTOS:
            case VIDEO:
            case DOCUMENTS:
                //No need for restore
                onOperationDone(ContentOperation.Operation.RESTORE, new ImportContentInformation(contentInformation));

                return;
            case ALARMS:
                // The wrapper is assigned before the import starts, so that a callback arriving
                // quickly already finds it.
                mAlarmsImportContentInformation = new ImportContentInformation(contentInformation);
                mAlarmsImporter.importContent(
                        mContext,
                        new OperationContent(contentInformation.getExtractionInfo().getPath()),
                        contentInformation.getExtractionInfo().getIV(),
                        false
                );
                break;
            case CALENDAR:
                mContentImporter.importData(contentInformation);
                break;
            case CALL_LOG:
                mCallLogImportContentInformation = new ImportContentInformation(contentInformation);
                mCallLogImporter.importContent(
                        mContext,
                        new OperationContent(contentInformation.getExtractionInfo().getPath()),
                        contentInformation.getExtractionInfo().getIV(),
                        false
                );
                break;
            case EMAIL_ACCOUNTS:
                mEmailImportContentInformation = new ImportContentInformation(contentInformation);
                mEmailAccountImporter.importContent(
                        mContext,
                        new OperationContent(contentInformation.getExtractionInfo().getPath()),
                        contentInformation.getExtractionInfo().getIV(),
                        false
                );
                break;
            case CONTACTS:
            case CONVERSATIONS:
                // When the device does not call for content providers, control falls through to
                // default and the Backup, Merge, Restore chain is used.
                if (DeviceManager.shouldUseContentProvidersForRestore(mContext)) {
                    mContentImporter.importData(contentInformation);
                    break;
                }
            default:
                // Starts the chain. Backup completion triggers Merge, and Merge completion
                // triggers Restore, both in onOperationDone.
                ImportContentInformation importContentInformation = new ImportContentInformation(contentInformation);
                mBackup.startBackup(importContentInformation);
                break;
        }
        // Armed after the import has been started. The timer is keyed by content type and
        // cancelled by the matching done, failed or cancelled callback.
        setTimer(contentInformation);
    }

    /**
     * Cancels the content-provider import and every timer, then the alarm, call log and
     * application importers. The null checks cover importers left unset by the iOS early return.
     * The timers are cleared only when mContentImporter exists.
     */
    public void stopImportContent() {
        if (mContentImporter != null) {
            mContentImporter.cancelImportData();
            for (CountDownTimer timer : mTimersMap.values()) {
                if (timer != null) {
                    timer.cancel();
                }
            }
            mTimersMap.clear();
        }
        if (mAlarmsImporter != null) {
            mAlarmsImporter.cancelImport();
        }
        if (mCallLogImporter != null) {
            mCallLogImporter.cancelImport();
        }
        if (mApplicationImporter != null) {
            mApplicationImporter.cancelImport();
        }
    }

    /**
     * Advances the chain one stage per callback. A RESTORE result ends the import for that
     * content: it stops the timer, marks progress at 100 and notifies listeners.
     */
    @Override
    public void onOperationDone(ContentOperation.Operation type, ImportContentInformation importContentInformation) {
        switch (type) {
            case BACKUP:
                mMerge.mergeContent(importContentInformation);
                break;
            case MERGE:
                mRestore.startRestore(importContentInformation);
                break;
            case RESTORE:
                cancelCountDownTimer(importContentInformation.getMainContentInformation().getContentType());
                // Progress is forced to 100 before the remaining-time update, so the estimate
                // treats this content as fully restored.
                importContentInformation.getMainContentInformation().updateRestoreProgress(100.0f);
                RestoreProgressManager.getInstance().updateRemainingRestoreTime();
                notifyListeners(ImportListenerMethod.IMPORT_DONE, importContentInformation.getMainContentInformation());
                // A wrapper can carry a second content. It is reported done together with the main
                // one.
                if (importContentInformation.getAdditionalContentInformation() != null) {
                    notifyListeners(ImportListenerMethod.IMPORT_DONE, importContentInformation.getAdditionalContentInformation());
                }
                break;
        }
    }

    @Override
    public void onOperationCanceled(ContentOperation.Operation type) {
        // Cancellation is reported without a content, so listeners cannot tell which content
        // stopped.
        notifyListeners(ImportListenerMethod.IMPORT_CANCELED, null);
    }

    @Override
    public void onOperationFailed(ContentOperation.Operation type, ImportContentInformation importContentInformation) {
        switch (type) {
            case BACKUP:
            case MERGE:
            case RESTORE:
                // A failure may arrive without a wrapper. The timer can then not be found, and
                // listeners receive a null content.
                if (importContentInformation != null) {
                    cancelCountDownTimer(importContentInformation.getMainContentInformation().getContentType());
                }
                onImportFailed(importContentInformation == null ? null : importContentInformation.getMainContentInformation());
                break;
        }
    }

    final void onImportFailed(@Nullable ContentInformation contentInformation) {
        notifyListeners(ImportListenerMethod.IMPORT_FAILED, contentInformation);
    }

    @Override
    public void onContentProviderImportDone(final ContentInformation contentInformation) {
        // Stops the timeout before notifying, so a timer that fires later does not report a
        // second, failed result for the same content.
        cancelCountDownTimer(contentInformation.getContentType());
        notifyListeners(ImportListenerMethod.IMPORT_DONE, contentInformation);
    }

    @Override
    public void onContentProviderImportFailed(final ContentInformation contentInformation) {
        cancelCountDownTimer(contentInformation.getContentType());
        notifyListeners(ImportListenerMethod.IMPORT_FAILED, contentInformation);
    }

    @Override
    public void onContentProviderImportCancelled(final ContentInformation contentInformation) {
        cancelCountDownTimer(contentInformation.getContentType());
        notifyListeners(ImportListenerMethod.IMPORT_CANCELED, contentInformation);
    }

    @Override
    public void onRestoreProgressChanged(ContentInformation contentInformation) {
        notifyListeners(ImportListenerMethod.IMPORT_RESTORE_PROGRESS_CHANGED, contentInformation);
    }

    /**
     * Imports apps from the first app_data file in the temp directory. When it succeeds or fails,
     * it releases the held-back home layout before reporting its own result.
     */
    private void restoreApplications(final ContentInformation contentInformation) {
        final ImportContentInformation importInformation = new ImportContentInformation(contentInformation);
        mApplicationImporter.doImportApplications(
                mContext,
                new OperationContent(getDataPath()),
                new LibOperationListener() {
                    @Override
                    public void onOperationDone(OperationContent operationContent) {
                        // Home layout restore is started before apps are reported done.
                        // restoreHomeIfPresent clears the apps flag, which lets restoreHome
                        // proceed.
                        restoreHomeIfPresent();
                        ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, importInformation);
                    }

                    @Override
                    public void onOperationFailed(OperationContent operationContent) {
                        restoreHomeIfPresent();
                        ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, importInformation);
                    }

                    @Override
                    public void onOperationCancelled() {
                        onOperationCanceled(ContentOperation.Operation.RESTORE);
                    }

                    @Override
                    public void onOperationProgress(long progress) {
                        // Progress is written to the original content object captured here, not to
                        // the wrapper.
                        contentInformation.updateRestoreProgress(progress);
                        RestoreProgressManager.getInstance().updateRemainingRestoreTime();
                        notifyListeners(ImportListenerMethod.IMPORT_RESTORE_PROGRESS_CHANGED, contentInformation);
                        TransferLog.d("onOperationProgress, App installed with size: " + progress);
                    }

                    @Override
                    public void onRestoreComplete() {

                    }
                },
                contentInformation.getExtractionInfo().getIV(),
                StorageUtils.getTempDirectory(mContext),
                new IddListener() {
                    @Override
                    public void importFailed(String message, int errorCode) {
                        // The library error code is added to the IDD data before the
                        // app-install-failed event is sent, so the event carries it.
                        IddManager.addIddDataAppInstallError(errorCode);
                        IddManager.sendIddEvent(IddConstants.Event.XTM_APP_INSTALL_FAILED);
                    }
                });
    }

    /**
     * Releases the home layout once app restore has ended. If the layout has not arrived yet,
     * mHomeLayoutContentInfo is null and nothing starts now. Because the flag is now cleared, a
     * later importContent for the home layout starts it right away.
     */
    final void restoreHomeIfPresent() {
        if (mIsHomeLayoutInTransferList) {
            mAreAppsInTransferList = false;
            restoreHome();
        }
    }

    /**
     * iOS transfers get no timeout. The duration comes from the content itself; for example, 90000
     * ms is logged as 90 seconds.
     */
    private void setTimer(final ContentInformation contentInformation) {
        if (!XTPreferences.isIOSTransfer(mContext)) {
            final long millis = contentInformation.getTimeoutTimeInMillis();
            final String contentName = mContext.getString(contentInformation.getContentType().getString(false));
            TransferLog.d("Countdown timer for content " + contentName + " started for " +
                    TimeUnit.MILLISECONDS.toSeconds(millis) + " seconds.");
            // CountDownTimer needs a Looper on the calling thread, so one is prepared when the
            // thread has none.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Ticks every second, but onTick does nothing; only onFinish matters.
            CountDownTimer timer = new CountDownTimer(millis, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    TransferLog.d("Countdown timer for content " + contentName + " has finished.");
                    // An app import that times out still releases the home layout, so the layout
                    // does not wait for ever.
                    if (contentInformation.getContentType() == Content.APPLICATION_DATA) {
                        restoreHomeIfPresent();
                    }
                    mContentImporter.cancelImportDataForContent(contentInformation);
                    onImportFailed(contentInformation);
                    // Removes the entry only if it is still this timer, so that a newer timer for
                    // the same type stays in the map.
                    if (mTimersMap.get(contentInformation.getContentType()) == this) {
                        mTimersMap.remove(contentInformation.getContentType());
                    }
                }
            };
            timer.start();
            mTimersMap.put(contentInformation.getContentType(), timer);
        }
    }

    /**
     * Does nothing for iOS transfers or for types without a timer, so calling it twice for one
     * content is harmless.
     */
    private void cancelCountDownTimer(Content contentType) {
        if (!XTPreferences.isIOSTransfer(mContext)) {
            if (mTimersMap.containsKey(contentType)) {
                mTimersMap.get(contentType).cancel();
                mTimersMap.remove(contentType);
                TransferLog.d("Countdown timer for content " + mContext.getString(contentType.getString(false)) +
                        " has been canceled.");
            }
        }
    }

    /**
     * Looks in the temp folder on removable storage for SD card transfers, otherwise on external
     * storage. It returns the path of the first file whose name contains app_data, or an empty
     * string if no such file is found.
     */
    private String getDataPath() {
        File tempDir;
        if (XTPreferences.isSdCardTransfer(mContext)) {
            tempDir = new File(StorageUtils.getRemovableStoragePath(mContext), "XperiaTransferTemp");
        } else {
            tempDir = new File(Environment.getExternalStorageDirectory(), "XperiaTransferTemp");
        }
        List<File> list = LibFileUtil.filterFiles(tempDir, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().contains("app_data");
            }
        });
        return list.size() > 0 ? list.get(0).getAbsolutePath() : "";
    }

    /**
     * Runs only when no app restore is pending and a home layout is stored. Example: with app data
     * in the list, an early home layout is kept here until restoreHomeIfPresent clears the flag.
     */
    private void restoreHome() {
        if (!mAreAppsInTransferList && mHomeLayoutContentInfo != null) {
            mHomeImportContentInformation = new ImportContentInformation(mHomeLayoutContentInfo);
            // The attachment path is read from the new wrapper when the content has one; otherwise
            // an empty string is passed.
            String attachmentPath = mHomeLayoutContentInfo.hasAttachment()
                    ? mHomeImportContentInformation.getAttachmentInfo().getPath()
                    : "";
            mHomeImporter.doImportHomeLayout(
                    mContext,
                    new OperationContent(mHomeLayoutContentInfo.getExtractionInfo().getPath()),
                    "com.velnenor.xperiatransfermobile.ShortcutIconProvider",
                    attachmentPath);
            setTimer(mHomeLayoutContentInfo);
            // Cleared after starting, so a second call, for example from a timer running out after
            // app completion, cannot import the layout again.
            mHomeLayoutContentInfo = null;
        }
    }

    /**
     * Calls every registered listener with the callback chosen by method. Cancel and progress
     * callbacks take no content, so contentInformation is used only for done and failed.
     */
    final void notifyListeners(ImportListenerMethod method, ContentInformation contentInformation) {
        for (ImportListener listener : mListeners) {
            switch (method) {
                case IMPORT_DONE:
                    listener.onImportDone(contentInformation);
                    break;
                case IMPORT_FAILED:
                    listener.onImportFailed(contentInformation);
                    break;
                case IMPORT_CANCELED:
                    listener.onImportCanceled();
                    break;
                case IMPORT_RESTORE_PROGRESS_CHANGED:
                    listener.onImportRestoreProgress();
                    break;

            }
        }
    }
}
