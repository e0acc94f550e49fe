/*
 * Imports plain call log XML through a helper and inspects what the shadow content resolver
 * recorded. The file's fields are mapped to provider columns: duration in milliseconds becomes
 * whole seconds, and a missing duration or type gets a default. A file that cannot be parsed
 * reports failure and inserts nothing.
 */
package com.velnenor.libxtadditionals.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.OperationWaiter;
import com.velnenor.libxtadditionals.XtmFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

/** The call log received from another phone goes into the call log provider. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CallLogImporterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Hands the importer a received call log file holding the xml given. */
    private OperationWaiter importCalls(String xml) throws Exception {
        File file = new File(context.getCacheDir(), "call_log.xml");
        XtmFiles.writePlain(file, xml);
        OperationWaiter waiter = new OperationWaiter();
        new CallLogImporter(context, null, waiter).importContent(context, new OperationContent(file.getPath()));
        return waiter;
    }

    @Test
    public void restoresCallsInProviderUnits() throws Exception {
        // 75999 ms becomes 75 s, because the fractional second is dropped rather than rounded to
        // 76.
        OperationWaiter waiter = importCalls("<root><call><address>+4670222</address><duration>75999</duration>"
                + "<timestamp>1700000000000</timestamp><type>outgoing</type></call></root>");

        assertEquals(Boolean.TRUE, waiter.await());
        ShadowContentResolver.InsertStatement insert =
                shadowOf(context.getContentResolver()).getInsertStatements().get(0);
        assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("+4670222", values.getAsString(CallLog.Calls.NUMBER));
        assertEquals("75", values.getAsString(CallLog.Calls.DURATION));
        assertEquals(String.valueOf(CallLog.Calls.OUTGOING_TYPE), values.getAsString(CallLog.Calls.TYPE));
        // Progress rises by one for each call imported, and here there is one call.
        assertEquals(1, waiter.progress);
    }

    @Test
    public void restoresCallWithoutDurationOrType() throws Exception {
        // There are no duration or type elements, so defaults must be filled in.
        OperationWaiter waiter = importCalls("<root><call><address>+4670222</address>"
                + "<timestamp>1700000000000</timestamp></call></root>");

        assertEquals(Boolean.TRUE, waiter.await());
        ContentValues values =
                shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // A missing duration is stored as 0, and a missing type as INCOMING_TYPE.
        assertEquals("0", values.getAsString(CallLog.Calls.DURATION));
        assertEquals(String.valueOf(CallLog.Calls.INCOMING_TYPE), values.getAsString(CallLog.Calls.TYPE));
    }

    @Test
    public void unreadableFileFailsTheImport() throws Exception {
        // The XML is truncated. FALSE, not null, shows that a failure was reported rather than the
        // wait timing out.
        OperationWaiter waiter = importCalls("<root><call>");

        assertEquals(Boolean.FALSE, waiter.await());
        // The parse fails before any row is written.
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
    }
}
