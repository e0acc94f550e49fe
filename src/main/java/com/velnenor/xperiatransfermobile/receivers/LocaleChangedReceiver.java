package com.velnenor.xperiatransfermobile.receivers;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.libxtadditionals.reflection.NotificationHelper;
import com.velnenor.xperiatransfermobile.R;

/**
 * Receiver class that gets called whenever the device changes locale/language
 */
public class LocaleChangedReceiver extends BroadcastReceiver {


    /**
     * onReceive will be called when the device changes Locale. Should then recreate
     * the notification channel as the name is localized.
     *
     * @param context The context of the application
     * @param intent The received intent, in this case ACTION_LOCALE_CHANGED
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The channel id stays fixed and only the name is re-read from resources. The channel
        // keeps its identity while its label follows the new locale.
        if (DeviceManager.isNotificationChannelAvailable()) {
            NotificationHelper.addNotificationChannel(context, "xtm_channel",
                    context.getString(R.string.xtm_notification_channel_name));
        }
    }
}
