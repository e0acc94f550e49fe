/*
 * Runs a full round trip on one stub provider, which plays both phones. The call log extractor
 * writes an AES-encrypted file from the stub's single row. The stub is then emptied, and the
 * importer decrypts the file with the same key and inserts the call. The inserted values must
 * equal the row that was sent.
 */
package com.velnenor.libxtadditionals.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.OperationWaiter;
import com.velnenor.libxtadditionals.XtmFiles;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * The call log leaves the sender as an encrypted XML file of libxt names and units and arrives in
 * the receiver's provider with the provider's names and units again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CallLogTransferTest {

    /** The sender's call log: one missed call of 75 s. */
    public static class SenderCallLog extends ContentProvider {
        /**
         * The flag is static because one provider registration serves both sides; clearing it
         * turns the stub into the receiver's empty call log.
         */
        static boolean sending = true;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The columns use the provider's names; the duration is in seconds.
            MatrixCursor c = new MatrixCursor(new String[] {"number", "duration", "date", "type"});
            if (sending) {
                // This is a missed call of 75 s.
                c.addRow(new Object[] {"+4670666", 75, 1700000000000L, CallLog.Calls.MISSED_TYPE});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Inserts are not stored here; the test reads them from the shadow content resolver.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void callArrivesWithItsValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SenderCallLog.class, CallLog.AUTHORITY);
        CallLogContentExtractor extractor = new CallLogContentExtractor(context);
        // The output is encrypted with the shared test key, which the importer below must use too.
        extractor.setOutputPath(context.getCacheDir().getPath(), ContentExtractor.EncryptionType.AESEncryption,
                XtmFiles.KEY);
        ContentExtractor.Result extracted = extractor.extractContent(context);
        assertEquals(ContentExtractor.Result.SUCCESS, extracted.result);
        assertEquals(1, extracted.primaryRowCount);
        // From here on, any query made during the import sees no existing calls.
        SenderCallLog.sending = false; // the receiver's call log is empty

        OperationWaiter waiter = new OperationWaiter();
        // The Encryption instance is built with the same key, so the importer can decrypt the
        // extractor's output.
        new CallLogImporter(context, new Encryption(XtmFiles.KEY, false), waiter).importContent(context,
                new OperationContent(extracted.outputFiles.get(0)));

        assertEquals(Boolean.TRUE, waiter.await());
        List<ShadowContentResolver.InsertStatement> inserted =
                shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(1, inserted.size());
        ContentValues call = inserted.get(0).getContentValues();
        assertEquals("+4670666", call.getAsString(CallLog.Calls.NUMBER));
        // The duration goes out and comes back, through the file's units, as 75 s again.
        assertEquals("75", call.getAsString(CallLog.Calls.DURATION));
        // The timestamp survives the round trip unchanged.
        assertEquals("1700000000000", call.getAsString(CallLog.Calls.DATE));
        assertEquals(String.valueOf(CallLog.Calls.MISSED_TYPE), call.getAsString(CallLog.Calls.TYPE));
    }
}
