/*
 * Android service that connects the process-wide IosSyncManager to USB hardware events and saves
 * the active device id in preferences. The first start command builds the helper and result
 * notifier, hands them to the singleton and registers a receiver for attach, detach and permission
 * broadcasts. Later start commands only request USB permission or rescan the connected devices.
 * handleUsbIntent passes a permitted device to the helper, asks for permission, or schedules a
 * recheck. The service cannot be bound and is not recreated after being killed. onDestroy undoes
 * the registration and shuts the manager down.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.extraction.BackupCache;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.Mux;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.HashMap;

// $COVERAGE-OFF$

public class IOSCommandCenterService extends Service
        implements IosSyncManager.SyncListener {

    /**
     * Created on the thread that builds the service, so delayed rechecks run on that thread's
     * Looper.
     */
    private Handler handler = new Handler();

    IosSyncManager syncManager;

    /**
     * While true, handleUsbIntent does not ask again for permission and schedules a recheck
     * instead.
     */
    boolean requestPending = false;

    BroadcastReceiver usbReceiver = new UsbEventReceiver(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setup happens only on the first start command, because syncManager stays set after that.
        // Later commands reuse the singleton, the helper and the registered receiver.
        super.onStartCommand(intent, flags, startId);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (syncManager == null) {
            // This helper is the one installed on the manager, and every device event goes through
            // it.
            IosSyncManager2 syncHelper = new IosSyncManager2(this, usbManager);
            ResultNotifier resultNotifier = new ResultNotifier();
            syncManager = IosSyncManager.getInstance();
            syncManager.addListener(this);
            syncManager.setSyncHelper(syncHelper);
            syncManager.setResultNotifier(resultNotifier);
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction("com.velnenor.xperiatransfermobile.ACTION_USB_DEVICE_ATTACHED");
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            usbFilter.addAction("com.android.example.USB_PERMISSION");
            // From API 33 the receiver must be registered as not exported, so only the system and
            // this app can deliver these actions. Older versions have no such flag.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(usbReceiver, usbFilter);
            }
        }

        // A check-permission action only asks for USB permission. Any other start, including one
        // with a null action, feeds every currently attached USB device to the helper.
        final String action = intent.getAction();
        if (action != null &&
                action.equals("com.velnenor.xperiatransfermobile.ACTION_CHECK_USB_PERMISSION")) {
            requestUsbPermission(usbManager);
        } else {
            scanConnectedDevices();
        }
        // The system does not recreate the service after killing it, so it runs again only when it
        // is started again.
        return START_NOT_STICKY;
    }

    /**
     * Builds a throwaway helper only to find an iOS USB device. Permission is requested only when
     * such a device exists and is not yet granted, so repeated commands do not prompt again after
     * a grant.
     */
    private void requestUsbPermission(UsbManager usbManager) {
        IosSyncManager2 syncHelper = new IosSyncManager2(this, usbManager);
        UsbDevice usbDevice = syncHelper.findUsbIosDevice();
        if (usbDevice != null && !usbManager.hasPermission(usbDevice)) {
            final int permissionRequestCode = 0;
            // The PendingIntent must be mutable because UsbManager fills in the device and grant
            // extras before it delivers the permission broadcast to usbReceiver.
            int flags = PendingIntent.FLAG_MUTABLE;
            PendingIntent intent = PendingIntent.getBroadcast(getApplicationContext(),
                    permissionRequestCode, new Intent("com.android.example.USB_PERMISSION").setPackage(getPackageName()),
                    flags);
            usbManager.requestPermission(usbDevice, intent);
        }
    }

    @Override
    public void onDestroy() {
        // The cached backup is cleared even when setup never ran.
        BackupCache.getInstance().clearBackup();
        if (syncManager != null) {
            // The receiver is unregistered only when syncManager is set, because the same block
            // that set syncManager registered it. Unregistering a receiver that was never
            // registered would throw.
            this.unregisterReceiver(usbReceiver);
            syncManager.shutdown();
        }
        TransferApplication.trackContext(this);
        super.onDestroy();
    }

    /**
     * Expects an intent that carries UsbManager.EXTRA_DEVICE. A permitted device goes straight to
     * the helper. A supported device without permission triggers a permission request whose answer
     * comes back as the USB_PERMISSION broadcast. Any other case schedules RecheckUsbTask after
     * 2000 ms.
     */
    void handleUsbIntent(Intent intent) {
        TransferLogger.info();
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(device)) {
            TransferLogger.debug("has permission");
            syncManager.getSyncHelper().onUsbDeviceAttached(device);
        } else {
            if (Mux.isSupportedDevice(device) && !requestPending) {
                TransferLogger.debug("request");
                final int permissionRequestCode = 0;
                int flags = PendingIntent.FLAG_MUTABLE;
                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        getApplicationContext(), permissionRequestCode,
                        new Intent("com.android.example.USB_PERMISSION").setPackage(getPackageName()), flags);
                usbManager.requestPermission(device, permissionIntent);
            } else {
                TransferLogger.debug("post delayed");
                handler.postDelayed(new RecheckUsbTask(this), 2000);
            }
        }
    }

    /**
     * Runs only after onStartCommand has set syncManager. The helper decides which of the listed
     * devices it takes.
     */
    final void scanConnectedDevices() {
        TransferLogger.debug();
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        final HashMap<String, UsbDevice> usbDeviceMap =
                usbManager.getDeviceList();
        for (UsbDevice usbDevice : usbDeviceMap.values()) {
            syncManager.getSyncHelper().onUsbDeviceAttached(usbDevice);
        }
    }

    /**
     * The service reacts only to state changes, so these listener callbacks do nothing.
     */
    @Override public void onConnected() {

    }

    @Override public void onResult(IosSyncManager.SyncResult result) {

    }

    @Override
    public void onSessionStarted() {

    }

    @Override
    public void onSyncStateChanged(int oldState, int newState) {
        // Only the change to READY matters here. The manager enters READY from handleStateChange,
        // which first checks that a device is held, so getDevice is not null on that path.
        switch (newState) {
            case IosSyncManager.STATE_READY:
                String deviceId = syncManager.getDevice().getDeviceId();
                TransferLogger.debug("setActiveIosDevice " + deviceId);
                AppPreferences.setIosActiveUuid(this, deviceId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackupStarted(TransferResult result) {

    }

    @Override
    public void onProgress(double percent) {

    }

    @Override
    public void onBytesTransferred(long bytes) {

    }

    @Override
    public void onSyncResult(TransferResult result) {

    }

    @Override
    public void onBackupFinished(TransferResult result) {

    }

    @Override
    public void onFailed(TransferResult result) {

    }

    @Override
    public void onComplete(TransferResult result) {

    }

    @Override
    public void onWifiDisconnected() {

    }

    @Override
    public void onDeviceBusy() {

    }

}
// $COVERAGE-ON$
