/*
 * Runs the contacts importer over vCards wrapped in an XML collection. It checks both the batch
 * operations Robolectric's content resolver recorded and the contacts kept in TransferredContent
 * for display. The importer helper writes the XML to the cache directory, reads it back with an
 * Encryption on XtmFiles.KEY and attaches the given listener. Each test then calls importContent
 * on the test thread. TransferredContent holds static state, so it is cleared after every test.
 */
package com.velnenor.libxtadditionals.importers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.libxtadditionals.XtmFiles;
import com.velnenor.xperiatransfer.libxt.MergedContact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * Contacts received from another phone: an encrypted libxt file of vCards is decoded by the
 * native library and each card is written to the contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ContactsImporterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        // Imported contacts are held statically; without clearing, a later test would find this
        // test's contacts at index 0.
        TransferredContent.clearTransferredContents();
    }

    private ContactsImporter importer(String xml, RecordingImportListener listener) throws Exception {
        File file = XtmFiles.write(new File(context.getCacheDir(), "contacts.xml"), xml);
        ContactsImporter importer = new ContactsImporter(3, context,
                new Encryption(XtmFiles.KEY, false), null, file.getPath(), false);
        importer.addImportListener(listener);
        return importer;
    }

    @Test
    public void restoresEachVCardAsRawContact() throws Exception {
        RecordingImportListener listener = new RecordingImportListener();
        String xml = "<collection><contact><vcard>BEGIN:VCARD\nVERSION:3.0\nN:Smith;Anna;;;\n"
                + "FN:Anna Smith\nTEL;TYPE=CELL:+4612345\nEMAIL:anna@example.com\nEND:VCARD\n"
                + "</vcard></contact></collection>";

        assertTrue(importer(xml, listener).importContent());

        List<ContentProviderOperation> ops = shadowOf(context.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        // N, TEL and EMAIL each give one data row after the raw contact insert, and FN adds none
        // of its own: four operations in all, with the raw contact first.
        assertEquals(4, ops.size()); // raw contact, name, phone, e-mail
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        // A single card gives exactly one progress report.
        assertEquals(1, listener.progress.size());
        MergedContact shown = TransferredContent.getImportedContacts().get(0);
        // The vCard N field lists the family name before the given name, so Smith;Anna yields
        // first Anna and last Smith.
        assertEquals("Anna", shown.name.first);
        assertEquals("Smith", shown.name.last);
        assertEquals("+4612345", shown.phoneNumbers.get(0).phoneNumber);
    }

    /**
     * Builds a minimal card with only N and FN, so the contacts differ just in their first name.
     */
    private static String card(String first) {
        return "<contact><vcard>BEGIN:VCARD\nVERSION:3.0\nN:Smith;" + first + ";;;\nFN:" + first
                + " Smith\nEND:VCARD\n</vcard></contact>";
    }

    @Test
    public void nextTransferShowsItsContactsAfterOneOfFive() throws Exception {
        StringBuilder five = new StringBuilder("<collection>");
        for (int i = 0; i < 5; i++) {
            five.append(card("Anna" + i));
        }
        assertTrue(importer(five + "</collection>", new RecordingImportListener()).importContent());
        // After clearing, the second import must show only its own contact, none of the five from
        // before.
        TransferredContent.clearTransferredContents();

        assertTrue(importer("<collection>" + card("Bert") + "</collection>",
                new RecordingImportListener()).importContent());

        assertEquals(1, TransferredContent.getImportedContacts().size());
        assertEquals("Bert", TransferredContent.getImportedContacts().get(0).name.first);
    }

    @Test
    public void cardThatIsNoVCardFailsTheImport() throws Exception {
        String xml = "<collection><contact><vcard>not a card</vcard></contact></collection>";

        // Text that is not a vCard makes the whole import report failure.
        assertFalse(importer(xml, new RecordingImportListener()).importContent());
    }
}
