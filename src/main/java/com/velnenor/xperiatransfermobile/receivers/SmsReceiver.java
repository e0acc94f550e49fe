package com.velnenor.xperiatransfermobile.receivers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Telephony;

import com.velnenor.xperiatransfermobile.service.SmsReceiverService;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Receives SMS_DELIVER while the app holds the default-SMS role (TransferApplication enables it
 * next to MmsReceiver) and hands the message to SmsReceiverService, which stores it in the inbox.
 * A wake lock is held from here until the service reports the start id as handled.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final Object lock = new Object();

    private static PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        TransferLogger.debug("SmsReceiver.onReceive " + intent.getAction());
        if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            // The service stores messages of the received action only.
            intent.setAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            intent.setClass(context, SmsReceiverService.class);
            synchronized (lock) {
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XTM_SMS");
                    wakeLock.setReferenceCounted(false);
                }
                wakeLock.acquire();
                context.startService(intent);
            }
        }
    }

    /**
     * Called by SmsReceiverService when it has handled the intent of startId. The wake lock is
     * released once the service has no newer start request to handle.
     */
    public static void onMessageHandled(Service service, int startId) {
        synchronized (lock) {
            if (wakeLock != null && service.stopSelfResult(startId)) {
                wakeLock.release();
            }
        }
    }
}
