/*
 * Runs the conversation importer in the background on an XML collection of one address, one thread
 * and two SMS, then checks the SMS inserts Robolectric's content resolver recorded. The thread
 * refers to the address by id and each SMS refers to the thread, so the importer has to resolve
 * those links. An anonymous listener collects progress and the finish flag. TransferredContent is
 * cleared after the test because it keeps the imported message statically.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.libxtadditionals.XtmFiles;
import com.velnenor.libxtadditionals.importers.ProviderImportListener;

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
import java.util.concurrent.TimeUnit;

/** Messages received from another phone go into the SMS provider, oldest first. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ConversationImporterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        TransferredContent.clearTransferredContents();
    }

    @Test
    public void restoresSmsOfThreadInTimeOrder() throws Exception {
        // The outgoing message, 5000 ms later than the other, comes first in the file. An insert
        // order of hi then see you therefore shows the importer sorts by timestamp, not by file
        // order.
        File file = XtmFiles.write(new File(context.getCacheDir(), "messages.xml"),
                "<collection><address id=\"1\"><address>+4670111</address></address>"
                + "<thread id=\"2\"><address>1</address></thread>"
                + "<sms id=\"11\"><thread>2</thread><type>outgoing</type><address>+4670111</address>"
                + "<text>see you</text><timestamp>1700000005000</timestamp><read>1</read></sms>"
                + "<sms id=\"10\"><thread>2</thread><type>incoming</type><address>+4670111</address>"
                + "<text>hi</text><timestamp>1700000000000</timestamp><read>1</read></sms>"
                + "</collection>");
        ConversationImporter importer = new ConversationImporter(5, context,
                new Encryption(XtmFiles.KEY, false), null, file.getPath(), false);
        final List<Float> progress = new ArrayList<Float>();
        // A one-element array, so the anonymous listener can set the flag while the local variable
        // stays effectively final.
        final boolean[] finished = new boolean[1];
        importer.addImportListener(new ProviderImportListener() {
            public void onImportStarted(Integer id) { }
            public void onImportFinished(Integer id, boolean success) { finished[0] = success; }
            public void onImportCancelled(Integer id) { }
            public void updateProgress(Integer id, float value) { progress.add(value); }
        });

        // execute runs the import in the background; get waits up to 20 seconds for its boolean
        // result.
        importer.execute();
        assertTrue(importer.get(20, TimeUnit.SECONDS));
        // Idling the main looper runs anything the importer posted to the main thread before
        // finished[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished[0]);

        List<ContentValues> sms = new ArrayList<ContentValues>();
        for (ShadowContentResolver.InsertStatement s
                : shadowOf(context.getContentResolver()).getInsertStatements()) {
            if (s.getUri().equals(Uri.parse("content://sms"))) {
                sms.add(s.getContentValues());
            }
        }
        assertEquals(2, sms.size());
        assertEquals("hi", sms.get(0).getAsString("body"));
        // Type 1 for the incoming message and 2 for the outgoing one: the inbox and sent types of
        // Telephony.Sms.
        assertEquals(Integer.valueOf(1), sms.get(0).getAsInteger("type"));
        assertEquals(Integer.valueOf(2), sms.get(1).getAsInteger("type"));
        // Progress runs on a 0 to 100 scale here, and its last report is 100.
        assertEquals(Float.valueOf(100f), progress.get(progress.size() - 1));
        // The message kept for display is the newest one, even though it came first in the file.
        assertEquals("see you", TransferredContent.getImportedMessage().messageText);
    }
}
