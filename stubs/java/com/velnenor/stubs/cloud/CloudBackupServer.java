/*
 * Stand-in for the app's cloud backup server and its file store (token service, key service,
 * signed upload/download of backup chunks, content list, delete, version files). It runs on this
 * machine over HTTPS with a certificate made at start, keeps what it is sent in a folder and
 * answers the requests the app's cloud client makes. Point the app at it with the settings
 * xt.property_3 / xt.property_5 = getBaseUrl() (see util/PropertiesUtil) and xt.version_url =
 * getBaseUrl() + "/app-version" (see communication/cloud/CloudTransfer).
 */
package com.velnenor.stubs.cloud;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts with start(), which must run before getBaseUrl, stop or getClientSslContext: it seeds the
 * version files once, builds a self-signed TLS context and listens on a free loopback port, with
 * one accept thread that gives each connection its own thread. Each connection carries a single
 * request, which handle() routes by path. A sign-in code becomes the account folder under store,
 * named by a random token kept in memory. Uploads and downloads are authorised by an HMAC of the
 * object key under a secret drawn per instance, so signed links only work against the instance
 * that issued them. Fields named x-amz-meta-* sent with an upload are kept in a .meta properties
 * file beside the object and sent back as response headers when it is read.
 */
public class CloudBackupServer {

    public static final String API_KEY = "local-api-key";

    private final File store;
    private final byte[] urlSecret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> accountByToken = new ConcurrentHashMap<>();
    private final Map<String, String[]> keysByAccount = new ConcurrentHashMap<>();
    private SSLContext sslContext;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /** Lowest app version code served; older clients get 403 from /generateToken. */
    private int minimumVersion;

    public CloudBackupServer(File store) {
        this.store = store;
        random.nextBytes(urlSecret);
    }

    public void setMinimumVersion(int minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public synchronized void start() throws Exception {
        File versions = new File(store, "app-version");
        if (versions.mkdirs()) {
            Files.write(new File(versions, "version").toPath(), "1".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(versions, "days_before_delete").toPath(), "30".getBytes(StandardCharsets.UTF_8));
        }
        sslContext = makeSslContext();
        serverSocket = sslContext.getServerSocketFactory().createServerSocket(0, 50,
                InetAddress.getLoopbackAddress());
        acceptThread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "cloud-server-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "cloud-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public String getBaseUrl() {
        return "https://localhost:" + serverSocket.getLocalPort();
    }

    /** The context whose trust store holds the server's certificate, for clients on this JVM. */
    public SSLContext getClientSslContext() {
        return sslContext;
    }

    /** The stored object under key (account/type/name), or null. */
    public File getStoredFile(String key) {
        File f = new File(store, key);
        return f.isFile() ? f : null;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Request {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
    }

    private static final class Response {
        int status = 200;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Response text(int status, String text) {
            this.status = status;
            this.body = text.getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Request req = readRequest(in);
            if (req == null) {
                return;
            }
            Response res;
            try {
                res = handle(req);
            } catch (Exception e) {
                res = new Response().text(500, String.valueOf(e));
            }
            writeResponse(s.getOutputStream(), req, res);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    private static Request readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty()) {
            return null;
        }
        String[] parts = first.split(" ");
        Request req = new Request();
        req.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    req.query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
        }
        // Only a body announced by Content-Length is read; a chunked request body, which an
        // HTTP/1.1 server would decode, is not read here, and such a request is handled with an
        // empty body.
        String length = req.headers.get("content-length");
        if (length != null) {
            int n = Integer.parseInt(length);
            byte[] body = new byte[n];
            int read = 0;
            while (read < n) {
                int r = in.read(body, read, n - read);
                if (r == -1) {
                    throw new IOException("body cut short");
                }
                read += r;
            }
            req.body = body;
        }
        return req;
    }

    private static void writeResponse(OutputStream out, Request req, Response res)
            throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(res.status).append(' ')
                .append(res.status < 300 ? "OK" : "Error").append("\r\n");
        head.append("Date: ").append(httpDate(new Date())).append("\r\n");
        // Unlike a usual HTTP/1.1 server, there is no keep-alive: every connection is closed after
        // its one response.
        head.append("Connection: close\r\n");
        if (!res.headers.containsKey("Content-Length")) {
            head.append("Content-Length: ").append(res.body.length).append("\r\n");
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(req.method)) {
            out.write(res.body);
        }
        out.flush();
    }

    private static String httpDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    // ---------------------------------------------------------------- API

    private Response handle(Request req) throws Exception {
        String p = req.path;
        if (p.startsWith("/app-version")) {
            return versionFile(req);
        }
        if (p.startsWith("/files/")) {
            return signedGet(req);
        }
        switch (p) {
            case "/generateToken":
                return generateToken(new JSONObject(body(req)));
            case "/requestKeys":
                return requestKeys(new JSONObject(body(req)));
            case "/requestSignedURI":
                return requestSignedUri(new JSONObject(body(req)));
            case "/requestPostObject":
                return requestPostObject(new JSONObject(body(req)));
            case "/upload":
                return upload(req);
            case "/deleteFiles":
                return deleteFiles(new JSONObject(body(req)));
            case "/scheduleEmails":
                return account(new JSONObject(body(req))) == null
                        ? new Response().text(403, "invalid token") : new Response().text(202, "");
            default:
                return new Response().text(404, "no such endpoint " + p);
        }
    }

    private static String body(Request req) {
        return new String(req.body, StandardCharsets.UTF_8);
    }

    /**
     * The files in the store's folder app-version (version: the newest app version code, 1 at
     * first; days_before_delete: 30 at first), for the app's folder and its test folder alike; the
     * folder itself answers with the date only.
     */
    private Response versionFile(Request req) throws IOException {
        File dir = new File(store, "app-version");
        File file = new File(dir, req.path.substring(req.path.lastIndexOf('/') + 1));
        if (req.path.indexOf('/', 1) < 0) {
            return new Response().text(200, "");
        }
        return file.isFile() ? new Response().text(200, new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)) : new Response().text(404, "not found");
    }

    private Response generateToken(JSONObject json) {
        if (!API_KEY.equals(json.optString("apiKey"))) {
            return new Response().text(401, "unknown api key");
        }
        // A version code is compared with the minimum; a version name counts as the oldest.
        if (json.optInt("appVersion", 0) < minimumVersion) {
            return new Response().text(403, "client version not supported");
        }
        String code = json.optString("code", "");
        if (code.isEmpty()) {
            return new Response().text(401, "no sign-in code");
        }
        String token = hex(16);
        accountByToken.put(token, code.replaceAll("[^A-Za-z0-9@._-]", "_"));
        Response res = new Response().text(200, token);
        res.headers.put("expirationTimeHeader",
                String.valueOf(System.currentTimeMillis() + 3600_000L));
        res.headers.put("deviceCloudMaxSize", String.valueOf(5L * 1024 * 1024 * 1024));
        return res;
    }

    private String account(JSONObject json) {
        // The app reads the token body line by line and ends each line with '\r'.
        return accountByToken.get(json.optString("accessToken", "").trim());
    }

    private Response requestKeys(JSONObject json) {
        String account = account(json);
        if (account == null || !API_KEY.equals(json.optString("apiKey"))) {
            return new Response().text(403, "invalid token");
        }
        String[] keys = keysByAccount.computeIfAbsent(account, a -> new String[]{hex(16), hex(16)});
        Response res = new Response().text(200, "");
        res.headers.put("encryptionKey", keys[0]);
        res.headers.put("signingKey", keys[1]);
        return res;
    }

    /** requestType: 2 content chunk, 6 head file, 7 info file, 8 content list, 9 head of info. */
    private Response requestSignedUri(JSONObject json) throws Exception {
        String account = account(json);
        if (account == null) {
            return new Response().text(403, "invalid token");
        }
        String key;
        switch (json.optInt("requestType")) {
            case 2:
                key = account + "/" + safe(json.optString("contentType")) + "/"
                        + safe(json.optString("chunkIndex"));
                break;
            case 6:
                key = account + "/" + safe(json.optString("apiKey"));
                break;
            case 7:
            case 9:
                key = account + "/info/" + safe(json.optString("apiKey"));
                break;
            case 8:
                key = account + "/list";
                break;
            default:
                return new Response().text(400, "unknown request type");
        }
        return new Response().text(200, signedUrl(key));
    }

    /** requestType: 1 content chunk, 5 info file. Answers a URL-encoded POST policy. */
    private Response requestPostObject(JSONObject json) throws Exception {
        String account = account(json);
        if (account == null) {
            return new Response().text(403, "invalid token");
        }
        String key;
        if (json.optInt("requestType") == 1) {
            key = account + "/" + safe(json.optString("contentType")) + "/"
                    + safe(json.optString("chunkIndex"));
        } else if (json.optInt("requestType") == 5) {
            key = account + "/info/" + safe(json.optString("apiKey"));
        } else {
            return new Response().text(400, "unknown request type");
        }
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).format(new Date());
        JSONObject post = new JSONObject();
        post.put("url", getBaseUrl() + "/upload");
        post.put("key", key);
        // Unlike S3, whose POST policy is a document with an expiration and conditions that the
        // upload must meet, this policy holds only the key, and upload() never reads it; the
        // signature is an HMAC of the key alone, not an AWS Signature Version 4 value.
        post.put("policy", java.util.Base64.getEncoder().encodeToString(
                ("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8)));
        post.put("credential", "local/" + date.substring(0, 8) + "/local/s3/aws4_request");
        post.put("date", date);
        post.put("signature", hmac(key));
        return new Response().text(200, URLEncoder.encode(post.toString(), "UTF-8"));
    }

    private Response upload(Request req) throws Exception {
        String type = req.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return new Response().text(400, "not multipart");
        }
        Map<String, byte[]> fields = parseMultipart(req.body, type.substring(b + 9));
        String key = text(fields.get("key"));
        if (key == null || !hmac(key).equals(text(fields.get("x-amz-signature")))
                || !fields.containsKey("file")) {
            return new Response().text(403, "policy signature does not match");
        }
        File target = new File(store, key);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), fields.get("file"));
        Properties meta = new Properties();
        for (Map.Entry<String, byte[]> f : fields.entrySet()) {
            if (f.getKey().startsWith("x-amz-meta-")) {
                meta.put(f.getKey(), text(f.getValue()));
            }
        }
        try (OutputStream out = Files.newOutputStream(new File(store, key + ".meta").toPath())) {
            meta.store(out, null);
        }
        Response res = new Response().text(204, "");
        res.headers.put("x-amz-expiration", "expiry-date=\""
                + httpDate(new Date(System.currentTimeMillis() + 30L * 86400_000L))
                + "\", rule-id=\"backup-expiry\"");
        return res;
    }

    private Response signedGet(Request req) throws Exception {
        String key = URLDecoder.decode(req.path.substring("/files/".length()), "UTF-8");
        // Unlike an S3 presigned URL, which carries an expiry, the signature depends only on the
        // key, so a link stays valid for the life of this instance.
        if (!hmac(key).equals(req.query.get("signature"))) {
            return new Response().text(403, "bad signature");
        }
        Response res = new Response();
        if (key.endsWith("/list")) {
            // An S3-style object listing: one Contents element (Key before Size) per stored object.
            StringBuilder list = new StringBuilder(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
            // Unlike S3, which returns at most 1000 keys per listing and adds elements such as
            // Name and IsTruncated, this answers every stored object under the account in one
            // unpaged response.
            listInto(store, new File(store, key.substring(0, key.length() - "/list".length())), list);
            res.headers.put("Content-Type", "application/xml");
            return res.text(200, list.append("</ListBucketResult>").toString());
        }
        File file = new File(store, key);
        if (!file.isFile()) {
            return res.text(404, "not found");
        }
        res.body = Files.readAllBytes(file.toPath());
        File metaFile = new File(store, key + ".meta");
        if (metaFile.isFile()) {
            Properties meta = new Properties();
            try (InputStream in = Files.newInputStream(metaFile.toPath())) {
                meta.load(in);
            }
            for (String name : meta.stringPropertyNames()) {
                res.headers.put(name, meta.getProperty(name));
            }
        }
        res.headers.put("x-amz-expiration", "expiry-date=\"" + httpDate(
                new Date(file.lastModified() + 30L * 86400_000L)) + "\", rule-id=\"backup-expiry\"");
        return res;
    }

    private static void listInto(File root, File dir, StringBuilder list) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                listInto(root, f, list);
            } else if (!f.getName().endsWith(".meta")) {
                list.append("<Contents><Key>").append(root.toURI().relativize(f.toURI()).getPath())
                        .append("</Key><Size>").append(f.length()).append("</Size></Contents>");
            }
        }
    }

    private Response deleteFiles(JSONObject json) throws Exception {
        String account = account(json);
        if (account == null) {
            return new Response().text(403, "invalid token");
        }
        // {"filesToDelete":{"informationFile":true,"CONTACTS":{"chunkFileNames":["c1",...]}}}
        JSONObject files = json.optJSONObject("filesToDelete");
        if (files == null) {
            deleteTree(new File(store, account));
            return new Response().text(200, "");
        }
        for (java.util.Iterator<String> it = files.keys(); it.hasNext(); ) {
            String content = it.next();
            if ("informationFile".equals(content)) {
                if (files.optBoolean(content)) {
                    deleteTree(new File(store, account + "/info"));
                }
                continue;
            }
            JSONArray names = files.getJSONObject(content).optJSONArray("chunkFileNames");
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = account + "/" + safe(content) + "/" + safe(names.getString(i));
                new File(store, key).delete();
                new File(store, key + ".meta").delete();
            }
        }
        return new Response().text(200, "");
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    // ---------------------------------------------------------------- helpers

    private static final class Properties extends java.util.Properties {
    }

    private static String safe(String part) {
        return part.replaceAll("[^A-Za-z0-9@._-]", "_");
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private String signedUrl(String key) throws Exception {
        return getBaseUrl() + "/files/" + key + "?signature=" + hmac(key);
    }

    private String hmac(String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(urlSecret, "HmacSHA256"));
        return hexOf(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hexOf(b);
    }

    private static String hexOf(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** name -> content of each part of a multipart/form-data body. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int contentStart = headerEnd + 4;
                int contentEnd = next - 2; // CRLF before the delimiter
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name, content);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static SSLContext makeSslContext() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 86400_000L), new Date(now + 86400_000L),
                name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                new GeneralName[]{new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        char[] password = "local".toCharArray();
        keyStore.setKeyEntry("server", pair.getPrivate(), password,
                new java.security.cert.Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        return context;
    }
}
