/*
 * Wraps the default NFC adapter and builds or reads the NDEF message that two devices exchange to
 * set up a transfer. The adapter is cached in a static field by getNfcAdapter, which the
 * availability checks call and which setNdefPushMessage depends on having run earlier. The pushed
 * message carries one text record each for address, name, version and role, in the order of the
 * NFC_CONTENT_INDEX constants, followed by an Android application record.
 */
package com.velnenor.xperiatransfermobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

import java.nio.charset.Charset;

public class NFCUtils {

    public final static String NFC_CONTENT_ROLE_SENDER = "SENDER";
    public final static String NFC_CONTENT_ROLE_RECEIVER = "RECEIVER";

    /**
     * Record positions inside the NDEF message built by createNdefMessage; the application record
     * follows at position 4.
     */
    public static final int NFC_CONTENT_INDEX_ADDRESS = 0;
    public static final int NFC_CONTENT_INDEX_NAME = 1;
    public static final int NFC_CONTENT_INDEX_VERSION = 2;
    public static final int NFC_CONTENT_INDEX_ROLE = 3;

    private static NfcAdapter mNfcAdapter;

    public static boolean isNFCAvailable(Context context) {
        return NFCUtils.getNfcAdapter(context) != null;
    }

    public static boolean isNfcEnabled(Context context) {
        // isNFCAvailable runs first and fills the cached adapter, so mNfcAdapter is non-null when
        // isEnabled is called.
        return isNFCAvailable(context) && mNfcAdapter.isEnabled();
    }

    public static NfcAdapter getNfcAdapter(Context context) {
        if (mNfcAdapter == null) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
         }
        return mNfcAdapter;
    }

    public static void setNdefPushMessage(String macAddress, String hostname, String version, String role, Activity activity) {
        TransferLog.i("XTMWifi", "WifiConnectionManager.setNdefPushMessage");
        // Activity.isDestroyed() is only available from API level 17.
        if(DeviceManager.getSDKVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
            // Only the cached adapter is used, so nothing is pushed unless getNfcAdapter or an
            // availability check ran before.
            if (mNfcAdapter != null) {
                mNfcAdapter.setNdefPushMessage(
                        createNdefMessage(macAddress, hostname, version, role, activity.getApplicationContext()), activity);
            }
        }
    }

    private static NdefMessage createNdefMessage(
            String macAddress, String hostname, String version, String role, Context context) {
        return new NdefMessage(
                new NdefRecord[] { createTextRecord(macAddress), createTextRecord(hostname), createTextRecord(version),
                        createTextRecord(role),createAAR(context)
                });
    }

    /**
     * The payload is just the UTF-8 bytes of the string, stored in a well-known text record with
     * an empty ID.
     */
    private static NdefRecord createTextRecord(String payload) {
        Charset utfEncoding = Charset.forName("UTF-8");
        byte[] textBytes = payload.getBytes(utfEncoding);

        byte[] payloadNDefRecord = new byte[textBytes.length];

        System.arraycopy(textBytes, 0, payloadNDefRecord, 0, textBytes.length);

        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,NdefRecord.RTD_TEXT, new byte[0],
                payloadNDefRecord);
        return record;
    }

    private static NdefRecord createAAR(Context context) {
        // The Android application record makes the receiving device open this app's package when
        // it reads the message.
        return NdefRecord.createApplicationRecord(context.getPackageName());
    }

    public static NdefMessage getNdefMessage(Intent intent) {
        NdefMessage msg = null;
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        // Only the first NDEF message of the intent is used; null is returned when the intent
        // carries none.
        if (rawMsgs != null && rawMsgs.length > 0) {
            msg = ((NdefMessage) rawMsgs[0]);
        }

        return msg;
    }
}
