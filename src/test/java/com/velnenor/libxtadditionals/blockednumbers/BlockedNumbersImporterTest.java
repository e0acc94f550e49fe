/*
 * Runs the call log importer on a file that holds one call and two blocked numbers. A stub blocked
 * numbers provider reports one of the two as already blocked. The test then checks that only the
 * new number is inserted into the stub, and that exactly one row reaches the call log.
 */
package com.velnenor.libxtadditionals.blockednumbers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;

import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.OperationWaiter;
import com.velnenor.libxtadditionals.XtmFiles;
import com.velnenor.libxtadditionals.calls.CallLogImporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocked numbers travel in the call log file and are restored with it when the blocked numbers
 * provider can be read; one already blocked is not added again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class BlockedNumbersImporterTest {

    /** The platform's blocked numbers provider, holding one blocked number. */
    public static class BlockedProvider extends ContentProvider {
        /**
         * Keeps every insert the importer makes, in order, so the test can inspect them.
         */
        final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        /**
         * Every argument is ignored: any query sees the single row 070333 / +4670333, so that
         * number always reads as already blocked.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"original_number", "e164_number"});
            c.addRow(new Object[] {"070333", "+4670333"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return uri;
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void restoresNewBlockedNumbersWithTheCallLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registering the stub under the platform authority routes the importer's blocked-number
        // calls to it.
        BlockedProvider provider = Robolectric.setupContentProvider(BlockedProvider.class,
                BlockedNumberContract.AUTHORITY);
        File file = new File(context.getCacheDir(), "call_log.xml");
        // The first blocked entry matches the stub's row; the second, +4670444, is new.
        XtmFiles.writePlain(file, "<root><call><address>+4670222</address><duration>1000</duration>"
                + "<timestamp>1700000000000</timestamp><type>incoming</type></call>"
                + "<blocked><original_number>070333</original_number><e164_number>+4670333</e164_number></blocked>"
                + "<blocked><original_number>070444</original_number><e164_number>+4670444</e164_number></blocked>"
                + "</root>");
        OperationWaiter waiter = new OperationWaiter();

        // Null encryption means the file is read as plain XML.
        new CallLogImporter(context, null, waiter).importContent(context,
                new OperationContent(file.getPath()));

        assertEquals(Boolean.TRUE, waiter.await());
        // The duplicate is skipped, so only the new number is inserted.
        assertEquals(1, provider.inserted.size());
        assertEquals("+4670444", provider.inserted.get(0).getAsString("e164_number"));
        // Only inserts into the call log URI are counted, so inserts to other URIs cannot change
        // the count.
        int calls = 0;
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(context.getContentResolver()).getInsertStatements()) {
            calls += CallLog.Calls.CONTENT_URI.equals(insert.getUri()) ? 1 : 0;
        }
        // One call element gives one call log row.
        assertEquals(1, calls);
    }
}
