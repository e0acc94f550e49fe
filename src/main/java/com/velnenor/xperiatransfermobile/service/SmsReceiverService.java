/*
 * Writes incoming SMS messages into the system SMS inbox off the main thread. Each start request
 * is queued, with its start id, as a Message to a background HandlerThread created in onCreate.
 * SmsHandler takes SMS_RECEIVED intents and pulls their SmsMessage parts out. It then updates a
 * matching inbox row for replace messages, or inserts a new row whose body joins all parts. After
 * every non-null intent the start id is reported back to SmsReceiver, and onDestroy quits the
 * looper.
 */
package com.velnenor.xperiatransfermobile.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.database.SqliteWrapperHelper;
import com.velnenor.xperiatransfermobile.receivers.SmsReceiver;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Service that stores received SMS messages in the SMS inbox.
 */
public class SmsReceiverService extends Service {
    private static final String threadName = SmsReceiverService.class.getName();
    /**
     * Kept so onDestroy can quit the worker thread's message loop.
     */
    private Looper looper;
    /**
     * Posts work to the worker thread; it is only created when onCreate obtained the looper.
     */
    private SmsHandler handler;

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        TransferLogger.debug("SmsReceiverService.onCreate");
        HandlerThread thread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        if (looper != null) {
            handler = new SmsHandler(looper);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        TransferLogger.debug("SmsReceiverService.onStartCommand: startId: " + startId + " flags: "
                + flags + " intent.getExtras(): "
                + ((intent == null) ? "intent is null" : intent.getExtras()));
        // The start id goes in arg1 and the intent in obj; handleMessage reads them back from the
        // same slots on the worker thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        // Do not restart the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        TransferLogger.debug("SmsReceiverService.onDestroy");
        if (looper != null) {
            // Messages still pending when the loop quits are dropped.
            looper.quit();
        }

        TransferApplication.trackContext(this);
    }

    /**
     * Runs on the worker looper, so the provider calls below never run on the main thread.
     */
    private final class SmsHandler extends Handler {
        public SmsHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            TransferLogger.debug("SmsReceiverService.Handling incoming message: " + msg);

            int startId = msg.arg1;
            Intent intent = (Intent)msg.obj;
            if (intent != null) {
                String action = intent.getAction();
                // Intents with other actions are not stored but still count as handled.
                if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                    handleReceivedIntent(intent);
                }

                // Let SmsReceiver know that this start id has been handled.
                SmsReceiver.onMessageHandled(SmsReceiverService.this, startId);

            } else {
                // A null intent skips the SmsReceiver callback, so its start id is never reported.
                TransferLogger.debug("Intent was null, do nothing");
            }
        }
    };

    /**
     * Telephony.Sms and its Intents helpers exist from KitKat on, hence the target API annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleReceivedIntent(final Intent intent) {

        // Extract the SMS message from the intent.
        final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

        for (SmsMessage sms : messages) {
            TransferLogger.debug("Message body: " + sms.getDisplayMessageBody() + " ," + " From: "
                    + sms.getOriginatingAddress() + " ," + " Time: " + sms.getTimestampMillis());
        }

        dispatchMessages(this, messages);
    }

    private void dispatchMessages(final Context context, final SmsMessage[] messages) {
        // Routing uses only the first part; the other parts only add their bodies.
        final SmsMessage sms = messages[0];
        if (null == sms) {
            return;
        }

        int tpPid = sms.getProtocolIdentifier();
        // The log calls protocol identifier 0x40 a Type 0 message; such messages are dropped
        // without being stored.
        if (tpPid == 0x40) {
            TransferLogger.debug("TP_PID " + tpPid + ",Received Type0 Message, Ignoring It");
            return;
        }
        // A replace message overwrites an earlier one with the same sender and protocol, if one
        // exists.
        if (sms.isReplace()) {
            replaceExistingSms(context, messages);
        } else {
            insertNewSms(context, messages);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void replaceExistingSms(final Context context, final SmsMessage[] messages) {
        final String[] smsProjection = {
                Telephony.Sms._ID, Telephony.Sms.ADDRESS,
                Telephony.Sms.PROTOCOL
        };

        SmsMessage sms = messages[0];
        if (null == sms) {
            return;
        }

        // The body is the joined text of all parts, not just the first one.
        ContentValues values = buildSmsValues(sms);
        values.put(Telephony.Sms.BODY, concatMessageBodies(messages));

        final ContentResolver resolver = context.getContentResolver();
        String originatingAddress = sms.getOriginatingAddress();
        int tpPid = sms.getProtocolIdentifier();

        // Rows match on originating address and protocol identifier, both passed as bound
        // arguments rather than spliced into the selection.
        String[] selectionArgs = new String[]{ originatingAddress, Integer.toString(tpPid)
        };
        String selection = Telephony.Sms.ADDRESS + " = ? AND "
                + Telephony.Sms.PROTOCOL + " = ?";

        final Cursor cursor = SqliteWrapperHelper.query(context, resolver, Telephony.Sms.Inbox.CONTENT_URI,
                smsProjection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the first matching row is updated, even if several rows match.
                if (cursor.moveToFirst()) {
                    final long messageId = cursor.getLong(cursor.getColumnIndex(Telephony.Sms._ID));
                    SqliteWrapperHelper.update(context, resolver,
                            ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId), values, null, null);
                    return;
                }
            } finally {
                // Runs on the early return too, so the cursor is closed whether or not a row was
                // updated.
                cursor.close();
            }
        }
        // With no cursor or no matching row, the message is stored as a new inbox entry instead.
        insertNewSms(context, messages);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void insertNewSms(final Context context, final SmsMessage[] messages) {
        ContentValues values = buildSmsValues(messages[0]);
        values.put(Telephony.Sms.BODY, concatMessageBodies(messages));
        SqliteWrapperHelper.insert(context, context.getContentResolver(),
                Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private ContentValues buildSmsValues(final SmsMessage sms) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, sms.getDisplayOriginatingAddress());
        // DATE is the local time of storing, not the message's own timestamp.
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.PROTOCOL, sms.getProtocolIdentifier());
        values.put(Telephony.Sms.READ, 0);
        final String subject = sms.getPseudoSubject();
        // An empty pseudo subject leaves SUBJECT unset rather than storing an empty string.
        if (subject.length() > 0) {
            values.put(Telephony.Sms.SUBJECT, sms.getPseudoSubject());
        }
        values.put(Telephony.Sms.REPLY_PATH_PRESENT, sms.isReplyPathPresent() ? 1 : 0);
        values.put(Telephony.Sms.SERVICE_CENTER, sms.getServiceCenterAddress());
        return values;
    }

    /**
     * Joins the display bodies of all parts in array order with no separator; parts "Hel" and "lo"
     * give "Hello", and an empty array gives an empty string.
     */
    public static String concatMessageBodies(final SmsMessage[] messages) {
        StringBuilder builder = new StringBuilder();
        for (SmsMessage message : messages) {
            builder.append(message.getDisplayMessageBody());
        }
        return builder.toString();
    }
}
