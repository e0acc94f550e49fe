/*
 * Acts as a backup agent that does no key-value work and instead carries out a command found in a
 * restored xcmetadata.json file, while publishing device capabilities through full backup.
 * onRestoreFile reads the restored file and parses its operation. Depending on it, the agent
 * launches a permissions activity and blocks on a broadcast, marks backup data changed, or walks
 * content entries to extract encrypted content to external storage or import it back. JSON paths
 * are confined by canonical checks, and the hex key and IV are size-checked before use.
 * onFullBackup writes a per-type support and permission report, hands it to fullBackupFile and
 * deletes it.
 */
package com.velnenor.xperiatransfermobile;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FullBackupDataOutput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.calls.CallLogImporter;
import com.velnenor.libxtadditionals.reflection.NotificationHelper;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.restore.ImportManager;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.ContentTypeMapper;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.SignatureVerifier;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup agent that runs the operation described in a restored xcmetadata.json file
 * and reports content support in a metadata file during full backup.
 */
@SuppressWarnings("ConstantConditions")
public class XperiaBackupAgent extends BackupAgent {
    /**
     * Only onFullBackup reads this list, to decide which types the metadata reports and in which
     * order; the backup and restore paths take their type from each JSON entry instead.
     */
    private static final ContentType2[] contentTypes = new ContentType2[] {
            ContentType2.CONTACTS, ContentType2.CALENDAR, ContentType2.CALL_LOG, ContentType2.CONVERSATIONS};

    /**
     * Per-type capability snapshot built fresh by buildContentSupport; addContentSupport copies
     * its flags field by field into the metadata JSON.
     */
    private static class ContentSupport {
        boolean determined;
        boolean supported;
        boolean hasBackupPermission;
        boolean hasRestorePermission;
        boolean requiresDefaultApp;
        boolean isDefaultApp;

        /** Indicates if content type is supported */
        boolean isSupported() {
            // A type counts as supported only once support was determined; buildContentSupport
            // always sets determined, so in practice this equals supported.
            return determined && supported;
        }

        /** Indicates if backup is possible */
        boolean canBackup() {
            // Backup needs both support and permission, so a CALL_LOG entry on a device without
            // telephony fails here even when its permission is granted.
            return isSupported() && hasBackupPermission;
        }

        /** Indicates if restore is possible */
        boolean canRestore() {
            return isSupported() && hasRestorePermission;
        }
    }

    /**
     * Lets requestPermissions block the backup thread until the permissions activity broadcasts
     * that it has finished.
     */
    private static class PermissionResultReceiver extends BroadcastReceiver {
        /**
         * Starts with no permits, so awaitResult waits until onReceive releases one; a broadcast
         * that arrives before the wait still leaves its permit to be taken.
         */
        private Semaphore resultSignal = new Semaphore(0);

        @Override
        public void onReceive(Context context, Intent intent) {
            resultSignal.release();
        }

        public boolean awaitResult(int timeoutMs) {
            try {
                // Returns false both on timeout and on interruption, so callers cannot tell the
                // two apart.
                return resultSignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Turns the asynchronous media scan callback into a bounded blocking wait.
     */
    private static class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
        private Semaphore scanSignal = new Semaphore(0);

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanSignal.release();
        }

        public void awaitScanCompletion() {
            try {
                // Waits at most 500 ms and ignores the outcome, so a slow scan just lets the
                // caller continue.
                scanSignal.tryAcquire(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Shared between the two restore helpers and their listeners, which are given this agent; each
     * restore replaces it with a new one-count latch before starting work.
     */
    CountDownLatch restoreLatch;

    public XperiaBackupAgent() {
    }

    @Override
    public void onCreate() {
        // Test builds log everything, other builds only warnings and errors; library logging is
        // switched off either way.
        if (SignatureVerifier.isTestBuild(getApplicationContext())) {
            TransferLogger.setLogLevel(Log.VERBOSE);
        } else {
            TransferLogger.setLogLevel(Log.WARN);
        }
        LibLog.setLoggingEnabled(false);
        TransferLogger.debug("onCreate is called.");
    }

    @Override
    public void onDestroy() {
        TransferLogger.debug("onDestroy is called.");
    }

    /**
     * Key-value backup stores nothing; this agent's data travels only through onFullBackup.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        TransferLogger.debug("onBackup is called.");
    }

    /**
     * Key-value restore is ignored; commands arrive as full-backup files handled in onRestoreFile.
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
        TransferLogger.debug("onRestore is called.");
    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type, long mode, long mtime) {
        TransferLogger.debug("onRestoreFile is called.");

        // Returns early when full backup is not allowed, when the entry is a directory, or when
        // its size is zero.
        if (!isFullBackupAllowed() || type == BackupAgent.TYPE_DIRECTORY | size == 0) {
            TransferLogger.error("onRestoreFile is not allowed, aborting.");
            return;
        }

        TransferLogger.debug("Reading xcmetadata.json");
        // The whole file is held in memory, in a buffer sized from the size argument cast to int.
        byte[] buffer = new byte[(int) size];
        FileInputStream instream = new FileInputStream(data.getFileDescriptor());
        try {
            int offset = 0;
            int count;
            // read may return fewer bytes than asked, so the loop keeps filling from offset until
            // the buffer is full or read returns zero or -1 at end of stream; a short stream
            // leaves the tail of the buffer as zero bytes.
            while (offset < buffer.length
                    && (count = instream.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += count;
            }
        } catch (IOException e) {
            TransferLogger.error("Reading restore file error.", e);
            return;
        } finally {
            try {
                instream.close();
            } catch (IOException ignore) {
            }
        }

        // The name check comes after the stream has been drained, so a file with any other name is
        // read in full and then dropped.
        if (!destination.getAbsolutePath().endsWith("xcmetadata.json")) {
            TransferLogger.error("File is not xcmetadata.json, aborting.");
            return;
        }

        try {
            TransferLogger.debug("Parsing JSON.");
            // Decodes the bytes with the platform default charset.
            String jsonString = new String(buffer);
            JSONObject jsonObj = new JSONObject(jsonString);

            // getString throws JSONException when the key is absent, which ends in the catch at
            // the bottom of the method.
            String operation = jsonObj.getString("operation");
            TransferLogger.debug("Operation : " + operation);
            if (operation == null) {
                TransferLogger.error("Operation is null.");
                return;
            }

            // Maps the operation name to a small code; an unknown name becomes (char) -1, that is
            // 0xFFFF, which no case matches, so it reaches the default branch.
            char operationEnum;
            switch (operation) {
                case "requestPermissions":
                    operationEnum = 0;
                    break;
                case "setDefaultSmsApp":
                    operationEnum = 1;
                    break;
                case "resetDefaultSmsApp":
                    operationEnum = 2;
                    break;
                case "enableBackup":
                    operationEnum = 3;
                    break;
                case "backup":
                    operationEnum = 4;
                    break;
                case "restore":
                    operationEnum = 5;
                    break;
                default:
                    operationEnum = (char) -1;
                    break;
            }

            switch (operationEnum) {
                case 0: /* requestPermissions */
                    String contentTypesStr = jsonObj.getString("contentTypesStr");
                    // Blocks for up to five minutes while the permissions activity runs.
                    requestPermissions(contentTypesStr, false, false);
                    break;
                case 1: /* setDefaultSmsApp */
                    // Asks to become the default SMS app only when it is not already; the reset
                    // branch below asks only when it is.
                    if (!ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
                        requestPermissions(null, true, false);
                    }
                    break;
                case 2: /* resetDefaultSmsApp */
                    if (ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
                        requestPermissions(null, false, true);
                    }
                    break;
                case 3: /* enableBackup */
                    // Tells the backup manager this package has changed data, so a later backup
                    // pass includes it.
                    BackupManager.dataChanged("com.velnenor.xperiatransfermobile");
                    break;
                case 4: /* backup */
                case 5: /* restore */
                    // Backup and restore share this branch; the operation string alone decides the
                    // direction.
                    boolean isBackup = "backup".equals(operation);
                    XCSendIddService.startXcSend(getApplicationContext(), isBackup);

                    String filePath = jsonObj.getString("path");
                    if (filePath == null) {
                        TransferLogger.error("filePath is null");
                        return;
                    }
                    // The JSON path is appended to the external storage root as is, so it should
                    // start with a separator, e.g. "/XC" gives root + "/XC"; isWithinDirectory
                    // then rejects values like "/../data" whose canonical form leaves the root.
                    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                    filePath = storageRoot + filePath;
                    if (!isWithinDirectory(storageRoot, filePath)) {
                        TransferLogger.error("filePath is outside external storage");
                        return;
                    }
                    // The directory is created before the trailing slash is added; the slash
                    // matters because entry file names are concatenated straight onto filePath.
                    StorageFileUtils.ensureDirectory(new File(filePath));

                    if (!filePath.endsWith("/")) {
                        filePath += "/";
                    }

                    String encryptionKeyStr = jsonObj.getString("encryptionKey");
                    if (encryptionKeyStr == null) {
                        TransferLogger.error("encryptionKey is null");
                        return;
                    }
                    // Two hex characters per byte, so a 32-character string gives a 16-byte key
                    // shared by every entry.
                    byte[] encryptionKey = hexToBytes(encryptionKeyStr);

                    // Each entry is handled on its own; a bad entry is skipped with continue and
                    // the rest still run.
                    JSONArray jsonArray = jsonObj.getJSONArray("content");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject content = jsonArray.getJSONObject(i);
                        ContentType2 contentType = ContentTypeMapper.fromName(content.getString("type"));
                        TransferLogger.debug("Content: " + contentType);
                        if (contentType == null) {
                            TransferLogger.error("Content not supported.");
                            continue;
                        }

                        String encryptionIVStr = content.getString("encryptionIV");
                        if (encryptionIVStr == null) {
                            TransferLogger.error("Initialization vector is null.");
                            continue;
                        }

                        // Unlike the key, the IV is decoded separately for each entry.
                        byte[] encryptionIV = hexToBytes(encryptionIVStr);
                        if (!isValidKeyAndIv(encryptionKey, encryptionIV)) {
                            TransferLogger.error("Bad encryption, skip content: " + contentType);
                            continue;
                        }

                        String xmlFilePathFull = null;
                        String attachmentsPathFull = null;
                        // The xml name is relative to filePath and re-checked, so an entry cannot
                        // point outside the operation directory.
                        String xmlFilePath = content.getString("xmlFile");
                        if (xmlFilePath != null) {
                            xmlFilePathFull = filePath + xmlFilePath;
                            if (!isWithinDirectory(filePath, xmlFilePathFull)) {
                                TransferLogger.error("Bad xml file path, skip content: " + contentType);
                                continue;
                            }
                        }

                        // Only conversations carry an attachments file; for other types
                        // attachmentsPathFull stays null, which makes restoreContent skip the
                        // attachments check.
                        if (contentType == ContentType2.CONVERSATIONS) {
                            String attachmentsPath = content.getString("attachmentFile");
                            attachmentsPathFull = filePath + attachmentsPath;
                            if (!isWithinDirectory(filePath, attachmentsPathFull)) {
                                TransferLogger.error("Bad attachment file path, skip content: " + contentType);
                                continue;
                            }
                        }

                        // Backup accepts an entry without an xml file name, while restore skips
                        // it.
                        if (isBackup) {
                            backupContent(contentType, filePath, xmlFilePathFull, attachmentsPathFull, encryptionKey, encryptionIV);
                        } else {
                            if (xmlFilePathFull == null) {
                                TransferLogger.error("Bad xml file. Skip restore for content: " + contentType);
                                continue;
                            }
                            restoreContent(contentType, xmlFilePathFull, attachmentsPathFull, encryptionKey, encryptionIV);
                        }
                    }

                    // Apps marked by restoreContent are restarted once, after all entries, not per
                    // entry.
                    if (!isBackup) {
                        AppHelper.restartMarkedApps(getApplicationContext());
                    }

                    break;
                default:
                    TransferLogger.error("Not supported operation " + operation);
                    break;
            }
        } catch (JSONException e) {
            // Any JSON failure, including a missing key in a later entry, stops all remaining
            // entries.
            TransferLogger.error("JSON exception", e);
        }
    }

    @Override
    public void onRestoreFinished() {
        TransferLogger.debug("onRestoreFinished is called.");
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) {
        TransferLogger.debug("onFullBackup is called.");

        if (!isFullBackupAllowed()) {
            TransferLogger.error("onFullBackup is not allowed, aborting.");
            return;
        }

        // Temporary file in the app's private files directory, deleted once handed to the backup.
        File file = new File(getFilesDir(), "devicemetadata.json");
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("backupVersion", 1000);
            metadata.put("xtmApkVersionCode", DeviceManager.getAPKVersionCode(getApplicationContext()));
            metadata.put("xtmApkVersionName", "2.3.A.0.44");
            // The read and write flags both report this one external storage check.
            boolean hasStoragePermission = PermissionUtil.isExternalStoragePermissionGranted(getApplicationContext());
            metadata.put("hasReadStoragePermission", hasStoragePermission);
            metadata.put("hasWriteStoragePermission", hasStoragePermission);

            JSONArray contentArray = new JSONArray();
            // One JSON object per listed type, each from a fresh buildContentSupport call.
            for (ContentType2 type : contentTypes) {
                addContentSupport(type, buildContentSupport(type), contentArray);
            }
            metadata.put("content", contentArray);

            // Creates or truncates the file; FileNotFoundException is caught below together with
            // JSON errors and only logged at debug level.
            PrintWriter printWriter = new PrintWriter(file);
            printWriter.write(metadata.toString());
            printWriter.close();

            TransferLogger.debug("onFullBackup saved: " + file.getAbsolutePath());
            TransferLogger.debug(metadata.toString());
        } catch (JSONException | FileNotFoundException e) {
            TransferLogger.debug("onFullBackup - failed to write meta data file about permissions.");
        }

        // If writing failed, no file exists and nothing is backed up; deleting afterwards means
        // each run writes a fresh copy.
        if (file.exists() && file.isFile()) {
            fullBackupFile(file, data);
            file.delete();
        }
    }

    /**
     * Runs per content entry for the backup operation; the xml and attachments paths are only
     * cleared here, since the extractor is given just the directory.
     */
    private void backupContent(ContentType2 type, String filePath, String xmlFilePath, String attachmentsPath,
                               byte[] encryptionKey, byte[] encryptionIV) {
        TransferLogger.debug("Start backup for " + type);

        if (!StorageFileUtils.isDirectoryPath(filePath)) {
            return;
        }

        // Old output is removed and rescanned before extraction; for non-conversation entries
        // attachmentsPath is null and deleteAndScanFile only logs and returns.
        deleteAndScanFile(getApplicationContext(), xmlFilePath);
        deleteAndScanFile(getApplicationContext(), attachmentsPath);

        // Without support or permission the old files are still deleted, but nothing new is
        // written.
        boolean canBackup = buildContentSupport(type).canBackup();
        if (canBackup) {
            extractContent(type, filePath, encryptionKey, encryptionIV);
        }
    }

    private void restoreContent(ContentType2 type, String xmlFilePath, String attachmentsPath,
                                byte[] encryptionKey, byte[] encryptionIV) {
        TransferLogger.debug("Start restore for " + type);

        // Both files must exist as regular files; a missing one ends this type's restore without
        // logging.
        if (!StorageFileUtils.isRegularFile(xmlFilePath)) {
            return;
        }

        if (attachmentsPath != null && !StorageFileUtils.isRegularFile(attachmentsPath)) {
            return;
        }

        boolean canRestore = buildContentSupport(type).canRestore();
        if (canRestore) {
            // Call logs go through the call log importer directly; contacts, calendar and
            // conversations go through ImportManager.
            switch (type) {
                case CALL_LOG:
                    restoreCalls(xmlFilePath, encryptionKey, encryptionIV);
                    break;
                case CONTACTS:
                case CALENDAR:
                case CONVERSATIONS:
                    restoreContentViaSession(type, xmlFilePath, attachmentsPath, encryptionKey, encryptionIV);
                    break;
                default:
                    TransferLogger.error("Not supported content for restore " + type);
                    break;
            }
            // Marking happens whenever restore was allowed, even when the default branch restored
            // nothing.
            AppHelper.markForRestart(type);
        }
    }

    private void extractContent(ContentType2 type, String directory, byte[] encryptionKey, byte[] encryptionIV) {
        // Output is AES-encrypted with the given key and IV and left uncompressed.
        ContentExtractor extractor = new ContentExtractor(ContentTypeMapper.toExtractorType(type));
        extractor.setOutputPath(directory, ContentExtractor.EncryptionType.AESEncryption, encryptionKey, encryptionIV);
        extractor.setCompressOutput(false);
        ContentExtractor.Result result = extractor.extractContent(getApplicationContext());

        // Each produced file is scanned so it appears in the media store, every scan waiting up to
        // 500 ms.
        for (String file : result.outputFiles) {
            scanFile(getApplicationContext(), file);
        }

        TransferLogger.debug("extractResult = " + result.result);
        TransferLogger.debug(result.rowCount + " rows, " + result.primaryRowCount +
                " primary");
    }

    private void restoreContentViaSession(ContentType2 type, String xmlFile, String attachmentsFile,
                                          byte[] encryptionKey, byte[] encryptionIV) {
        TransferLogger.debug("XperiaBackupAgent.restoreContent " + type);
        // The key goes into AppEncryption, while the IV travels with the xml file set through
        // setKey.
        final AppEncryption encryption = new AppEncryption(encryptionKey);
        final ImportManager importManager = new ImportManager(getApplicationContext(), encryption);
        importManager.setListener(new ContentRestoreListener(this, type));
        // The latch is replaced before startImport, so the import never sees the previous
        // restore's latch.
        restoreLatch = new CountDownLatch(1);
        ContentItem contentItem = new ContentItem(type);
        if (attachmentsFile != null) {
            contentItem.setSource(new FileSet(new File(attachmentsFile)), false);
        }

        CountedFileSet fileSet = new CountedFileSet(new File(xmlFile));
        fileSet.setKey(encryptionIV);
        contentItem.setStats(fileSet);
        importManager.startImport(contentItem);
        try {
            // await has no timeout, so this thread stays here until the latch is counted down or
            // the thread is interrupted.
            restoreLatch.await();
        } catch (InterruptedException e) {
            TransferLogger.error("Interrupted during waiting for restore to be done for: " + type);
        }
    }

    private void restoreCalls(String xmlFilePath, byte[] encryptionKey, byte[] encryptionIV) {
        TransferLogger.debug("XperiaBackupAgent.restoreCalls, xmlFilePath: " + xmlFilePath);
        final AppEncryption encryption = new AppEncryption(encryptionKey);
        CallLogImporter callrestore = new CallLogImporter(getApplicationContext(), encryption,
                new CallRestoreListener(this));
        // Same pattern as restoreContentViaSession: a fresh latch, then an untimed wait below.
        restoreLatch = new CountDownLatch(1);
        // The IV is passed directly to importContent, while the key goes in through AppEncryption.
        callrestore.importContent(getApplicationContext(), new OperationContent(xmlFilePath),
                encryptionIV, false);
        try {
            restoreLatch.await();
        } catch (InterruptedException e) {
            TransferLogger.error("Interrupted during waiting for restore to be done");
        }
    }

    private ContentSupport buildContentSupport(ContentType2 type) {
        ContentSupport content = new ContentSupport();
        content.determined = true;
        content.supported = true;

        final String[] permissions = PermissionUtil.getPermissionForContent(type);
        // One permission check fills both the backup and the restore flag.
        content.hasBackupPermission = content.hasRestorePermission = PermissionUtil.verifyPermissions(getApplicationContext(), permissions);

        // Conversations and call logs start unsupported; if the telephony check throws, they stay
        // that way.
        if (type == ContentType2.CONVERSATIONS || type == ContentType2.CALL_LOG) {
            content.supported = false;
            // these types are reported as supported only on devices with telephony
            try {
                content.supported = DeviceManager.hasDevicePhoneCapabilities(getBaseContext());
            } catch (Exception e) {
                TransferLogger.error("Couldn't determine if device has telephony: " + e.getMessage());
            }

            if (type == ContentType2.CONVERSATIONS) {
                content.isDefaultApp = ConversationUtil.isDefaultSmsApp(getApplicationContext());
                // requiresDefaultApp stays false whenever the type is unsupported.
                content.requiresDefaultApp = content.supported
                        && ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplicationContext(), true);
            }
        }

        return content;
    }

    private void addContentSupport(ContentType2 type, ContentSupport content, JSONArray array) {
        try {
            JSONObject contentJson = new JSONObject();
            contentJson.put("type", ContentTypeMapper.toName(type));
            contentJson.put("supportDetermined", content.determined);
            contentJson.put("supported", content.supported);
            contentJson.put("hasBackupPermission", content.hasBackupPermission);
            contentJson.put("hasRestorePermission", content.hasRestorePermission);
            // Only the conversations object carries the two default-app fields.
            if (type == ContentType2.CONVERSATIONS) {
                contentJson.put("requireDefaultApp", content.requiresDefaultApp);
                contentJson.put("isDefaultApp", content.isDefaultApp);
            }
            array.put(contentJson);
        } catch (JSONException e) {
            TransferLogger.error("addContentSupport exception", e);
        }
    }

    /**
     * setDefaultSmsApp asks to become the default SMS app and reset asks to give that role back.
     * contentTypesStr may be null for those two requests.
     */
    private void requestPermissions(String contentTypesStr, boolean setDefaultSmsApp, boolean reset) {
        // The receiver is registered before the activity or notification starts, so a completion
        // broadcast sent right away is not missed.
        PermissionResultReceiver resultReceiver = new PermissionResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("permissionsActivityCompleted");
        registerReceiver(resultReceiver, filter);

        TransferLogger.debug("Starting permissions activity for content types " + contentTypesStr + ", resetDefaultSmsApp = " + reset + ", setDefaultSmsApp = " + setDefaultSmsApp);
        Intent intent = new Intent();
        // The permissions activity is addressed by explicit component; NEW_TASK is needed to start
        // an activity from a non-activity context.
        intent.setComponent(new ComponentName("com.velnenor.xperiatransfermobile", "com.velnenor.xperiatransfermobile.ui.xc.PermissionsActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("contentTypesStr", contentTypesStr);
        intent.putExtra("retDefaultSmsApplication", setDefaultSmsApp);
        intent.putExtra("resetDefaultSmsApplication", reset);

        // Up to Android 9 the activity is started directly; later versions post a notification
        // carrying the intent instead, creating the channel first where channels exist.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            startActivity(intent);
        } else {
            if (DeviceManager.isNotificationChannelAvailable()) {
                NotificationHelper.addNotificationChannel(getApplicationContext(), "xtm_channel",
                        getString(R.string.xtm_notification_channel_name));
            }
            NotificationHandler.getInstance(getApplicationContext()).showNotificationWithIntent(
                    false, intent, NotificationHandler.NotificationType.TYPE_XTM_XPERIA_COMPANION);
        }

        // Waits up to 300000 ms, five minutes; a timeout is only logged and the operation carries
        // on.
        boolean result = resultReceiver.awaitResult(300000);
        if (result) {
            TransferLogger.debug("Permissions request completed");
        } else {
            TransferLogger.debug("Permissions request timeout");
        }
        // Unregistered on both outcomes, so a broadcast arriving later is not received.
        unregisterReceiver(resultReceiver);
    }

    private boolean isValidKeyAndIv(byte[] key, byte[] iv) {
        if (key == null || iv == null) {
            return false;
        }
        // Accepts AES keys of 16, 24 or 32 bytes (128, 192 or 256 bits) together with a 16-byte
        // IV, the AES block size.
        if ((key.length != 16 && key.length != 24 && key.length != 32) || iv.length != 16) {
            return false;
        }
        return true;
    }

    private byte[] hexToBytes(String hex) {
        // Builds each byte from two hex characters, high nibble first: "1f" gives (1 << 4) + 15 =
        // 31.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    private boolean isWithinDirectory(String baseDir, String path) {
        try {
            // Both sides are canonicalised, which resolves ".." and symbolic links before
            // comparing; /sdcard/a/../../etc becomes /etc and fails.
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The added separator stops sibling directories from matching by prefix: base /sdcard
            // does not admit /sdcard2/x.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be canonicalised counts as outside.
            return false;
        }
    }

    private boolean isFullBackupAllowed() {
        // Requires target SDK N (API 24) or higher and full backup without a confirmation prompt.
        return DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.N)
                && DeviceManager.isFullBackupWithoutConfirmAvailable();
    }

    /**
     * Blocking scan of one path, bounded at about 500 ms by the listener.
     */
    private void scanFile(Context context, String filePath) {
        ScanCompletionListener listener = new ScanCompletionListener();
        MediaScannerConnection.scanFile(context, new String[]{ filePath }, null, listener);
        listener.awaitScanCompletion();
    }

    /**
     * Deletes the path only if it is a regular file, then rescans it either way so the media store
     * matches what is on disk.
     */
    private void deleteAndScanFile(Context context, String path) {
        if (path == null) {
            TransferLogger.error("deleteAndScanFile called with null argument");
            return;
        }

        if (StorageFileUtils.isRegularFile(path)) {
            new File(path).delete();
        }

        try {
            // Pauses 200 ms on each side of the scan; an interrupt only shortens the pause.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        // Rescan the path so the media store reflects the deletion
        scanFile(context, path);

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }
}
