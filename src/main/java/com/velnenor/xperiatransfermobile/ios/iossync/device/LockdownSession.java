/*
 * Runs a lockdownd conversation with an iOS device over a mux connection and uses it to start
 * device services, read and write device values, and pair the host. startService opens a
 * connection, reads the device id, pairs or validates if needed, starts a session with optional
 * SSL, asks for the service port, then always disconnects. Pairing state comes from
 * SettingsDatabase: the host id, system BUID and root and host certificates live in Settings2, and
 * per-device records hold the device public key, Bonjour name and escrow bag. Every request goes
 * through one PlistTransport, and its transport is swapped to an SSL wrapper while a session uses
 * SSL.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.device;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.CertificateGenerator;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.CertificateGenerator.CertificateBundle;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.SslEngineWrapper;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager.Connection;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.WifiDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.Device;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.Settings2;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.SettingsDatabase;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Handles one lockdownd conversation at a time over a mux connection. The usual order is connect,
 * ensurePaired, requests, then disconnect. The session registers as the mux listener so connection
 * events can set connected.
 */
public class LockdownSession implements TcpMuxManager.ConnectionListener {
    /**
     * Holds the host settings and paired-device records that connect, ensurePaired and the pairing
     * code read and write.
     */
    private final SettingsDatabase pairStore;
    public LockdownSession(TcpMuxManager mux) {
        muxer = mux;
        pairStore = SettingsDatabase.getInstance(muxer.getContext());
        // Registering here is the only way connected becomes true, through onConnectionEvent, so
        // ensurePaired depends on it.
        muxer.setListener(this);
        Security.addProvider(new BouncyCastleProvider());
    }

    /** Connects to lockdownd, sends Service Request to service requested and
     * retrieves and returns the port number as well as whether SSL should be engaged.
     * @param device iOS device
     * @param label Label to identify the lockdown session
     * @param service Service to set up in lockdownd (e.g. "com.apple.afc")
     * @return A {link ServiceInfo} instance or null on error
     */
    public ServiceInfo startService(MuxDevice device, String label, String service) {
        if (device == null) {
            return null;
        }
        // The escrow bag is requested only when the device already holds data, which a successful
        // Pair stores there.
        boolean escrowBag = (device.getStoredData() != null);

        return startServiceWithRetry(device, label, service, escrowBag);
    }

    /**
     * Runs a complete connect, ensurePaired, StartService and disconnect cycle. If StartService
     * with the escrow bag gives no port, it tries once more without it. Any exception is logged
     * and yields null. The finally block always disconnects, which also stops the session.
     */
    public ServiceInfo startServiceWithRetry(
            MuxDevice device, String label, String service, boolean escrowBag) {
        if (device == null) {
            return null;
        }

        ServiceInfo info = null;

        TransferLogger.info(service + ", label: " + label + ", escrowBag: " + escrowBag);
        try {
            connect(device, label);
            ensurePaired();

            info = startServiceByName(service, escrowBag);
            // startServiceByName returns null when the reply is unsuccessful or has no numeric
            // Port, so both cases trigger the retry.
            if (info == null && escrowBag) {
                TransferLogger.debug("retry without escrowBag");

                info = startServiceByName(service, false);
            }
        } catch (Exception e) {
            TransferLogger.error("startService(" + service + ") failed", e);
        } finally {
            try {
                disconnect();
            } catch (Exception ignore) {
            }
        }
        return info;
    }

    /** Connect to lockdownd and store the device handle internally. Handle this LockdownSession
     *  object exclusively before calling {@link #disconnect}.
     * @param device iOS device
     * @param label Human-readable name that identifies this lockdown device session.
     * @throws IOException
     */
    public void connect(MuxDevice device, String label) throws IOException {
        // A non-null device marks an open connection. A second connect is logged and ignored, so
        // the earlier device and label stay in use.
        if (this.device != null) {
            TransferLogger.error("Already connected to Lockdown client");
            return ;
        }
        this.device = device; this.label = label;

        try {
            // The cast keeps the low 16 bits of the port, so 62078 becomes the signed short -3458.
            connection = muxer.awaitConnection(device, (short)LOCKDOWND_PORT);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt flag is restored and the device cleared, so a later connect is not
            // blocked by the early-return check above.
            Thread.currentThread().interrupt();
            this.device = null;
            throw new InterruptedIOException("Interrupted while connecting to lockdownd");
        }
        plistClient = new PlistTransport(muxer, connection);

        // This GetValue request is sent before any session, so it goes over the plain connection.
        String id = getStringValue("UniqueDeviceID");

        // Over Wi-Fi the id may not be readable. In that case it is recovered from the pair record
        // saved under the Bonjour name that doPairOp stores. If neither works, the device id is
        // set to null.
        if (id == null && (device instanceof WifiDevice)) {
            WifiDevice wdev = (WifiDevice) device;
            // Lookup device id by name
            Device findByBonjourNameDevice = pairStore.findDeviceByBonjourName(wdev.getIdentifier());
            TransferLogger.info("findByBonjourNameDevice: " + findByBonjourNameDevice);
            if (findByBonjourNameDevice != null) {
                // Restore device id (uuid) from name
                id = findByBonjourNameDevice.getUuid();
            }
        }

        this.device.setDeviceId(id);
    }

    /** Disconnect from lockdownd. */
    public void disconnect() {
        // stopSession runs before the connection closes so that StopSession can still be sent.
        // When no session exists it only logs.
        if(device != null) {
            stopSession();
            muxer.closeConnection(connection);
            device = null;
            connected = false;
            connection = null;
            plistClient = null;
        }
    }

    /** Pairs with this device and performs the initial pairing process if necessary. */
    public void ensurePaired() {
        // connected is set only by a CONNECTION_CONNECTED event from the mux, so calling this
        // before that event does nothing.
        if (!connected) {
            TransferLogger.error("not connected");
            return;
        }
        // queryType returns an empty string when there is no reply. Any reply other than the
        // lockdown service type skips pairing and the session.
        if (queryType().equals(LOCKDOWN_SERVICE) == false) {
            return ;
        }

        // This Settings2 object is passed to beginSession for the HostID and the SSL root
        // identity.
        Settings2 settings = pairStore.getOrCreateSettings();

        Device dev = pairStore.findDeviceByUuid(device.getDeviceId());

        // With no stored record for this device id, a Pair is attempted. After it, the record is
        // looked up again, and it is null if Pair failed.
        if ( dev == null) {
            pair();
            dev = pairStore.findDeviceByUuid(device.getDeviceId());
            // A first Pair stores the host id and certificates, which the session below needs.
            settings = pairStore.getOrCreateSettings();
        }

        if (dev == null) {
            TransferLogger.error("Failed to pair devicelist");
            return;
        }

        // A status of 0 means no version is stored yet. It becomes the major part of
        // ProductVersion, so "14.2" gives 14 and "9" gives 9. The manager is told the version,
        // which the session's SSL below needs.
        if (dev.getStatus() == 0) {
            NSObject versionValue = getValue(null, "ProductVersion");
            if (versionValue != null) {
                String productVersion = versionValue.toString();
                IosSyncManager.getInstance().setProductVersion(productVersion);
                int dot = productVersion.indexOf(".");
                dev.setStatus(Integer.parseInt(
                        productVersion.substring(0, dot != -1  ?  dot : productVersion.length())));
            }
        }

        // When the major version is in the user's unsupported-cable list, for example status 14
        // and a set containing "14", the manager is told and no session is started.
        if (isVersionListed(dev)) {
            IosSyncManager.getInstance().onSessionStarted(dev.getStatus());
            return;
        }

        // Only records for versions below 11 are checked with ValidatePair. A failed check leads
        // to a fresh Pair before the session starts; if that Pair fails, no session is started.
        if (dev.getStatus() < 11 && (validatePair(dev) == false)) {
            // A failed validation is followed by a fresh Pair, which replaces the stored record.
            if (pair() != LockdownResult.LOCKDOWN_E_SUCCESS) {
                TransferLogger.error("Failed to pair devicelist");
                return;
            }
            dev = pairStore.findDeviceByUuid(device.getDeviceId());
        }

        // beginSession's result is ignored here, so callers can only see the outcome through later
        // requests.
        beginSession(settings);
    }

    /**
     * Compares the stored major version as a decimal string against the set of strings in the app
     * preferences.
     */
    private boolean isVersionListed(Device dev) {
        Set<String> unsupportedCableVersions = AppPreferences.getIosUnsupportedCableVersions(muxer.getContext());
        return unsupportedCableVersions.contains(Integer.toString(dev.getStatus()));
    }

    /** Tell lockdownd to start a new session.
     * @return {@link LockdownResult#LOCKDOWN_E_SUCCESS} on success,
     * {@link LockdownResult#LOCKDOWN_E_FAILED} on error or another {@link LockdownResult} code.
     */
    public LockdownResult startSession() {
        // beginSession upper-cases the uuid as HostID, so a uuid is generated and saved first when
        // none exists.
        Settings2 settings = pairStore.getOrCreateSettings();
        if (settings.getUuid() == null) {
            String uuid = settings.generateUuid();
            TransferLogger.debug("generate uuid");
            settings.setUuid(uuid);
            pairStore.updateSettings(settings);
        }
        return beginSession(settings);
    }

    /**
     * Sends StartSession with the label, upper-cased HostID and optional SystemBUID. On success it
     * records SessionID and performs the SSL handshake when EnableSessionSSL is true. settings
     * must hold a uuid.
     */
    private LockdownResult beginSession(Settings2 settings) {
        // A leftover session is stopped first. That also closes any SSL transport, so the new
        // handshake starts on the plain connection.
        if (sessionId != null) {
            TransferLogger.error("There is already a session: " + sessionId);
            sendStopSession(settings, sessionId);
            sessionId = null;
        }

        NSDictionary req = new NSDictionary();
        req.put("Label", label);
        req.put("HostID", settings.getUuid().toUpperCase());
        if (settings.getSystemBuid() != null) {
            req.put("SystemBUID", settings.getSystemBuid().toUpperCase());
        }
        req.put("Request", "StartSession");

        NSDictionary dict = sendRequest(req);
        LockdownResult result = parseResult(dict, "StartSession");

        // When the result is not success, it is returned unchanged, and sessionId and the
        // transport stay as they were.
        if (result != LockdownResult.LOCKDOWN_E_SUCCESS) {
            return result;
        }
        NSObject sess = dict.objectForKey("SessionID");
        NSObject ssl = dict.objectForKey("EnableSessionSSL");

        if (sess instanceof NSString) {
            sessionId = sess.toString();
        }

        boolean useSslEngine = false;
        if (ssl instanceof NSNumber) {
            useSslEngine = ((NSNumber) ssl).boolValue();
        }

        // When EnableSessionSSL is missing or not a number, no handshake happens and the session
        // stays plaintext.
        if (useSslEngine) {
            result = performSslHandshake(settings);
        }

        return result;
    }

    /** Request lockdownd to stop the current lockdown session. */
    public void stopSession() {
        // Calling this with no session is harmless. It only logs, which lets disconnect call it
        // unconditionally.
        if (sessionId == null) {
            TransferLogger.error("There is no running session");
            return;
        }
        Settings2 settings = pairStore.getOrCreateSettings();
        sendStopSession(settings, sessionId);
        sessionId = null;
    }

    /**
     * Sends StopSession and ignores the outcome. It then closes and clears any transport set on
     * the plist client, so requests after this no longer go through the SSL wrapper from
     * performSslHandshake.
     */
    private void sendStopSession(Settings2 settings, String sessionId) {
        NSDictionary req = new NSDictionary();
        req.put("Label", label);
        req.put("Request", "StopSession");
        req.put("SessionID", sessionId);
        NSDictionary dict = sendRequest(req);
        isRequestSuccessful(dict, "StopSession");

        if (plistClient != null && plistClient.getTransport() != null) {
            try {
                plistClient.getTransport().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            plistClient.setTransport(null);
        }
    }

    /** Performs an SSL handshake for the lockdownd connection.
     * @return {@link LockdownResult#LOCKDOWN_E_SUCCESS} on success,
     * {@link LockdownResult#LOCKDOWN_E_SSL_ERROR} otherwise.
     */
    private LockdownResult performSslHandshake(Settings2 settings)  {
        // The session is encrypted with the stored root certificate and key, which
        // loadHostCredentials creates during Pair. Without them the result is an SSL error.
        if (settings.getRootCert() == null || settings.getRootPrivateKey() == null) {
            return LockdownResult.LOCKDOWN_E_SSL_ERROR;
        }

        CertificateBundle rootIdentity = new CertificateGenerator().loadBundle(
                settings.getRootCert(),
                settings.getRootPrivateKey());

        SslEngineWrapper wrapper = new SslEngineWrapper(
                rootIdentity.getCertificate(), rootIdentity.getKeyPair().getPrivate());
        // The wrapper is installed as the plist transport before the handshake. It sends over the
        // same mux connection that was used for the plain requests.
        plistClient.setTransport(wrapper);
        wrapper.setTransport(muxer);
        wrapper.setChannel(connection);

        try {
            wrapper.completeHandshake();
        } catch (IOException e) {
            TransferLogger.error("Handshake failed, could be preflight. e: ", e);
            return LockdownResult.LOCKDOWN_E_SSL_ERROR;
        }

        return LockdownResult.LOCKDOWN_E_SUCCESS;
    }

    /**
     * Groups the host pairing identities. deviceIdentity holds the host certificate signed by the
     * root key, and hostIdentity holds the root certificate bundle. hostId and systemBuid are sent
     * upper-cased in the pair record.
     */
    class HostCredentials {
        CertificateBundle deviceIdentity;
        CertificateBundle hostIdentity;
        String hostId;
        String systemBuid;
        HostCredentials(CertificateBundle deviceIdentity, CertificateBundle hostIdentity, String hostID, String systemBuid) {
            this.deviceIdentity = deviceIdentity;
            this.hostIdentity = hostIdentity;
            this.hostId = hostID;
            this.systemBuid = systemBuid;
        }
    }

    /**
     * Reads the host id, system BUID and certificates from Settings2, creating any missing ones.
     * When no root certificate is stored, it generates a root and a host certificate signed by the
     * root key. It stores all four DER-encoded values together, so later calls load the same
     * identities.
     */
    private HostCredentials loadHostCredentials() {
        Settings2 settings = pairStore.getOrCreateSettings();
        String hostId = settings.getUuid();
        if (hostId == null) {
            hostId = settings.generateUuid();
            pairStore.updateSettings(settings);
        }
        String systemBuid = settings.getSystemBuid();
        if (systemBuid == null) {
            systemBuid = settings.generateSystemBuid();
            pairStore.updateSettings(settings);
        }

        byte[] rootCertData = settings.getRootCert();
        byte[] rootPrivateKeyData = settings.getRootPrivateKey();
        byte[] hostCertData = settings.getHostCert();
        byte[] hostPrivateKeyData = settings.getHostPrivateKey();

        CertificateBundle rootIdentity;
        CertificateBundle deviceIdentity;

        CertificateGenerator generator = new CertificateGenerator();
        // Whether certificates are created depends only on the root certificate. The host
        // certificate and key are assumed to be present whenever the root is.
        if (rootCertData == null) {
            rootIdentity = generator.createRootCertificate();
            deviceIdentity = generator.createHostCertificate(rootIdentity.getKeyPair().getPrivate());
            try {
                byte[] rootCert = rootIdentity.getCertificate().getEncoded();
                byte[] rootKey = rootIdentity.getKeyPair().getPrivate().getEncoded();
                byte[] hostCert = deviceIdentity.getCertificate().getEncoded();
                byte[] hostKey = deviceIdentity.getKeyPair().getPrivate().getEncoded();
                settings.setRootCert(rootCert);
                settings.setRootPrivateKey(rootKey);
                settings.setHostCert(hostCert);
                settings.setHostPrivateKey(hostKey);
                pairStore.updateSettings(settings);
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        } else {
            rootIdentity = generator.loadBundle(rootCertData, rootPrivateKeyData);
            deviceIdentity = generator.loadBundle(hostCertData, hostPrivateKeyData);
        }

        return new HostCredentials(deviceIdentity, rootIdentity, hostId, systemBuid);
    }

    /** Pairs with this device for the first time. */
    public LockdownResult pair() {
        // Passing no record means the device public key has to come from a GetValue on the device.
        return runPairOp(null, "Pair");
    }

    /** Verifies if the host has already paired with the device, and is thus trusted.
    * @return true if the device trusts the host, false if it doesn't, or an error occurred.
    */
    public boolean validatePair(Device dev) {
        // The stored record's public key is a fallback when the device does not return
        // DevicePublicKey.
        LockdownResult result = runPairOp(dev, "ValidatePair");
        return result == LockdownResult.LOCKDOWN_E_SUCCESS;
    }

    /**
     * If WiFiSyncingUserIDs is missing, not an array or empty, it is set to a one-element array
     * before Wi-Fi connections are enabled. An existing non-empty list is kept.
     */
    public void enableWifiSync() {
        TransferLogger.debug();
        NSObject objectValue = getValue("com.apple.iTunes", "WiFiSyncingUserIDs");
        if (objectValue == null || !(objectValue instanceof NSArray)
                || ((NSArray)objectValue).count() == 0) {
            NSString object = new NSString("0123456789ABCDEF");
            setValue("com.apple.iTunes", "WiFiSyncingUserIDs", new NSArray(object));
        }
        // Enable wifi connections
        setValue("com.apple.mobile.wireless_lockdown", "EnableWifiConnections", new NSNumber(true));
    }

    /**
     * Turns any IOException from the pair exchange into LOCKDOWN_E_FAILED, so callers see only
     * result codes.
     */
    private LockdownResult runPairOp(Device dev, String op) {
        try {
            return doPairOp(dev, op);
        } catch (IOException e) {
            TransferLogger.error("pairOp failed", e);
        }
        return LockdownResult.LOCKDOWN_E_FAILED;
    }

    /**
     * Builds a pair record from the device public key and the host identities, then sends op with
     * ProtocolVersion 2 and extended pairing errors. It parses the reply with parseResult. A
     * successful Pair saves the record with any escrow bag, a successful ValidatePair changes no
     * stored data, and any failure leaves the store untouched.
     */
    private LockdownResult doPairOp(Device dev, String op) throws IOException {
        TransferLogger.debug("pairOp = " + op);
        // A missing key, or one parseKey cannot read, ends the operation before anything is sent.
        byte[] devicePublicKey = resolvePublicKey(dev);
        if (devicePublicKey == null) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }

        PublicKey remotePublicKey = new CertificateGenerator().parsePublicKey(devicePublicKey);
        // The Bonjour name is kept in the record so connect can recover the device id by name
        // over Wi-Fi.
        String bonjourFullServiceName = getStringValueInDomain(
                "com.apple.mobile.wireless_lockdown", "BonjourFullServiceName");

        if(remotePublicKey == null) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }

        // The record uses the id set in connect, which may be the one recovered through the
        // Bonjour name.
        Device deviceRecord = new Device(device.getDeviceId(), devicePublicKey, bonjourFullServiceName, device.getStoredData());

        // For Pair only, the device's WiFiAddress is fetched and logged. It is not stored.
        if ("Pair".equalsIgnoreCase(op)) {
            NSObject val = getValue(null, "WiFiAddress");
            if (val != null) TransferLogger.info("WiFiAddress: " + val.toXMLPropertyList());
        }

        pairStore.getOrCreateSettings();
        NSDictionary pairRecord = buildPairRecord(deviceRecord);

        NSDictionary connectMessage = new NSDictionary();

        NSDictionary pairingOptions = new NSDictionary();

        connectMessage.put("Label", label);
        connectMessage.put("PairRecord", pairRecord);
        connectMessage.put("Request", op);
        connectMessage.put("ProtocolVersion", "2");

        pairingOptions.put("ExtendedPairingErrors", Boolean.valueOf(true));
        connectMessage.put("PairingOptions", pairingOptions);

        plistClient.sendPlist(connectMessage);
        NSDictionary dict = (NSDictionary) plistClient.receivePlist();

        LockdownResult result = parseResult(dict, op);

        if (result == LockdownResult.LOCKDOWN_E_SUCCESS) {
            if (op.equals("Unpair")) {
                pairStore.deleteDevice(deviceRecord);
            } else if (op.equals("Pair")) {
                // The escrow bag is stored on the connected device, where startServiceByName reads
                // it, and also in the saved record.
                if (dict != null) {
                    NSObject escrowBag = dict.objectForKey("EscrowBag");
                    if (escrowBag != null) {
                        if (device != null) {
                            this.device.storeData(escrowBag);
                            deviceRecord.setEscrowBag(escrowBag);
                        }
                    }
                }
                pairStore.saveDevice(deviceRecord);
            }
        }
        return result;
    }

    /**
     * Asks the device for DevicePublicKey and falls back to the stored record's key only when the
     * device gives no data value.
     */
    private byte[] resolvePublicKey(Device dev) {
        byte[] devicePublicKey = getDataValue("DevicePublicKey");
        if (devicePublicKey == null && dev != null) {
            devicePublicKey = dev.getPublicKey();
        }
        return devicePublicKey;
    }

    /**
     * The device certificate is issued for the device's public key and signed with the root
     * private key. The host and root certificates are sent as returned by getPemCertificateBase64.
     * HostID and SystemBUID are upper-cased to match beginSession.
     */
    private NSDictionary buildPairRecord(Device dev) {
        HostCredentials identities = loadHostCredentials();
        NSDictionary pairRecord = new NSDictionary();
        CertificateGenerator generator = new CertificateGenerator();
        X509Certificate signedCertificate = generator.generateSignedCertificate(
                "devicelist",
                generator.parsePublicKey(dev.getPublicKey()),
                identities.hostIdentity.getKeyPair().getPrivate());

        CertificateBundle signedIdentity = new CertificateBundle(null, signedCertificate);

        try {
            pairRecord.put("DeviceCertificate", new NSData(signedIdentity.getPemCertificateBase64()));
            pairRecord.put("HostCertificate", new NSData(identities.deviceIdentity.getPemCertificateBase64()));
            pairRecord.put("RootCertificate", new NSData(identities.hostIdentity.getPemCertificateBase64()));
            pairRecord.put("SystemBUID", identities.systemBuid.toUpperCase());
            pairRecord.put("HostID", identities.hostId.toUpperCase());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pairRecord;
    }
    
    public String getStringValue(String key) {
        return getStringValueInDomain(null, key);
    }

    /**
     * Returns the Value reply as text. It returns null for no reply, a string Error or a missing
     * Value, so callers cannot tell these cases apart.
     */
    public String getStringValueInDomain(String domain, String key) {
        NSDictionary req = new NSDictionary();
        req.put("Key", key);
        req.put("Request", "GetValue");
        if (domain != null) {
            req.put("Domain", domain);
        }
        if (label != null) {
            req.put("Label", label);
            // The extra version field is added only when the session label is exactly "usbmuxd".
            if (label.equals("usbmuxd")) {
                req.put("kLibUSBMuxVersion", Integer.valueOf(3));
            }
        }
        NSDictionary dict = sendRequest(req);

        if (dict == null) {
            TransferLogger.info("getStringValue(" + domain +"," + key + "): receivePlist returned null");
            return null;
        }

        NSObject error = dict.objectForKey("Error");
        if (error != null && error instanceof NSString) {
            return null;
        }

        NSObject val = dict.objectForKey("Value");
        if (val != null) {
            return val.toString();
        }

        return null;
    }

    /**
     * Returns false for no reply, an error, or a Value that is not a number, so false also means
     * the value could not be read.
     */
    public boolean getBoolValue(String domain, String key) {
        NSDictionary req = new NSDictionary();
        req.put("Key", key);
        req.put("Request", "GetValue");
        if (domain != null) req.put("Domain", domain);
        if (label != null) req.put("Label", label);

        NSDictionary dict = sendRequest(req);

        if(null == dict) return false;

        NSObject error = dict.objectForKey("Error");
        if (error != null && error instanceof NSString) {
            return false;
        }

        NSObject val = dict.objectForKey("Value");
        if (val != null && val instanceof NSNumber) {
            NSNumber num = (NSNumber) dict.objectForKey("Value");
            return num.boolValue();
        }
        return false;
    }

    /**
     * Sends one request and waits for its reply. It returns null on an IOException, which every
     * caller here treats as failure.
     */
    private NSDictionary sendRequest(NSDictionary req) {
        try {
            plistClient.sendPlist(req);
            return (NSDictionary) plistClient.receivePlist();
        } catch (IOException e) {
            TransferLogger.error("Plist error", e);
            return null;
        }
    }

    /**
     * Used for DevicePublicKey. Errors are not checked, and any reply without an NSData Value
     * gives null.
     */
    private byte[] getDataValue(String key) {
        NSDictionary req = new NSDictionary();
        req.put("Key", key);
        req.put("Request", "GetValue");
        if (label != null) req.put("Label", label);

        NSDictionary dict = sendRequest(req);

        NSObject val = null;
        if (dict != null) {
            val = dict.objectForKey("Value");
        }

        if (val != null && val instanceof NSData) {
            return ((NSData)val).bytes();
        }
        return null;
    }
    
    /**
     * Leaves out Domain or Key when null, and logs the whole reply. A null return means either no
     * reply or no Value.
     */
    public NSObject getValue(String domain, String key) {
        NSDictionary req = new NSDictionary();
        if (domain != null) req.put("Domain", domain);
        if (key != null) req.put("Key", key);
        req.put("Request", "GetValue");
        if (label != null) req.put("Label", label);

        NSDictionary dict = sendRequest(req);

        if (dict == null) return null;

        TransferLogger.info("returned: " + dict.toASCIIPropertyList());

        return dict.objectForKey("Value");
    }

  /**
   * Returns the raw reply, or null on a transport error. Success or error is not checked here.
   */
  public NSDictionary setValue(String domain, String key, NSObject val) {
    NSDictionary msg = new NSDictionary();
    if (domain != null) msg.put("Domain", domain);
    if (key != null) msg.put("Key", key);
    if (label != null) msg.put("Label", label);
    msg.put("Request", "SetValue");
    msg.put("Value", val);

    return sendRequest(msg);
  }

  /**
   * ensurePaired compares the returned Type with LOCKDOWN_SERVICE. An empty string stands for no
   * reply.
   */
  public String queryType() {
    NSDictionary req = new NSDictionary();
    req.put("Label", label);
    req.put("Request", "QueryType");

    NSDictionary dict = sendRequest(req);
    if (dict == null) {
        return "";
    }
    dict.objectForKey("Request").toString();
    NSObject type = dict.objectForKey("Type");
    return type.toString();
  }

    /**
     * A reply counts as successful only when it echoes the same Request name and has no Error.
     * Three known error strings map to specific codes, matched without regard to case, and any
     * other Error gives LOCKDOWN_E_FAILED. Result is only logged.
     */
    private LockdownResult parseResult(NSDictionary dict, String op) {
        if(null == dict || null == op) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }
        NSObject request = dict.objectForKey("Request");
        if(request == null || !(request instanceof NSString)) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }
        if(!op.equals(request.toString())) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }
        NSObject result = dict.objectForKey("Result");
        NSObject error = dict.objectForKey("Error");
        if(error != null) {
            if(error instanceof NSString) {
                TransferLogger.error("ERROR: " + error.toString());
                if("InvalidHostID".equalsIgnoreCase(error.toString())) {
                    return LockdownResult.LOCKDOWN_E_INVALID_HOST_ID;
                } else if("PasswordProtected".equalsIgnoreCase(error.toString())) {
                    return LockdownResult.LOCKDOWN_E_PASSWORD_PROTECTED;
                } else if("PairingDialogResponsePending".equalsIgnoreCase(error.toString())) {
                    return LockdownResult.LOCKDOWN_E_PAIRING_DIALOG_RESPONSE_PENDING;
                }
            }
            return LockdownResult.LOCKDOWN_E_FAILED;
        }
        if(result != null && (result instanceof NSString)) {
            TransferLogger.debug("result: " + result.toString());
        }
        return LockdownResult.LOCKDOWN_E_SUCCESS;
    }

    /**
     * Uses the same checks as parseResult but returns only true or false, without mapping error
     * codes.
     */
    private boolean isRequestSuccessful(NSDictionary dict, String op) {
        if(null == dict || null == op) {
            return false;
        }
        NSObject request = dict.objectForKey("Request");
        if(request == null || !(request instanceof NSString)) {
            return false;
        }
        if(!op.equals(request.toString())) {
            return false;
        }
        NSObject result = dict.objectForKey("Result");
        NSObject error = dict.objectForKey("Error");
        if(error != null) {
            if(error instanceof NSString) {
                TransferLogger.error("ERROR: " + error.toString());
            }
            return false;
        }
        if(result != null && (result instanceof NSString)) {
            TransferLogger.debug("result: " + result.toString());
        }
        return true;
    }

    /**
     * Non-null between connect and disconnect. It marks the connection as open.
     */
    private MuxDevice device;
    /**
     * Set by the mux event callback and cleared by disconnect. ensurePaired requires it.
     */
    private boolean connected;
    private Connection connection;
    /**
     * Carries every request. During an SSL session its transport is the SslEngineWrapper.
     */
    private PlistTransport plistClient;
    /**
     * Set by a successful StartSession and cleared by stopSession. startServiceByName sends the
     * escrow bag only while it is set.
     */
    private String sessionId;
    /**
     * Sent as Label in nearly every request. getValue-style calls omit it when it is null.
     */
    private String label;
    private TcpMuxManager muxer;

    /**
     * Outcomes of session and pairing requests. Only parseResult and performSslHandshake produce
     * the specific error codes.
     */
    public static enum LockdownResult {
        LOCKDOWN_E_SUCCESS,
        LOCKDOWN_E_FAILED,
        LOCKDOWN_E_INVALID_HOST_ID,
        LOCKDOWN_E_SSL_ERROR,
        LOCKDOWN_E_PASSWORD_PROTECTED,
        LOCKDOWN_E_PAIRING_DIALOG_RESPONSE_PENDING
    }

    private final static String LOCKDOWN_SERVICE = "com.apple.mobile.lockdown";

    private static final int LOCKDOWND_PORT = 62078;

    @Override
    public void onConnectionEvent(int evt, Connection conn) {
        switch (evt) {
            case CONNECTION_CONNECTED:
                connected = true;
                break;
            case CONNECTION_DATA_READY:
                break;
        }
    }

    /**
     * Uses the session already open and does not connect. On failure it returns port -1 with SSL
     * set, so callers must check the port.
     */
    public ServiceInfo startServiceOrDefault(String service) {
        ServiceInfo si = startServiceByName(service, true);
        if (si == null) {
            si = new ServiceInfo(-1, true);
        }
        return si;
    }

    /**
     * Sends StartService on the current connection. It returns the Port with an SSL flag taken
     * from EnableServiceSSL, defaulting to false. It returns null when the reply is unsuccessful
     * or the Port is not numeric.
     */
    public ServiceInfo startServiceByName(String serviceName, boolean escrowBag) {
        boolean ssl = false;
        ServiceInfo info = null;
        NSDictionary req = new NSDictionary();
        req.put("Label", label);
        req.put("Request", "StartService");
        pairStore.getOrCreateSettings().getUuid();
        req.put("Service", serviceName);
        // The escrow bag comes from the manager's current device, not from this session's device.
        // It is added only while a session is open and that device holds data.
        MuxDevice dev = IosSyncManager.getInstance().getDevice();
        NSObject escrow = null;
        if (escrowBag && sessionId != null && dev != null) {
            escrow = dev.getStoredData();
            if (escrow != null) {
                req.put("EscrowBag", escrow);
            }
        }
        NSDictionary dict = sendRequest(req);

        if(isRequestSuccessful(dict, "StartService")) {
            NSObject portValue = dict.objectForKey("Port");
            NSObject serviceSsl = dict.objectForKey("EnableServiceSSL");
            if(serviceSsl != null && (serviceSsl instanceof NSNumber)) {
                NSNumber num = (NSNumber) dict.objectForKey("EnableServiceSSL");
                ssl = num.boolValue();
            }
            if(portValue instanceof NSNumber) {
                int port = ((NSNumber)portValue).intValue();
                info = new ServiceInfo(port, ssl);
            }
        }

        return info;
    }
}
