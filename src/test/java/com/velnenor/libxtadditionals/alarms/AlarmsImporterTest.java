/*
 * Feeds a plain alarm XML file to the alarm importer. It then checks, through the shadow content
 * resolver, what was inserted into the organizer's alarm provider, and through the shadow
 * application, which broadcasts were sent.
 */
package com.velnenor.libxtadditionals.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
import java.util.List;

/** Alarms go into the organizer's alarm provider, which is told to reload enabled alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class AlarmsImporterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void restoresAlarmsAndRefreshesEnabledOnes() throws Exception {
        File file = new File(context.getCacheDir(), "alarms.xml");
        // One alarm is enabled and one is disabled, so the inserts and the single refresh
        // broadcast can be told apart.
        XtmFiles.writePlain(file, "<root><alarm><hour>7</hour><minutes>30</minutes><enabled>1</enabled></alarm>"
                + "<alarm><hour>9</hour><minutes>0</minutes><enabled>0</enabled></alarm></root>");
        OperationWaiter waiter = new OperationWaiter();

        // The null first argument means no decryption, which fits the plain file.
        new AlarmsImporter(null, waiter).importContent(context, new OperationContent(file.getPath()));

        assertEquals(Boolean.TRUE, waiter.await());
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(context.getContentResolver()).getInsertStatements();
        // Each alarm element is inserted, disabled or not, so two alarm elements give two rows.
        assertEquals(2, inserts.size());
        assertEquals(Uri.parse("content://com.sonyericsson.organizer/alarm"), inserts.get(0).getUri());
        assertEquals("7", inserts.get(0).getContentValues().getAsString("hour"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // There is only one broadcast for the whole import, not one per alarm, and it is addressed
        // to the organizer package.
        assertEquals(1, sent.size());
        assertEquals("com.sonyericsson.organizer", sent.get(0).getComponent().getPackageName());
    }
}
