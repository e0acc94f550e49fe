/*
 * Pairs a USB-connected iOS device through lockdown on a worker thread started by start(). run()
 * opens a lockdown connection, records the product version with CommandCenter, and tries a
 * session. Depending on the result and the major version, it calls pair() directly, reports the
 * outcome through the device's onReady, onPasswordProtected or onFailure callbacks, or starts the
 * insecure notification proxy. Notifications from that proxy come back to onNotification, which
 * answers pairing and host buid requests on fresh lockdown connections.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.lockdown;

import android.content.Context;

import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile.ios.iossync.db.SettingsDB;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDeviceUSB;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.ios.iossync.notification.NotificationProxy;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;

/**
 * This class performs pairing of the Android device and the iOS device so
 * that the pairing record will be saved in the iOS device and subsequent
 * connection will happen without the pairing process.
 *
 */
public class TrustEstablisher implements NotificationProxy.NotificationProxyListener, Runnable {

    private static final boolean DEBUG = false;
    private IOSSocketManager mMgr;
    private IOSDeviceUSB mDevice;
    private NotificationProxy mNP;
    private Thread mTrustWorker;
    private boolean mConnected;
    private boolean mPaired;

    private SettingsDB mDB;

    /**
     * Trust establisher
     *
     * @param context the context to use
     * @param iosDevice IOSDeviceUSB to interact with
     */
    public TrustEstablisher(Context context, IOSDeviceUSB iosDevice) {
        mMgr = IOSSocketManager.getInstance(context);
        mDevice = iosDevice;

        mDB = SettingsDB.getInstance(context);
    }

    /** Start the pairing thread */
    public void start() {
        // The log does not stop the call: a second thread is still created and mTrustWorker is
        // replaced.
        if (mTrustWorker != null) {
            TransferLog.e("Already running");
        }

        mConnected = true;
        mTrustWorker = new Thread(this);
        mTrustWorker.start();
    }

    /** Callback when device is removed */
    public void deviceRemoved(IOSDevice device) {
        // This is a reference comparison, so only the same IOSDevice instance clears mConnected.
        if (mDevice == device) {
            mConnected = false;
        }
    }

    @Override
    public void run() {
        boolean retry = false;
        Lockdown lockdown;
        String version;
        // Each pass builds and connects a new Lockdown, so a retry after an SSL error never reuses
        // the closed connection.
        do {
            retry = false;
            lockdown = new Lockdown(mMgr);
            connectToLockDown(lockdown);
            version = lockdown.getStringValue("ProductVersion");
            CommandCenter.getInstance().setProductVersion(version);
            Lockdown.LockdownResult result = lockdown.startSession();
            switch (result) {
                // Leaves mPaired unchanged, so on version 7 and later the direct pair() below is
                // still attempted.
                case LOCKDOWN_E_INVALID_HOST_ID:
                    break;
                case LOCKDOWN_E_SUCCESS:
                    lockdown.close();
                    mDevice.onReady();
                    return;

                // The loop only ends with retry false, so lockdown is non-null again by the time
                // it is used after the loop.
                case LOCKDOWN_E_SSL_ERROR:
                    lockdown.close();
                    lockdown = null;
                    retry = true;
                    break;
                default:
                    // Any other result marks the device as paired, so on version 7 and later
                    // pair() is skipped and the notification proxy is started instead.
                    mPaired = true;
                    break;

            }
        } while (retry);

        if (version != null) {
            // The major version is the text before the first dot, e.g. "7.1.2" gives 7. A version
            // with no dot makes indexOf return -1, and substring then throws.
            int major = Integer.parseInt(version.substring(0, version.indexOf('.')));

            if (major >= 7) {
                setUntrustedHostBuid(lockdown);

                // A successful direct pair ends the run here. If it fails, the proxy is started so
                // the device can ask for trust.
                if (!mPaired) {
                    if (lockdown.pair() == Lockdown.LockdownResult.LOCKDOWN_E_SUCCESS) {
                         lockdown.close();
                         mDevice.onReady();
                         return;
                    }
                }
                startInsecureNotificationProxy(lockdown);
            } else {
                Lockdown.LockdownResult result = lockdown.pair();
                switch (result) {
                    case LOCKDOWN_E_SUCCESS:
                        mDevice.onReady();
                        break;
                    case LOCKDOWN_E_PASSWORD_PROTECTED:
                        mDevice.onPasswordProtected();
                        break;
                    case LOCKDOWN_E_FAILED:
                        TransferLog.d("Lockdown failed");
                        mDevice.onFailure();
                        break;
                    default:
                        break;
                }
            }
        }
        // When the version is null, pairing is skipped entirely and the session's lockdown is only
        // closed here.
        lockdown.close();
    }

    /**
     * Make sure system buid exists
     *
     * @return the system buid
     */
    private String getSystemBuid() {
        // Reads the stored buid and generates one when none exists yet.
        String systemBuid = mDB.getSettings().getSystemBuid();

        if (systemBuid == null) {
            systemBuid = mDB.getSettings().generateSystemBuid();
        }

        return systemBuid;
    }

    /** Makes sure the system buid exists. */
    private void setUntrustedHostBuid(Lockdown lockdown) {
        // The returned buid and the lockdown argument are both unused here. The call only ensures
        // that a buid is stored.
        getSystemBuid();
    }

    /**
     * Start the insecure notification proxy and listen for pairing requests.
     */
    private void startInsecureNotificationProxy(Lockdown lockdown) {
        // Both observed notifications are delivered to onNotification, because this object is
        // passed as the listener.
        ServiceDescriptor sd = lockdown.startService("com.apple.mobile.insecure_notification_proxy");
        try {
            NotificationProxy proxy = new NotificationProxy(mMgr, mDevice, sd);
            proxy.observeNotification("com.apple.mobile.lockdown.request_host_buid");
            proxy.observeNotification("com.apple.mobile.lockdown.request_pair");
            proxy.startNotificationListener(this);
        } catch (IOException e) {
            TransferLog.e("Exception in startInsecureNotificationProxy", e);
        }
    }

    @Override
    public void onNotification(String notification) {
        Lockdown ldown;
        if ("com.apple.mobile.lockdown.request_pair".equalsIgnoreCase(notification)) {
            // The result of pair() is ignored. The device is then flagged as reconnecting, removed
            // and re-paired in that order.
            ldown = new Lockdown(mMgr);
            connectToLockDown(ldown);
            ldown.pair();
            ldown.close();

            mDevice.setReconnecting(true);
            mDevice.onRemove();
            mDevice.rePair();
        } else if ("com.apple.mobile.lockdown.request_host_buid"
                .equalsIgnoreCase(notification)) {
            ldown = new Lockdown(mMgr);
            connectToLockDown(ldown);
            setUntrustedHostBuid(ldown);
            ldown.close();
        }
    }

    /** Connect to lockdown. */
    private void connectToLockDown(Lockdown ldown) {
        try {
            // A failed connect is only logged, and callers go on using the same Lockdown whether
            // or not it connected.
            ldown.connect(mDevice, "usbmuxd");
        } catch (IOException e) {
            TransferLog.e("Exception connecting to lockdown", e);
        }
    }
}
