/*
 * Drives the calendar importer against a fake calendar provider that records every insert, then
 * checks what reached it. Each test writes an XML collection to the cache directory with
 * XtmFiles.write. It then builds an importer that reads the file with an Encryption on the same
 * XtmFiles.KEY and calls importContent on the test thread. The provider is registered in setUp
 * before any import, because the importer's inserts go through the calendar authority. Its uris
 * and rows lists keep every insert in call order, and the assertions index into them.
 */
package com.velnenor.libxtadditionals.importers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.XtmFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Calendar events received from another phone go into a local calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CalendarImporterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The calendar provider: gives each inserted row an id and keeps it. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Kept in step with rows: entry i is the URI the i-th insert went to, so the two lists
         * share indexes.
         */
        final List<Uri> uris = new ArrayList<Uri>();
        public final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            uris.add(uri);
            rows.add(values);
            // Ids count up from 1 in insert order: the first insert gets id 1, the second id 2,
            // the third id 3. The tests rely on this to tell which returned id the importer passed
            // on.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private CalendarProvider provider;

    @Before
    public void setUp() {
        // A fresh provider per test, so rows from one test never shift the indexes another test
        // checks.
        provider = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    private boolean importXml(String xml) throws Exception {
        File file = XtmFiles.write(new File(context.getCacheDir(), "calendar.xml"), xml);
        CalendarImporter importer = new CalendarImporter(4, context,
                new Encryption(XtmFiles.KEY, false), null, file.getPath(), false);
        importer.addImportListener(new RecordingImportListener());
        return importer.importContent();
    }

    @Test
    public void restoresEventWithItsReminder() throws Exception {
        assertTrue(importXml("<collection><event id=\"7\"><title>Dentist</title>"
                + "<startTimestamp>1700000000000</startTimestamp><endTimestamp>1700003600000</endTimestamp>"
                + "<hasAlarm>1</hasAlarm></event>"
                + "<reminder><event>7</event><minutes>15</minutes><method>1</method></reminder></collection>"));

        // The local calendar (id 1), the event (id 2) and its reminder.
        assertEquals(3, provider.rows.size());
        assertEquals("Dentist", provider.rows.get(1).getAsString(CalendarContract.Events.TITLE));
        // The event's calendar id is 1, the id the provider returned for the local calendar
        // inserted first.
        assertEquals(Long.valueOf(1), provider.rows.get(1).getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(CalendarContract.Reminders.CONTENT_URI, provider.uris.get(2));
        // The XML links the reminder to event id 7, but the stored reminder must point at 2, the
        // id the provider returned for the event. The importer has to map the file's id to the new
        // row id.
        assertEquals(Long.valueOf(2), provider.rows.get(2).getAsLong(CalendarContract.Reminders.EVENT_ID));
    }

    @Test
    public void fileWithoutEventsIsAFailedRestore() throws Exception {
        // An empty collection imports nothing, and importContent reports that as false rather than
        // as a successful empty restore.
        assertFalse(importXml("<collection></collection>"));
    }
}
