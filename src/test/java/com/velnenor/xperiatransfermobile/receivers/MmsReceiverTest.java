/*
 * Feeds a hand-built MMS notification push to MmsReceiver and checks what it stores, with two stub
 * providers standing in for the MMS and thread stores. The receiver's insert may arrive after
 * onReceive returns, so the test polls the static record of inserts for up to five seconds while
 * draining the main looper. Both stubs share that record, so the asserted first URI also shows
 * which store received the row.
 */
package com.velnenor.xperiatransfermobile.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * While the app holds the default-SMS role, an MMS notification push is parsed by MmsReceiver
 * and stored in the MMS inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsReceiverTest {

    /** The phone's MMS store: records inserts, finds no earlier message. */
    public static class MmsStore extends ContentProvider {
        /**
         * Static so the test can read what the Robolectric-created provider recorded without
         * holding a reference to it; ThreadStore inherits and fills the same lists, and nothing
         * clears them.
         */
        static final List<Uri> uris = new ArrayList<>();
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The cursor is empty but still has an _id column, so a caller looking up that
            // column's index finds it.
            return new MatrixCursor(new String[]{"_id"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            uris.add(uri);
            inserted.add(values);
            return Uri.parse("content://mms/" + inserted.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The conversation threads: every recipient set gets thread 7. */
    public static class ThreadStore extends MmsStore {
        /**
         * Only query is overridden; insert, delete and update behave as in MmsStore, including
         * recording into its lists.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            c.addRow(new Object[]{7L});
            return c;
        }
    }

    /**
     * Writes the header byte, the value and a terminating zero, so a value of n characters takes n
     * + 2 bytes; only value.length() bytes of getBytes() are written, which covers the whole value
     * only while each character encodes to one byte, as the ASCII values here do.
     */
    private static void text(ByteArrayOutputStream out, int header, String value) {
        out.write(header);
        out.write(value.getBytes(), 0, value.length());
        out.write(0);
    }

    @Test
    public void pushedNotificationIsStoredInTheMmsInbox() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the app the default SMS package so the receiver handles the push.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // mms and mms-sms are the platform's Telephony authorities, so the receiver's inserts and
        // thread lookups land in these stubs.
        Robolectric.setupContentProvider(MmsStore.class, "mms");
        Robolectric.setupContentProvider(ThreadStore.class, "mms-sms");

        // m-notification-ind (OMA MMS encapsulation): type, transaction id, version 1.2, from,
        // class personal, size 4096, expiry in 86400 s, content location.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C); pdu.write(0x82);
        text(pdu, 0x98, "T1");
        pdu.write(0x8D); pdu.write(0x92);
        String from = "+31641600986/TYPE=PLMN";
        // The from field's length byte covers the 0x80 token, the address and the trailing zero
        // that text writes, hence the address length plus 2.
        pdu.write(0x89); pdu.write(from.length() + 2);
        text(pdu, 0x80, from);
        pdu.write(0x8A); pdu.write(0x80);
        pdu.write(new byte[]{(byte) 0x8E, 0x02, 0x10, 0x00}, 0, 4);
        pdu.write(new byte[]{(byte) 0x88, 0x05, (byte) 0x81, 0x03, 0x01, 0x51, (byte) 0x80}, 0, 7);
        text(pdu, 0x83, "http://mmsc.example/m1");

        // The PDU travels in the data extra of a WAP push delivery that carries the MMS MIME type.
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", pdu.toByteArray());
        new MmsReceiver().onReceive(app, push);

        // Polls for up to five seconds, idling the main looper so posted work runs and yielding so
        // a worker thread can progress; if nothing is inserted, uris.get(0) below throws and the
        // test fails.
        long end = System.currentTimeMillis() + 5000;
        while (MmsStore.inserted.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals(Telephony.Mms.Inbox.CONTENT_URI, MmsStore.uris.get(0));
        ContentValues row = MmsStore.inserted.get(0);
        assertEquals("http://mmsc.example/m1", row.getAsString(Telephony.Mms.CONTENT_LOCATION));
        // 7 is the id ThreadStore returns for every thread lookup.
        assertEquals(Long.valueOf(7), row.getAsLong(Telephony.Mms.THREAD_ID));
        // 130 is the 0x82 message-type byte written right after the 0x8C header.
        assertEquals(Integer.valueOf(130), row.getAsInteger(Telephony.Mms.MESSAGE_TYPE));
    }
}
