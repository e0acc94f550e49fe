/*
 * Runs the import manager on received XML files against small content providers registered under
 * the calendar and call log authorities, and checks both what the listener hears and which rows
 * the providers were given. The calendar test waits for an outcome and then reads the inserted
 * rows. The two call log tests keep the provider's query blocked until the main looper's clock has
 * moved past the item's maximum timeout, then expect a failure report; the first also lets the
 * query return late and expects no completion and no insert afterwards. Every wait idles the main
 * looper while polling, so work posted to it runs.
 */
package com.velnenor.xperiatransfermobile.content.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;

import com.velnenor.libxtadditionals.XtmFiles;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentImportManager;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** A received calendar is imported into the calendar provider. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ReceiverImportTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The calendar provider: keeps each inserted row. */
    public static class CalendarProvider extends ContentProvider {
        public final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so ids run 1, 2, 3 in insertion order.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The call log provider: a query waits until the test lets it go, and each insert is kept. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * A count of one: every query blocks until the test calls countDown once, which holds the
         * import inside its read of the call log.
         */
        public final CountDownLatch release = new CountDownLatch(1);
        public final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            try {
                // Blocks the provider's calling thread, not the test thread, so the test can keep
                // moving the looper clock meanwhile.
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through to return null as if answered.
                Thread.currentThread().interrupt();
            }
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Records the outcome the import manager reports. */
    static class Outcome implements ImportListener {
        final List<ContentItem> done = new ArrayList<ContentItem>();
        final List<ContentItem> failed = new ArrayList<ContentItem>();
        /**
         * A plain count, since onImportCanceled carries no item to record.
         */
        int canceled;

        @Override public void onRestoreProgressChanged() { }
        @Override public synchronized void onImportDone(ContentItem item) { done.add(item); }
        @Override public synchronized void onImportFailed(ContentItem item) { failed.add(item); }
        @Override public synchronized void onImportCanceled() { canceled++; }

        /**
         * True once a done or failed report arrives; a cancel alone does not end the wait in
         * importItem.
         */
        synchronized boolean finished() {
            return !done.isEmpty() || !failed.isEmpty();
        }
    }

    /**
     * Adds a new listener, starts the import and polls for at most 10 seconds, idling the main
     * looper and sleeping 20 ms each round; the outcome is returned even if nothing finished,
     * leaving the asserts to fail.
     */
    private Outcome importItem(ContentImportManager importer, ContentItem item) throws Exception {
        Outcome outcome = new Outcome();
        importer.addListener(outcome);
        importer.importContent(item);
        long end = System.currentTimeMillis() + 10000;
        while (!outcome.finished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome;
    }

    @Test
    public void receivedCalendarIsImportedIntoTheProvider() throws Exception {
        CalendarProvider provider =
                Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // One event lasting one hour: 1700003600000 minus 1700000000000 is 3,600,000 ms.
        File received = XtmFiles.write(new File(context.getCacheDir(), "calendar.xml"),
                "<collection><event id=\"7\"><title>Dentist</title>"
                        + "<startTimestamp>1700000000000</startTimestamp>"
                        + "<endTimestamp>1700003600000</endTimestamp></event></collection>");
        ContentItem calendar = new ContentItem(ContentType2.CALENDAR);
        calendar.setStats(new CountedFileSet(received, 1));

        Outcome outcome = importItem(
                new ContentImportManager(context, new AppEncryption(XtmFiles.KEY)), calendar);

        assertEquals(1, outcome.done.size());
        assertTrue(outcome.failed.isEmpty());
        assertEquals(100, calendar.getProgressPercent());
        // The local calendar and the event.
        assertEquals(2, provider.rows.size());
        // Index 1 is the second insert, which is the event, because rows keep insertion order.
        assertEquals("Dentist", provider.rows.get(1).getAsString(CalendarContract.Events.TITLE));
    }

    @Test
    public void timedOutCallLogImportIsStopped() throws Exception {
        CallLogProvider provider = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        File received = XtmFiles.write(new File(context.getCacheDir(), "call_log.xml"),
                "<root><call><address>+4670222</address><timestamp>1700000000000</timestamp></call></root>");
        ContentItem calls = new ContentItem(ContentType2.CALL_LOG);
        calls.setStats(new CountedFileSet(received, 1));
        ContentImportManager importer = new ContentImportManager(context, new AppEncryption(XtmFiles.KEY));
        Outcome outcome = new Outcome();
        importer.addListener(outcome);

        importer.importContent(calls);
        // Advances the main looper's clock by the item's full maximum timeout while the import is
        // still stuck in the blocked query, so a timeout scheduled there fires and reports the
        // item failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(calls.getMaxTimeout()));
        assertEquals(1, outcome.failed.size());

        // The provider answers only now, after the timeout.
        provider.release.countDown();
        long end = System.currentTimeMillis() + 10000;
        // Gives the late answer up to 10 seconds to produce a done or cancel report; the asserts
        // that follow require that it led to neither a done report nor an inserted row.
        while (outcome.done.isEmpty() && outcome.canceled == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(outcome.done.isEmpty());
        assertTrue(provider.rows.isEmpty());
    }

    @Test
    public void importStartedOffTheMainThreadStillTimesOut() throws Exception {
        CallLogProvider provider = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        File received = XtmFiles.write(new File(context.getCacheDir(), "call_log.xml"),
                "<root><call><address>+4670222</address><timestamp>1700000000000</timestamp></call></root>");
        final ContentItem calls = new ContentItem(ContentType2.CALL_LOG);
        calls.setStats(new CountedFileSet(received, 1));
        final ContentImportManager importer = new ContentImportManager(context, new AppEncryption(XtmFiles.KEY));
        Outcome outcome = new Outcome();
        importer.addListener(outcome);

        // Starts the import from a thread other than the main one; join makes sure importContent
        // has returned before the looper is driven.
        Thread starter = new Thread(() -> importer.importContent(calls));
        starter.start();
        starter.join();
        // First runs whatever the start posted to the main looper, then moves the clock past the
        // timeout.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(calls.getMaxTimeout()));
        // Lets the blocked query return so the import's thread is not left parked once the test
        // ends.
        provider.release.countDown();

        assertEquals(1, outcome.failed.size());
    }
}
