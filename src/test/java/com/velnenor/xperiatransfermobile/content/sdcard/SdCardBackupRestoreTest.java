/*
 * Drives one backup and one restore through the SD-card screens in Robolectric, building each
 * activity and service by hand in the order the app starts and binds them. CardEnvironment adds a
 * second external cache folder, which gives the app a removable volume, and CardProvider serves
 * that volume's folder under the external storage documents authority, so the app's document
 * queries, creates, renames, writes and deletes act on plain files the test can inspect. Contacts
 * and messages come from the shared Phone.Tables provider and the photo from a shared media
 * provider; the tables are emptied between backup and restore, so anything restored must come from
 * the card. The test also checks that no contact name is readable on the card, that a wrong
 * password is refused and that deleting the backup empties the card's photo folder.
 */
package com.velnenor.xperiatransfermobile.content.sdcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.transfer.service.Phone;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.receiver.sdcard.SdCardRestoreService;
import com.velnenor.xperiatransfermobile.content.sender.SenderExtractionTest;
import com.velnenor.xperiatransfermobile.content.sender.extraction.sdcard.SdCardExtractionService;
import com.velnenor.xperiatransfermobile.content.sender.sdcard.SdCardBackupService;
import com.velnenor.xperiatransfermobile.ui.receiver.SdCardTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.sdcard.SdCardRestoreCompleteActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderScreensTest;
import com.velnenor.xperiatransfermobile.ui.setup.TransferMethodActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IosSetupTest;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SDCardDeviceModeActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardBackupListActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardPasswordActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardRestoreListActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardSelectContentActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardTransferCompletedActivity;
import com.velnenor.xperiatransfermobile.util.JSONUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSCommandCenterServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Contacts, messages and photos are backed up encrypted to the SD card and restored from it, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = SdCardBackupRestoreTest.CardEnvironment.class)
public class SdCardBackupRestoreTest {

    private static final String AUTHORITY = "com.android.externalstorage.documents";

    private final TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();

    /** The phone's storage plus an SD card: the app gets a cache folder on each. */
    @Implements(Environment.class)
    public static class CardEnvironment extends ShadowEnvironment {
        /**
         * Null keeps the default single folder; the test sets it before asking the app for the
         * removable storage path.
         */
        static File card;

        @Implementation
        protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
            // Index 0 of the default result is the primary volume's folder; the card's folder is
            // added as the second entry.
            File[] primary = ShadowEnvironment.buildExternalStorageAppCacheDirs(packageName);
            if (card == null) {
                return primary;
            }
            // Created here so the folder returned already exists on disk.
            File cache = new File(card, "Android/data/" + packageName + "/cache");
            cache.mkdirs();
            return new File[] {primary[0], cache};
        }
    }

    /** The SD card as the storage access framework shows it: documents are files under the root. */
    public static class CardProvider extends ContentProvider {
        /**
         * Set by the test to the card's path; a document id is a path relative to it, and the id
         * root means this folder itself.
         */
        static File root;

        private static File file(String id) {
            // For example, id a/b.bin resolves to root/a/b.bin.
            return id.equals("root") ? root : new File(root, id);
        }

        private static String id(File f) {
            // Inverse of file: drops root's absolute path and the separator after it, so
            // root/a/b.bin gives a/b.bin.
            return f.equals(root) ? "root" : f.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
        }

        /**
         * Fills only the columns the cursor asks for, in the cursor's own order; any other
         * requested column stays null.
         */
        private static void addRow(MatrixCursor cursor, File f) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                String column = cursor.getColumnName(i);
                if (DocumentsContract.Document.COLUMN_DOCUMENT_ID.equals(column)) {
                    row[i] = id(f);
                } else if (DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(column)) {
                    row[i] = f.getName();
                } else if (DocumentsContract.Document.COLUMN_MIME_TYPE.equals(column)) {
                    row[i] = f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
                } else if (DocumentsContract.Document.COLUMN_FLAGS.equals(column)) {
                    // Every document, file or folder, reports that it supports creating children
                    // and writing.
                    row[i] = DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE | DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
                } else if (DocumentsContract.Document.COLUMN_SIZE.equals(column)) {
                    row[i] = f.length();
                }
            }
            cursor.addRow(row);
        }

        @Override public boolean onCreate() { return true; }

        /** Serves tree/root/document/ID and tree/root/document/ID/children. */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // With no projection the app gets id, display name and MIME type only.
            String[] columns = projection != null ? projection : new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE};
            MatrixCursor cursor = new MatrixCursor(columns);
            // For tree/root/document/ID the segments are tree, root, document and the ID, so index
            // 3 is the document id; a fifth segment, as in tree/root/document/ID/children, asks
            // for the folder's listing.
            List<String> path = uri.getPathSegments();
            File f = file(path.get(3));
            if (path.size() > 4) {
                // A missing or unlistable folder yields an empty cursor.
                File[] children = f.listFiles();
                for (File child : children != null ? children : new File[0]) {
                    addRow(cursor, child);
                }
            } else if (f.exists()) {
                addRow(cursor, f);
            }
            return cursor;
        }

        /**
         * Serves rename, delete and create through call; any other method gets null.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("android:renameDocument".equals(method)) {
                Uri document = extras.getParcelable(DocumentsContract.EXTRA_URI);
                File from = file(DocumentsContract.getDocumentId(document));
                // The renamed file keeps its parent folder, and the URI returned is built from the
                // new id under the same tree so later calls reach it.
                File to = new File(from.getParentFile(), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                from.renameTo(to);
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(document, id(to)));
                return out;
            }
            if ("android:deleteDocument".equals(method)) {
                // Removes the document and, for a folder, everything beneath it.
                remove(file(DocumentsContract.getDocumentId((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI))));
                return out;
            }
            if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                return null;
            }
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            // The new document goes into the folder the parent URI names, under the display name
            // as given.
            File f = new File(file(DocumentsContract.getDocumentId(parent)),
                    extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            try {
                // The folder MIME type makes a directory; any other type makes an empty file.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(
                        extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE))) {
                    f.mkdirs();
                } else {
                    f.createNewFile();
                }
            } catch (IOException e) {
                // A failed create returns null instead of a result bundle.
                return null;
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(f)));
            return out;
        }

        /**
         * Depth first: File.delete only removes an empty folder, so children go before their
         * parent.
         */
        private static void remove(File f) {
            File[] children = f.listFiles();
            for (File child : children != null ? children : new File[0]) {
                remove(child);
            }
            f.delete();
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file with the mode string, such as r or w, turned into
            // ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactsMessagesAndPhotosAreBackedUpEncryptedAndRestored() throws Exception {
        // The card: a second external volume, reachable through the storage access framework.
        CardEnvironment.card = new File(app.getCacheDir(), "card");
        // Must be non-null for the test to go on; the second volume that CardEnvironment.card adds
        // is what the app has to find.
        String cardRoot = StorageUtils.getRemovableStoragePath(app);
        assertNotNull(cardRoot);
        CardProvider.root = new File(cardRoot);
        // The card's 2 MiB free hold the backup; the write-speed test wants 3 MiB and is left out.
        ShadowStatFs.registerStats(cardRoot, 512, 512, 512);
        // Tree and document URIs under this authority now resolve to CardProvider.
        Robolectric.setupContentProvider(CardProvider.class, AUTHORITY);

        File photo = new File(app.getExternalFilesDir(null), "DCIM/holiday.jpg");
        photo.getParentFile().mkdirs();
        // 3000 bytes counting 0 to 255 and wrapping; the size shows up in the encrypted file's
        // name checked below.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        // A static list shared across tests, cleared so only this photo is offered.
        SenderExtractionTest.MediaProvider.photos.clear();
        SenderExtractionTest.MediaProvider.photos.add(photo.getPath());
        Robolectric.setupContentProvider(SenderExtractionTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_SMS");
        // Two contacts and one message.
        for (String authority : new String[] {ContactsContract.AUTHORITY, "sms", "mms", "mms-sms"}) {
            // One provider class serves all four authorities, so every row lives in the shared
            // ROWS table.
            Robolectric.setupContentProvider(Phone.Tables.class, authority);
        }
        // Cleared before filling so rows left by other tests don't enter the backup.
        Phone.Tables.ROWS.clear();
        Phone.Tables.add(ContactsContract.RawContacts.CONTENT_URI, "_id", 1L, "deleted", 0L);
        Phone.Tables.add(ContactsContract.RawContacts.CONTENT_URI, "_id", 2L, "deleted", 0L);
        Phone.Tables.add(ContactsContract.Data.CONTENT_URI, "raw_contact_id", 1L, "mimetype",
                "vnd.android.cursor.item/name", "data1", "Anna Smith", "data2", "Anna", "data3", "Smith");
        Phone.Tables.add(ContactsContract.Data.CONTENT_URI, "raw_contact_id", 2L, "mimetype",
                "vnd.android.cursor.item/name", "data1", "Bo Berg", "data2", "Bo", "data3", "Berg");
        // Conversation 1 points at canonical address 1, whose number matches the SMS's thread_id
        // and address below.
        Phone.Tables.add(Uri.parse("content://mms-sms/conversations"), "_id", 1L, "recipient_ids", "1");
        Phone.Tables.add(Uri.parse("content://mms-sms/canonical-addresses"), "_id", 1L, "address", "+4670111");
        Phone.Tables.add(Uri.parse("content://sms"), "_id", 1L, "thread_id", 1L, "address", "+4670111",
                "body", "hi", "date", 1700000000000L, "type", 1L, "read", 1L);

        // The user grants the card in the folder picker of the transfer method screen, which opens the
        // SD-card screen. Backup: the password, twice, then the content list.
        TransferMethodActivity method = Robolectric.buildActivity(TransferMethodActivity.class).setup().get();
        // Delivers the picker's result by hand: request code 2000 with the tree URI of the card's
        // root document.
        method.onActivityResult(2000, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")));
        // The intent that opens the mode screen is kept, so the restore later opens the same
        // screen again.
        Intent modeIntent = IosSetupTest.started(method, SDCardDeviceModeActivity.class);
        SdCardPasswordActivity backupPassword = passwordScreen(modeIntent, R.id.sd_card_mode_backup);
        enter(backupPassword, "secret1");
        enter(backupPassword, "secret1");
        // Created and bound before the list screen is built, so that screen's bind connects to
        // this instance.
        ServiceController<SdCardExtractionService> extraction = serviceFor(SdCardExtractionService.class);
        SdCardBackupListActivity backupList = Robolectric.buildActivity(SdCardBackupListActivity.class,
                IosSetupTest.started(backupPassword, SdCardBackupListActivity.class)).setup().get();
        // Delivers the start request the password screen queued, taken from the app's record of
        // started services.
        extraction.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        SdCardTransferCompletedActivity backupDone = transfer(backupList);
        // Defaults to true, so a missing extra also fails the check.
        assertFalse(backupDone.getIntent().getBooleanExtra("hasSomethingWentWrong", true));
        File photosOnCard = new File(cardRoot, "XperiaTransferTemp/Photos");
        // Reads every file under the backup's folder on the card as ISO-8859-1, which maps each
        // byte to one char, so a contact name stored in plain text anywhere would show up.
        for (File f : find(photosOnCard.getParentFile())) {
            assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("Anna Smith"));
        }
        File[] encrypted = find(photosOnCard);
        assertEquals(1, encrypted.length);
        // The name carries the original name and size, so a 3000-byte holiday.jpg becomes
        // holiday.jpg.size3000.crc followed by more.
        assertTrue(encrypted[0].getName().startsWith("holiday.jpg.size3000.crc"));
        // The bytes on the card must differ from the photo's.
        assertFalse(java.util.Arrays.equals(bytes, Files.readAllBytes(encrypted[0].toPath())));
        // The manifest and the encryption metadata the restore side reads are on the card too.
        assertNotNull(JSONUtil.getJsonSDCardManifestFile(app));
        assertNotNull(JSONUtil.getEncryptionMetaDataFile(app));

        // Restore on fresh data: the photo, contacts and message are gone until they are decrypted from
        // the card. The user has made the app the SMS app. The backup's password alone opens the list
        // the restore screen reads from the card's manifest.
        assertTrue(photo.delete());
        // Empties the phone's tables so any contact or message found after the restore came from
        // the card.
        Phone.Tables.ROWS.clear();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Opens the mode screen from the saved intent again and picks the restore option this
        // time.
        SdCardPasswordActivity restorePassword = passwordScreen(modeIntent, R.id.sd_card_mode_restore);
        enter(restorePassword, "wrong12");
        // After the wrong password, no restore list screen is started.
        assertNull(IosSetupTest.next(restorePassword, SdCardRestoreListActivity.class));
        enter(restorePassword, "secret1");
        SdCardRestoreListActivity restoreList = Robolectric.buildActivity(SdCardRestoreListActivity.class,
                IosSetupTest.started(restorePassword, SdCardRestoreListActivity.class)).setup().get();
        SdCardTransferCompletedActivity done = transfer(restoreList);

        // Camera photos are restored into the phone's DCIM folder.
        File[] back = find(StorageUtils.getDcimDirectory());
        assertEquals(1, back.length);
        assertEquals("holiday.jpg", back[0].getName());
        // Byte for byte the original 3000 bytes, so decrypting gave back what was encrypted.
        assertArrayEquals(bytes, Files.readAllBytes(back[0].toPath()));
        // Two values, one for each raw contact written back.
        assertEquals(2, Phone.Tables.column(ContactsContract.RawContacts.CONTENT_URI, "account_type").size());
        assertTrue(Phone.Tables.column(ContactsContract.Data.CONTENT_URI, "data1").containsAll(
                Arrays.asList("Anna Smith", "Bo Berg")));
        // Exactly one SMS body, the one backed up.
        assertEquals(Arrays.asList("hi"), Phone.Tables.column(Uri.parse("content://sms"), "body"));
        // The small contacts item's progress reaches its whole size.
        for (ContentItem item : app.getContentStore().getItems(ContentObservers.ContentEvent.TRANSFER)) {
            if (item.getContentType() == ContentType2.CONTACTS) {
                assertEquals(item.getSizeTotal(), item.getTransferredBytes());
            }
        }

        // The done screen leads to the complete screen, where deleting removes the backup from the card.
        done.findViewById(R.id.next_button).performClick();
        SdCardRestoreCompleteActivity complete = Robolectric.buildActivity(SdCardRestoreCompleteActivity.class,
                IosSetupTest.started(done, SdCardRestoreCompleteActivity.class)).setup().get();
        // Opens the delete confirmation; idling the looper lets the dialog show before its button
        // is looked up.
        complete.findViewById(R.id.footer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the dialog's button by its label and clicks it.
        SenderScreensTest.button(complete.getCurrentDialog().getDialog().getWindow().getDecorView(),
                complete.getString(R.string.delete_button)).performClick();
        // The delete finishes the screen after the click, so the test polls isFinishing with a
        // limit of 20 before requiring it.
        IOSCommandCenterServiceTest.await(20, complete::isFinishing);
        assertTrue(complete.isFinishing());
        // No file at any depth is left in the card's photo folder.
        assertEquals(0, find(photosOnCard).length);
    }

    /** Android creates the service a screen starts and binds. */
    private <S extends Service> ServiceController<S> serviceFor(Class<S> type) {
        ServiceController<S> service = Robolectric.buildService(type).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.get().onBind(null));
        return service;
    }

    /**
     * Waits for the content list, starts its transfer and runs the progress screen with the service it
     * starts and binds; returns the done screen the app opens.
     */
    private SdCardTransferCompletedActivity transfer(SdCardSelectContentActivity list) throws Exception {
        // The footer button is enabled once the content list is ready, so the test waits for that
        // before clicking.
        View button = list.findViewById(R.id.content_list_footer_button);
        IOSCommandCenterServiceTest.await(20, button::isEnabled);
        button.performClick();
        Intent progressIntent = IosSetupTest.started(list, SdCardTransferInProgressActivity.class);
        // isSender picks the service: backup for the sending side, restore otherwise, and a
        // missing extra means restore.
        Class<? extends Service> type = progressIntent.getBooleanExtra("isSender", false)
                ? SdCardBackupService.class : SdCardRestoreService.class;
        ServiceController<? extends Service> service = serviceFor(type);
        // Android delivers the service's start before the screen's binding.
        ActivityController<SdCardTransferInProgressActivity> screen =
                Robolectric.buildActivity(SdCardTransferInProgressActivity.class, progressIntent).create();
        // The queued start request is the one the list screen issued on the click.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        SdCardTransferInProgressActivity progress = screen.start().postCreate(null).resume().visible().get();
        // Phone.follow carries the progress screen on to the done screen, which is returned.
        return Phone.follow(progress, SdCardTransferCompletedActivity.class);
    }


    /**
     * Builds the mode screen from the saved intent, taps the chosen option's button layout and
     * builds the password screen that tap starts.
     */
    private static SdCardPasswordActivity passwordScreen(Intent modeIntent, int option) {
        SDCardDeviceModeActivity mode = Robolectric.buildActivity(SDCardDeviceModeActivity.class, modeIntent)
                .setup().get();
        mode.findViewById(option).findViewById(R.id.button_layout).performClick();
        return Robolectric.buildActivity(SdCardPasswordActivity.class, IosSetupTest.started(mode, SdCardPasswordActivity.class))
                .setup().get();
    }

    /**
     * Types the password and presses continue, once for each entry.
     */
    private static void enter(SdCardPasswordActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.sd_card_password)).setText(password);
        screen.findViewById(R.id.continue_button).performClick();
    }

    /**
     * Walks breadth first and returns every plain file under dir at any depth; folders are left
     * out, and a missing dir gives an empty array because listFiles returns null for it.
     */
    private static File[] find(File dir) {
        java.util.List<File> found = new java.util.ArrayList<File>();
        java.util.ArrayDeque<File> todo = new java.util.ArrayDeque<File>();
        todo.add(dir);
        while (!todo.isEmpty()) {
            File[] children = todo.poll().listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    todo.add(child);
                } else {
                    found.add(child);
                }
            }
        }
        return found.toArray(new File[0]);
    }
}
