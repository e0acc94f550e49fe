/*
 * Checks calendar extraction end to end. A fake calendar provider answers the queries, the
 * extractor writes its rows to an AES-encrypted file, and XT decodes that file with the same key
 * so the XML can be inspected. Only the events URI returns a row; every other query gets an empty
 * cursor. The second test shows that a key of the wrong length yields ERROR_BAD_ENCRYPTION.
 */
package com.velnenor.xperiatransfer.libxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Calendar extraction: the provider's rows go through the native session into an encrypted file
 * that the receiving side decodes again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ContentExtractorTest {

    /**
     * 16 ASCII bytes, an AES-128 key length; the same array encrypts the output and decodes it
     * again.
     */
    private static final byte[] KEY = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    /** A calendar provider with one event (and no attendees or reminders). */
    public static class CalendarProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "dtstart", "dtend"});
            // Any other table gets the same columns but no rows.
            if (uri.equals(CalendarContract.Events.CONTENT_URI)) {
                // The ampersand in the title tests XML escaping; end minus start is 3600000 ms,
                // one hour.
                c.addRow(new Object[] {1, "Dentist & co", 1700000000000L, 1700003600000L});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void extractsCalendarRowsIntoEncryptedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before extracting, since the single row the extractor counts comes from this
        // provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ContentExtractor extractor = ContentExtractor.createCalendarExtractor(null, null);
        extractor.setOutputPath(context.getCacheDir().getPath(), ContentExtractor.EncryptionType.AESEncryption, KEY);

        ContentExtractor.Result result = extractor.extractContent(context);

        assertEquals(ContentExtractor.Result.SUCCESS, result.result);
        // Only the one event row counts.
        assertEquals(1, result.primaryRowCount);
        assertEquals(1, result.outputs.size());
        File out = new File(result.outputFiles.get(0));
        File plain = new File(context.getCacheDir(), "plain.xml");
        // Decoding with the same KEY into plain.xml must succeed before its text is read.
        assertEquals(XTResult.Success, XT.defaultInstance().decodeFile(out.getPath(), KEY, null, false,
                plain.getPath()));
        String xml = new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8);
        // The calendar importer's own form: an event by id with its title and start time.
        assertTrue(xml, xml.contains("<event id=\"1\">"));
        // The & in the title comes out as &amp;, so the XML stays well formed.
        assertTrue(xml, xml.contains("<title>Dentist &amp; co</title>"));
        assertTrue(xml, xml.contains("<startTimestamp>1700000000000</startTimestamp>"));
        assertEquals(1.0, extractor.getProgress(), 0.0);
    }

    @Test
    public void keyOfWrongLengthIsRefusedBeforeExtracting() {
        Context context = RuntimeEnvironment.getApplication();
        ContentExtractor extractor = ContentExtractor.createCalendarExtractor(null, null);
        // Five bytes against the sixteen of the other test; only the length matters here.
        extractor.setOutputPath(context.getCacheDir().getPath(), ContentExtractor.EncryptionType.AESEncryption,
                new byte[5]);

        // The bad length comes back as a result code, not as an exception.
        assertEquals(ContentExtractor.Result.ERROR_BAD_ENCRYPTION, extractor.extractContent(context).result);
    }
}
