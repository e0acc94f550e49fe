/*
 * Drives the lockdown request/reply protocol with an iOS device: each request is a plist
 * dictionary sent over a connection from IOSSocketManager, and each reply is read back as a
 * dictionary. The expected order is connect, then handshake, then service or value calls, then
 * close. handshake only runs once onEvent has marked the connection live, and close stops the
 * session before the socket is released. The host UUID, system BUID, root and host certificates
 * and the paired-device records are kept in SettingsDB, so pairing done in one run is reused in
 * later runs. mDevice, mConn, mPlist, mSessionId and mLabel are shared state for one connection at
 * a time, and close resets all of them except mLabel.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.lockdown;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.Crypto;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.SSL;
import com.velnenor.xperiatransfermobile.ios.iossync.db.Device;
import com.velnenor.xperiatransfermobile.ios.iossync.db.Settings;
import com.velnenor.xperiatransfermobile.ios.iossync.db.SettingsDB;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDeviceTCP;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.Mux;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.io.IOException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers itself as the socket listener so that connection events can set mConnected, which
 * handshake checks before it sends anything.
 */
public class Lockdown implements IOSSocketManager.IOSSocketListener {

    /**
     * The port does not fit in a signed short, so it is stored wrapped: read as an unsigned 16-bit
     * value, 65536 - 3458 = 62078.
     */
    public static final short LOCKDOWN_PORT = -3458; // == 62078;

    public static final String USBMUXD_LABEL = "usbmuxd";

    private static final String USBMUXD_PROTOCOL_VERSION = "kLibUSBMuxVersion";

    private static final int USBMUXD_PROTOCOL_VERSION_INT = 3;

    private static final int LOCKDOWN_PROTOCOL_VERSION_INT = 2;

    private static final boolean DEBUG = false;

    private final SettingsDB mSettingsDB;

    private static final int BUF_SIZE = 1024 * 128;

    private String mLabel;

    // Keys

    // Keys used when requesting something.

    private static final String LOCKDOWN_LABEL = "Label";

    private static final String LOCKDOWN_KEY = "Key";

    private static final String LOCKDOWN_REQUEST = "Request";

    private static final String LOCKDOWN_DOMAIN = "Domain";

    private static final String LOCKDOWN_TYPE = "Type";

    private static final String LOCKDOWN_VALUE = "Value";

    private static final String LOCKDOWN_QUERY_TYPE = "QueryType";

    // Keys used for return parameters.

    private static final String LOCKDOWN_RESULT = "Result";

    private static final String LOCKDOWN_ERROR = "Error";

    private static final String LOCKDOWN_SERVICE = "Service";

    private static final String LOCKDOWN_VALUE_PORT = "Port";

    // Other keys

    private static final String LOCKDOWN_VALUE_INVALID_HOST_ID = "InvalidHostID";

    private static final String LOCKDOWN_VALUE_PAIRING_DIALOG_RESPONSE_PENDING = "PairingDialogResponsePending";

    private static final String LOCKDOWN_VALUE_PASSWORD_PROTECTED = "PasswordProtected";

    private static final String LOCKDOWN_PROTOCOL_VERSION = "ProtocolVersion";

    private static final String LOCKDOWN_VALUE_PRODUCT_VERSION = "ProductVersion";

    private static final String LOCKDOWN_EXTENDED_PAIRING_ERRORS = "ExtendedPairingErrors";

    private static final String LOCKDOWN_PAIRING_OPTIONS = "PairingOptions";

    private static final String LOCKDOWN_HOST_ID = "HostID";

    private static final String LOCKDOWN_SYSTEM_BUID = "SystemBUID";

    private static final String LOCKDOWN_PAIR_RECORD = "PairRecord";

    private static final String LOCKDOWN_DEVICE_CERTIFICATE = "DeviceCertificate";

    private static final String LOCKDOWN_HOST_CERTIFICATE = "HostCertificate";

    private static final String LOCKDOWN_ROOT_CERTIFICATE = "RootCertificate";

    private static final String LOCKDOWN_DEVICE_PUBLIC_KEY = "DevicePublicKey";

    private static final String LOCKDOWN_VALUE_ESCROW_BAG = "EscrowBag";

    private static final String LOCKDOWN_VALUE_START_SESSION = "StartSession";

    private static final String LOCKDOWN_VALUE_ENABLE_SESSION_SSL = "EnableSessionSSL";

    private static final String LOCKDOWN_VALUE_ENABLE_SERVICE_SSL = "EnableServiceSSL";

    private static final String LOCKDOWN_VALUE_SESSION_ID = "SessionID";

    private static final String LOCKDOWN_WIFI_SYNCING_USERIDS = "WiFiSyncingUserIDs";

    private static final String LOCKDOWN_ENABLE_WIFI_CONNECTIONS = "EnableWifiConnections";

    private static final String LOCKDOWN_VALUE_STOP_SESSION = "StopSession";

    private static final String LOCKDOWN_VALUE_GOODBYE = "Goodbye";

    private static final String LOCKDOWN_PAIR = "Pair";

    private static final String LOCKDOWN_UNPAIR = "Unpair";

    private static final String LOCKDOWN_VALIDATE_PAIR = "ValidatePair";

    private static final String LOCKDOWN_BONJOUR_FULL_SERVICE_NAME = "BonjourFullServiceName";

    private static final String LOCKDOWN_TYPE_VALUE = "com.apple.mobile.lockdown";

    private static final String LOCKDOWN_GET_VALUE = "GetValue";

    private static final String LOCKDOWN_SET_VALUE = "SetValue";

    private static final String LOCKDOWN_START_SERVICE = "StartService";

    private static final String LOCKDOWN_VALUE_SUCCESS = "Success";

    private static final String LOCKDOWN_VALUE_FAILURE = "Failure";

    private static final String UNIQUE_DEVICE_ID = "UniqueDeviceID";

    private static final String DOMAIN_APPLE_ITUNES = "com.apple.iTunes";

    private static final String DOMAIN_WIRELESS_LOCKDOWN = "com.apple.mobile.wireless_lockdown";

    private Mux mMux;

    /**
     * Only onEvent sets this and only close clears it; while it is false, handshake logs and
     * returns without pairing or starting a session.
     */
    private boolean mConnected;

    private IOSSocketManager.TCPConnection mConn;

    /**
     * Set from the StartSession reply and cleared by stopSession; while it is non-null, the
     * no-device startService may attach the escrow bag.
     */
    private String mSessionId;

    /**
     * A non-null value marks an open lockdown connection; connect refuses to start a second one
     * until close clears it.
     */
    private IOSDevice mDevice;

    /**
     * Frames plists over mConn; startSSL installs an SSL object here and stopSession removes it.
     */
    private Plist mPlist;

    private IOSSocketManager mSocketManager;

    private int mNumBytes;

    /**
     * Devices whose major version is below this value get a ValidatePair check in handshake before
     * the session starts.
     */
    private static final int IOS_VERSION_11 = 11;

    /**
     * Outcome of a lockdown request; parseResult maps the device's Error strings onto these
     * values.
     */
    public enum LockdownResult {
        LOCKDOWN_E_SUCCESS,
        LOCKDOWN_E_FAILED,
        LOCKDOWN_E_INVALID_HOST_ID,
        LOCKDOWN_E_SSL_ERROR,
        LOCKDOWN_E_PASSWORD_PROTECTED,
        LOCKDOWN_E_PAIRING_DIALOG_RESPONSE_PENDING
    }

    /**
     * Holds the host identity built by generatePairRecord so that makePairRecord can sign the
     * device certificate with the root key and fill in the HostID and SystemBUID fields.
     */
    class PairRecord {

        PairRecord(Crypto.CertContainer hostCert, Crypto.CertContainer rootCert, String hostUuid, String systemBuid) {
            this.hostCertContainer = hostCert;
            this.rootCertContainer = rootCert;
            this.hostUuid = hostUuid;
            this.systemBuid = systemBuid;
        }

        Crypto.CertContainer hostCertContainer;

        Crypto.CertContainer rootCertContainer;

        String hostUuid;

        String systemBuid;
    }

    /**
     * Security.addProvider does nothing when a provider with the same name is already installed,
     * so creating more than one Lockdown does not add BouncyCastle twice.
     */
    public Lockdown(IOSSocketManager socketManager) {
        mSocketManager = socketManager;
        mSettingsDB = SettingsDB.getInstance(socketManager.getContext());
        mSocketManager.setIOSSocketListener(this);
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Asks for the escrow bag only when the device already holds one, so a device that has never
     * been paired goes straight to a request without a bag.
     */
    public ServiceDescriptor startService(IOSDevice device, String label, String serviceName) {
        if (device == null) {
            return null;
        } else {
            return startService(device, label, serviceName, device.getEscrowBag() != null);
        }
    }

    /**
     * Runs a full cycle on a fresh lockdown connection: connect, handshake, StartService, then
     * close. Any exception is logged and turns into a null result, and a null result also comes
     * back when the device refuses the service.
     */
    public ServiceDescriptor startService(IOSDevice device, String label, String serviceName,
            boolean withEscrowbag) {
        if (device == null) {
            return null;
        }

        TransferLog.i(serviceName + ", label: " + label + ", escrowBag: " + withEscrowbag);
        ServiceDescriptor sd = null;

        try {

            connect(device, label);

            handshake();

            sd = startService(serviceName, withEscrowbag);

            // Some devices refuse a StartService that carries an escrow bag, so a refused request
            // that carried one is sent again once without it.
            if (sd == null && withEscrowbag) {
                TransferLog.d("retry without escrowBag");
                sd = startService(serviceName, false);
            }

        } catch (Exception e) {

            TransferLog.e("startService(" + serviceName + ") failed", e);

        } finally {

            // close also sends StopSession; a failure there is swallowed so it cannot replace the
            // descriptor that was already obtained.
            try {
                close();
            } catch (Exception e) {
                // ignore
            }
        }
        return sd;
    }

    /**
     * Opens the lockdown port, builds the plist channel and then resolves the device UUID. A
     * second call before close logs and keeps the existing connection, and the new device and
     * label are ignored.
     */
    public void connect(IOSDevice dev, String label) throws IOException {
        if (mDevice != null) {
            TransferLog.e("Already connected to Lockdown client");
            return;
        }

        mDevice = dev;
        mLabel = label;

        try {
            // Blocks until the socket is open; on interrupt, mDevice is reset so a later connect
            // can proceed, and the thread's interrupt flag is restored before the IOException is
            // thrown.
            mConn = mSocketManager.connectBlock(dev, LOCKDOWN_PORT);
        } catch (InterruptedException e) {

            mDevice = null;
            Thread.currentThread().interrupt();
            throw new IOException("Lockdown connect interrupted", e);
        }

        mPlist = new Plist(mSocketManager, mConn);

        // The first request on the new channel: the UUID is read from the device's UniqueDeviceID
        // value.
        String uuid = getStringValue(Lockdown.UNIQUE_DEVICE_ID);

        // A Wi-Fi device may not answer with its UUID, so the stored record saved under its
        // Bonjour service name at pairing time is used instead.
        if (uuid == null && dev instanceof IOSDeviceTCP) {

            IOSDeviceTCP wifi = (IOSDeviceTCP) dev;

            Device d = mSettingsDB.findByBonjourNameDevice(wifi.getBonjourFullServiceName());

            TransferLog.i("findByBonjourNameDevice: " + d);

            if (d != null) {
                uuid = d.getUuid();
            }

        }
        // The UUID may still be null here, and handshake then looks up a device record under a
        // null UUID.
        mDevice.setUuid(uuid);
    }

    /**
     * stopSession needs mPlist and the open connection, so it runs before the socket is closed and
     * the fields are cleared; with no device this does nothing.
     */
    public void close() {
        if (mDevice != null) {
            stopSession();
            mSocketManager.close(mConn);
            mDevice = null;
            mConnected = false;
            mConn = null;
            mPlist = null;
        }
    }

    public IOSDevice getDevice() {
        return mDevice;
    }

    /**
     * Checks the service type, pairs or validates the device if needed and starts a session.
     */
    public void handshake() {

        if (!mConnected) {
            TransferLog.e("not connected");
            return;
        }
        // Only a reply whose Type is the lockdown service value goes on to pairing; an empty or
        // other type ends the handshake without a session.
        String type = queryType();

        if (!LOCKDOWN_TYPE_VALUE.equals(type)) {
            return;
        }

        Settings settings = mSettingsDB.getSettings();

        Device device = mSettingsDB.findByUuidDevice(mDevice.getUuid());

        // A device with no stored record is paired first; a successful Pair inserts the record,
        // which the lookup below then finds.
        if (device == null) {

            pair();

            device = mSettingsDB.findByUuidDevice(mDevice.getUuid());

        }

        if (device != null) {

            // A stored version of 0 means it is unknown, so the major number is taken from
            // ProductVersion: for "10.3.3" dotIndex is 2 and the result is 10, and for "12" there
            // is no dot so the whole string gives 12.
            if (0 == device.getIOSVersion()) {
                NSObject versionObj = getValue(null, LOCKDOWN_VALUE_PRODUCT_VERSION);
                if (versionObj != null) {
                    String version = versionObj.toString();
                    int dotIndex = version.indexOf(".");
                    int iVer = Integer.parseInt(version.substring(0, dotIndex == -1 ? version.length() : dotIndex));
                    device.setIOSVersion(iVer);
                }
            }

            // A listed unsupported version is reported to CommandCenter and the handshake stops
            // before any session is started.
            if (isUnsupportedIOSVersion(device)) {
                CommandCenter.getInstance().signalDeviceIncompatible(device.getIOSVersion());
                return;
            }

            // Below version 11 the stored pairing is checked with ValidatePair; if that fails, a
            // new Pair is done and the record is reloaded. From version 11 up, this check is
            // skipped.
            if (device.getIOSVersion() < IOS_VERSION_11 && !validate(device)) {

                if (pair() != LockdownResult.LOCKDOWN_E_SUCCESS) {
                    TransferLog.e("Failed to pair devicelist");
                    return;
                }

                device = mSettingsDB.findByUuidDevice(mDevice.getUuid());

            }

            startSession(settings);

        } else {

            TransferLog.e("Failed to pair devicelist");

        }

    }

    /**
     * Compares the decimal text of the major version, such as "9", against the set of version
     * strings stored in the preferences.
     */
    private boolean isUnsupportedIOSVersion(Device device) {
        return XTPreferences.getIOSUnsupportedCableVersions(mSocketManager.getContext())
                .contains(Integer.toString(device.getIOSVersion()));
    }

    /**
     * Makes sure a host UUID exists and is saved first, because the private overload upper-cases
     * settings.getUuid() and would fail on null.
     */
    public LockdownResult startSession() {

        Settings settings = mSettingsDB.getSettings();

        if (settings.getUuid() == null) {
            String uuid = settings.generateUuid();
            TransferLog.d("generate uuid");

            settings.setUuid(uuid);
            mSettingsDB.update(settings);
        }

        return startSession(settings);

    }

    /**
     * Sends StartSession with the host identifiers, records the returned SessionID and, if the
     * device asks for it, switches the channel to SSL. The result is the StartSession outcome, or
     * the SSL outcome when SSL is requested.
     */
    private LockdownResult startSession(Settings settings) {

        // Only one session is kept at a time, so a leftover session is stopped before a new one is
        // requested.
        if (mSessionId != null) {

            TransferLog.e("There is already a session: " + mSessionId);

            stopSession(settings,
                    mSessionId);
            mSessionId = null;
        }

        NSDictionary dict = new NSDictionary();

        dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        dict.put(Lockdown.LOCKDOWN_HOST_ID, settings.getUuid().toUpperCase());

        if (settings.getSystemBuid() != null) {
            dict.put(Lockdown.LOCKDOWN_SYSTEM_BUID, settings.getSystemBuid().toUpperCase());
        }

        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_VALUE_START_SESSION);

        NSDictionary reply = sendAndReceivePlist(dict);

        // parseResult requires the reply to echo StartSession and to carry no Error; otherwise
        // that result is returned and no session ID is stored.
        LockdownResult res = parseResult(reply, Lockdown.LOCKDOWN_VALUE_START_SESSION);

        if (res != LockdownResult.LOCKDOWN_E_SUCCESS) {

            return res;
        }

        Object sessionIdValue = reply.objectForKey(Lockdown.LOCKDOWN_VALUE_SESSION_ID);

        Object sslValue = reply.objectForKey(Lockdown.LOCKDOWN_VALUE_ENABLE_SESSION_SSL);

        boolean sslEnabled = false;

        // The session ID is stored before SSL starts, so it stays set even when startSSL then
        // fails.
        if (sessionIdValue instanceof NSString) {

            mSessionId = sessionIdValue.toString();

        }

        if (sslValue instanceof NSNumber) {

            sslEnabled = ((NSNumber) sslValue).boolValue();

        }

        // EnableSessionSSL is off unless the reply carries it as a number whose boolean value is
        // true.
        if (sslEnabled) {

            res = startSSL(settings);

        }

        return res;

    }

    /**
     * Public entry that stops the session this object holds; with no session it only logs.
     */
    public void stopSession() {
        if (mSessionId == null) {
            TransferLog.e("There is no running session");
            return;
        }

        stopSession(mSettingsDB.getSettings(), mSessionId);
        mSessionId = null;
    }

    /**
     * Sends StopSession for the given ID; the reply is checked for logging only, and teardown goes
     * ahead whatever it says.
     */
    private void stopSession(Settings settings, String sessionId) {

        NSDictionary dict = new NSDictionary();

        dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_VALUE_STOP_SESSION);
        dict.put(Lockdown.LOCKDOWN_VALUE_SESSION_ID, sessionId);

        NSDictionary reply = sendAndReceivePlist(dict);
        resultCheck(reply, Lockdown.LOCKDOWN_VALUE_STOP_SESSION);

        // After the StopSession exchange, the SSL object is closed and removed from mPlist so a
        // later startSession can install a new one.
        if (mPlist != null && mPlist.getSSL() != null) {
            try {
                mPlist.getSSL().close();
            } catch (IOException e) {

                e.printStackTrace();
            }
            mPlist.setSSL(null);
        }

    }

    /**
     * Sends Goodbye, adding the label only when one is set; the result check is logged but not
     * returned.
     */
    public void goodbye() {
        NSDictionary dict = new NSDictionary();

        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_VALUE_GOODBYE);

        if (mLabel != null) {
            dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        }

        NSDictionary reply = sendAndReceivePlist(dict);

        resultCheck(reply, Lockdown.LOCKDOWN_VALUE_GOODBYE);
    }

    /**
     * Without a stored root certificate and key there is nothing to present, so SSL_ERROR is
     * returned before the connection is touched.
     */
    private LockdownResult startSSL(Settings s) {
        if (s.getRootCert() == null || s.getRootPrivateKey() == null) {
            return LockdownResult.LOCKDOWN_E_SSL_ERROR;
        }

        Crypto crypto = new Crypto();

        Crypto.CertContainer rootCert = crypto.getCertContainer(
                s.getRootCert(),
                s.getRootPrivateKey()
        );

        // The SSL wrapper is built from the stored root certificate and private key and is
        // attached to mPlist before the handshake runs.
        SSL ssl = new SSL(rootCert.getCertificate(), rootCert.getKeyPair().getPrivate());
        mPlist.setSSL(ssl);

        ssl.setSocketManager(mSocketManager);
        ssl.setConnection(mConn);
        try {
            // A failed TLS handshake gives SSL_ERROR, which startSession passes back to its
            // caller.
            ssl.doHandshake();
        } catch (IOException e) {
            TransferLog.e("Handshake failed, could be preflight. e: ", e);
            return LockdownResult.LOCKDOWN_E_SSL_ERROR;
        }
        return LockdownResult.LOCKDOWN_E_SUCCESS;
    }

    /**
     * Loads the host identity, creating and saving any part that is missing: host UUID, system
     * BUID, and the root and host certificate pairs.
     */
    private PairRecord generatePairRecord() {

        Settings settings = mSettingsDB.getSettings();

        String hostUuid = settings.getUuid();

        Crypto.CertContainer hostCertContainer;

        Crypto.CertContainer rootCertContainer;

        if (null == hostUuid) {
            hostUuid = settings.generateUuid();
            mSettingsDB.update(settings);
        }

        String systemBuid = settings.getSystemBuid();

        if (null == systemBuid) {
            systemBuid = settings.generateSystemBuid();
            mSettingsDB.update(settings);
        }

        byte[] rootCert = settings.getRootCert();

        byte[] rootKey = settings.getRootPrivateKey();

        byte[] hostCert = settings.getHostCert();

        byte[] hostKey = settings.getHostPrivateKey();

        Crypto crypto = new Crypto();

        // Only the root certificate decides whether to generate; when it is present, the host
        // certificate and key are expected to be stored as well and are rebuilt from their saved
        // encodings.
        if (rootCert == null) {

            rootCertContainer = crypto.generateRootCert();

            // The host certificate is signed with the new root private key, so both belong to one
            // chain.
            hostCertContainer = crypto.generateHostCert(
                    rootCertContainer.getKeyPair().getPrivate()
            );

            // The encoded certificates and keys are saved so that the next call takes the else
            // branch and reuses the same identity; if encoding fails, nothing is saved but the
            // in-memory pair is still returned.
            try {
                byte[] rootCertValue = rootCertContainer.getCertificate().getEncoded();
                byte[] rootKeyValue = rootCertContainer.getKeyPair().getPrivate().getEncoded();
                byte[] hostCertValue = hostCertContainer.getCertificate().getEncoded();
                byte[] hostKeyValue = hostCertContainer.getKeyPair().getPrivate().getEncoded();

                settings.setRootCert(rootCertValue);
                settings.setRootPrivateKey(rootKeyValue);
                settings.setHostCert(hostCertValue);
                settings.setHostPrivateKey(hostKeyValue);

                mSettingsDB.update(settings);

            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }

        } else {

            rootCertContainer = crypto.getCertContainer(rootCert, rootKey);

            hostCertContainer = crypto.getCertContainer(hostCert, hostKey);

        }

        return new PairRecord(hostCertContainer, rootCertContainer, hostUuid, systemBuid);
    }

    /**
     * With no stored record passed in, the device's public key must come from its live
     * DevicePublicKey value.
     */
    public LockdownResult pair() {
        return pairOp(null, Lockdown.LOCKDOWN_PAIR);
    }

    /**
     * The stored record serves as a fallback source for the device public key when the device does
     * not return one.
     */
    public boolean unpair(Device d) {
        return pairOp(d, Lockdown.LOCKDOWN_UNPAIR) == LockdownResult.LOCKDOWN_E_SUCCESS;
    }

    public boolean validate(Device d) {
        return pairOp(d, Lockdown.LOCKDOWN_VALIDATE_PAIR) == LockdownResult.LOCKDOWN_E_SUCCESS;
    }

    /**
     * enable wifiSync
     */
    public void enableWifiSync() {

        TransferLog.d();

        Object o = getValue(DOMAIN_APPLE_ITUNES, LOCKDOWN_WIFI_SYNCING_USERIDS);

        if (o == null || !(o instanceof com.dd.plist.NSArray) || ((com.dd.plist.NSArray) o).count() == 0) {

            com.dd.plist.NSString s = new NSString("0123456789ABCDEF");
            com.dd.plist.NSArray arr = new NSArray(s);

            setValue(DOMAIN_APPLE_ITUNES, LOCKDOWN_WIFI_SYNCING_USERIDS, arr);

        }

        NSNumber n = new NSNumber(true);

        setValue(DOMAIN_WIRELESS_LOCKDOWN, LOCKDOWN_ENABLE_WIFI_CONNECTIONS, n);

    }

    /**
     * Turns any I/O failure during the exchange into LOCKDOWN_E_FAILED, so callers get a result
     * instead of an exception.
     */
    private LockdownResult pairOp(Device device, String pairOp) {

        LockdownResult res;

        try {

            res = pairOpHelper(device, pairOp);

        } catch (IOException e) {
            TransferLog.e("pairOp failed", e);
            res = LockdownResult.LOCKDOWN_E_FAILED;
        }

        return res;
    }

    /**
     * Builds a device record and a signed pair record, sends the requested pairing operation and
     * applies the result to SettingsDB.
     */
    private LockdownResult pairOpHelper(Device device, String pairOp) throws IOException {

        TransferLog.d("pairOp = " + pairOp);

        byte[] pubkey = getPublicKey(device);

        if (pubkey == null) {

            return LockdownResult.LOCKDOWN_E_FAILED;

        }

        Crypto crypto = new Crypto();
        PublicKey pk = crypto.decodePublicKey(
                pubkey
        );

        // The Bonjour service name is saved in the device record; connect later uses it to find
        // the UUID of a Wi-Fi device.
        String bonjourFullServiceName = getStringValue(DOMAIN_WIRELESS_LOCKDOWN,
                LOCKDOWN_BONJOUR_FULL_SERVICE_NAME);

        if (pk == null) {

            return LockdownResult.LOCKDOWN_E_FAILED;

        }

        // The record takes the UUID resolved at connect time and whatever escrow bag the live
        // device holds at this point.
        Device deviceRecord = new Device(mDevice.getUuid(), pubkey, bonjourFullServiceName, mDevice.getEscrowBag());

        if (LOCKDOWN_PAIR.equalsIgnoreCase(pairOp)) {

            NSObject ou = getValue(null, "WiFiAddress");
            if (ou != null) {
                TransferLog.i("WiFiAddress: " + ou.toXMLPropertyList());
            }
        }

        mSettingsDB.getSettings();

        // makePairRecord may generate and save a new host identity when none exists yet.
        NSDictionary pairRecord = makePairRecord(deviceRecord);

        NSDictionary dict = new NSDictionary();

        dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        dict.put(Lockdown.LOCKDOWN_PAIR_RECORD, pairRecord);
        dict.put(Lockdown.LOCKDOWN_REQUEST, pairOp);
        // ProtocolVersion goes out as the string "2", not as a plist number.
        dict.put(Lockdown.LOCKDOWN_PROTOCOL_VERSION,
                Integer.toString(LOCKDOWN_PROTOCOL_VERSION_INT));
        NSDictionary extendedPairingErrors = new NSDictionary();
        // PairingOptions is a nested dictionary that holds only ExtendedPairingErrors set to true.
        extendedPairingErrors.put(Lockdown.LOCKDOWN_EXTENDED_PAIRING_ERRORS, true);
        dict.put(Lockdown.LOCKDOWN_PAIRING_OPTIONS, extendedPairingErrors);

        // Sent directly rather than through sendAndReceivePlist, so an I/O error reaches pairOp
        // instead of becoming a null reply.
        mPlist.sendPlist(dict);

        NSDictionary reply = (NSDictionary) mPlist.receivePlist();

        LockdownResult ok = parseResult(reply, pairOp);

        // On success, Unpair removes the stored record and Pair saves it together with any
        // EscrowBag from the reply; ValidatePair leaves the database unchanged.
        if (ok == LockdownResult.LOCKDOWN_E_SUCCESS) {

            if (pairOp.equals(Lockdown.LOCKDOWN_UNPAIR)) {

                mSettingsDB.removeDevice(deviceRecord);

            } else if (pairOp.equals(Lockdown.LOCKDOWN_PAIR)) {

                NSObject o = null;

                if (reply != null) {
                    o = reply.objectForKey(LOCKDOWN_VALUE_ESCROW_BAG);

                    if (o != null && mDevice != null) {

                        // The escrow bag is stored on the live device as well as on the record, so
                        // startService can attach it later in this run.
                        mDevice.setEscrowBag(o);
                        deviceRecord.setEscrowBag(o);

                    }

                }

                mSettingsDB.insertDevice(deviceRecord);

            }

        }

        return ok;

    }

    /**
     * Prefers the key the device reports now and falls back to the stored record only when one was
     * passed in.
     */
    private byte[] getPublicKey(Device device) {

        byte[] deviceKey = getDataValue(LOCKDOWN_DEVICE_PUBLIC_KEY);

        if (null == deviceKey && device != null) {

            deviceKey = device.getDevicePublicKey();

        }

        return deviceKey;
    }

    /**
     * Creates a device certificate for the device's public key, signed with the root private key,
     * and puts the device, host and root certificates in as PEM base64 data, with the BUID and
     * HostID upper-cased.
     */
    private NSDictionary makePairRecord(Device device) {

        PairRecord pairRecord = generatePairRecord();

        NSDictionary dict = new NSDictionary();

        Crypto crypto = new Crypto();

        X509Certificate devCertificate = crypto.generateDeviceCert(
            "devicelist", crypto.decodePublicKey(
            device.getDevicePublicKey()
        ),
            pairRecord.rootCertContainer.getKeyPair().getPrivate()
        );
        Crypto.CertContainer devCert = new Crypto.CertContainer(null, devCertificate);

        try {
            dict.put(Lockdown.LOCKDOWN_DEVICE_CERTIFICATE, new NSData(devCert.getCertificatePEMBase64()));
            dict.put(Lockdown.LOCKDOWN_HOST_CERTIFICATE, new NSData(pairRecord.hostCertContainer.getCertificatePEMBase64()));
            dict.put(Lockdown.LOCKDOWN_ROOT_CERTIFICATE, new NSData(pairRecord.rootCertContainer.getCertificatePEMBase64()));
            dict.put(Lockdown.LOCKDOWN_SYSTEM_BUID, pairRecord.systemBuid.toUpperCase());
            dict.put(Lockdown.LOCKDOWN_HOST_ID, pairRecord.hostUuid.toUpperCase());

        } catch (IOException e) {
            e.printStackTrace();
        }

        return dict;
    }

    public String getStringValue(String name) {
        return getStringValue(null, name);
    }

    /**
     * Returns null when there is no reply, when the reply has a string Error, or when it has no
     * Value; any other Value is returned as its toString text.
     */
    public String getStringValue(String domain, String jkey) {

        NSDictionary dict = new NSDictionary();
        NSDictionary reply;

        dict.put(Lockdown.LOCKDOWN_KEY, jkey);
        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_GET_VALUE);

        if (domain != null) {

            dict.put(Lockdown.LOCKDOWN_DOMAIN, domain);

        }

        if (mLabel != null) {
            dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);

            // Only for the usbmuxd label, the request also carries kLibUSBMuxVersion set to 3.
            if (mLabel.equals(USBMUXD_LABEL)) {
                dict.put(USBMUXD_PROTOCOL_VERSION, USBMUXD_PROTOCOL_VERSION_INT);
            }
        }

        reply = sendAndReceivePlist(dict);

        if (reply == null) {
            TransferLog.i("getStringValue(" + domain + "," + jkey + "): receivePlist returned null");
            return null;
        }

        Object o = reply.objectForKey(Lockdown.LOCKDOWN_ERROR);

        if (o != null && o instanceof com.dd.plist.NSString) {
            return null;
        }

        o = reply.objectForKey(Lockdown.LOCKDOWN_VALUE);

        if (o != null) {
            return o.toString();
        }

        return null;
    }

    public boolean getBooleanValue(String key) {
        return getBooleanValue(null, key);
    }

    /**
     * Returns false for no reply, a string Error, or a Value that is not a number; otherwise it
     * returns the number's boolean value.
     */
    public boolean getBooleanValue(String domain, String key) {
        boolean v = false;

        NSDictionary dict = new NSDictionary();

        dict.put(Lockdown.LOCKDOWN_KEY, key);
        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_GET_VALUE);

        if (domain != null) {
            dict.put(Lockdown.LOCKDOWN_DOMAIN, domain);
        }

        if (mLabel != null) {
            dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        }

        NSDictionary reply = sendAndReceivePlist(dict);

        if (reply == null) {
            return v;
        }

        Object o = reply.objectForKey(Lockdown.LOCKDOWN_ERROR);

        if (o != null && o instanceof com.dd.plist.NSString) {
            return v;
        }

        o = reply.objectForKey(Lockdown.LOCKDOWN_VALUE);

        if (o != null && o instanceof com.dd.plist.NSNumber) {
            com.dd.plist.NSNumber n = (com.dd.plist.NSNumber) reply.objectForKey(Lockdown.LOCKDOWN_VALUE);
            v = n.boolValue();
        }

        return v;
    }

    /**
     * The single send-then-receive path for most requests. I/O errors are logged and become a null
     * reply, which every caller treats as failure.
     */
    private NSDictionary sendAndReceivePlist(NSDictionary dict) {

        NSDictionary output = null;

        try {

            mPlist.sendPlist(dict);

            output = (NSDictionary) mPlist.receivePlist();

        } catch (IOException e) {

            TransferLog.e("Plist error", e);

        }
        return output;
    }

    /**
     * Reads a value with no domain and returns its bytes only when the Value is plist data;
     * anything else gives null.
     */
    private byte[] getDataValue(String jkey) {

        byte[] arr;

        NSDictionary dict = new NSDictionary();
        NSDictionary reply;

        dict.put(Lockdown.LOCKDOWN_KEY, jkey);
        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_GET_VALUE);

        if (mLabel != null) {
            dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        }

        reply = sendAndReceivePlist(dict);

        Object o = reply == null ? null : reply.objectForKey(Lockdown.LOCKDOWN_VALUE);

        if (o != null && o instanceof NSData) {
            arr = ((NSData) o).bytes();
        } else {
            arr = null;
        }

        return arr;
    }

    /**
     * Returns the raw Value object and does not look at Error; a reply without a Value gives null.
     * A null key sends the request with no Key entry.
     */
    public NSObject getValue(String domain, String key) {

        NSDictionary dict = new NSDictionary();
        NSDictionary reply = null;
        NSObject o = null;

        if (domain != null) {
            dict.put(Lockdown.LOCKDOWN_DOMAIN, domain);
        }

        if (key != null) {
            dict.put(Lockdown.LOCKDOWN_KEY, key);
        }

        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_GET_VALUE);

        if (mLabel != null) {
            dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        }

        reply = sendAndReceivePlist(dict);

        if (reply != null) {

            TransferLog.i("returned: " + reply.toASCIIPropertyList());

            o = reply.objectForKey(Lockdown.LOCKDOWN_VALUE);
        }

        return o;
    }

    /**
     * Returns the device's reply dictionary unchecked, or null on an I/O error; callers decide
     * whether it succeeded.
     */
    public NSDictionary setValue(String domain, String key, NSObject value) {

        NSDictionary dict = new NSDictionary();

        if (domain != null) {
            dict.put(Lockdown.LOCKDOWN_DOMAIN, domain);
        }

        if (key != null) {
            dict.put(Lockdown.LOCKDOWN_KEY, key);
        }

        if (mLabel != null) {
            dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        }

        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_SET_VALUE);

        dict.put(Lockdown.LOCKDOWN_VALUE, value);

        return sendAndReceivePlist(dict);

    }

    /**
     * Returns an empty string when no reply arrives; handshake compares the result with the
     * lockdown type value.
     */
    public String queryType() {

        String type = "";

        NSDictionary dict = new NSDictionary();
        NSDictionary reply;

        dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_QUERY_TYPE);

        reply = sendAndReceivePlist(dict);

        if (reply == null) {
            return type;
        }

        Object o = reply.objectForKey(Lockdown.LOCKDOWN_REQUEST);
        o.toString();

        o = reply.objectForKey(Lockdown.LOCKDOWN_TYPE);

        type = o.toString();

        return type;
    }

    /**
     * The reply must echo the expected Request name exactly, or the result is FAILED. Any Error
     * entry decides the outcome: InvalidHostID, PasswordProtected and PairingDialogResponsePending
     * (case-insensitive) map to their own values, and any other Error gives FAILED. For example,
     * {Request: Pair, Error: PasswordProtected} gives LOCKDOWN_E_PASSWORD_PROTECTED. Result is
     * only logged; with no Error, the outcome is success.
     */
    private LockdownResult parseResult(NSDictionary dict, String expectedRequest) {

        if (dict == null) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }

        if (expectedRequest == null) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }

        Object o = dict.objectForKey(Lockdown.LOCKDOWN_REQUEST);

        if (o == null || !(o instanceof NSString)) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }

        if (!expectedRequest.equals(o.toString())) {

            return LockdownResult.LOCKDOWN_E_FAILED;

        }

        Object os = dict.objectForKey(Lockdown.LOCKDOWN_RESULT);
        Object oe = dict.objectForKey(Lockdown.LOCKDOWN_ERROR);

        if (oe != null) {

            if (oe instanceof NSString) {

                TransferLog.e("ERROR: " + oe.toString());

                if (Lockdown.LOCKDOWN_VALUE_INVALID_HOST_ID.equalsIgnoreCase(oe.toString())) {

                    return LockdownResult.LOCKDOWN_E_INVALID_HOST_ID;

                } else if (Lockdown.LOCKDOWN_VALUE_PASSWORD_PROTECTED.equalsIgnoreCase(oe.toString())) {

                    return LockdownResult.LOCKDOWN_E_PASSWORD_PROTECTED;

                } else if (Lockdown.LOCKDOWN_VALUE_PAIRING_DIALOG_RESPONSE_PENDING.equalsIgnoreCase(oe.toString())) {

                    return LockdownResult.LOCKDOWN_E_PAIRING_DIALOG_RESPONSE_PENDING;
                }

            }

            return LockdownResult.LOCKDOWN_E_FAILED;

        } else if (os != null) {
            if (os instanceof com.dd.plist.NSString) {
                TransferLog.d("result: " + os.toString());
            }
        }

        return LockdownResult.LOCKDOWN_E_SUCCESS;

    }

    /**
     * Boolean form used for StopSession, Goodbye and StartService, where the kind of error is not
     * needed.
     */
    private boolean resultCheck(NSDictionary dict, String expectedRequest) {

        if (dict == null) {
            return false;
        }

        if (expectedRequest == null) {
            return false;
        }

        Object o = dict.objectForKey(Lockdown.LOCKDOWN_REQUEST);

        if (o == null || !(o instanceof NSString)) {

            return false;

        }

        if (!expectedRequest.equals(o.toString())) {

            return false;

        }

        Object os = dict.objectForKey(Lockdown.LOCKDOWN_RESULT);

        Object oe = dict.objectForKey(Lockdown.LOCKDOWN_ERROR);

        // Same checks as parseResult, reduced to true or false; any Error entry means false.
        if (oe != null) {

            if (oe instanceof NSString) {

                TransferLog.e("ERROR: " + oe.toString());
            }

            return false;

        } else if (os != null) {
            if (os instanceof com.dd.plist.NSString) {
                TransferLog.d("result: " + os.toString());
            }

        }

        return true;
    }
    /**
     * Event type 1 sets mConnected, which handshake requires; every other event type is ignored,
     * and conn is not compared with mConn.
     */
    @Override
    public void onEvent(int eventType, IOSSocketManager.TCPConnection conn) {
        switch (eventType) {

            case 1:

                mConnected = true;
                break;

            default:
                break;
        }
    }

    /**
     * Never returns null: a refused or failed request becomes a descriptor with port -1 and the
     * flag set to true, so callers must check the port.
     */
    public ServiceDescriptor startService(String service) {
        ServiceDescriptor descriptor = startService(service, true);
        if (descriptor == null) {
            ServiceDescriptor error = new ServiceDescriptor(-1, true);
            return error;
        } else {
            return descriptor;
        }
    }

    /**
     * Uses the current connection, so connect and handshake must come first. The reply must echo
     * StartService with no Error, and a port that is not a number gives null.
     */
    public ServiceDescriptor startService(String service, boolean withEscrowBag) {
        NSDictionary dict = new NSDictionary();

        dict.put(Lockdown.LOCKDOWN_LABEL, mLabel);
        dict.put(Lockdown.LOCKDOWN_REQUEST, Lockdown.LOCKDOWN_START_SERVICE);

        Settings settings = mSettingsDB.getSettings();
        settings.getUuid();

        dict.put(Lockdown.LOCKDOWN_SERVICE, service);

        // The escrow bag comes from the device CommandCenter holds, not from mDevice, and is sent
        // only while a session is active.
        IOSDevice dev = CommandCenter.getInstance().getDevice();

        if (withEscrowBag && mSessionId != null && dev != null) {

            NSObject o = dev.getEscrowBag();

            if (o != null) {
                dict.put(LOCKDOWN_VALUE_ESCROW_BAG, o);
            }

        }

        NSDictionary reply = sendAndReceivePlist(dict);

        ServiceDescriptor ret = null;

        boolean ok = resultCheck(reply, LOCKDOWN_START_SERVICE);

        if (ok) {

            Object o = reply.objectForKey(LOCKDOWN_VALUE_PORT);
            Object sslValue = reply.objectForKey(LOCKDOWN_VALUE_ENABLE_SERVICE_SSL);

            boolean sslEnabled = false;

            // EnableServiceSSL defaults to false unless the reply carries it as a true number.
            if (sslValue != null && sslValue instanceof NSNumber) {

                sslEnabled = ((NSNumber) sslValue).boolValue();

            }

            if (o instanceof NSNumber) {

                int port = ((NSNumber) o).intValue();

                ret = new ServiceDescriptor(port, sslEnabled);

            }

        }

        return ret;

    }

}
