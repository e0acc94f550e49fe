/*
 * Wraps a device notification-proxy service connection. Callers send dictionaries with a Command
 * and a Name key to observe or post named events. A background thread polls for incoming
 * dictionaries and passes the names of relayed events to a listener. Observing, posting and
 * receiving all use the inherited plist channel and are synchronized on the instance, so a send
 * and a receive from different threads never interleave. The polling thread runs until
 * stopNotificationListener is called or the device sends ProxyDeath, and then calls close() as its
 * last step.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.notification;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;

public class NotificationProxy extends IOSService {

    private static final boolean DEBUG = false;

    public static final String NOTIFICATION_PROXY_SERVICE = "com.apple.mobile.notification_proxy";

    public static final String INSECURE_NOTIFICATION_PROXY_SERVICE = "com.apple.mobile.insecure_notification_proxy";

    public static final String NP_POST_EVENT_SYNC_DID_START        = "com.apple.itunes-mobdev.syncDidStart";
    public static final String NP_POST_EVENT_SYNC_DID_FINISH       = "com.apple.itunes-mobdev.syncDidFinish";

    public static final String NP_EVENT_BACKUP_DOMAIN_CHANGED = "com.apple.mobile.backup.domain_changed";

    public static final String NP_POST_EVENT_SYNC_WILL_START       = "com.apple.itunes-mobdev.syncWillStart";
    public static final String NP_POST_EVENT_SYNC_LOCK_REQUEST     = "com.apple.itunes-mobdev.syncLockRequest";

    public static final String NP_EVENT_SYNC_CANCEL_REQUEST   = "com.apple.itunes-client.syncCancelRequest";
    public static final String NP_EVENT_SYNC_SUSPEND_REQUEST  = "com.apple.itunes-client.syncSuspendRequest";
    public static final String NP_EVENT_SYNC_RESUME_REQUEST   = "com.apple.itunes-client.syncResumeRequest";

    public static final String NP_EVENT_APPLICATION_INSTALLED   = "com.apple.mobile.application_installed";
    public static final String NP_EVENT_APPLICATION_UNINSTALLED = "com.apple.mobile.application_uninstalled";

    public static final String NP_EVENT_LOCKDOWN_REQUEST_HOST_BUID = "com.apple.mobile.lockdown.request_host_buid";
    public static final String NP_EVENT_LOCKDOWN_REQUEST_PAIR      = "com.apple.mobile.lockdown.request_pair";


    /**
     * Keys and command values of the dictionaries exchanged with the device. Every message carries
     * a Command, and observe, post and relay messages also carry a Name.
     */
    private static final String NP_COMMAND = "Command";
    private static final String NP_RELAY_NOTIFICATION = "RelayNotification";
    private static final String NP_PROXY_DEATH = "ProxyDeath";
    private static final String NP_NAME = "Name";
    private static final String NP_POST_NOTIFICATION  = "PostNotification";
    private static final String NP_OBSERVE_NOTIFICATION  = "ObserveNotification";
    private static final String NP_SHUTDOWN  = "Shutdown";

    /**
     * Set on each startNotificationListener call and invoked only from the polling thread.
     */
    NotificationProxyListener mListener;
    /**
     * volatile so the polling loop sees, on its next check, a false written on another thread by
     * stopNotificationListener or by getNotification when ProxyDeath arrives.
     */
    volatile boolean mNotifierActive;
    private Thread mNotifierThread;

    /**
     * NotificationProxy constructor.
     *
     * @param socketManager iOS socketManager
     * @param device iOS Device connected
     * @param service Service descriptor
     * @throws java.io.IOException
     */
    public NotificationProxy(IOSSocketManager socketManager, IOSDevice device, ServiceDescriptor service) throws IOException {
        super(socketManager, device, service);
    }

    /**
     * NotificationProxyListener interface.
     */
    public interface NotificationProxyListener {
        void onNotification(String notification);
    }

    /**
     * Start listening for notifications.
     * @param listener listener implementation
     */
    public void startNotificationListener(final NotificationProxyListener listener) {
        // Both fields are written before start(), so the new thread sees them. Calling this again
        // starts another polling thread that shares the same flag and listener field.
        mListener = listener;
        mNotifierActive = true;
        mNotifierThread = new Thread(new Runnable() {
            public void run() {
                while (mNotifierActive) {
                    // getNotification returns null when no dictionary arrives, and for ProxyDeath
                    // and unknown commands, so only relayed event names reach the listener, which
                    // runs on this thread rather than the caller's.
                    String notification = getNotification();
                    if (notification != null)
                        mListener.onNotification(notification);
                    try {
                        // The 100 ms pause limits how often the loop calls receivePlist. An
                        // interrupt only ends the pause early, not the loop.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
                // Reached once the flag is false, so both stopNotificationListener and a
                // ProxyDeath message end with close() called from this thread.
                close();
            }
        });

        mNotifierThread.start();
    }


    /**
     * Wait for receiving notification.
     */
    public synchronized String getNotification() {
        // Synchronized with observeNotification and postNotification, so this receive never
        // overlaps a send on the same channel.
        NSObject obj = getPlist().receivePlist(500);
        if (null == obj || !(obj instanceof NSDictionary))
            return null;

        String command = null;
        String notifyName = null;

        NSDictionary dict = (NSDictionary) obj;
        NSObject tmp = dict.objectForKey(NP_COMMAND);
        if (tmp != null && tmp instanceof NSString)
            command = tmp.toString();

        // Example: {Command: RelayNotification, Name: com.apple.mobile.application_installed}
        // returns that name, while a RelayNotification without a string Name returns null. A
        // missing Command is logged as an unknown command with the value null.
        if (NP_RELAY_NOTIFICATION.equals(command)) {
            tmp = dict.objectForKey(NP_NAME);
            if (tmp != null && tmp instanceof NSString)
                notifyName = tmp.toString();

        } else if (NP_PROXY_DEATH.equals(command)) {
            // Ends the polling loop once this call returns null.
            mNotifierActive = false;
        } else
            TransferLog.e("Unknown command: " + command);

        return notifyName;

    }


    /**
     * Stop the notification listener thread.
     *
     */
    public void stopNotificationListener() {
        // Only clears the flag, so this returns before the thread stops. The thread finishes its
        // current receive and pause before it checks the flag and closes the service.
        mNotifierActive = false;
    }

    /**
     * Observe a notification.
     *
     * @param event constant from NP_EVENT_XXX
     * @throws java.io.IOException
     */
    public synchronized void observeNotification(String event) throws IOException {
        // Sends {Command: ObserveNotification, Name: event} without reading a reply. Incoming
        // messages are read only by getNotification.
        NSDictionary dict;
        dict = new NSDictionary();
        dict.put(NP_COMMAND, NP_OBSERVE_NOTIFICATION);
        dict.put(NP_NAME, event);

        getPlist().sendPlist(dict);
    }

    /**
     * Post a notification.
     *
     * @param event constant from NP_POST_EVENT_XXX
     * @throws java.io.IOException
     */
    public synchronized void postNotification(String event) throws IOException {
        // Sends {Command: PostNotification, Name: event} and waits for no reply.
        NSDictionary dict;

        dict = new NSDictionary();
        dict.put(NP_COMMAND, NP_POST_NOTIFICATION);    //"Command"
        dict.put(NP_NAME, event);                     //"Name"

        getPlist().sendPlist(dict);

        dict = new NSDictionary();
    }

}
