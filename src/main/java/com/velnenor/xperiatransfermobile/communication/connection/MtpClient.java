package com.velnenor.xperiatransfermobile.communication.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.os.Build;
import android.os.PowerManager;

import com.velnenor.xperiatransfermobile.ios.iossync.mux.Mux;
import com.velnenor.xperiatransfermobile.util.MtpUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to access MTP device.
 */
public class MtpClient {

    private static final String LOG_TAG = "XTM_MTP";

    private static final boolean DEBUG = false;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Milliseconds an import may run before it is treated as stuck, but only when the destination
     * is still empty.
     */
    private static final int TRANSFER_STUCK_TIMEOUT = 10000;

    /**
     * Milliseconds to wait for MtpDevice.open on a single device.
     */
    private static final long MTP_CONNECTION_TIMEOUT_MS = 20000;

    /**
     * Timeout for the scanObjects thread started by {@link MtpFileMap#scanObjectsInStorage(String,
     * int, int)}.
     */
    private static final int OBJECT_SCAN_STUCK_TIMEOUT = 30000;

    private Context mContext;

    private final UsbManager mUsbManager;

    private MtpDevice mMtpDevice;

    private boolean mIsConnected;

    private boolean mIsRequesting = false;

    /** Since more than one storage could be used, we use a map of all files/folders for each */
    private List<MtpFileMap> mFileMaps;

    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Possible states of the MTP connection.
     */
    public enum State {
        DISCONNECTED,
        ATTACHED,
        CONNECTED,
        PEER_XTM_DISCOVERED,
        TIMEOUT
    };

    private State mState = State.DISCONNECTED;

    private Thread mCheckConnectedThread;

    private List<String> mStoragePrefixes = new ArrayList<String>();

    private boolean mIsScanning;

    private boolean mIsTransferToWP;

    private PeerInfoReaderThread mPeerInfoReaderThread;

    private String mPeerDeviceInfo;

    private static volatile Object mMtpScanLock = new Object();

    /** Singleton instance. */
    private static MtpClient sInstance = null;

    private MtpClient(Context context) {
        mIsConnected = false;
        mFileMaps = new ArrayList<MtpFileMap>();
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        sInstance = this;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.xperiatransfermobile.ACTION_USB_DEVICE_ATTACHED");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The permission action is registered only on the API levels where checkMtpDevice requests
        // permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            filter.addAction(ACTION_USB_PERMISSION);
        }
        context.registerReceiver(mUsbReceiver, filter);

        mIsScanning = false;
        // Paths starting with these prefixes are mapped to storage-relative paths in find().
        mStoragePrefixes.add("/storage/sdcard0/");
        mStoragePrefixes.add("/storage/emulated/0/");

        setTransferToWP(false);
        checkConnectedToMtpDeviceAsync();
    }

    public static MtpClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MtpClient(context);
        }
        // The context is replaced on every call, so wake locks and the cache dir come from the
        // latest caller. The receiver stays registered on the first context.
        sInstance.mContext = context;
        return sInstance;
    }

    public static MtpClient getInstance() {
        return sInstance;
    }

    public State getState() {
        return mState;
    }

    public synchronized void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Checks in background thread whether we are currently connected to a device with the
     * USB_CLASS_STILL_IMAGE class, which should implement the MTP protocol.
     */
    public void checkConnectedToMtpDeviceAsync() {
        // At most one checker thread runs at a time. The reference is cleared when it finishes so
        // a later call can start another.
        if (mCheckConnectedThread == null) {
            mCheckConnectedThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    isConnectedToMtpDevice();
                    mCheckConnectedThread = null;
                }
            });
            mCheckConnectedThread.start();
        }
    }

    /**
     * Checks whether we are currently connected to a device with the USB_CLASS_STILL_IMAGE class,
     * which should implement the MTP protocol.
     * This method may block for at most {@value #MTP_CONNECTION_TIMEOUT_MS} milliseconds! If
     * possible, use {@link #checkConnectedToMtpDeviceAsync()} to avoid locking up the calling
     * thread.
     *
     * @return True if connected, false otherwise.
     */
    public boolean isConnectedToMtpDevice() {
        if (mUsbManager == null) {
            return false;
        }

        // An already-open device is reported as connected without being checked again. Otherwise
        // devices are tried in list order, stopping at the first that opens.
        if (mMtpDevice == null) {

            mIsConnected = false;

            for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                checkMtpDevice(device);
                if (mIsConnected) {
                    break;
                }
            }
            return mIsConnected;
        }

        return true;
    }

    /**
     * Returns true if the transfer client is currently scanning phone(s) for files (and filling
     * it's internal cache with them).
     */
    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Returns XTM service information as fetched from peer device, or null if not fetched yet or
     * not supported by peer.
     */
    public String getPeerDeviceInfo() {
        // Returns null until the reader thread has reached PEER_XTM_DISCOVERED.
        return mState == State.PEER_XTM_DISCOVERED ? mPeerDeviceInfo : null;
    }

    public void setTransferToWP(boolean transferToWP) {
        mIsTransferToWP = transferToWP;
        // Stops peer discovery, and while this flag is set discoverPeerDeviceInfo() will not start
        // a new reader.
        if (transferToWP) {
            stopMtpP2pReaderThread();
        }
    }

    /**
     * Starts the bluetooth p2p info discovery thread that enables this devices to discover whether
     * the peer device supports and uses the XTM service, and if so, which BT MAC address it has.
     */
    private void discoverPeerDeviceInfo() {
        if ((mState == State.CONNECTED || mState == State.ATTACHED)
                && mPeerInfoReaderThread == null
                && !mIsTransferToWP) {
            mPeerInfoReaderThread = new PeerInfoReaderThread();
            mPeerInfoReaderThread.start();
        }
    }

    private void checkMtpDevice(UsbDevice usbDevice) {

        String deviceName = usbDevice.getDeviceName();
        boolean hasPermission = mUsbManager.hasPermission(usbDevice);
        boolean isMtp = supportsMtp(usbDevice);
        TransferLog.i(LOG_TAG, "checkMtpDevice " + deviceName + ", hasPermission: " + hasPermission
                        + ", isMtp: " + isMtp);

        // Devices that Mux treats as iOS are never opened over MTP.
        if (isMtp && !Mux.isIOSDevice(usbDevice)) {

            if (hasPermission) {
                openMtpDevice(usbDevice);
            } else {
                // mIsRequesting allows only one pending permission dialog. It is reset when the
                // permission broadcast arrives, whether granted or denied. On API 19 and below the
                // device is opened without asking.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !mIsRequesting) {
                    TransferLog.d(LOG_TAG, "checkMtpDevice> request permission");
                    mIsRequesting = true;
                    PendingIntent permissionIntent =
                            PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    mUsbManager.requestPermission(usbDevice, permissionIntent);
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        openMtpDevice(usbDevice);
                    }
                }
            }
        }
    }

    /**
     * Only one device is opened at a time, guarded by mMtpScanLock. Open runs on MTPConnector so
     * that a hung open can be abandoned after MTP_CONNECTION_TIMEOUT_MS.
     */
    private void openMtpDevice(UsbDevice usbDevice) {
        TransferLog.d(LOG_TAG, "openMtpDevice> ");
        try {
            synchronized (mMtpScanLock) {
               UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                if (connection != null) {
                    MTPConnector connector;
                    connector = new MTPConnector(usbDevice, connection);
                    long threadStartTimeMillis = System.currentTimeMillis();
                    connector.start();
                    connector.join(MTP_CONNECTION_TIMEOUT_MS);
                    long threadStopTimeMillis = System.currentTimeMillis();
                    long waitingTime = threadStopTimeMillis - threadStartTimeMillis;
                    if (waitingTime >= MTP_CONNECTION_TIMEOUT_MS
                            && !connector.isCompleted()) {
                        // Assigned directly rather than through setState, so listeners are not
                        // told about TIMEOUT.
                        mState = State.TIMEOUT;
                        connector.interrupt();
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure during open is only logged, and the client stays disconnected.
            TransferLog.i(LOG_TAG, "Exception while opening USB device: " + t);
        }
    }

    private boolean supportsMtp(UsbDevice device) {
        TransferLog.i(LOG_TAG,
                "usb device: " + device.getDeviceName() + ", class: " + device.getDeviceClass()
                        + ", subclass: " + device.getDeviceSubclass() + ", protocol: "
                        + device.getDeviceProtocol() + ", vid: " + device.getVendorId() + ", pid: "
                        + device.getProductId());

        // 1452 is the Apple vendor id
        return device.getVendorId() != 1452 &&
                ((device.getDeviceClass() == UsbConstants.USB_CLASS_STILL_IMAGE
                        && device.getDeviceSubclass() == 1 && device.getDeviceProtocol() == 1)
                || (device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE
                        && device.getDeviceSubclass() == 0)
                || (device.getDeviceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                        && device.getDeviceSubclass() == 0xFF));
    }

    /**
     * Closes any previous device before replacing it. A non-null device gets a fresh file map per
     * storage id, and ATTACHED must be set before discoverPeerDeviceInfo(), which only starts the
     * reader in ATTACHED or CONNECTED. Passing null when no device was set changes nothing.
     */
    private synchronized void setMtpDevice(MtpDevice mtpDevice) {
        MtpDevice prevDevice = mMtpDevice;
        if (prevDevice != null) {
            prevDevice.close();
        }
        mMtpDevice = mtpDevice;
        if (mtpDevice != null) {
            mFileMaps = new ArrayList<MtpFileMap>();

            int[] storageIds = mtpDevice.getStorageIds();
            if (storageIds != null) {
                TransferLog.i(LOG_TAG, "#storage ids: " + storageIds.length);
                for (int id : storageIds) {
                    mFileMaps.add(new MtpFileMap(mtpDevice, id));
                }
            }
            setState(State.ATTACHED);
            discoverPeerDeviceInfo();
        } else if (prevDevice != null && mtpDevice == null) {
            setState(State.DISCONNECTED);
            mFileMaps = new ArrayList<MtpFileMap>();
        }
    }

    private void setState(State state) {
        // Listeners are notified only on an actual change. Setting the same state again is silent.
        if (mState != state) {
            TransferLog.i(LOG_TAG, "MTP: setState " + state);
            mState = state;
            for (Listener listener : mListeners) {
                listener.onMtpStateChanged(mState);
            }
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TransferLog.i(LOG_TAG, "onReceive " + action);

            UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String deviceName = usbDevice.getDeviceName();

            if ("com.velnenor.xperiatransfermobile.ACTION_USB_DEVICE_ATTACHED".equals(action)
                    || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                checkMtpDevice(usbDevice);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Only a detach of the device currently open clears it. Other devices being
                // unplugged are ignored.
                if (mMtpDevice != null && mMtpDevice.getDeviceName().equals(deviceName)) {
                    setMtpDevice(null);
                }

            } else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            // Runs the check again now that permission is granted, and this time
                            // it opens the device.
                            checkMtpDevice(usbDevice);
                        }
                    } else {
                        TransferLog.d(LOG_TAG, "onReceive> permission denied for device " + usbDevice);
                    }
                    mIsRequesting = false;
                }
            }
        }
    };

    /**
     * Transfers the file into {@code destination} file.
     *
     * @param fileName
     *                The file name of the first file matching the file name will be used.
     * @param destination
     *                The new file will be put to {@code destination} path.
     * @param rescan
     *                Whether to rescan the device if the file is not found.
     * @throws IOException
     *                 if the transfer fails for some reason.
     */
    public void transferFile(String fileName, File destination, boolean rescan)
            throws IOException, FileNotFoundException, StuckInTransferException {
        TransferLog.d(LOG_TAG, "transferFile " + fileName + " -> " + destination + ", rescan: " + rescan);
        MtpObjectInfo info = find(fileName, rescan);
        if (info == null) {
            TransferLog.i(LOG_TAG, "Could not find MTP file " + fileName);
            throw new FileNotFoundException("Could not open MTP file " + fileName);
        } else {
            // The import runs with a stuck timeout of TRANSFER_STUCK_TIMEOUT milliseconds. A
            // missing file gives FileNotFoundException, and a stuck import gives
            // StuckInTransferException.
            new FileImporter().importFile(info, destination, TRANSFER_STUCK_TIMEOUT);
        }
    }

    /** See {@link MtpClient#transferFile(String, File, boolean)}. */
    public void transferFile(MtpObjectInfo info, File destination) throws IOException {
        TransferLog.d(LOG_TAG, "transferFile " + info.getName() + " -> " + destination);
        // This overload has no timeout and creates missing parent folders first. A false result
        // from importFile becomes an IOException.
        destination.getParentFile().mkdirs();
        boolean result = mMtpDevice.importFile(info.getObjectHandle(), destination.getAbsolutePath());
        if (!result) {
            throw new IOException("Import of MTP file failed, file: " + info.getName());
        }
    }

    /**
     * Looks for the first {@code MtpObjectInfo} object by the giving {@code fileName} recorded in
     * any storage.
     *
     * @param fileName
     *                The file name of the first file matching the file name will be used.
     * @param rescan
     *                Whether to rescan the device.
     * @return The first matched {@code MtpObjectInfo} object recorded on any storage.
     */
    public MtpObjectInfo find(String fileName, boolean rescan) {
        boolean ok = false;
        MtpObjectInfo info = null;

        if (!fileName.startsWith("/")) {
            fileName = "/" + fileName;
        }

        for (String pfx : mStoragePrefixes) {
            if (fileName.startsWith(pfx)) {
                // Keeps the leading slash: "/storage/emulated/0/DCIM/a.jpg" with a 20-character
                // prefix becomes substring(19), which is "/DCIM/a.jpg". This is why every stored
                // prefix must end with "/".
                fileName = fileName.substring(pfx.length() - 1);
                ok = true;
                break;
            }
        }

        // A partial wake lock keeps the CPU running during MTP traversal, and it is always
        // released in the finally block.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XTM_MtpClient");
        wl.acquire();
        try {

            info = findInFileMaps(fileName, false);

            // The prefix search runs only for paths that matched no known prefix, and it only
            // looks in the cache.
            if (info == null && !ok) {
                // try by removing prefix
                info = findByRemovingPrefix(fileName);
            }

            // Listeners hear scan start and stop only when a rescan actually runs.
            if (info == null && rescan) {
                for (Listener listener : mListeners) {
                    listener.onMtpScanStarted();
                }
                mIsScanning = true;
                info = findInFileMaps(fileName, true);
                mIsScanning = false;
                for (Listener listener : mListeners) {
                    listener.onMtpScanStopped();
                }
            }
        } finally {
            wl.release();
        }

        return info;
    }

    /**
     * Visits all files, i.e. objects that are not directories, in an unspecified order, starting
     * from the root of the file system.
     *
     * @param visitor
     *        The visitor object that will receive all files.
     */
    public void visitAllFilesRecursively(FileVisitor visitor) {
        TransferLog.d(LOG_TAG, "visitAllFilesRecursively");
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XTM_MtpClient");
        wl.acquire();
        try {
            for (Listener listener : mListeners) {
                listener.onMtpScanStarted();
            }

            for (MtpFileMap fileMap : mFileMaps) {
                fileMap.visitAllFiles(visitor);
            }

            for (Listener listener : mListeners) {
                listener.onMtpScanStopped();
            }
        } finally {
            wl.release();
        }
    }

    private MtpObjectInfo findInFileMaps(String fileName, boolean scan) {
        MtpObjectInfo info = null;
        for (MtpFileMap map : mFileMaps) {
            info = map.find(fileName, scan);
            if (info != null) {
                TransferLog.d(LOG_TAG, "find -> " + toStr(info));
                break;
            }
        }
        return info;
    }

    private MtpObjectInfo findByRemovingPrefix(String fileName) {
        MtpObjectInfo info = null;
        String[] components = fileName.split("/");

        // Tries dropping one to four leading components while keeping at least a folder and a file
        // name. For "/a/b/c/d.jpg" the parts are ["", "a", "b", "c", "d.jpg"], so it tries
        // "/b/c/d.jpg" (prefix "/a/") and then "/c/d.jpg" (prefix "/a/b/").
        for (int start = 2; start < (components.length - 1) && start < 6; start++) {
            String pfx = constructFileName(components, 1, start) + "/";
            String name = constructFileName(components, start, components.length);
            info = findInFileMaps(name, false);
            if (info != null) {
                TransferLog.i(LOG_TAG, "Found by applying prefix " + pfx);
                // Remembers the prefix that matched, so later find() calls strip it directly and
                // skip this search.
                mStoragePrefixes.add(pfx);
                break;
            }
        }

        return info;
    }

    private static String constructFileName(String[] components, int start, int end) {
        StringBuilder buf = new StringBuilder();
        for (int i = start; i < end; i++) {
            buf.append("/");
            buf.append(components[i]);
        }
        return buf.toString();
    }

    private static String toStr(MtpObjectInfo info) {
        return info.getName() + ", handle: " + info.getObjectHandle() + ", assoc: "
                + info.getAssociationType() + ", format: " + info.getFormat() + ", size: "
                + info.getCompressedSize();
    }

    private void stopMtpP2pReaderThread() {
        if (mPeerInfoReaderThread != null) {
            mPeerInfoReaderThread.stopped = true;
            mPeerInfoReaderThread = null;
        }
    }

    /**
     * This method should be called when we have learned that the cache of all files in all mtp
     * maps could not be trusted anymore, which usually happens when the mtp connection gets stuck
     * in a transfer. The only way to resume is to clear the cache.
     */
    private void clearFileMaps() {
        TransferLog.d(LOG_TAG, "clearFileMaps");
        // Drops both names and fetched handles in every storage, so the next scan fetches all
        // objects again.
        for (MtpFileMap map : mFileMaps) {
            map.clear();
        }
    }

    /**
     * Listener interface for receiving MTP client events.
     */
    public interface Listener {
        public void onMtpStateChanged(State newState);

        public void onMtpScanStarted();

        public void onMtpScanStopped();
    }

    class MTPConnector extends Thread {
        private boolean mIsCompleted;
        private UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        MTPConnector(UsbDevice aDevice,UsbDeviceConnection aConnection) {
            mDevice=aDevice;
            mConnection = aConnection;
            mIsCompleted = false;
        }
        public void run() {
            // mIsConnected is set only after setMtpDevice has installed the device. The loop in
            // isConnectedToMtpDevice reads this flag to stop early.
            MtpDevice mtpDevice = new MtpDevice(mDevice);
            if (mtpDevice.open(mConnection)) {
                setMtpDevice(mtpDevice);
                mIsConnected = true;
            }
            mIsCompleted = true;
        }

        public boolean isCompleted() {
            return  mIsCompleted;
        }
    }

    /**
     * Helper class used to transfer a file from mobile phone into the local file system.
     * This extra class is needed to be able to run the transfer in a separate thread to be able to
     * implement a timeout for this operation.
     */
    private class FileImporter {
        CountDownLatch mDoneSignal;

        boolean mResult;

        /**
         * Imports the file denoted by {@code info} into {@code destination} path.
         *
         * @throws IOException
         *                 if import fails for some reason.
         */
        public void importFile(final MtpObjectInfo info, final File destination, long timeout)
                throws IOException, StuckInTransferException {
            mDoneSignal = new CountDownLatch(1);
            mResult = false;
            Runnable r = new Runnable() {
                public void run() {
                    mResult = mMtpDevice.importFile(info.getObjectHandle(),
                            destination.getAbsolutePath());
                    mDoneSignal.countDown();
                }
            };
            Thread importThread = new Thread(r);
            importThread.setName("MtpImporter");
            importThread.start();
            try {
                // The timeout only counts as stuck when nothing has reached the destination yet.
                // If the file exists with data, the call waits for the import with no limit.
                boolean gotResultInTimeout = mDoneSignal.await(timeout, TimeUnit.MILLISECONDS);
                if (mDoneSignal.getCount() > 0) { // not yet 0
                    if (!gotResultInTimeout
                            && (!destination.exists() || destination.length() == 0)) {
                        // Interrupting does not cancel the native importFile call. The caller is
                        // told the transfer is stuck so it can drop the file-map cache.
                        importThread.interrupt();
                        throw new StuckInTransferException("Got stuck in import of " + destination);
                    } else {
                        // transfer finished with file exists; should not take long time to
                        // notify
                        mDoneSignal.await();
                    }
                }
            } catch (InterruptedException e) {
                throw new IOException("Import interrrupted", e);
            }

            if (!mResult) {
                throw new IOException("Import of MTP file failed, destination: " + destination);
            }
        }
    }

    private class PeerInfoReaderThread extends Thread {
        public boolean stopped = false;

        @Override
        public void run() {
            TransferLog.i(LOG_TAG, "PeerInfoReaderThread started");

            boolean done = false;

            // Polls once a second until stopped, disconnected, or Bluetooth info is read from the
            // peer's info file.
            while (!stopped && !done) {
                try {
                    if (mState == MtpClient.State.DISCONNECTED) {
                        stopped = true;
                        break;
                    }

                    MtpObjectInfo info = find("xtm_p2p_info", true /*rescan*/);
                    if (info != null) {
                        TransferLog.i(LOG_TAG, "PeerInfoReaderThread: found p2p info file!");
                        File destFile = new File(mContext.getCacheDir(), "xtm_p2p_info");
                        transferFile("xtm_p2p_info", destFile, true);
                        Properties props = MtpUtils.parseP2pInfo(destFile);
                        mPeerDeviceInfo = MtpUtils.getBluetoothInfo(props);
                        if (mPeerDeviceInfo != null) {
                            setState(MtpClient.State.PEER_XTM_DISCOVERED);
                            done = true;
                        } else {
                            TransferLog.e(LOG_TAG,
                                    "PeerInfoReaderThread: file did not contain BT p2p info");
                        }
                    }

                    // After a round finds no usable info, ATTACHED moves to CONNECTED. A later
                    // successful round still moves the state to PEER_XTM_DISCOVERED.
                    if (!done && mState == MtpClient.State.ATTACHED) {
                        setState(MtpClient.State.CONNECTED);
                    }

                } catch (StuckInTransferException e) {
                    TransferLog.e(LOG_TAG, "Stuck in transfer of p2p info", e);
                    // After a stuck transfer the cache is dropped so the next round scans the
                    // device again.
                    clearFileMaps();
                } catch (Exception e) {
                    TransferLog.e(LOG_TAG, "Exception in PeerInfoReaderThread", e);
                }

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop.
                    stopped = true;
                }
            }
            // Clearing the reference allows discoverPeerDeviceInfo() to start a new reader later.
            stopMtpP2pReaderThread();
            TransferLog.i(LOG_TAG, "PeerInfoReaderThread stopped");
        }
    }

    /**
     * Keeps a table of all files (and only files, i.e. not directories) associated with a specific
     * MTP storage.
     */
    private class MtpFileMap {
        public Map<String, MtpObjectInfo> files;

        public int storageId;

        private MtpDevice mMtpDevice;

        /**
         * Object handles that have been fetched successfully from MtpDevice. Handles are only
         * removed from this set when the map is cleared.
         */
        private Set<Integer> cachedObjectHandles = new HashSet<Integer>();

        public MtpFileMap(MtpDevice mtpDevice, int storageId) {
            this.files = new HashMap<String, MtpObjectInfo>();
            this.mMtpDevice = mtpDevice;
            this.storageId = storageId;
        }

        public void clear() {
            files.clear();
            cachedObjectHandles.clear();
        }

        /**
         * Finds the specified file by its full name on this device.
         *
         * @param fileName - the full path/name string, e.g. /DCIM/Camera/file.jpg .
         * @param scan - whether to initiate scanning if not found in the cache at first try.
         *
         * @return the found MTP object, or null if not found.
         */
        public MtpObjectInfo find(String fileName, boolean scan) {
            TransferLog.d(LOG_TAG, "find " + fileName + ", rescan: " + scan);
            MtpObjectInfo info = null;

            info = files.get(fileName);

            if (info == null) {
                // try scanning the folder
                int index = fileName.lastIndexOf('/');
                if (index >= 0) {
                    String dir = fileName.substring(0, index);

                    // Resolves parents recursively. For "/DCIM/Camera/a.jpg" this looks up
                    // "/DCIM/Camera", then "/DCIM", then "". The recursion ends at "", which has
                    // no slash and is never a key, so it yields null.
                    MtpObjectInfo folderInfo = find(dir, scan);
                    // Root is scanned only when scan is true. A folder that is already cached is
                    // scanned even when scan is false.
                    if (dir.length() == 0) {
                        if (scan) {
                            scanObjectsInStorage("", 0, -1);
                        } else {
                            return info;
                        }
                    } else {
                        // A parent that is missing or not a directory means the file cannot be
                        // found here, and the cache is left unchanged.
                        if (folderInfo != null && isDirectory(folderInfo)) {
                            scanObjectsInStorage(dir, 0, folderInfo.getObjectHandle());
                        } else {
                            return info;
                        }
                    }

                    // the scan above has filled the map with the contents of dir
                    info = files.get(fileName);
                }
            }

            return info;
        }

        public void visitAllFiles(FileVisitor visitor) {
            visitAllFiles("", 0, -1, visitor);
        }

        /**
         * Walks the device synchronously with no timeout and without touching the cache. Objects
         * whose info is null are skipped.
         */
        private void visitAllFiles(String dir, int format, int parent, FileVisitor visitor) {
            TransferLog.d(LOG_TAG, "visitAllFiles, storageId: " + storageId + ", format: " + format
                    + ", parent: " + parent + ", dir: " + dir);
            int[] objectHandles = mMtpDevice.getObjectHandles(storageId, format, parent);
            if (objectHandles == null) {
                TransferLog.i(LOG_TAG, "scanObjects: objectHandles == null");
                return;
            }

            for (int objectHandle : objectHandles) {
                MtpObjectInfo mtpObjectInfo = mMtpDevice.getObjectInfo(objectHandle);
                TransferLog.d(" mtpObjectInfo value: " + mtpObjectInfo);
                if (mtpObjectInfo != null) {
                    String fileName = dir + "/" + mtpObjectInfo.getName();
                    if (isDirectory(mtpObjectInfo)) {
                        visitAllFiles(fileName, format, objectHandle, visitor);
                    } else {
                        visitor.visit(mtpObjectInfo, fileName);
                    }
                }
            }
        }

        private boolean isDirectory(MtpObjectInfo info) {
            boolean isDir = true;
            // An object counts as a directory if either the association type or the format marks
            // it as a folder.
            if (info.getAssociationType() != MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER
                    && info.getFormat() != MtpConstants.FORMAT_ASSOCIATION) {
                isDir = false;
            }
            if (!isDir) {
                TransferLog.i(LOG_TAG, "Not a directory: " + toStr(info));
            }
            return isDir;
        }

        private void scanObjectsInStorage(final String dir, final int format, final int parent) {
            TransferLog.d(LOG_TAG, "scanObjectsInStorage, storageId: " + storageId + ", format: "
                    + format + ", parent: " + parent + ", dir: " + dir);

            final CountDownLatch getObjectHandlesSignal = new CountDownLatch(1);
            final CountDownLatch doneSignal = new CountDownLatch(1);
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    int[] objectHandles = mMtpDevice.getObjectHandles(storageId, format, parent);

                    getObjectHandlesSignal.countDown();

                    if (objectHandles == null) {
                        TransferLog.i(LOG_TAG, "scanObjects: objectHandles == null");
                    } else {
                        for (int objectHandle : objectHandles) {

                            // Each handle is fetched at most once until clear(), even when
                            // getObjectInfo returns null. A rescan therefore adds only new handles
                            // and does not refresh entries already cached.
                            if (!cachedObjectHandles.contains(objectHandle)) {

                                MtpObjectInfo mtpObjectInfo =
                                        mMtpDevice.getObjectInfo(objectHandle);

                                cachedObjectHandles.add(objectHandle);

                                if (mtpObjectInfo != null) {

                                    // accept direct children of 'parent', or any object when
                                    // scanning from the root (parent < 0)
                                    int handleOfParent = mtpObjectInfo.getParent();
                                    if (handleOfParent == parent || parent < 0) {

                                        // Keys are dir + "/" + name, so root entries look like
                                        // "/name" and match the paths built in find().
                                        String fileName = dir + "/" + mtpObjectInfo.getName();
                                        if (!files.containsKey(fileName)) {
                                            TransferLog.d(LOG_TAG,
                                                    "add " + fileName + ", info: "
                                                            + toStr(mtpObjectInfo));
                                        }

                                        files.put(fileName, mtpObjectInfo);
                                    }
                                }
                            }
                        }
                        TransferLog.d(LOG_TAG, "scanObjects finished");
                    }
                    doneSignal.countDown();
                }
            };
            Thread scanObjectsThread = new Thread(r, "scanObjects");
            scanObjectsThread.start();

            try {
                // Only getObjectHandles is bounded by the timeout. Once handles are returned, the
                // per-object loop is awaited with no limit.
                boolean timeout =
                        !getObjectHandlesSignal
                                .await(OBJECT_SCAN_STUCK_TIMEOUT, TimeUnit.MILLISECONDS);
                if (timeout) {
                    TransferLog.d(LOG_TAG, "Timeout occurred; cancelled scanObjects");

                    // Seems that the files map cannot be trusted anymore. Since we can't cancel
                    // getObjectHandles above, all we can do here is to remove the dir to try
                    // scanning again later
                    files.remove(dir);
                    cachedObjectHandles.remove(parent);

                    scanObjectsThread.interrupt();
                } else {
                    // wait for the scan to finish
                    doneSignal.await();
                }
            } catch (InterruptedException e) {
                // An interrupted wait simply returns, leaving whatever entries were already added.
                return;
            }
            return;
        }
    }

    /**
     * Any IOException thrown from {@link MtpClient#transferFile(String, File, boolean)} could be
     * of this type to indicate that the transfer got stuck, which suggests that the mtp file map
     * cannot be trusted as a usable cache anymore.
     */
    public static class StuckInTransferException extends IOException {

        private static final long serialVersionUID = 2977591691692379513L;

        public StuckInTransferException(String msg) {
            super(msg);
        }

    }

    /**
     * Visitor pattern interface used with {@link MtpClient#visitAllFilesRecursively(FileVisitor)}.
     */
    public interface FileVisitor {
        public void visit(MtpObjectInfo info, String path);
    }
}
