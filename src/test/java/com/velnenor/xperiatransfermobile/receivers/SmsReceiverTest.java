/*
 * Checks the two-step path of an incoming SMS. SmsReceiver turns the delivery into a start of
 * SmsReceiverService. Robolectric only records service starts, so the service is built and started
 * by hand, and it writes the message through a stub SMS provider. The test polls that stub's
 * static list of inserts while idling the main looper, then checks the body and the sender.
 */
package com.velnenor.xperiatransfermobile.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import com.velnenor.xperiatransfermobile.service.SmsReceiverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * While the app holds the default-SMS role, an incoming SMS is handed from SmsReceiver to
 * SmsReceiverService, which stores it in the inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /** The phone's SMS store, as far as the service uses it. */
    public static class SmsStore extends ContentProvider {
        /**
         * Static so the test can read it without a reference to the provider instance; nothing
         * clears it between tests.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void deliveredSmsIsStoredInTheInbox() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered under the sms authority so the service's inserts reach this stub.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        // An SMS-DELIVER PDU from +31641600986 with the text "How are you?".
        byte[] pdu = HexFormat.of()
                .parseHex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        // The PDU goes in the pdus array, and format names the 3GPP encoding that the platform's
        // message parsing reads alongside it.
        Intent delivered = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu})
                .putExtra("format", "3gpp");

        new SmsReceiver().onReceive(app, delivered);

        // Robolectric records started services instead of running them, so the intent is taken
        // from that record and checked for its target and action.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmsReceiverService.class.getName(), started.getComponent().getClassName());
        assertEquals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, started.getAction());

        // The service is created with the recorded intent and given one start command, with flags
        // 0 and start id 1.
        ServiceController<SmsReceiverService> service =
                Robolectric.buildService(SmsReceiverService.class, started).create();
        service.startCommand(0, 1);
        // As in the MMS test, this polls up to five seconds for the insert, idling the main looper
        // and yielding to worker threads.
        long end = System.currentTimeMillis() + 5000;
        while (SmsStore.inserted.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Exactly one row is expected: the single PDU becomes a single inbox entry.
        assertEquals(1, SmsStore.inserted.size());
        assertEquals("How are you?", SmsStore.inserted.get(0).getAsString(Telephony.Sms.BODY));
        assertEquals("+31641600986", SmsStore.inserted.get(0).getAsString(Telephony.Sms.ADDRESS));
    }
}
