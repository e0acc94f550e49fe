/*
 * Builds small iPhone backups as SQLite databases with IPhoneBackups and switches the shared
 * transfer type to IPHONE. It then runs the contacts and conversation importers over the finished
 * backup folder. The contacts test checks the batch operations and the contact kept in
 * TransferredContent. The messages test checks the SMS inserts Robolectric's content resolver
 * recorded. Transfer type and imported contents are static, so both are reset after each test.
 */
package com.velnenor.libxtadditionals.importers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.xperiatransfer.libxt.IPhoneBackups;
import com.velnenor.xperiatransfer.libxt.MergedContact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Contacts and messages from an iPhone backup are converted by libxt and restored like any others. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class IPhoneImportTest {

    @After
    public void clear() {
        // The transfer type is global; left at IPHONE, later tests would run their importers in
        // iPhone mode.
        TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
        TransferredContent.clearTransferredContents();
    }

    @Test
    public void restoresAddressBookContacts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IPhoneBackups backup = new IPhoneBackups(new File(context.getCacheDir(), "iphone"));
        // The last name holds a semicolon, the vCard N separator, and must survive whole rather
        // than split the field. The phone row's label 1 refers to the marked Mobile label row,
        // which must come out as plain lowercase mobile. The email row has a NULL label and must
        // still be imported.
        backup.database("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb",
                "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Middle TEXT,"
                        + " Prefix TEXT, Suffix TEXT, Organization TEXT)",
                "CREATE TABLE ABMultiValue (record_id INTEGER, property INTEGER, label INTEGER, value TEXT)",
                "CREATE TABLE ABMultiValueLabel (ROWID INTEGER PRIMARY KEY, value TEXT)",
                "INSERT INTO ABPerson (First, Last) VALUES ('Bo', 'Ek; Jr')",
                "INSERT INTO ABMultiValueLabel (value) VALUES ('_$!<Mobile>!$_')",
                "INSERT INTO ABMultiValue VALUES (1, 3, 1, '+4670777')",
                "INSERT INTO ABMultiValue VALUES (1, 4, NULL, 'bo@example.com')");
        // Set after the backup is built and before the importer is created and run.
        TransferUtils.setTransferType(TransferUtils.TransferType.IPHONE);
        // With the transfer type at IPHONE, the same contacts importer is given the backup folder
        // path where the other tests pass an XML file.
        ContactsImporter importer = new ContactsImporter(6, context, new Encryption(false), null,
                backup.finish().getPath(), false);
        importer.addImportListener(new RecordingImportListener());

        assertTrue(importer.importContent());

        List<ContentProviderOperation> ops = shadowOf(context.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        // The same four operations a vCard with a name, a phone and an email produces.
        assertEquals(4, ops.size()); // raw contact, name, phone, e-mail
        MergedContact shown = TransferredContent.getImportedContacts().get(0);
        assertEquals("Bo", shown.name.first);
        assertEquals("Ek; Jr", shown.name.last);
        assertEquals("+4670777", shown.phoneNumbers.get(0).phoneNumber);
        assertEquals("mobile", shown.phoneNumbers.get(0).label); // vCard types are case-insensitive
        assertEquals("bo@example.com", shown.emails.get(0).address);
    }

    @Test
    public void restoresMessagesOfEachHandle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IPhoneBackups backup = new IPhoneBackups(new File(context.getCacheDir(), "iphone-sms"));
        // Both messages belong to handle 1, so both get its id text as address. Their dates count
        // from 2001. For the first, 721692800 s plus the 978307200 s between the 1970 and 2001
        // epochs gives 1700000000 s, stored as 1700000000000 ms. The second value,
        // 721692810000000000, read as nanoseconds is 721692810 s, which becomes 1700000010000 ms.
        backup.database("HomeDomain", "Library/SMS/sms.db",
                "CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT)",
                "CREATE TABLE message (ROWID INTEGER PRIMARY KEY, handle_id INTEGER, text TEXT,"
                        + " date INTEGER, is_from_me INTEGER, is_read INTEGER)",
                "CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER)",
                "INSERT INTO handle (id) VALUES ('+4670888')",
                // 2023-11-14 22:13:20 UTC in seconds since 2001 and, newer, in nanoseconds
                "INSERT INTO message (handle_id, text, date, is_from_me, is_read)"
                        + " VALUES (1, 'hej', 721692800, 0, 1), (1, 'svar', 721692810000000000, 1, 1)");
        TransferUtils.setTransferType(TransferUtils.TransferType.IPHONE);
        ConversationImporterAccess importer = new ConversationImporterAccess(context, backup.finish());

        assertTrue(importer.run());

        List<ContentValues> sms = new ArrayList<ContentValues>();
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(context.getContentResolver()).getInsertStatements()) {
            // Only inserts into the SMS table count; any other recorded insert is skipped.
            if (insert.getUri().equals(Telephony.Sms.CONTENT_URI)) {
                sms.add(insert.getContentValues());
            }
        }
        assertEquals(2, sms.size());
        assertEquals("hej", sms.get(0).getAsString("body"));
        assertEquals("+4670888", sms.get(0).getAsString("address"));
        assertEquals("1700000000000", sms.get(0).getAsString("date"));
        // The message with is_from_me 1 gets type 2, the sent-message type of Telephony.Sms.
        assertEquals(Integer.valueOf(2), sms.get(1).getAsInteger("type"));
        assertEquals("1700000010000", sms.get(1).getAsString("date"));
    }

    /** Runs the conversation importer of the iPhone backup folder. */
    private static class ConversationImporterAccess extends
            com.velnenor.libxtadditionals.importers.conversation.ConversationImporter {
        /**
         * Passes the backup folder path in place of an XML file and attaches a recording listener
         * whose contents are not checked.
         */
        ConversationImporterAccess(Context context, File backup) {
            super(7, context, new Encryption(false), null, backup.getPath(), false);
            addImportListener(new RecordingImportListener());
        }

        /**
         * Calls importContent directly, so the import runs to its end on the test thread and its
         * result comes straight back.
         */
        boolean run() throws Exception {
            return importContent();
        }
    }
}
