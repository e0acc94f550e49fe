/*
 * These Robolectric tests drive the sender's extraction against content providers and extractors
 * defined here. The first test registers a fake media store and runs a whole
 * SenderTransferController preparation. It then reads the PHOTOS item from the shared
 * ContentObservers store. The other two tests start a single PimExtractor or AppDataExtractor
 * directly. Each test waits the same way: it idles the main looper and sleeps in short steps until
 * a done state or item appears or ten seconds pass, and only then asserts.
 */
package com.velnenor.xperiatransfermobile.content.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionManager;
import com.velnenor.xperiatransfermobile.content.sender.extraction.Extractor2;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.AppDataExtractor;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sender extracts the photos the media store lists and publishes them for the transfer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SenderExtractionTest {

    /**
     * The Robolectric application, used for file locations, permission grants and building the
     * controller and extractors.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The media store: lists the photo files a test puts in {@link #photos}. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates sees the paths a test adds; the
         * test clears it first so entries from an earlier run cannot carry over.
         */
        public static final List<String> photos = new ArrayList<String>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Each row below has two values, so MatrixCursor.addRow only accepts them if the
            // caller's projection has exactly two columns; the values are read as id then file
            // path.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other URI gets an empty cursor with the same columns.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (int i = 0; i < photos.size(); i++) {
                    // Ids start at 1: with two photos the rows are (1, first path) and (2, second
                    // path).
                    cursor.addRow(new Object[] {i + 1, photos.get(i)});
                }
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The message store: two SMS and one MMS; no threads, addresses or MMS parts. */
    public static class MessageProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // The columns are fixed whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "body"});
            // Every sms URI returns both rows whatever its path, but mms rows come back only for
            // the bare mms URI, so queries below it (parts, addresses) and on the combined
            // authority come back empty.
            if ("sms".equals(uri.getAuthority())) {
                cursor.addRow(new Object[] {1, "hello"});
                cursor.addRow(new Object[] {2, "again"});
            } else if ("mms".equals(uri.getAuthority()) && uri.getPathSegments().isEmpty()) {
                // The MMS row has id 3 and a null body.
                cursor.addRow(new Object[] {3, null});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A media scanner that reports each scan as completed before scanFile returns. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowQuickScanner {
        /**
         * Calls back synchronously with only the first path and a null URI, so the caller's
         * completion logic runs before scanFile returns.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], null);
        }
    }

    /**
     * Runs before each test so the permission checks in the code under test pass for storage,
     * media, SMS, contacts, call log and calendar.
     */
    @Before
    public void grantPermissions() {
        shadowOf((Application) context).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_SMS",
                "android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG",
                "android.permission.READ_CALENDAR");
    }

    /**
     * Writes a file of size zero bytes under DCIM in the app's external files folder; the sizes
     * passed in give the totals the photo test expects.
     */
    private File photo(String name, int size) throws Exception {
        File dir = new File(context.getExternalFilesDir(null), "DCIM");
        // mkdirs returns false when the folder already exists; the result is ignored because later
        // calls find it there.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void photosInTheMediaStoreAreExtractedForTheTransfer() throws Exception {
        // Cleared because the list is static and outlives a single test.
        MediaProvider.photos.clear();
        MediaProvider.photos.add(photo("one.jpg", 1000).getPath());
        MediaProvider.photos.add(photo("two.jpg", 500).getPath());
        // Registering under MediaStore's authority sends resolver queries for EXTERNAL_CONTENT_URI
        // to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        // Collects the items the controller publishes; they are read back below by extraction
        // event.
        ContentObservers store = new ContentObservers();
        SenderTransferController sender =
                new SenderTransferController(context, store, new WifiCommunicator(context));
        final List<TransferStatus> states = new ArrayList<TransferStatus>();
        sender.addStateListener(new ContentController.ContentRestoreListener() {
            @Override
            public void onStateChanged(TransferStatus status, Object data) {
                // The listener can be called from a worker thread, so it locks the same list that
                // containsDone reads.
                synchronized (states) {
                    states.add(status);
                }
            }
        });
        // The receiver leaves everything but photos out.
        sender.parseUnavailableContent(new JSONArray(
                "[\"MUSIC\",\"VIDEO\",\"DOCUMENTS\",\"APPLICATION_DATA\",\"CONTACTS\",\"CALL_LOG\","
                        + "\"CONVERSATIONS\",\"CALENDAR\"]"));
        // Empty arrays: no content is marked compatible or mismatched.
        sender.setCompatibleContents(new JSONArray());
        sender.setMismatchedContents(new JSONArray());

        sender.prepareHomeTransfer(null);
        // Polls for up to ten seconds; idling the main looper runs work posted to it, and the
        // sleep lets background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!containsDone(states) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The states seen are the failure message if EXTRACTION_DONE never arrived.
        assertTrue(states.toString(), containsDone(states));
        ContentItem photos = null;
        // If several PHOTOS items were published, the last one wins.
        for (ContentItem item : store.getItems(ContentObservers.ContentEvent.EXTRACTION)) {
            if (item.getContentType() == ContentType2.PHOTOS) {
                photos = item;
            }
        }
        assertNotNull(photos);
        assertTrue(photos.isExtractionDone());
        // Two files of 1000 and 500 bytes give a count of 2 and a total of 1500.
        assertEquals(2, photos.getStats().getFileCount());
        assertEquals(1500, photos.getStats().getTotalSize());
        assertEquals(1500, photos.getSizeTotal());
    }

    /**
     * Locks the list the listener appends to, so the check never reads it mid-update.
     */
    private static boolean containsDone(List<TransferStatus> states) {
        synchronized (states) {
            return states.contains(TransferStatus.EXTRACTION_DONE);
        }
    }

    @Test
    public void messagesAreCountedAsSmsAndMms() throws Exception {
        // The same provider class is registered under three authorities, each getting its own
        // instance.
        Robolectric.setupContentProvider(MessageProvider.class, "sms");
        Robolectric.setupContentProvider(MessageProvider.class, "mms");
        Robolectric.setupContentProvider(MessageProvider.class, "mms-sms");
        PimExtractor messages = new PimExtractor(context, ContentType2.CONVERSATIONS,
                new AppEncryption("0123456789abcdef".getBytes("US-ASCII")), 0);
        List<ContentItem> done = extractUntilDone(messages);

        assertEquals(1, done.size());
        ContentItem item = done.get(0);
        // Three files: the two SMS rows plus the one MMS row.
        assertEquals(3, item.getStats().getFileCount());
        // The first recorded path must exist as a file on disk.
        assertTrue(new File(item.getStats().getFirstPath()).isFile());
        ConversationStats counts = (ConversationStats) item.getExtra();
        assertEquals(2, counts.getSmsCount());
        assertEquals(1, counts.getMmsCount());
    }

    /** Starts the extractor and waits until it reports an item done; returns the done items. */
    private static List<ContentItem> extractUntilDone(PimExtractor extractor) throws Exception {
        // Filled from the extractor's callback thread, so every access locks it.
        final List<ContentItem> done = new ArrayList<ContentItem>();
        // Only onItemDone records anything; failure, no-data and other outcomes are ignored, so
        // they show up as an empty list after the ten-second wait.
        extractor.setCallback(new Extractor2.ExtractorCallback() {
            @Override public void onItemDone(ContentItem item) {
                synchronized (done) {
                    done.add(item);
                }
            }
            @Override public void onItemFailed(ContentItem item, ExtractionManager.ExtractionOutcome o) { }
            @Override public void onItemNoData(ContentItem item) { }
            @Override public void onItemNoPermission(ContentItem item) { }
            @Override public void onCanceled() { }
            @Override public void onItemVersionMismatch(ContentItem item) { }
            @Override public void onItemBackupIncompatible(ContentItem item) { }
            @Override public void onItemNotSupported(ContentItem item) { }
            @Override public void onItemProgress(ContentItem item) { }
        });

        extractor.start();
        long end = System.currentTimeMillis() + 10000;
        // Stops at the first done item and returns the live list, so an item finishing after that
        // can still be added.
        while (isEmpty(done) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done;
    }

    private static boolean isEmpty(List<ContentItem> items) {
        synchronized (items) {
            return items.isEmpty();
        }
    }

    @Test
    @Config(shadows = ShadowQuickScanner.class)
    public void appDataFilesAreRecordedWhenTheScannerAnswersAtOnce() throws Exception {
        // A real ten-byte file the stubbed extractor names as its output.
        final File data = new File(context.getExternalFilesDir(null), "apps.tar");
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(new byte[10]);
        }
        AppDataExtractor apps = new AppDataExtractor(context,
                new AppEncryption("0123456789abcdef".getBytes("US-ASCII")), 0, false) {
            // Replacing createExtractor skips real extraction; the stub always succeeds with one
            // output file.
            @Override
            protected ContentExtractor createExtractor() {
                return new ContentExtractor(ContentExtractor.ContentType.Other) {
                    @Override
                    public Result extractContent(Context c) {
                        Result result = new Result();
                        result.result = Result.SUCCESS;
                        // The assertion below expects 1234 for this path, so the recorded size is
                        // the value passed here rather than the file's actual ten bytes.
                        result.addOutputFile(data.getPath(), 1234L, 10L);
                        return result;
                    }
                };
            }
        };
        List<ContentItem> done = extractUntilDone(apps);

        assertEquals(1, done.size());
        String[] paths = done.get(0).getStats().getPaths();
        // Exactly one path is expected; the paths are printed if the count differs.
        assertEquals(Arrays.toString(paths), 1, paths.length);
        assertEquals(Long.valueOf(1234L), done.get(0).getStats().getSizes().get(paths[0]));
    }
}
