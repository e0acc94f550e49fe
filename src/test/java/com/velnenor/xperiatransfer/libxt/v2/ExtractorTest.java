/*
 * Checks the v2 cloud Extractor against a call-log provider with one fixed row. The provider is
 * registered under the call log authority and the other content types are disabled. After
 * extraction, every file in the target folder is searched for the row's phone number in XML form.
 */
package com.velnenor.xperiatransfer.libxt.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The cloud extraction writes each content type's rows into files in the target folder. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ExtractorTest {

    /** A call log with one call. */
    public static class CallProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same single row for any query, ignoring projection, selection and sort
         * order.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "number", "duration"});
            c.addRow(new Object[] {1, "+4670555", 42});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes do nothing, since the extractor only reads from this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void writesCallLogRowsIntoTargetFolder() throws Exception {
        Robolectric.setupContentProvider(CallProvider.class, CallLog.AUTHORITY);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud");
        Extractor.Settings settings = new Extractor.Settings(dir.getPath());
        // Seven content types are turned off so their providers need no setup; the call log is not
        // among them.
        for (String type : new String[] {Extractor.CONTENT_BOOKMARKS, Extractor.CONTENT_CALENDAR,
                Extractor.CONTENT_CONTACTS, Extractor.CONTENT_IMAGES, Extractor.CONTENT_MESSAGES,
                Extractor.CONTENT_MUSIC, Extractor.CONTENT_VIDEOS}) {
            settings.disabledContentTypes.add(type);
        }

        Extractor.Result result = new Extractor(settings).extractContent(RuntimeEnvironment.getApplication());

        assertEquals(Extractor.Result.SUCCESS, result.result);
        StringBuilder all = new StringBuilder();
        // Files are read whole and concatenated, so the number may be in any of them. Subfolders
        // are skipped.
        for (File f : dir.listFiles()) {
            if (f.isFile()) all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        // The whole text is the failure message, so a miss shows what was actually written.
        assertTrue(all.toString(), all.toString().contains("<column name=\"number\">+4670555</column>"));
    }
}
