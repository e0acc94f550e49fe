/*
 * Restores email accounts from a backup XML document, one at a time. For each account it asks an
 * installed email app to create the account silently by broadcast, then completes the account's
 * data through the email content provider. getDataTables loads the account, host-auth,
 * sync-schedule, auto-sync and quick-response rows. startImport registers a receiver for the
 * result actions and calls continueImportAccount, which advances mCurrentImportIndex and builds
 * the creation intents off the main thread. Each result broadcast either writes the remaining rows
 * for the created account and moves on, or ends the import. mCurrentImportIndex also marks whether
 * an import is running: it is -1 when idle and is reset to -1, with the receiver unregistered,
 * whenever the import completes or aborts.
 */
package com.velnenor.libxtadditionals.email;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentImporter;
import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class EmailAccountImporter extends DatabaseContentImporter {

    /**
     * Text the backup holds for a column without a value; getAccountFlags reads it as 0 instead of
     * parsing it.
     */
    private static final String COLUMN_NULL_VALUE = "null";

    /**
     * Index into mAccounts of the account whose creation is in progress, or -1 when no import
     * runs. continueImportAccount increments it before use, so the first account handled is index
     * 0.
     */
    int mCurrentImportIndex = -1;
    /**
     * Each row drives one creation broadcast, and its "_id" is the old id that sync-schedule and
     * quick-response rows refer to.
     */
    List<DataRow> mAccounts;
    private List<DataRow> mHostAuths;
    private List<DataRow> mSyncSchedules;
    private List<DataRow> mQuickResponses;
    private List<DataRow> mAutoSyncs;
    /**
     * Registered in startImport and unregistered on completion or abort; it must stay registered
     * while a creation request is outstanding.
     */
    private CreateAccountBroadcastReceiver mCreateAccountBroadcastReceiver;

    /**
     * Constructor, creates a new EmailAccountImporter instance.
     *
     * @param password          The encryption used for the data.
     * @param operationListener An operation listener that is notified when import is completed
     *                          or has failed.
     */
    public EmailAccountImporter(Encryption password, LibOperationListener operationListener) {
        super(password, operationListener);
    }

    /**
     * Retrieves the tables needed by this importer from the XML document.
     *
     * @param document the XML document from which the tables shall be read.
     */
    @Override
    protected void getDataTables(Document document) {
        // The lists are kept in fields because later steps look up rows across tables by key while
        // each account is processed.
        mAccounts = getDataRows(document, EmailAccountDataTable.ACCOUNT);
        mHostAuths = getDataRows(document, EmailAccountDataTable.HOST_AUTH);
        mSyncSchedules = getDataRows(document, EmailAccountDataTable.SYNC_SCHEDULE);
        mAutoSyncs = getDataRows(document, EmailAccountDataTable.AUTO_SYNC);
        mQuickResponses = getDataRows(document, EmailAccountDataTable.QUICK_RESPONSE);
    }

    @Override
    public void importContent(Context context, OperationContent operationContent) {
        // A value other than -1 means an import is already running, so a second call returns
        // instead of restarting the sequence midway.
        if (mCurrentImportIndex != -1) {
            return;
        }
        super.importContent(context, operationContent);
    }

    @Override
    protected void startImport() {
        mCreateAccountBroadcastReceiver = new CreateAccountBroadcastReceiver();
        IntentFilter emailCreateResultFilter = new IntentFilter();
        // Results can arrive under any of these three actions, depending on which app and request
        // action handled the creation; onReceive accepts the same three.
        emailCreateResultFilter.addAction("com.android.email.CREATE_ACCOUNT_SILENT_RESULT");
        emailCreateResultFilter.addAction("com.velnenor.email.CREATE_ACCOUNT_SILENT_RESULT");
        emailCreateResultFilter.addAction(
                "com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM_RESULT");
        mContext.registerReceiver(mCreateAccountBroadcastReceiver, emailCreateResultFilter);
        // Starts the chain. After this, each next account is requested only from onReceive, so
        // accounts are created strictly one after another.
        continueImportAccount();
    }

    @Override
    protected Uri getUriForTable(String tableName) {
        // EmailUtil picks the first provider whose table URI can be queried and otherwise falls
        // back to the other one.
        return EmailUtil.getEmailProviderUriForTable(mContext, tableName);
    }

    private void continueImportAccount() {
        mCurrentImportIndex += 1;
        // With no accounts, the first call sees 0 >= 0 and finishes successfully at once. With 2
        // accounts, indices 0 and 1 are sent, and the third call reaches 2 and completes.
        if (mCurrentImportIndex >= mAccounts.size()) {
            LibLog.i("Import of Email accounts completed.");
            mCurrentImportIndex = -1;
            mContext.unregisterReceiver(mCreateAccountBroadcastReceiver);
            importFinished(true);
        } else {
            createAndSendAccountIntent(mContext);
        }
    }

    private void createAndSendAccountIntent(final Context context) {
        // Package queries and row lookups run on the thread pool; the broadcasts are sent from
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, List<Intent>>() {
            @Override
            protected List<Intent> doInBackground(Void... voids) {
                DataRow row = mAccounts.get(mCurrentImportIndex);
                // Android P and later use the XTM action, and earlier versions use the plain one.
                String action = DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.P)
                        ? "com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM"
                        : "com.velnenor.email.CREATE_ACCOUNT_SILENT";
                Intent intent = new Intent(action);
                // May find multiple receivers, send to all.
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
                // Falls back to the generic action when no receiver handles the preferred one.
                if (receivers == null || receivers.size() < 1) {
                    intent = new Intent("com.android.email.CREATE_ACCOUNT_SILENT");
                    receivers = pm.queryBroadcastReceivers(intent, 0);
                }
                List<Intent> intents = new ArrayList<Intent>();
                if (receivers != null && receivers.size() > 0) {
                    for (ResolveInfo info: receivers) {
                        // The same Intent is retargeted on each pass, and the copy stored in the
                        // list keeps each entry bound to its own component.
                        intent.setComponent(new ComponentName(
                                info.activityInfo.applicationInfo.packageName,
                                info.activityInfo.name));
                        // All extras are written again on each pass and overwrite earlier values,
                        // so every copy carries the full set.
                        intent.putExtra("version", "1.1");
                        String emailAddress = row.get("emailAddress");
                        addAccountData(intent, row, emailAddress);
                        addHostAuthData(intent, row, emailAddress);
                        addAutoSyncData(intent, row);
                        intents.add(new Intent(intent));
                    }
                }
                return intents;
            }

            @Override
            protected void onPostExecute(List<Intent> intents) {
                super.onPostExecute(intents);
                // No matching receiver means the account cannot be created, so the whole import
                // ends as failed.
                if (intents.isEmpty()) {
                    LibLog.e(
                            "Failed to create email account"
                                    + " because no email app was found for restore");
                    abortImport();
                }
                for (Intent intent : intents) {
                    try {
                        // A SecurityException stops sending to the remaining receivers and ends
                        // the import as failed.
                        context.sendBroadcast(intent);
                    } catch (SecurityException e) {
                        LibLog.e("Create email account failed: " + e.getMessage());
                        abortImport();
                        break;
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void addAccountData(Intent intent, DataRow row, String emailAddress) {
        intent.putExtra("email", emailAddress);
        intent.putExtra("displayName", row.get("displayName"));
    }

    /**
     * Add extra data to the intent used to create accounts for different types of protocols.
     *
     * @param intent       The intent to add data to.
     * @param row          The account row to read data from.
     * @param emailAddress The email address of the account.
     */
    final void addHostAuthData(Intent intent, DataRow row, String emailAddress) {
        // Host-auth rows are matched on "_id" against the account's receive and send keys.
        DataRow receiverHostAuthRow = findRow(mHostAuths, "_id",
                row.get("hostAuthKeyRecv"));
        DataRow senderHostAuthRow = findRow(mHostAuths, "_id",
                row.get("hostAuthKeySend"));
        String protocol = receiverHostAuthRow.get("protocol");
        intent.putExtra("serviceType", protocol);
        intent.putExtra("password", receiverHostAuthRow.get("password"));
        intent.putExtra("certificateAlias",
                senderHostAuthRow.get("certAlias"));
        // Only the "eas" protocol gets a separate login and domain; the other extras use the email
        // address as login.
        if ("eas".equals(protocol)) {
            intent.putExtra("username", receiverHostAuthRow.get("login"));
            intent.putExtra("domain", receiverHostAuthRow.get("domain"));
        }
        intent.putExtra("inLogin", emailAddress);
        intent.putExtra("inServer", receiverHostAuthRow.get("address"));
        // Ports are stored as text and sent as Integer extras.
        intent.putExtra("inPort", Integer.valueOf(receiverHostAuthRow.get("port")));
        int flags = Integer.valueOf(receiverHostAuthRow.get("flags"));
        // Bit 8 of the receiving flags sets trustAllCertificates, and bit 1 adds inSecurity SSL.
        // For example, flags 9 gives both, while flags 8 gives trust-all with no inSecurity extra.
        intent.putExtra("trustAllCertificates", isFlagTrue(flags, 8));
        if (isFlagTrue(flags, 1)) {
            intent.putExtra("inSecurity", "SSL");
        }
        intent.putExtra("outLogin", emailAddress);
        intent.putExtra("outServer", senderHostAuthRow.get("address"));
        intent.putExtra("outPort", Integer.valueOf(senderHostAuthRow.get("port")));
        flags = Integer.valueOf(senderHostAuthRow.get("flags"));
        // Only bit 1 of the sending flags is read here.
        if (isFlagTrue(flags, 1)) {
            intent.putExtra("outSecurity", "SSL");
        }
    }

    final void addAutoSyncData(Intent intent, DataRow row) {
        DataRow autoSyncRow = findRow(mAutoSyncs, "emailAddress",
                row.get("emailAddress"));
        // Without an auto-sync row for the address, no sync extras are added.
        if (autoSyncRow == null) {
            return;
        }
        int flags = Integer.valueOf(autoSyncRow.get("flags"));
        // Bits 1, 2 and 4 map to email, contacts and calendar. For example, flags 5 sets syncEmail
        // and syncCalendar to true and syncContacts to false.
        intent.putExtra("syncEmail", isFlagTrue(flags, 1));
        intent.putExtra("syncContacts", isFlagTrue(flags, 2));
        intent.putExtra("syncCalendar", isFlagTrue(flags, 4));
    }

    private static boolean isFlagTrue(int flag, int mask) {
        // True only when every bit of mask is set; with the single-bit masks used here, it tests
        // one bit.
        return (flag & mask) == mask;
    }

    private void abortImport() {
        // Resetting the index and unregistering the receiver lets a later importContent call start
        // over.
        mCurrentImportIndex = -1;
        mContext.unregisterReceiver(mCreateAccountBroadcastReceiver);
        importFinished(false);
    }

    private class CreateAccountBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnenor.email.CREATE_ACCOUNT_SILENT_RESULT".equals(action)
                    || "com.android.email.CREATE_ACCOUNT_SILENT_RESULT".equals(action)
                    || "com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM_RESULT".equals(action)) {
                // Missing extras default to failure.
                boolean success = intent.getBooleanExtra("success", false);
                int errorCode = intent.getIntExtra("errorCode", 0);

                // The account counts as created only when success is true and errorCode is 0.
                if (success && errorCode == 0) {
                    DataRow row = mAccounts.get(mCurrentImportIndex);
                    String oldAccountId = row.get("_id");
                    String newAccountId = String.valueOf(
                            getAccountId(row.get("emailAddress")));
                    // The new id is looked up by email address. When no row is found, getAccountId
                    // gives -1, the related rows are skipped, and the import still moves on to the
                    // next account.
                    if (!TextUtils.isEmpty(newAccountId) && !TextUtils.isEmpty(oldAccountId)
                            && !"-1".equals(newAccountId)) {
                        insertSyncSchedule(oldAccountId, newAccountId);
                        insertQuickResponse(oldAccountId, newAccountId);
                        insertAutoBackupTasks(context, row.get("emailAddress"));
                        insertRemainingAccountData(row, newAccountId);
                        LibLog.i("Successfully imported email account");
                    }
                } else {
                    String errorMessage = intent.getStringExtra("errorMessage");
                    LibLog.e("Failed to import email account: " + errorMessage);
                    // A duplicate account is logged but not fatal. Any other message, including
                    // null, aborts the whole import.
                    if (!"RESULT_DUPLICATE_ACCOUNT".equals(errorMessage)) {
                        abortImport();
                        return;
                    }
                }
                // In case of duplicate account, need to continue to import the
                // next account.
                continueImportAccount();
            }
        }

        /**
         * Returns the _id of the first account row with this address, or -1 if none is found; the
         * cursor is closed in finally.
         */
        private int getAccountId(String emailAddress) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver()
                        .query(EmailUtil.getEmailProviderUriForTable(mContext,
                                "account"), new String[] { "_id" },
                                "emailAddress = ?", new String[] { emailAddress },
                                null);
                if (cursor != null && cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return -1;
        }

        private void insertSyncSchedule(String oldAccountId, String newAccountId) {
            // Only the first sync-schedule row of the old account is rekeyed to the new id and
            // inserted.
            DataRow row = findRow(mSyncSchedules, "accountId", oldAccountId);
            if (row != null) {
                row.put("accountId", newAccountId);
                insert(row, EmailAccountDataTable.SYNC_SCHEDULE);
            }
        }

        private void insertQuickResponse(String oldAccountId, String newAccountId) {
            // Every quick response of the old account is rewritten in place with the new key
            // before it is inserted.
            for (DataRow row : mQuickResponses) {
                if (oldAccountId.equals(row.get("accountKey"))) {
                    row.put("accountKey", newAccountId);
                    insert(row, EmailAccountDataTable.QUICK_RESPONSE);
                }
            }
        }

        private void insertAutoBackupTasks(Context context, String emailAddress) {
            DataRow autoSyncRow = findRow(mAutoSyncs, "emailAddress", emailAddress);
            if (autoSyncRow == null) {
                return;
            }
            int flags = Integer.valueOf(autoSyncRow.get("flags"));
            // Bit 8 of the auto-sync flags turns on automatic tasks sync for the Exchange-type
            // system account whose name equals the email address.
            if (isFlagTrue(flags, 8)) {
                for (Account exchangeAcccount: EmailUtil.getExchangeAccounts(context)) {
                    if (exchangeAcccount.name.equals(emailAddress)) {
                        ContentResolver.setSyncAutomatically(exchangeAcccount,
                                EmailUtil.getTasksAuthority(), true);
                        break;
                    }
                }
            }
        }

        private void insertRemainingAccountData(DataRow row, String newAccountId) {
            // Values that the creation broadcast does not carry are written afterwards as an
            // update of the new account row.
            Map<String, String> values = new HashMap<String, String>();
            values.put("flags",
                    String.valueOf(getAccountFlags(row, newAccountId)));
            values.put("senderName",
                    row.get("senderName"));
            String calendarSyncLookback = row.get("calendarSyncLookback");
            // An empty lookback is stored as "-1"; syncLookback below follows the same rule.
            values.put("calendarSyncLookback",
                    TextUtils.isEmpty(calendarSyncLookback) ? "-1" : calendarSyncLookback);
            values.put("syncInterval",
                    row.get("syncInterval"));
            values.put("privateKeyAlias",
                    row.get("privateKeyAlias"));
            values.put("signingAlgorithm",
                    row.get("signingAlgorithm"));
            values.put("encryptionAlgorithm",
                    row.get("encryptionAlgorithm"));
            String syncLookback = row.get("syncLookback");
            values.put("syncLookback",
                    TextUtils.isEmpty(syncLookback) ? "-1" : syncLookback);
            values.put("ringtoneUri",
                    row.get("ringtoneUri"));
            values.put("signature", row.get("signature"));
            // The update targets only the row whose _id is the newly created account id.
            update(values, EmailAccountDataTable.ACCOUNT, "_id", newAccountId);
        }

        /**
         * Starts from the flags the provider already holds for the new account and copies only
         * bits 1, 8192, 2 and 256 from the backup row, keeping all other bits. For example,
         * provider 19 and backup 257 give 19, 19, 17 and then 273, so bit 16 survives.
         */
        private int getAccountFlags(DataRow row, String newAccountId) {
            int ownFlags = 0;
            int flags;
            String ownFlagsValue = getProviderValue(
                    "account", "_id", newAccountId,
                    "flags");
            // A missing or "null" provider value starts from 0.
            if (ownFlagsValue != null && !COLUMN_NULL_VALUE.equals(ownFlagsValue)) {
                ownFlags = Integer.valueOf(ownFlagsValue);
            }
            flags = ownFlags;
            String flagsValue = row.get("flags");
            flags = appendOrRemoveFlag(flags,
                    COLUMN_NULL_VALUE.equals(flagsValue) ? 0
                            : Integer.valueOf(flagsValue),
                    1);
            flags = appendOrRemoveFlag(flags,
                    COLUMN_NULL_VALUE.equals(flagsValue) ? 0
                            : Integer.valueOf(flagsValue),
                    8192);
            flags = appendOrRemoveFlag(flags,
                    COLUMN_NULL_VALUE.equals(flagsValue) ? 0
                            : Integer.valueOf(flagsValue),
                    2);
            flags = appendOrRemoveFlag(flags,
                    COLUMN_NULL_VALUE.equals(flagsValue) ? 0
                            : Integer.valueOf(flagsValue),
                    256);

            return flags;
        }

        private int appendOrRemoveFlag(int ownFlags, int flags, int flagMask) {
            // Sets or clears one bit of ownFlags to match flags. For example, ownFlags 6, flags 1
            // and mask 2 give 6 & ~2 = 4.
            return isFlagTrue(flags, flagMask) ? (ownFlags | flagMask) : (ownFlags & ~flagMask);
        }
    }
}
