/*
 * Answers the host side of an iPhone's protocols from inside the test process, over loopback TCP
 * or over Robolectric's USB host. Each listening socket gets an accept thread that hands every
 * connection to a worker running a protocol handler. The lockdown handler answers plist requests
 * and opens the other services on free ports. Over USB, the two shadows pass bulk transfers
 * through queues to a mux layer that turns the host's frames into TCP connections to those same
 * ports. Handlers log what they receive into seen; start must run before plugIn, because tunnels
 * need the bound address and lockdown port.
 */
package com.velnenor.xperiatransfermobile.ios.standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for an iPhone reached over Wi-Fi, or plugged into Robolectric's USB host
 * ({@link #plugIn}), running on this machine. It answers lockdown on the port given by the setting
 * {@value #PORT_SETTING} (default 62078): QueryType, GetValue, SetValue, Pair (over USB "not yet
 * trusted" until {@link #trust}), ValidatePair, StartSession with TLS, StopSession and
 * StartService. The services it starts on free ports: heartbeat (TLS, sends "Marco"),
 * notification_proxy, springboardservices (an icon state with two apps), afc (the media folder
 * of its backup, plus the sync lock file), house_arrest (an app's folder Apps/<id>) and
 * mobilebackup2 (DeviceLink version exchange, Hello, and on "Backup" it uploads its backup and
 * ends with status 0, or with the error code set).
 * Its backup is small and made for it in the folder given to the constructor: Manifest.plist,
 * Status.plist, Manifest.mbdb and two data files (an address book and a camera roll photo).
 * Every request and posted notification is kept in {@link #seen} for the caller to inspect.
 */
public class StandInIPhone implements Closeable {
    /**
     * System property start reads for the lockdown port; the USB tests set it to 0 so the system
     * picks a free port.
     */
    public static final String PORT_SETTING = "xt.ios.standin.lockdownPort";
    /**
     * Reported in lockdown, returned as the USB serial, and used as the backup folder's name.
     */
    public static final String UDID = "5a7a1d5e0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e";
    public static final String PRODUCT_VERSION = "12.4";
    public static final String DEVICE_NAME = "Stand-in iPhone";
    public static final String PHOTO_PATH = "DCIM/100APPLE/IMG_0001.JPG";

    /**
     * Log in arrival order, as text such as "lockdown GetValue com.apple.mobile.iTunes
     * SyncDataClasses"; it is synchronized because every connection thread appends while tests
     * poll it.
     */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final File backupDir;
    private final KeyPair deviceKeys;
    /**
     * Random per instance and handed back as EscrowBag by each successful Pair.
     */
    private final byte[] escrowBag = UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
    /**
     * Lockdown values by domain, filled in the constructor and changed by SetValue; requests that
     * carry no Domain use the root entry.
     */
    private final Map<String, NSDictionary> domains = new HashMap<>();
    /**
     * Started services by name, so a repeated StartService for the same name reports the same
     * port; guarded by its own lock.
     */
    private final Map<String, ServerSocket> services = new HashMap<>();
    /**
     * Every accepted or tunnelled socket, so close can end blocked reads on all of them.
     */
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<Closeable>());
    /**
     * Set by a successful Pair and never cleared; it is also the certificate presented in every
     * TLS handshake.
     */
    private volatile X509Certificate deviceCertificate;
    /**
     * HostID from the pair record, compared by ValidatePair and StartSession.
     */
    private volatile String pairedHostId;
    /**
     * Written by the test thread, read by the backup handler on its own connection thread.
     */
    private volatile int backupErrorCode;
    private ServerSocket lockdown;
    /** While set, the phone answers no new connection, as one being unplugged. */
    public volatile boolean silent;

    /**
     * Generates a 2048-bit RSA device key, writes the backup under folder/UDID, then fills the
     * domains GetValue answers from. DevicePublicKey holds that same key as PEM, and Pair later
     * refuses a DeviceCertificate carrying any other key.
     */
    public StandInIPhone(File folder) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        deviceKeys = generator.generateKeyPair();
        backupDir = new File(folder, UDID);
        makeBackup();

        NSDictionary root = new NSDictionary();
        root.put("UniqueDeviceID", UDID);
        root.put("ProductVersion", PRODUCT_VERSION);
        root.put("ProductType", "iPhone10,4");
        root.put("HardwareModel", "D201AP");
        root.put("BuildVersion", "16G77");
        root.put("DeviceClass", "iPhone");
        root.put("DeviceName", DEVICE_NAME);
        root.put("SerialNumber", "STANDIN0001");
        root.put("WiFiAddress", "02:00:00:00:00:01");
        root.put("DevicePublicKey", new NSData(publicKeyPem()));
        domains.put("", root);
        NSDictionary wireless = new NSDictionary();
        wireless.put("BonjourFullServiceName", "02:00:00:00:00:01@fe80::1._apple-mobdev2._tcp.local.");
        wireless.put("SupportsWifiSyncing", true);
        domains.put("com.apple.mobile.wireless_lockdown", wireless);
        // SyncDataClasses is the value the Wi-Fi pairing test expects to be requested only after
        // StartSession.
        NSDictionary itunes = new NSDictionary();
        itunes.put("SyncDataClasses", new NSArray(new NSString("Contacts"), new NSString("Calendars")));
        itunes.put("SupportsAirTraffic", false);
        domains.put("com.apple.mobile.iTunes", itunes);
        // An empty domain answers a GetValue without Key with an empty dictionary rather than
        // MissingValue.
        domains.put("com.apple.iTunes", new NSDictionary());
        domains.put("com.apple.mobile.tethered_sync", new NSDictionary());
    }

    /**
     * Set by start and used again for service listeners and for the tunnels' connections; null
     * until start runs.
     */
    private InetAddress address;

    /** Listens for lockdown on the port of the setting, at the app's iPhone address, and returns it. */
    public int start() throws IOException {
        address = InetAddress.getByName(System.getProperty("xt.ios.wifiAddress", "127.0.0.1"));
        // With port 0 the system chooses, which is why the bound port is returned rather than the
        // setting.
        lockdown = new ServerSocket(Integer.getInteger(PORT_SETTING, 62078), 50, address);
        accept(lockdown, this::lockdown);
        return lockdown.getLocalPort();
    }

    public File getBackupDir() {
        return backupDir;
    }

    /** The iOS version the phone reports, before it is started. */
    public void setProductVersion(String version) {
        // Only GetValue sees the change; the Manifest.plist written by the constructor keeps
        // PRODUCT_VERSION.
        domains.get("").put("ProductVersion", version);
    }

    /** The error code the phone ends its backups with; 0, the default, for a backup that went well. */
    public void setBackupErrorCode(int code) {
        // Read when a Backup request is answered, so it must be set before the host asks for the
        // backup.
        backupErrorCode = code;
    }

    public boolean isPaired() {
        return deviceCertificate != null;
    }

    /**
     * Closes the lockdown listener and every service listener, which ends their accept loops, then
     * every open connection, which ends the workers blocked in reads on them.
     */
    @Override
    public void close() throws IOException {
        if (lockdown != null) {
            lockdown.close();
        }
        synchronized (services) {
            for (ServerSocket s : services.values()) {
                s.close();
            }
        }
        synchronized (open) {
            for (Closeable c : open) {
                c.close();
            }
        }
    }

    /** Runs the stand-in until the process is stopped; the backup goes to the folder given. */
    public static void main(String[] args) throws Exception {
        // The backup folder is the first argument, or standin-iphone in the working directory.
        File folder = new File(args.length > 0 ? args[0] : "standin-iphone");
        StandInIPhone phone = new StandInIPhone(folder);
        System.out.println("stand-in iPhone " + UDID + " answers lockdown on port " + phone.start());
        // A thread joining itself waits forever, keeping the process alive while the daemon
        // threads serve.
        Thread.currentThread().join();
    }

    /**
     * One protocol run over one accepted connection; it returns or throws when that conversation
     * ends.
     */
    private interface Handler {
        void serve(Socket socket) throws Exception;
    }

    /**
     * Accepts on a daemon thread and gives each connection its own daemon worker, so a
     * long-running handler such as heartbeat never stops new connections. EOFException and
     * SocketException count as the host hanging up; any other exception is logged into seen as
     * "error ..." for the test to find. The socket is closed whichever way the handler ends. The
     * loop stops when accept throws, as it does once the listener is closed.
     */
    private void accept(final ServerSocket server, final Handler handler) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    open.add(s);
                    Thread worker = new Thread(() -> {
                        try {
                            handler.serve(s);
                        } catch (EOFException | SocketException e) {
                            // the host closed the connection
                        } catch (Exception e) {
                            seen.add("error " + e);
                            e.printStackTrace();
                        } finally {
                            try {
                                s.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }, "standin-conn");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    // ---- plist framing: 4-byte big-endian length, then an XML or binary plist ----

    private static NSObject readPlist(InputStream in) throws Exception {
        // Reads the 4-byte big-endian length, then exactly that many bytes, and lets dd-plist tell
        // XML from binary. A connection closed before the prefix raises EOFException, which the
        // handlers treat as a hang-up.
        DataInputStream din = new DataInputStream(in);
        int len = din.readInt();
        byte[] data = new byte[len];
        din.readFully(data);
        return PropertyListParser.parse(data);
    }

    /**
     * Prefix and body are joined in one buffer and written in a single call, so a frame reaches
     * the socket whole.
     */
    private static void writePlist(OutputStream out, NSObject plist, boolean binary) throws IOException {
        byte[] data = binary ? BinaryPropertyListWriter.writeToArray(plist)
                : plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(data.length);
        b.write(data);
        out.write(b.toByteArray());
        out.flush();
    }

    // ---- lockdown ----

    private void lockdown(Socket socket) throws Exception {
        // The streams are local variables because StartSession swaps them for TLS streams on the
        // same socket and an ended TLS layer swaps them back.
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        while (true) {
            NSObject o;
            try {
                o = readPlist(in);
            } catch (EOFException e) {
                // An EOF on the plain stream means the host hung up. An EOF on the TLS stream
                // means only the TLS layer ended while the TCP connection stays, so the loop
                // returns to the plain streams.
                if (in == socket.getInputStream()) {
                    return;
                }
                // the host ended the session TLS; it may go on in plain text
                in = socket.getInputStream();
                out = socket.getOutputStream();
                continue;
            }
            NSDictionary req = (NSDictionary) o;
            String request = req.objectForKey("Request").toString();
            // describe appends the Domain, Key and Service the request carries, giving entries
            // such as "lockdown StartService com.apple.afc".
            seen.add("lockdown " + request + describe(req));
            NSDictionary reply = new NSDictionary();
            reply.put("Request", request);
            // The Label is echoed only when the request has one.
            if (req.objectForKey("Label") != null) {
                reply.put("Label", req.objectForKey("Label"));
            }
            // Set only by a StartSession that passed its HostID check.
            SSLSocket tls = null;
            switch (request) {
                case "QueryType":
                    reply.put("Type", "com.apple.mobile.lockdown");
                    break;
                case "GetValue":
                    getValue(req, reply);
                    break;
                case "SetValue":
                    String domain = string(req, "Domain");
                    // A missing Domain writes into the root entry; an unknown domain is created on
                    // first write.
                    domains.computeIfAbsent(domain == null ? "" : domain, d -> new NSDictionary())
                            .put(string(req, "Key"), req.objectForKey("Value"));
                    break;
                case "Pair":
                    // Between plugIn and trust, Pair answers PairingDialogResponsePending and
                    // records nothing; over Wi-Fi trusted stays true and Pair succeeds at once.
                    if (!trusted) {
                        reply.put("Error", "PairingDialogResponsePending");
                        break;
                    }
                    NSDictionary record = (NSDictionary) req.objectForKey("PairRecord");
                    // The certificate arrives as PEM bytes; one holding a key other than the
                    // device key raises IOException, which ends this connection and lands in seen
                    // as an error.
                    byte[] pem = ((NSData) record.objectForKey("DeviceCertificate")).bytes();
                    deviceCertificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(pem));
                    if (!deviceCertificate.getPublicKey().equals(deviceKeys.getPublic())) {
                        throw new IOException("DeviceCertificate does not hold the device key");
                    }
                    pairedHostId = string(record, "HostID");
                    reply.put("EscrowBag", new NSData(escrowBag));
                    break;
                case "ValidatePair":
                    // Fails with InvalidHostID when nothing is paired or the pair record's HostID
                    // differs; otherwise the reply carries no Error.
                    if (!isPaired() || !pairedHostId.equals(string((NSDictionary) req.objectForKey("PairRecord"), "HostID"))) {
                        reply.put("Error", "InvalidHostID");
                    }
                    break;
                case "StartSession":
                    // Unlike ValidatePair, HostID is read from the request itself and not from a
                    // pair record.
                    if (!isPaired() || !pairedHostId.equals(string(req, "HostID"))) {
                        reply.put("Error", "InvalidHostID");
                        break;
                    }
                    reply.put("SessionID", UUID.randomUUID().toString());
                    reply.put("EnableSessionSSL", true);
                    // The TLS socket is only prepared here; the handshake waits until the reply
                    // below has gone out.
                    tls = wrapTls(socket);
                    break;
                case "StopSession":
                    break;
                case "StartService":
                    String service = string(req, "Service");
                    // Returns the listener already running for a repeated name, or null for a name
                    // the switch in startService does not know.
                    ServerSocket server = startService(service);
                    if (server == null) {
                        reply.put("Error", "InvalidService");
                    } else {
                        reply.put("Service", service);
                        reply.put("Port", server.getLocalPort());
                        // Of the services here only heartbeat runs TLS on its own port.
                        if (service.equals("com.apple.mobile.heartbeat")) {
                            reply.put("EnableServiceSSL", true);
                        }
                    }
                    break;
                default:
                    reply.put("Error", "InvalidRequest");
                    break;
            }
            // Every lockdown reply is XML, including the one to StartSession, which must go out in
            // plain text before the handshake.
            writePlist(out, reply, false);
            // After the handshake every later request on this connection is read from, and
            // answered over, the TLS streams.
            if (tls != null) {
                tls.startHandshake();
                in = tls.getInputStream();
                out = tls.getOutputStream();
            }
        }
    }

    /**
     * A missing Domain reads the root entry; a missing Key returns the whole domain dictionary.
     * Domain com.apple.mobile.iTunes with Key SyncDataClasses returns the two-item array, and an
     * unknown domain or key gives Error MissingValue. Domain and Key are echoed only when the
     * request sent them.
     */
    private void getValue(NSDictionary req, NSDictionary reply) {
        String domain = string(req, "Domain");
        String key = string(req, "Key");
        NSDictionary values = domains.get(domain == null ? "" : domain);
        NSObject value = values == null ? null : (key == null ? values : values.objectForKey(key));
        if (domain != null) {
            reply.put("Domain", domain);
        }
        if (key != null) {
            reply.put("Key", key);
        }
        if (value == null) {
            reply.put("Error", "MissingValue");
        } else {
            reply.put("Value", value);
        }
    }

    /**
     * Builds a server-side TLS socket over an already connected socket, presenting
     * deviceCertificate with the device private key from an in-memory PKCS12 store with an empty
     * password. It needs a completed Pair, because the certificate chain is deviceCertificate.
     */
    private SSLSocket wrapTls(Socket socket) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("device", deviceKeys.getPrivate(), new char[0], new Certificate[] {deviceCertificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        TrustManager trustHost = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[] {trustHost}, null);
        // autoClose false: ending the TLS layer leaves the TCP socket open, which is what lets
        // lockdown go on in plain text.
        SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(socket,
                socket.getInetAddress().getHostAddress(), socket.getPort(), false);
        // Server mode because the host is the side that opens the handshake.
        tls.setUseClientMode(false);
        return tls;
    }

    /**
     * Synchronized on services because several lockdown connections may ask at once and close
     * iterates the same map.
     */
    private ServerSocket startService(String name) throws IOException {
        synchronized (services) {
            ServerSocket server = services.get(name);
            if (server != null) {
                return server;
            }
            Handler handler;
            switch (name) {
                case "com.apple.mobile.heartbeat":
                    // Each heartbeat connection is wrapped in TLS as it is accepted.
                    handler = s -> heartbeat(wrapTls(s));
                    break;
                case "com.apple.mobile.notification_proxy":
                case "com.apple.mobile.insecure_notification_proxy":
                    handler = this::notificationProxy;
                    break;
                case "com.apple.springboardservices":
                    handler = this::springboard;
                    break;
                case "com.apple.afc":
                    // AFC on this port is rooted at the backup's Media folder, where the
                    // constructor put the photo.
                    handler = socket -> afc(socket, new File(backupDir, "Media"));
                    break;
                case "com.apple.mobile.house_arrest":
                    handler = this::houseArrest;
                    break;
                case "com.apple.mobilebackup2":
                    handler = this::mobileBackup2;
                    break;
                default:
                    return null;
            }
            // Port 0 takes a free port on the address lockdown uses; StartService reports it and
            // the USB tunnels connect to it.
            server = new ServerSocket(0, 50, address);
            services.put(name, server);
            accept(server, handler);
            return server;
        }
    }

    // ---- services ----

    private void heartbeat(SSLSocket socket) throws Exception {
        // Sends a binary Marco plist, reads one reply and logs its Command, every two seconds,
        // until the connection closes and the read fails.
        socket.startHandshake();
        while (true) {
            NSDictionary marco = new NSDictionary();
            marco.put("Command", "Marco");
            marco.put("Interval", 2);
            marco.put("SupportsSleepyTime", false);
            writePlist(socket.getOutputStream(), marco, true);
            NSDictionary polo = (NSDictionary) readPlist(socket.getInputStream());
            seen.add("heartbeat " + string(polo, "Command"));
            Thread.sleep(2000);
        }
    }

    /**
     * Only reads: every command is logged with its Name, and an observer of the pair request has
     * its stream kept so trust can relay to it.
     */
    private void notificationProxy(Socket socket) throws Exception {
        while (true) {
            NSDictionary msg = (NSDictionary) readPlist(socket.getInputStream());
            seen.add("notification " + string(msg, "Command") + " " + string(msg, "Name"));
            if (REQUEST_PAIR.equals(string(msg, "Name"))) {
                trustObservers.add(socket.getOutputStream());
            }
        }
    }

    // ---- the trust prompt: Pair waits for the user's Trust on the phone ----

    private static final String REQUEST_PAIR = "com.apple.mobile.lockdown.request_pair";
    /**
     * True unless plugIn has run; trust sets it back.
     */
    private volatile boolean trusted = true;
    /**
     * Output streams of connections observing the pair request; trust writes to them while holding
     * the list's lock.
     */
    private final List<OutputStream> trustObservers = Collections.synchronizedList(new ArrayList<OutputStream>());

    /** The user taps Trust on the phone: Pair succeeds from now on, and observers hear of it. */
    public void trust() throws IOException {
        // Set before the relay goes out, so a Pair the host sends on hearing it is accepted.
        trusted = true;
        NSDictionary relay = new NSDictionary();
        relay.put("Command", "RelayNotification");
        relay.put("Name", REQUEST_PAIR);
        synchronized (trustObservers) {
            for (OutputStream out : trustObservers) {
                writePlist(out, relay, false);
            }
        }
    }

    // ---- USB: the phone on Robolectric's USB host; its bulk endpoints carry usbmux frames ----

    /** The phone behind the USB shadows below. */
    static volatile StandInIPhone plugged;
    /**
     * Frames the phone sends to the host, each delivered as one complete IN transfer.
     */
    private final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    /**
     * Pending IN transfers from the host, each held as {request, buffer, connection}.
     */
    private final BlockingQueue<Object[]> reads = new LinkedBlockingQueue<>();
    /**
     * Copies of the frames the host wrote to the OUT endpoint, handled one at a time in order.
     */
    private final BlockingQueue<byte[]> fromHost = new LinkedBlockingQueue<>();
    /**
     * Open mux connections by host port; read and changed under the instance lock.
     */
    private final Map<Integer, Tunnel> tunnels = new HashMap<>();

    /** One mux TCP connection of the host, carried to the stand-in's own port. */
    private static class Tunnel {
        /**
         * seq and ack count bytes as TCP does; hostPort and devPort come from the host's SYN.
         */
        int hostPort, devPort, seq, ack;
        Socket socket;
    }

    /**
     * Plugs the phone into the USB host of this Robolectric run (call start() first): a USB device
     * with the usbmux interface, its USB permission granted. As a phone does when first
     * connected to a computer, it asks its user to trust it before it pairs.
     */
    public UsbDevice plugIn(Context context) {
        // Static because the shadows are created by Robolectric without a reference to this
        // instance; the phone plugged in last receives every USB transfer.
        plugged = this;
        // A phone connected by cable must be trusted before Pair succeeds.
        trusted = false;
        UsbInterface mux = new UsbInterface(1, 0, "usbmux", 0xFF, 0xFE, 2);
        // Direction comes from the high bit of the endpoint address, so 0x85 is the IN endpoint
        // and 0x04 the OUT one; ShadowMuxRequest.queue relies on that.
        mux.setEndpoints(new Parcelable[] {new UsbEndpoint(0x85, 2, 512, 0), new UsbEndpoint(0x04, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(4, "mux", 0, 0);
        configuration.setInterfaces(new Parcelable[] {mux});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x05AC, 0x12A8, 0, 0, 0, "Apple Inc.",
                "iPhone", "1.0", new UsbConfiguration[] {configuration}, UDID, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return UDID;
                    }
                });
        // Pairs each outgoing frame with the next pending IN transfer: copies the frame into that
        // transfer's buffer from position 0, then marks the transfer done so requestWait hands it
        // back. A frame waits for a read, and a read waits for a frame.
        Thread deliver = new Thread(() -> {
            try {
                while (true) {
                    byte[] packet = toHost.take();
                    Object[] read = reads.take();
                    ByteBuffer buffer = (ByteBuffer) read[1];
                    buffer.clear();
                    buffer.put(packet);
                    ((ShadowMuxConnection) read[2]).done.add((UsbRequest) read[0]);
                }
            } catch (InterruptedException e) {
                // the run ended
            }
        }, "standin-usb");
        deliver.setDaemon(true);
        deliver.start();
        // Handles the host's frames strictly in arrival order; an I/O failure ends the thread and
        // is logged into seen.
        Thread take = new Thread(() -> {
            try {
                while (true) {
                    fromHost(fromHost.take());
                }
            } catch (InterruptedException | IOException e) {
                seen.add("error " + e);
            }
        }, "standin-usb-out");
        take.setDaemon(true);
        take.start();
        // Registers the device with USB permission already granted.
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** A frame the host wrote to the OUT endpoint: a control packet or a mux TCP segment. */
    private void fromHost(byte[] frame) throws IOException, InterruptedException {
        // The header is handled under the instance lock, but the write to the service happens
        // outside it, so a blocking write never stalls the tunnel readers that need the same lock.
        Tunnel t;
        synchronized (this) {
            t = segmentFromHost(frame);
        }
        if (t != null) {
            // The service gets only the data after the 8-byte mux header and the 20-byte TCP
            // header.
            t.socket.getOutputStream().write(frame, 28, frame.length - 28);
        }
    }

    /** Returns the tunnel whose service gets the segment's data, if it has any. */
    private Tunnel segmentFromHost(byte[] frame) throws IOException, InterruptedException {
        ByteBuffer f = ByteBuffer.wrap(frame);
        // A frame whose first int is 0 is not a TCP segment; it is answered with a 20-byte frame
        // of the same kind, and no tunnel is involved.
        if (f.getInt(0) == 0) {
            toHost.add(ByteBuffer.allocate(20).putInt(0).putInt(20).putInt(1).array());
            return null;
        }
        // Offsets lie within the TCP header that follows the 8-byte mux header: source port at 8,
        // destination port at 10, sequence number at 12, flags in the low six bits at 20.
        int hostPort = f.getShort(8) & 0xFFFF;
        int devPort = f.getShort(10) & 0xFFFF;
        int flags = f.getShort(20) & 0x3F;
        // The mux header's length counts the whole frame, so a 128-byte frame carries 100 data
        // bytes.
        int length = f.getInt(4) - 28;
        Tunnel t = tunnels.get(hostPort);
        // TCP flag 2 is SYN and 4 is RST. While silent a SYN is logged and dropped with no reply,
        // which is the entry the unplug test waits for.
        if ((flags & 2) != 0 && silent) {
            seen.add("mux SYN unanswered");
        } else if ((flags & 2) != 0) {
            t = new Tunnel();
            t.hostPort = hostPort;
            t.devPort = devPort;
            // The SYN counts as one byte, so the expected next host byte is its sequence number
            // plus 1.
            t.ack = f.getInt(12) + 1;
            try {
                // A connection to port 62078 goes to the port lockdown actually bound; any other
                // port is a service port that StartService reported, which is already the real
                // one.
                t.socket = new Socket(address, devPort == 62078 ? lockdown.getLocalPort() : devPort);
            } catch (IOException e) {
                // A refused connection is answered with RST and leaves no tunnel behind.
                segment(t, 0x04, new byte[0]);
                return null;
            }
            tunnels.put(hostPort, t);
            Thread.sleep(10); // a USB round trip
            // 0x12 is SYN with ACK; the phone's SYN uses sequence number 0, so its data starts at
            // 1.
            segment(t, 0x12, new byte[0]);
            t.seq = 1;
            pump(t);
        } else if ((flags & 4) != 0 && t != null) {
            // RST removes the tunnel and closes its socket, which ends its reader thread.
            tunnels.remove(hostPort);
            t.socket.close();
        } else if (t != null && length > 0) {
            // Data advances ack by its length, for example from 1 to 101 for 100 bytes, and no
            // separate ACK is sent; frames with no data and no known tunnel are ignored.
            t.ack += length;
            return t;
        }
        return null;
    }

    /** Carries what the stand-in's service writes back to the host, in segments of one USB read. */
    private void pump(final Tunnel t) {
        open.add(t.socket);
        Thread reader = new Thread(() -> {
            // Leaves room for the 28-byte header, so no segment exceeds 16384 bytes.
            byte[] chunk = new byte[16384 - 28];
            try {
                int n;
                while ((n = t.socket.getInputStream().read(chunk)) > 0) {
                    // Holding the instance lock keeps seq in step with the bytes sent and keeps
                    // segments from interleaving with the acks set in segmentFromHost.
                    synchronized (this) {
                        // Data segments carry the ACK flag, 0x10, with the current ack.
                        segment(t, 0x10, java.util.Arrays.copyOf(chunk, n));
                        t.seq += n;
                    }
                }
            } catch (IOException e) {
                // closed; as a phone does, the connection stays until the host resets it
            }
        }, "standin-tunnel");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Builds one frame: an int 6 and the total length, then a TCP header from the device port to
     * the host port with seq, ack, a header length of five words in the top bits of the flags
     * field, a window of 0x7FFF, and zero for the last four bytes.
     */
    private void segment(Tunnel t, int flags, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(28 + data.length);
        b.putInt(6).putInt(28 + data.length).putShort((short) t.devPort).putShort((short) t.hostPort)
                .putInt(t.seq).putInt(t.ack).putShort((short) (0x5000 | flags)).putShort((short) 0x7FFF)
                .putInt(0).put(data);
        toHost.add(b.array());
    }

    /** The USB connection to the stand-in: requests complete as the phone takes or gives data. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowMuxConnection {
        /**
         * Completed transfers; the OUT path adds them at once, the delivery thread adds IN
         * transfers once filled.
         */
        final BlockingQueue<UsbRequest> done = new LinkedBlockingQueue<>();

        @Implementation
        protected boolean claimInterface(UsbInterface iface, boolean force) {
            return true;
        }

        @Implementation
        protected int getFileDescriptor() {
            return -1;
        }

        @Implementation
        protected String getSerial() {
            return UDID;
        }

        @Implementation
        protected void close() {
        }

        /**
         * Blocks until some transfer completes; an interrupt gives null.
         */
        @Implementation
        protected UsbRequest requestWait() {
            try {
                return done.take();
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /** A bulk transfer: OUT hands the host's frame to the phone, IN waits for the phone's next one. */
    @Implements(UsbRequest.class)
    public static class ShadowMuxRequest {
        @RealObject
        private UsbRequest real;
        private ShadowMuxConnection connection;
        private UsbEndpoint endpoint;

        /**
         * Stores the endpoint both in the request's own field mEndpoint and in the shadow, and
         * keeps the shadow of the connection whose queue completes this transfer.
         */
        @Implementation
        protected boolean initialize(UsbDeviceConnection c, UsbEndpoint e) {
            ReflectionHelpers.setField(real, "mEndpoint", e);
            connection = Shadow.extract(c);
            endpoint = e;
            return true;
        }

        /**
         * OUT copies the first length bytes of the buffer's backing array, so the data must start
         * at index 0, and completes at once. IN is parked until the phone has a frame for it.
         */
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) throws IOException {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                plugged.fromHost.add(java.util.Arrays.copyOf(buffer.array(), length));
                connection.done.add(real);
            } else {
                plugged.reads.add(new Object[] {real, buffer, connection});
            }
            return true;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected boolean cancel() {
            return true;
        }
    }

    /**
     * One request, one binary reply, then the connection closes: a dock with one app and a page
     * with a folder holding one app.
     */
    private void springboard(Socket socket) throws Exception {
        NSDictionary req = (NSDictionary) readPlist(socket.getInputStream());
        seen.add("springboard " + string(req, "command"));
        NSArray dock = new NSArray(app("com.apple.mobilesafari", "Safari"));
        NSDictionary folder = new NSDictionary();
        folder.put("listType", "folder");
        folder.put("displayName", "Work");
        folder.put("iconLists", new NSArray(new NSArray(app("com.example.notes", "Notes"))));
        NSArray page = new NSArray(folder);
        writePlist(socket.getOutputStream(), new NSArray(dock, page), true);
    }

    private static NSDictionary app(String id, String name) {
        NSDictionary app = new NSDictionary();
        app.put("bundleIdentifier", id);
        app.put("displayName", name);
        app.put("displayIdentifier", id);
        return app;
    }

    /** Document sharing: vends an app's container (its folder Apps/<id>), then AFC over it. */
    private void houseArrest(Socket socket) throws Exception {
        // Logs the vend request, answers Complete whatever the identifier, then serves AFC on the
        // same connection rooted at Apps/<Identifier>; a folder that does not exist gives empty
        // listings.
        NSDictionary vend = (NSDictionary) readPlist(socket.getInputStream());
        seen.add("house_arrest " + string(vend, "Command") + " " + string(vend, "Identifier"));
        NSDictionary complete = new NSDictionary();
        complete.put("Status", "Complete");
        writePlist(socket.getOutputStream(), complete, false);
        afc(socket, new File(new File(backupDir, "Apps"), string(vend, "Identifier")));
    }

    /** AFC over a folder; only the sync lock file can be opened besides. */
    private void afc(Socket socket, File root) throws Exception {
        // Every packet is a 40-byte header and then the payload; the first 8 header bytes are
        // skipped, the rest hold, little-endian, the whole length, the header length (unused), the
        // packet number and the operation. Replies echo the packet number.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        Map<Long, byte[]> handles = new HashMap<>();
        Map<Long, Integer> positions = new HashMap<>();
        // Handles count up from 1 for each AFC connection; each handle's file is read whole into
        // memory when opened.
        long nextHandle = 1;
        while (true) {
            byte[] header = new byte[40];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header, 8, 32).order(ByteOrder.LITTLE_ENDIAN);
            long entire = h.getLong();
            h.getLong();
            long number = h.getLong();
            long op = h.getLong();
            // The payload is whatever follows the header, for example 16 bytes when the whole
            // length is 56.
            byte[] payload = new byte[(int) (entire - 40)];
            in.readFully(payload);
            ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            seen.add("afc " + op);
            // Operation 3 returns NUL-separated names after "." and "..", operation 0x0a
            // NUL-separated key and value pairs. A path that is missing or of the wrong kind gets
            // empty data, not an error status.
            if (op == 3 || op == 0x0a) {
                File f = file(root, cString(payload, 0));
                StringBuilder sb = new StringBuilder();
                if (f != null && op == 3 && f.isDirectory()) {
                    sb.append(".\0..\0");
                    for (String name : f.list()) {
                        sb.append(name).append('\0');
                    }
                } else if (f != null && op == 0x0a && f.exists()) {
                    // st_mtime is in nanoseconds: lastModified milliseconds times 1000000.
                    sb.append("st_size\0").append(f.length()).append('\0')
                            .append("st_mtime\0").append(f.lastModified() * 1000000L).append('\0')
                            .append("st_ifmt\0").append(f.isDirectory() ? "S_IFDIR" : "S_IFREG").append('\0');
                }
                afcReply(out, number, 2, sb.toString().getBytes(StandardCharsets.UTF_8));
            } else if (op == 0x0d) {
                // The path follows an 8-byte mode field; the sync lock file opens as an empty
                // file, anything else that is not a regular file under root gets status 8 and no
                // handle.
                String name = cString(payload, 8);
                File f = file(root, name);
                if (name.equals("/com.apple.itunes.lock_sync")) {
                    handles.put(nextHandle, new byte[0]);
                } else if (f != null && f.isFile()) {
                    handles.put(nextHandle, Files.readAllBytes(f.toPath()));
                } else {
                    afcReply(out, number, 1, status(8));
                    continue;
                }
                afcReply(out, number, 14, status(nextHandle++));
            } else if (op == 0x0f) {
                // Reads continue from the handle's remembered position and stop at the end; a
                // 13-byte file read in pieces of 10 gives 10 bytes, then 3, then 0.
                long handle = p.getLong();
                byte[] data = handles.get(handle);
                int from = positions.getOrDefault(handle, 0);
                int len = (int) Math.min(p.getLong(), data.length - from);
                positions.put(handle, from + len);
                afcReply(out, number, 2, java.util.Arrays.copyOfRange(data, from, from + len));
            } else if (op == 0x14 || op == 0x1b) {
                // These two operations are acknowledged with status 0 and have no other effect.
                afcReply(out, number, 1, status(0));
            } else {
                // Any other operation gets status 7.
                afcReply(out, number, 1, status(7));
            }
        }
    }

    /**
     * Strips leading slashes and resolves under root; a path containing ".." anywhere gives null,
     * which the callers treat as not found, so "/../x" and "a..b" both give null.
     */
    private static File file(File root, String path) {
        String relative = path.replaceFirst("^/+", "");
        File f = new File(root, relative);
        return relative.contains("..") ? null : f;
    }

    /**
     * Reads from the offset up to the first NUL byte or the end of the array.
     */
    private static String cString(byte[] data, int from) {
        int end = from;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, from, end - from, StandardCharsets.UTF_8);
    }

    /**
     * An 8-byte little-endian value, used as the payload of status and handle replies.
     */
    private static byte[] status(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    private static void afcReply(OutputStream out, long number, long op, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(40 + data.length);
        // The two leading ints are written big-endian; the buffer switches to little-endian only
        // for the fields after them.
        b.putInt(0x43464136).putInt(0x4c504141);
        // The whole length is 40 plus the data, and the header length is always 40.
        b.order(ByteOrder.LITTLE_ENDIAN).putLong(40 + data.length).putLong(40).putLong(number).putLong(op);
        b.put(data);
        out.write(b.array());
        out.flush();
    }

    /** DeviceLink: version exchange, Hello, then a backup upload when the host asks for it. */
    private void mobileBackup2(Socket socket) throws Exception {
        // Opens with the version exchange, logs the second item of the host's answer, announces
        // readiness, then handles DeviceLink messages until the connection ends.
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        writePlist(out, new NSArray(new NSString("DLMessageVersionExchange"), new NSNumber(300), new NSNumber(0)), true);
        NSArray ok = (NSArray) readPlist(in);
        seen.add("mobilebackup2 " + ok.objectAtIndex(1));
        writePlist(out, new NSArray(new NSString("DLMessageDeviceReady")), true);
        while (true) {
            NSArray msg = (NSArray) readPlist(in);
            // The message's body is its second item when that is a dictionary; otherwise an empty
            // one, so MessageName reads as null.
            NSDictionary body = msg.count() > 1 && msg.objectAtIndex(1) instanceof NSDictionary
                    ? (NSDictionary) msg.objectAtIndex(1) : new NSDictionary();
            String name = string(body, "MessageName");
            seen.add("mobilebackup2 " + msg.objectAtIndex(0) + " " + name);
            if ("Hello".equals(name)) {
                NSDictionary response = new NSDictionary();
                response.put("MessageName", "Response");
                response.put("ErrorCode", 0);
                response.put("ProtocolVersion", 2.1);
                writePlist(out, new NSArray(new NSString("DLMessageProcessMessage"), response), true);
            } else if ("Backup".equals(name)) {
                // The upload goes out first, then the host's status message is read and logged,
                // and only then the result with backupErrorCode.
                uploadBackup(out);
                NSArray status = (NSArray) readPlist(in);
                seen.add("mobilebackup2 " + status.objectAtIndex(0) + " " + status.objectAtIndex(1));
                NSDictionary done = new NSDictionary();
                done.put("ErrorCode", backupErrorCode);
                writePlist(out, new NSArray(new NSString("DLMessageProcessMessage"), done), true);
            }
        }
    }

    /**
     * Sends only files at the top of the backup folder, so Media and Apps are skipped. The
     * announcement gives the total byte count first; each file is then sent as device path, local
     * path, one data block whose length counts a leading code byte, and a one-byte closing block.
     * An int 0 ends the list.
     */
    private void uploadBackup(OutputStream out) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        long total = 0;
        for (String name : backupDir.list()) {
            File f = new File(backupDir, name);
            if (f.isFile()) {
                files.put(name, f);
                total += f.length();
            }
        }
        writePlist(out, new NSArray(new NSString("DLMessageUploadFiles"), new NSDictionary(),
                new NSNumber(50.0), new NSNumber(total)), true);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (Map.Entry<String, File> e : files.entrySet()) {
            // Hashed data files map to /var/mobile/<path> and Status.plist to its fixed path; any
            // other file falls back to Backup/<name>, so Manifest.plist becomes
            // Backup/Manifest.plist.
            String devicePath = devicePaths.getOrDefault(e.getKey(), "Backup/" + e.getKey());
            byte[] dev = devicePath.getBytes(StandardCharsets.UTF_8);
            // The local path starts with the UDID folder, as in the backup folder itself.
            byte[] local = (UDID + "/" + e.getKey()).getBytes(StandardCharsets.UTF_8);
            byte[] data = Files.readAllBytes(e.getValue().toPath());
            d.writeInt(dev.length);
            d.write(dev);
            d.writeInt(local.length);
            d.write(local);
            d.writeInt(data.length + 1);
            d.writeByte(12);
            d.write(data);
            d.writeInt(1);
            d.writeByte(0);
        }
        d.writeInt(0);
        out.write(b.toByteArray());
        out.flush();
    }

    // ---- the small backup made for the stand-in ----

    private final Map<String, String> devicePaths = new HashMap<>();
    /**
     * Backup contents by "Domain-path"; insertion order fixes the order of the manifest records.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    /**
     * Writes the photo under Media, where AFC serves it, and the same bytes again as a camera roll
     * entry of the backup, next to the address book. The manifest then writes each entry's hashed
     * copy, followed by Manifest.plist and Status.plist.
     */
    private void makeBackup() throws Exception {
        backupDir.mkdirs();
        File photo = new File(new File(backupDir, "Media"), PHOTO_PATH);
        photo.getParentFile().mkdirs();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), jpeg);
        byte[] contacts = "stand-in address book".getBytes(StandardCharsets.UTF_8);

        entries.put("HomeDomain-Library/AddressBook/AddressBook.sqlitedb", contacts);
        entries.put("CameraRollDomain-Media/" + PHOTO_PATH, jpeg);
        writeManifest();

        NSDictionary lockdownInfo = new NSDictionary();
        lockdownInfo.put("ProductVersion", PRODUCT_VERSION);
        lockdownInfo.put("UniqueDeviceID", UDID);
        lockdownInfo.put("DeviceName", DEVICE_NAME);
        NSDictionary manifest = new NSDictionary();
        manifest.put("Version", "9.1");
        manifest.put("IsEncrypted", false);
        manifest.put("Lockdown", lockdownInfo);
        Files.write(new File(backupDir, "Manifest.plist").toPath(),
                manifest.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        NSDictionary status = new NSDictionary();
        status.put("Version", "2.4");
        status.put("BackupState", "new");
        status.put("SnapshotState", "finished");
        status.put("IsFullBackup", false);
        Files.write(new File(backupDir, "Status.plist").toPath(),
                status.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        // Status.plist is sent under this fixed device path; the manifest's hashed files get
        // theirs in writeManifest.
        devicePaths.put("Status.plist", "Backup/Status.plist");
    }

    /** Puts a file into the phone's backup under "Domain-path". */
    public void putBackupFile(String domainPath, byte[] data) throws Exception {
        // Adds or replaces the entry and rewrites the whole manifest and every hashed file. The
        // key is split at its first "-", so "AppDomain-com.example.notes-Documents/a" gives domain
        // AppDomain and path com.example.notes-Documents/a; a key without "-" makes the split
        // fail.
        entries.put(domainPath, data);
        writeManifest();
    }

    /**
     * For each entry, writes its data to a file named by the SHA-1 of "Domain-path" and records
     * the device path, then writes a record with link target, digest and key absent, a
     * regular-file mode 0644 and the data's length as size.
     */
    private void writeManifest() throws Exception {
        ByteArrayOutputStream mbdb = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mbdb);
        d.write(new byte[] {'m', 'b', 'd', 'b', 5, 0});
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            // The limit of 2 keeps any later "-" in the path.
            String[] dp = e.getKey().split("-", 2);
            String hash = sha1(e.getKey());
            Files.write(new File(backupDir, hash).toPath(), e.getValue());
            devicePaths.put(hash, "/var/mobile/" + dp[1]);
            mbdbString(d, dp[0]);
            mbdbString(d, dp[1]);
            d.writeShort(0xFFFF); // no link target
            d.writeShort(0xFFFF); // no digest
            d.writeShort(0xFFFF); // no key
            d.writeShort(0100644);
            d.writeLong(1);
            d.writeInt(501);
            d.writeInt(501);
            d.writeInt(1500000000);
            d.writeInt(1500000000);
            d.writeInt(1500000000);
            d.writeLong(e.getValue().length);
            d.writeByte(4);
            d.writeByte(0);
        }
        Files.write(new File(backupDir, "Manifest.mbdb").toPath(), mbdb.toByteArray());
    }

    /**
     * No null case here: every string this writer passes is present, and its UTF-8 length must fit
     * 16 bits.
     */
    private static void mbdbString(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeShort(b.length);
        d.write(b);
    }

    /**
     * 40 lowercase hex digits with leading zeros kept, the name the manifest gives each data file
     * and the hash MBDBParser.getNameHash is tested against.
     */
    static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, digest));
    }

    /** The device public key as the host reads it: PEM of the PKCS#1 RSAPublicKey sequence. */
    private byte[] publicKeyPem() throws IOException {
        // DER of the sequence of modulus and exponent, Base64 in lines of 64 characters between
        // the RSA PUBLIC KEY armor lines, as US-ASCII bytes.
        RSAPublicKey key = (RSAPublicKey) deviceKeys.getPublic();
        byte[] der = new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new org.bouncycastle.asn1.ASN1Integer(key.getModulus()),
                new org.bouncycastle.asn1.ASN1Integer(key.getPublicExponent())}).getEncoded();
        String pem = "-----BEGIN RSA PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END RSA PUBLIC KEY-----\n";
        return pem.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Null when the dictionary or the key is missing, so handlers can log and compare absent
     * fields without checks.
     */
    private static String string(NSDictionary d, String key) {
        NSObject o = d == null ? null : d.objectForKey(key);
        return o == null ? null : o.toString();
    }

    /**
     * Each field present adds a space and its value, giving for example " com.apple.mobile.iTunes
     * SyncDataClasses", the text the Wi-Fi test looks for in seen.
     */
    private static String describe(NSDictionary req) {
        String domain = string(req, "Domain");
        String key = string(req, "Key");
        String service = string(req, "Service");
        return (domain != null ? " " + domain : "") + (key != null ? " " + key : "")
                + (service != null ? " " + service : "");
    }
}
