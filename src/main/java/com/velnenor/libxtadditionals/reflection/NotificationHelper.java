package com.velnenor.libxtadditionals.reflection;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class to access Notification stuff.
 */
public class NotificationHelper extends ReflectionHelper {

    private static final String NOTIFICATION_MANAGER_CREATE_CHANNEL = "createNotificationChannel";
    private static final String NOTIFICATION_CHANNEL_CLASS_NAME = "android.app.NotificationChannel";
    private static final String NOTIFICATION_MANAGER_SET_CHANNEL = "setChannel";

    /**
     * Adds a notification channel with the specified params to the notification manager
     *
     * @param context Instance of the context
     * @param channelId the id of the new notification channel
     * @param channelName the name of the new notification channel
     */
    public static void addNotificationChannel(Context context, String channelId,
            CharSequence channelName) {
        try {
            // The channel class is only loaded by name, so this code also loads on platforms where
            // it is absent. There it throws ClassNotFoundException.
            Class<?> notiChannel = Class.forName(NOTIFICATION_CHANNEL_CLASS_NAME);
            Constructor<?> channelConstructor = notiChannel.getConstructor(String.class,
                    CharSequence.class, int.class);
            // NotificationManager.IMPORTANCE_LOW==2, see {@link android.app.NotificationChannel}
            Object channel = channelConstructor.newInstance(channelId, channelName, 2);
            NotificationManager manager = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            Method m = getMethod(NotificationManager.class,
                    NOTIFICATION_MANAGER_CREATE_CHANNEL, new Class<?>[] { notiChannel });
            // Every reflective failure, including one thrown inside createNotificationChannel,
            // reaches the caller as IllegalArgumentException with the original as cause.
            m.invoke(manager, channel);
        } catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InstantiationException | InvocationTargetException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Sets the notification builder's channel to the one specified with channel id.
     *
     * @param builder the notification builder
     * @param id the channel id to use with the builder
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void setNotificationChannel(Notification.Builder builder, String id) {
        try {
            // The builder is changed in place. The caller still has to build and post the
            // notification.
            Method m = getMethod(Notification.Builder.class, NOTIFICATION_MANAGER_SET_CHANNEL,
                    new Class<?>[] { String.class });
            m.invoke(builder, id);
        } catch(IllegalAccessException | InvocationTargetException e) {
            // Access and invocation errors are wrapped as IllegalArgumentException, keeping the
            // cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
