/*
 * Handles incoming MMS WAP push messages while this app is the default SMS app. onReceive checks
 * the action and MIME type, takes a short wake lock and hands the intent to a background task. The
 * task parses the push bytes into a PDU and acts by message type. A download notification is
 * stored in the inbox unless a row with the same content location already exists. A delivery or
 * read report is stored only when exactly one matching sent message exists, and is then moved to
 * that message's thread. Every failure is logged and the push is dropped.
 */
package com.velnenor.xperiatransfermobile.receivers;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.telephony.SmsManager;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.DeliveryInd;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.ReadOrigInd;
import com.velnenor.xperiatransfermobile.database.MmsPersisterHelper;
import com.velnenor.xperiatransfermobile.database.SqliteWrapperHelper;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * BroadcastReceiver that receives PUSH intent and saves
 * the MMS data to mms table.
 */
public class MmsReceiver extends BroadcastReceiver {

    /**
     * The manifest creates receivers through a public no-argument constructor.
     */
    public MmsReceiver() {
    }

    /**
     * Parsing and provider writes run on an AsyncTask, off the main thread where onReceive runs.
     */
    private class PushTask extends AsyncTask<Intent, Void, Void> {
        private Context context;

        public PushTask(Context context) {
            this.context = context;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected Void doInBackground(Intent... params) {
            return processPush(params);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected Void processPush(Intent... params) {
            long threadId;
            Uri uri;
            // Only the first intent is handled; onReceive always passes exactly one.
            Intent intent = params[0];

            byte[] pushData = intent.getByteArrayExtra("data");
            if (pushData == null) {
                TransferLogger.error(
                        "Invalid PUSH data: pushData is null");
                return null;
            }
            // The "subscription" extra defaults to -1 when absent. The result is the
            // content-disposition flag that the parser is built with.
            boolean supportsMmsContentDisposition =
                    isMmsContentDispositionSupported(
                            intent.getIntExtra("subscription", -1));

            PduParser pduParser =
                    new PduParser(pushData, supportsMmsContentDisposition);
            GenericPdu pdu;
            try {
                // A parser failure arrives here as a RuntimeException; it is logged and the push
                // is dropped, just as a null PDU is below.
                pdu = pduParser.parse();
            } catch (RuntimeException e) {
                TransferLogger.error(
                        "Invalid PUSH data: " + e.getMessage());
                return null;
            }

            if (pdu == null) {
                TransferLogger.error(
                        "Invalid PUSH data: PDU is null");
                return null;
            }

            int type = pdu.getMessageType();

            try {
                switch (type) {
                    case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                        NotificationInd ind = (NotificationInd) pdu;

                        // A notification whose content location is already stored is skipped, so
                        // the same message is not persisted twice.
                        if (isDuplicateNotification(context, ind)) {
                            TransferLogger.debug(
                                    "Skip downloading duplicate message: "
                                            + new String(ind.getContentLocation()));
                            break;
                        }

                        MmsPersisterHelper.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI,
                                true, false, null, context);
                        break;
                    case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                    case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                        // A threadId of -1 means no single sent message matched the report's
                        // message id.
                        threadId = queryThreadId(context, pdu, type);
                        if (threadId == -1) {
                            // The associated SendReq isn't found, therefore skip
                            // processing this PDU
                            break;
                        }
                        uri = MmsPersisterHelper.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI,
                                true, false, null, context);
                        // The stored report is then moved to the thread of the original sent
                        // message, so it is grouped with that message.
                        updateThreadId(context, threadId, uri);
                        break;
                    default:
                        TransferLogger.error("Received unrecognized PDU.");
                }
            } catch (MmsException e) {
                TransferLogger.error("Failed to save the data from PUSH: type="
                        + type, e);
            } catch (RuntimeException e) {
                TransferLogger.error("Unexpected RuntimeException.", e);
            }

            TransferLogger.debug("PUSH Intent processed.");
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All three checks must pass: the app is the default SMS app, the action is
        // WAP_PUSH_DELIVER and the type is the MMS MIME type. Any other intent is ignored.
        if (ConversationUtil.isDefaultSmsApp(context)
                && intent.getAction().equals(
                        "android.provider.Telephony.WAP_PUSH_DELIVER")
                && "application/vnd.wap.mms-message".equals(intent.getType())) {
            TransferLogger.debug("Received PUSH Intent: " + intent);
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
            // Acquiring with a timeout releases the lock automatically after 5000 ms; there is no
            // explicit release.
            wakeLock.acquire(5000);
            new PushTask(context).execute(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static long queryThreadId(Context context,
            GenericPdu pdu, int type) {
        // messageId stays empty if the PDU is not an instance of the class the type implies.
        String messageId = "";
        if (type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
            if (pdu instanceof DeliveryInd) {
                messageId = new String(((DeliveryInd)pdu).getMessageId());
            }
        } else {
            if (pdu instanceof ReadOrigInd) {
                messageId = new String(((ReadOrigInd)pdu).getMessageId());
            }
        }
        // sqlEscapeString quotes the id as an SQL literal. The MESSAGE_TYPE_SEND_REQ condition
        // limits matches to messages this device sent.
        String selection = Mms.MESSAGE_ID + "="
                + DatabaseUtils.sqlEscapeString(messageId)
                + " AND "
                + Mms.MESSAGE_TYPE + "="
                + PduHeaders.MESSAGE_TYPE_SEND_REQ;

        Cursor cursor = SqliteWrapperHelper.query(context,
                context.getContentResolver(),
                Mms.CONTENT_URI,
                new String[] { Mms.THREAD_ID },
                selection, null, null);
        if (cursor != null) {
            try {
                // Exactly one match is required; zero or several matches both fall through to -1.
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return -1;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isDuplicateNotification(Context context,
            NotificationInd nInd) {
        // A notification without a content location is never treated as a duplicate.
        byte[] rawLocation = nInd.getContentLocation();
        if (rawLocation != null) {
            String location = new String(rawLocation);
            // The location is bound as a selection argument rather than concatenated into the SQL.
            String selection = Mms.CONTENT_LOCATION + " = ?";
            String[] selectionArgs = new String[] { location };
            Cursor cursor = SqliteWrapperHelper.query(context,
                    context.getContentResolver(), Mms.CONTENT_URI,
                    new String[] { Mms._ID },
                    selection, selectionArgs, null);
            if (cursor != null) {
                int count = -1;
                try {
                    count = cursor.getCount();
                } finally {
                    cursor.close();
                }
                // Any existing row with the same location, one or more, marks the notification as
                // a duplicate.
                if (count > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateThreadId(Context context,
            long threadId, Uri uri) {
        // Only the thread id column of the row at uri is written; no selection is applied.
        ContentValues values = new ContentValues(1);
        values.put(Mms.THREAD_ID, threadId);
        SqliteWrapperHelper.update(context, context.getContentResolver(),
                uri, values, null, null);
    }

    public static boolean isMmsContentDispositionSupported(int subscriptionId) {
        // SDK_INT > LOLLIPOP means API 22 and above, where a per-subscription SmsManager exists. A
        // missing carrier key defaults to true, and older releases always return true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            Bundle carrierConfigValues = smsManager.getCarrierConfigValues();
            return carrierConfigValues.getBoolean(
                    "supportMmsContentDisposition", true);
        } else {
            return true;
        }
    }
}
