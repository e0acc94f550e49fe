/*
 * Wraps every exchange between the app and the cloud storage service: reading the published
 * version and retention files, asking the backend API for keys and signed URLs through
 * ServerResponseFetcher, and moving content chunks, manifests and information files up and down.
 * Uploads first get a signed form from the backend, which createMultipartBuilder turns into the
 * fields of an S3-style POST, and then send the file to the URL that came with it. Downloads open
 * a signed HTTPS URL, read its headers and stream the body into app storage. Chunk downloads retry
 * after SSL errors by resuming from the bytes already written. The connection in use is recorded
 * in the shared currentConnection so runPendingTask can act on it from elsewhere.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import com.velnenor.xperiatransfermobile.util.ServerResponseFetcher;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.TransferResult;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadChunk;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.ContentCallback;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.HttpRequest;
import com.velnenor.xperiatransfermobile.util.PropertiesUtil;
import com.velnenor.xperiatransfermobile.util.SignatureUtil;
import com.velnenor.xperiatransfermobile.util.SignatureVerifier;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudTransfer {

    /**
     * Connection of the chunk download in progress: downloadWithResume sets it and downloadChunk
     * clears it to null once the download ends; runPendingTask only starts its task while it is
     * non-null.
     */
    static HttpsURLConnection currentConnection;

    /**
     * Monitor held by setCurrentConnection for every write to currentConnection.
     */
    static final Object lock = new Object();

    /**
     * Number of SSL failures a single chunk download survives; downloadFileChunk starts at this
     * value and downloadWithResume counts down from it.
     */
    private static final int NUMBER_OF_CONNECTION_RETRIES = 3;

    /**
     * Read buffer of 131072 bytes, shared in size by every stream copy below.
     */
    private static final int BUF_SIZE = 1024 * 128;

    /**
     * All-zero initialization vector.
     */
    private static final byte[] zeroIv = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Compares the installed version code with the first integer in the remote "version" file and
     * returns false only when the installed one is lower, for example 42 against 43. Any read or
     * parse failure is logged and counted as up to date.
     */
    public static boolean isVersionUpToDate(Context context) {
        TransferLogger.debug("Compare install version to version on Amazon");
        int currentVersion = DeviceManager.getAPKVersionCode(context);
        TransferLogger.debug("Current version is: " + currentVersion);
        Scanner scanner = null;
        boolean versionIsOk = true;
        try {
            URL url = new URL(versionFiles(context) + "/version");
            scanner = new Scanner(url.openStream());
            int versionOnAmazon = scanner.nextInt();
            TransferLogger.debug("Version on Amazon is: " + versionOnAmazon);
            versionIsOk = currentVersion >= versionOnAmazon;
            TransferLogger.debug("Is version ok? " + versionIsOk);
        } catch (IOException | NoSuchElementException e) {
            TransferLogger.error("Error reading version on Amazon", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return versionIsOk;
    }

    /**
     * Reads the first integer of the remote "days_before_delete" file and keeps
     * HttpsConnectionUtil.DAY_COUNT_TO_STORE_DATA when the file cannot be fetched or holds no
     * integer.
     */
    public static int getDaysBeforeDelete(Context context) {
        TransferLogger.debug("Check days before delete on Amazon");
        Scanner scanner = null;
        int daysBeforeDelete = HttpsConnectionUtil.DAY_COUNT_TO_STORE_DATA;
        try {
            URL url = new URL(versionFiles(context) + "/days_before_delete");
            scanner = new Scanner(url.openStream());
            daysBeforeDelete = scanner.nextInt();
            TransferLogger.debug("Days before delete on Amazon is: " + daysBeforeDelete);
        } catch (IOException | NoSuchElementException e) {
            TransferLogger.error("Error reading days before delete on Amazon", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return daysBeforeDelete;
    }

    /**
     * Picks "property_5" only on an unsupported device running a test build, the same test the
     * private useTestEndpoint applies, and "property_3" in every other case.
     */
    public static String getBaseUrl(Context context) {
        if (!TransferApplication.isDeviceSupported && SignatureVerifier.isTestBuild(context))
            return PropertiesUtil.getInstance().getProperty("property_5",
                    context);
        else
            return PropertiesUtil.getInstance().getProperty("property_3",
                    context);
    }

    /**
     * Picks the API key under the same condition as getBaseUrl: "property_2" on an unsupported
     * device with a test build, otherwise "property_1".
     */
    public static String getApiKey(Context context) {
        if (!TransferApplication.isDeviceSupported && SignatureVerifier.isTestBuild(context))
            return PropertiesUtil.getInstance().getProperty("property_2",
                    context);
        else
            return PropertiesUtil.getInstance().getProperty("property_1",
                    context);
    }

    /**
     * Posts the API key, the access token and the app version code as JSON to the base URL plus
     * "/requestKeys". The keys come back in response headers rather than in the body. The returned
     * map always holds exactly "encryptionKey" and "signingKey".
     */
    public static Map<String, String> fetchKeys(Context context, AccessToken token)
            throws IOException, JSONException {
        Map<String, String> keys = new HashMap<>();
        JSONObject requestKeysRequest = new JSONObject();
        requestKeysRequest.put("apiKey", getApiKey(context));
        requestKeysRequest.put("accessToken", token.getToken());
        requestKeysRequest.put("appVersion", DeviceManager.getAPKVersionCode(context));
        String apiBase = getBaseUrl(context);
        HttpRequest request = new HttpRequest(apiBase + "/requestKeys",
                requestKeysRequest.toString());
        if (request.getStatusCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("Unable to read headers in key retrieval response");
        Map<String, List<String>> headers = request.getHeaders();
        List<String> encryptionKey = headers.get("encryptionKey");
        List<String> signingKey = headers.get("signingKey");
        // Each header must carry exactly one value; a repeated header is rejected instead of
        // having one of its values chosen.
        if (encryptionKey.size() != 1 || signingKey.size() != 1)
            throw new IOException("Invalid encryption or signing key header length");
        keys.put("encryptionKey", encryptionKey.get(0));
        keys.put("signingKey", signingKey.get(0));
        return keys;
    }

    /**
     * Fetches the content list of a device from a signed GET URL into a fresh temp file in the
     * cache directory and returns that file.
     */
    public static File downloadContentList(Context context, String deviceId) throws AuthException,
            IOException {
        HttpsURLConnection conn = null;
        File downloadedFile;
        try {
            URL url = ServerResponseFetcher.getSignedGetContentListURL(context, getApiKey(context), deviceId);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            TransferLogger.verbose("Connecting to " + url);
            conn.connect();
            // downloadToTempFile reopens the connection's URL to read the body, so the response
            // code logged next comes from this connection and not from that second request.
            downloadedFile = downloadToTempFile(context, conn);
            TransferLogger.debug("Downloaded content list with response: " + conn.getResponseCode());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return downloadedFile;
    }

    /**
     * Sends a HEAD request to the signed URL for one content type and returns the first value of
     * each requested header that is present. Names that are absent are left out of the map.
     */
    public static Map<String, String> fetchHeaders(Context context, String typeName,
            String... headers) throws AuthException, IOException {
        HttpsURLConnection conn = null;
        try {
            URL url = ServerResponseFetcher.getSignedHeadFileURL(context, getApiKey(context), typeName);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            TransferLogger.verbose("Connecting to " + url);
            conn.connect();
            Map<String, List<String>> fields = conn.getHeaderFields();
            // An empty header map is an error here, while fetchMetadata accepts it and returns an
            // empty map.
            if (fields.isEmpty()) {
                throw new IOException("header fields empty");
            }
            return extractHeaders(fields, headers);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Passes the removal straight to ServerResponseFetcher together with this build's API key and
     * the token string.
     */
    public static boolean removeContent(Context context, List<FileContentItem> items, AccessToken token,
            boolean isLastPhaseComplete) throws IOException {
        return ServerResponseFetcher.removeContent(context, items, getApiKey(context), token.getToken(),
                isLastPhaseComplete);
    }

    /**
     * Uploads the first file of the set. It signs that file with ic, asks the backend for a signed
     * upload form that carries the signature, the Base64 key and the checksum, and posts the file
     * to the URL in that form. Only HTTP 200 or 204 gives SUCCESS. Any other status, or a form
     * field missing from the JSON, gives FAILED_GENERIC, while IOException and AuthException reach
     * the caller.
     */
    public static TransferResult uploadChunk(Context context, ContentItem item,
            FileSet fileSet, ContentCallback statusHandler, byte[] ic,
            AccessToken token, double itemProgressRatio) throws AuthException, IOException {
        String signature = SignatureUtil.getSignature(fileSet.getFirstPath(), ic);
        // When AppConfig.encryptionDisabled is set, the constant zeroIv array is sent in place of
        // the key stored in the item's stats.
        byte[] key = AppConfig.encryptionDisabled ? zeroIv : item.getStats().getKey();
        String encryptedIv = Base64.encodeToString(key, Base64.DEFAULT);
        try {
            String checksum = item.getChecksum();
            JSONObject untaintedSignedStartUploadResponse = ServerResponseFetcher.getJSONResponseForPostContent(
                    context,
                    item.getContentType().name(),
                    getApiKey(context),
                    fileSet.getLabel(),
                    signature,
                    encryptedIv,
                    token.getToken(),
                    checksum);
            // The signed form fields come first, then the metadata fields, and the file part goes
            // last.
            MultipartEntityBuilder multipartBuilder = createMultipartBuilder(untaintedSignedStartUploadResponse);
            multipartBuilder.addTextBody("x-amz-meta-checksum", String.valueOf(checksum));
            multipartBuilder.addTextBody("x-amz-meta-client-version", String.valueOf(DeviceManager.getAPKVersionCode(context)));
            multipartBuilder.addTextBody("x-amz-meta-iv", encryptedIv.trim());
            multipartBuilder.addTextBody("x-amz-meta-signature", signature.trim());
            File file = new File(fileSet.getFirstPath());
            multipartBuilder.addPart("file", new FileBody(file));
            // Wraps the form so that progress callbacks reach statusHandler while the body is
            // written, scaled by the file length and itemProgressRatio.
            ProgressHttpEntity entity = new ProgressHttpEntity(
                    file.length(), multipartBuilder.build(), statusHandler, item, itemProgressRatio);
            HttpRequest request = new HttpRequest(untaintedSignedStartUploadResponse.getString("url"),
                    entity);
            TransferLogger.debug("Uploaded chunk with response: " + request.getStatusCode());
            if (request.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT
                    || request.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return TransferResult.SUCCESS;
            }
        } catch (JSONException e) {
            TransferLogger.error("Error parsing JSON response", e);
        }
        return TransferResult.FAILED_GENERIC;
    }

    /**
     * Follows the same signed-form flow as uploadChunk for a manifest file. The IV sent is always
     * zeroIv, the body is posted without progress reporting, and the result is a plain boolean
     * that is true only for HTTP 200 or 204.
     */
    public static boolean uploadManifest(Context context, ContentItem item,
            File manifest, byte[] ic, String token) throws AuthException, IOException {
        String calculatedFileSignature = SignatureUtil.getSignature(manifest.getAbsolutePath(), ic);
        String encryptedIv = Base64.encodeToString(zeroIv, Base64.DEFAULT);
        try {
            String checksum = item.getChecksum();
            JSONObject untaintedSignedStartUploadResponse = ServerResponseFetcher.getJSONResponseForPostContent(
                    context,
                    item.getContentType().name(),
                    getApiKey(context),
                    manifest.getName(),
                    calculatedFileSignature,
                    encryptedIv,
                    token,
                    checksum);
            MultipartEntityBuilder multipartBuilder = createMultipartBuilder(untaintedSignedStartUploadResponse);
            multipartBuilder.addTextBody("x-amz-meta-checksum", String.valueOf(checksum));
            multipartBuilder.addTextBody("x-amz-meta-client-version", String.valueOf(DeviceManager.getAPKVersionCode(context)));
            multipartBuilder.addTextBody("x-amz-meta-iv", encryptedIv.trim());
            multipartBuilder.addTextBody("x-amz-meta-signature",
                    calculatedFileSignature.trim());
            multipartBuilder.addPart("file", new FileBody(manifest));
            HttpRequest request = new HttpRequest(untaintedSignedStartUploadResponse.getString("url"),
                    multipartBuilder.build());
            TransferLogger.debug("Uploaded manifest with response: " + request.getStatusCode());
            if (request.getStatusCode() == HttpURLConnection.HTTP_OK
                    || request.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                return true;
            }
        } catch (JSONException e) {
            TransferLogger.error("Error parsing JSON response", e);
        }
        return false;
    }

    /**
     * Downloads one chunk to filesDir/typeName/chunkId, retrying after SSL errors. It stores the
     * IV from the response headers on the item, then checks the chunk's signature with ic. It
     * returns a one-file FileSet, or null when the signature check fails.
     */
    public static FileSet downloadChunk(Context context, FileContentItem fileToDownload,
            String chunkId, AccessToken token, byte[] ic, ContentCallback statusHandler)
            throws AuthException, IOException {
        List<File> downloadedFiles = new ArrayList<>();
        URL chunkUrl = ServerResponseFetcher.getSignedGetContentURL(context, fileToDownload.getTypeName(), chunkId,
                getApiKey(context),
                token.getToken());
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) chunkUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            Map<String, List<String>> headers = conn.getHeaderFields();
            Map<String, String> extractedHeaders = extractHeaders(headers, "Content-Length",
                    "x-amz-meta-iv");
            String contentLength = extractedHeaders.get("Content-Length");
            String initializationVector = extractedHeaders.get("x-amz-meta-iv");
            // A response lacking either header is treated as a cancelled download and ends before
            // anything is written to disk.
            if (initializationVector == null || contentLength == null) {
                throw new IOException("Download was cancelled");
            }
            // The decoded IV is stored on the item's stats; verifyChunkSignature later puts the
            // same header value on the returned FileSet.
            fileToDownload.getStats().setKey(Base64.decode(initializationVector,
                    Base64.DEFAULT));
            File filesDir = context.getFilesDir();
            // The type name and chunk id come from outside, so the joined path is canonicalised
            // and must resolve under filesDir. A chunk id such as "../x" resolves outside it and
            // is refused.
            String path = filesDir + "/" + fileToDownload.getTypeName() + "/" + chunkId;
            if (!isInsideDirectory(filesDir, new File(path))) {
                throw new IOException("Invalid chunk path");
            }
            File downloadedFile = downloadFileChunk(conn, path,
                    fileToDownload, statusHandler, chunkUrl);
            downloadedFiles.add(downloadedFile);
            TransferLogger.debug("Downloaded file with response: " + conn.getResponseCode());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Runs only after the download returned normally; when an exception escapes,
        // currentConnection keeps its last value.
        CloudTransfer.setCurrentConnection(null);
        File[] downloadedFilesAsArray = downloadedFiles.toArray(new File[downloadedFiles.size()]);
        FileSet fileSet = new FileSet(downloadedFilesAsArray);
        // Verification reads header fields from conn after disconnect, relying on the fields it
        // read during connect.
        boolean isSignatureValid = verifyChunkSignature(ic, conn, fileSet.getFirstPath(), fileSet);
        if (!isSignatureValid) {
            TransferLogger.warn("Downloaded chunk signature could not be verified");
            return null;
        }
        return fileSet;
    }

    /**
     * Gets a signed upload form for the device's information file from the backend, posts the
     * file, and returns the first "x-amz-expiration" response header value. It returns null when
     * that header is missing or the form JSON lacks a field.
     */
    public static String uploadInfoFile(File infoFile, Context context, String deviceId)
            throws AuthException, IOException {
        try {
            JSONObject antiLeakResult = ServerResponseFetcher.getJSONResponseForPostXMLFile(context, getApiKey(context),
                    deviceId);
            MultipartEntityBuilder multipartBuilder = createMultipartBuilder(antiLeakResult);
            multipartBuilder.addPart("file", new FileBody(infoFile));
            HttpRequest request = new HttpRequest(antiLeakResult.getString("url"),
                    multipartBuilder.build());
            TransferLogger.debug("Uploaded information file with response: " + request.getStatusCode());
            Map<String, List<String>> headers = request.getHeaders();
            if (headers != null && headers.containsKey("x-amz-expiration")) {
                return headers.get("x-amz-expiration").get(0);
            }
        } catch (JSONException e) {
            TransferLogger.error("Error parsing JSON response", e);
        }
        return null;
    }

    /**
     * Leaves the check of whether the device has stored content to ServerResponseFetcher, using
     * this build's API key.
     */
    public static boolean contentExists(Context context, String deviceId) throws AuthException,
            IOException {
        return ServerResponseFetcher.hasContent(context, getApiKey(context), deviceId);
    }

    /**
     * Downloads the device's information file to a temp file. It returns it in a FileDescriptor2
     * together with the "x-amz-expiration" and "Date" header values, either of which may be null.
     */
    public static FileDescriptor2 downloadFileWithInfo(Context context, String deviceId)
            throws AuthException, IOException {
        URL downloadUrl = ServerResponseFetcher.getSignedGetInformationFileURL(context, getApiKey(context),
                deviceId);
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) downloadUrl.openConnection();
            conn.setRequestMethod("GET");
            TransferLogger.verbose("Connecting to " + downloadUrl);
            conn.connect();
            Map<String, List<String>> headers = conn.getHeaderFields();
            Map<String, String> extractedHeaders = extractHeaders(headers, "Content-Length",
                    "x-amz-expiration", "Date");
            String contentLength = extractedHeaders.get("Content-Length");
            // Without a Content-Length header nothing is downloaded and the caller receives null
            // rather than an exception.
            if (contentLength == null) {
                return null;
            }
            File downloadedFile = downloadToTempFile(context, conn);
            TransferLogger.debug("Downloaded file with response: " + conn.getResponseCode());
            return new FileDescriptor2(downloadedFile,
                    extractedHeaders.get("x-amz-expiration"),
                    extractedHeaders.get("Date"));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends a HEAD request to the signed email-file URL and returns the first value of each
     * requested metadata header that is present, which may be an empty map.
     */
    public static Map<String, String> fetchMetadata(Context context, String deviceId,
            String... metadataTypes) throws AuthException, IOException {
        URL downloadUrl = ServerResponseFetcher.getSignedHeadEmailFileURL(context, getApiKey(context),
                deviceId);
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) downloadUrl.openConnection();
            conn.setRequestMethod("HEAD");
            TransferLogger.verbose("Connecting to " + downloadUrl);
            conn.connect();
            Map<String, List<String>> headers = conn.getHeaderFields();
            return extractHeaders(headers, metadataTypes);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fetches a content type's manifest, named from the content type's string form plus
     * "_manifest", into the files directory. It returns null when the response has no
     * Content-Length header.
     */
    public static File downloadManifest(Context context, String token, ContentItem item)
            throws AuthException, IOException {
        String typeName = item.getContentType().name();
        String manifestName = item.getContentType() + "_manifest";
        URL url = ServerResponseFetcher.getSignedGetContentURL(context, typeName, manifestName, getApiKey(context), token);
        HttpsURLConnection connection = null;
        String path;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            Map<String, List<String>> headers = connection.getHeaderFields();
            Map<String, String> extractedHeaders = extractHeaders(headers, "Content-Length");
            String contentLength = extractedHeaders.get("Content-Length");
            if (contentLength == null) {
                return null;
            }
            // The manifest is written straight into filesDir without the containment check that
            // downloadChunk applies.
            path = context.getFilesDir() + "/" + manifestName;
            downloadToFile(connection, path);
            TransferLogger.debug("Downloaded manifest with response: " + connection.getResponseCode());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The manifest is fetched once more from the connection's URL and that copy is returned
        return downloadToFile(connection, path);
    }

    /**
     * Starts an AbortTransferTask on AsyncTask's shared thread pool, but only while a chunk
     * connection is recorded.
     */
    public static void runPendingTask() {
        if (CloudTransfer.currentConnection != null) {
            new AbortTransferTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends a HEAD request to the version-files folder and returns its "Date" header, or null when
     * the server sends none.
     */
    public static String getServerDate(Context context) throws IOException {
        URL url = new URL(versionFiles(context));
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            TransferLogger.verbose("Connecting to " + url);
            connection.connect();
            Map<String, List<String>> headers = connection.getHeaderFields();
            Map<String, String> extractedHeaders = extractHeaders(headers, "Date");
            return extractedHeaders.get("Date");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The folder of the version files; the setting xt.version_url points it elsewhere. */
    private static String versionFiles(Context context) {
        // With no override set, the test folder is used exactly when useTestEndpoint holds.
        return System.getProperty("xt.version_url", useTestEndpoint(context)
                ? "https://updates.example/app-version-test" : "https://updates.example/app-version");
    }

    /**
     * True only for an unsupported device running a test build.
     */
    private static boolean useTestEndpoint(Context context) {
        return !TransferApplication.isDeviceSupported
                && SignatureVerifier.isTestBuild(context);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops a sibling such as "/data/files2" from passing as inside
        // "/data/files". The base directory itself also fails, because its path has no trailing
        // separator.
        return filePath.startsWith(basePath + File.separator);
    }

    /**
     * Builds the shared part of a signed POST form: the key, policy, credential, date and
     * signature come from the backend's JSON, while the algorithm, ACL and server-side encryption
     * are fixed. getString throws JSONException for any missing field, and every caller catches
     * it.
     */
    private static MultipartEntityBuilder createMultipartBuilder(
            JSONObject untaintedSignedStartUploadResponse) throws JSONException {
        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
        multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Fixed multipart boundary, so every form this class builds uses the same separator
        // string.
        multipartBuilder.setBoundary("-----------OSTRICH");
        multipartBuilder.addTextBody("key", untaintedSignedStartUploadResponse.getString("key"));
        multipartBuilder.addTextBody("acl", "private");
        multipartBuilder.addTextBody("Policy", untaintedSignedStartUploadResponse.getString("policy"));
        multipartBuilder.addTextBody("x-amz-algorithm", "AWS4-HMAC-SHA256");
        multipartBuilder.addTextBody("x-amz-credential", untaintedSignedStartUploadResponse.getString("credential"));
        multipartBuilder.addTextBody("x-amz-date", untaintedSignedStartUploadResponse.getString("date"));
        multipartBuilder.addTextBody("x-amz-server-side-encryption", "AES256");
        multipartBuilder.addTextBody("x-amz-signature", untaintedSignedStartUploadResponse.getString("signature"));
        return multipartBuilder;
    }

    /**
     * Starts the resumable download with the full retry budget and zero bytes read, which makes
     * the first attempt use conn and overwrite the file.
     */
    private static File downloadFileChunk(HttpsURLConnection conn, String path,
            ContentItem fileToDownload, ContentCallback statusHandler, URL chunkUrl)
            throws IOException {
        return downloadWithResume(conn, path, fileToDownload, statusHandler, chunkUrl, NUMBER_OF_CONNECTION_RETRIES, 0);
    }

    /**
     * Copies the response body into path while reporting scaled progress. On SSLException it calls
     * itself again with one retry fewer and the byte count so far. The last attempt that runs out
     * of retries rethrows the exception.
     */
    private static File downloadWithResume(HttpsURLConnection conn, String path,
            ContentItem fileToDownload, ContentCallback statusHandler, URL chunkUrl,
            int numberOfRetriesLeft, int totalBytesRead) throws IOException {
        DataInputStream input = null;
        BufferedOutputStream output = null;
        File file = null;
        // Only the first call has the full budget. Retries therefore append to the file and open
        // their own connection, which they disconnect in finally; the caller's conn is never
        // disconnected here.
        boolean append = numberOfRetriesLeft < NUMBER_OF_CONNECTION_RETRIES;
        HttpsURLConnection currentConnection = conn;
        // A retry opens a fresh connection and appends to the partly written file
        if (append) {
            currentConnection = (HttpsURLConnection) chunkUrl.openConnection();
            currentConnection.setRequestMethod("GET");
            currentConnection.connect();
        }
        try {
            CloudTransfer.setCurrentConnection(currentConnection);
            TransferLogger.verbose("Downloading: " + path);
            file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            output = new BufferedOutputStream(new FileOutputStream(file, append));

            input = new DataInputStream(currentConnection.getInputStream());
            byte[] data = new byte[BUF_SIZE];

            // The fresh connection serves the body from the start again, so the bytes already
            // written are skipped. With 262144 bytes read before the failure, those bytes are
            // discarded and appending continues from there.
            if (totalBytesRead > 0) {
                TransferLogger.debug("Resuming chunk downloading. Already downloaded bytes for this chunk " +
                        totalBytesRead);
                input.skipBytes(totalBytesRead);
            }

            int count = input.read(data);
            double chunkProgress = 1d;
            // Uses the progress of the cloud task whose chunk label equals the file name, and
            // keeps 1 when no task matches.
            for (UploadChunk uploadChunk : fileToDownload.getCloudTasks()) {
                if (uploadChunk.getChunkData().getLabel().equals(file.getName())) {
                    chunkProgress = uploadChunk.getProgress();
                }
            }

            while (count != -1) {
                // Each read is scaled by the chunk's progress before being added to the item. For
                // example, a 131072-byte read with progress 0.5 adds 262144 transferred bytes.
                long updatedSize = (long) (count / chunkProgress);
                fileToDownload.addTransferredBytes(updatedSize);
                statusHandler.onItemProcessed(fileToDownload);
                output.write(data, 0, count);
                totalBytesRead += count;
                count = input.read(data);
            }

        } catch (SSLException ex) {
            // The budget counts down 3, 2, 1, 0, so three resumed attempts run after the first
            // failure before the exception is rethrown.
            numberOfRetriesLeft--;
            if (numberOfRetriesLeft >= 0) {
                TransferLogger.debug("SSLException caught, will try to recover and resume download, " +
                        "numberOfRetriesLeft: " + numberOfRetriesLeft +
                        " totalBytesRead: " + totalBytesRead);

                if (output != null) {
                    output.flush();
                    output.close();
                    output = null;
                }
                // The output is flushed and closed first so the retry can open the same file in
                // append mode after everything written so far. The retry's return value is not
                // used, since it returns the same path that this call returns.
                downloadWithResume(currentConnection, path, fileToDownload, statusHandler,
                        chunkUrl, numberOfRetriesLeft, totalBytesRead);
            } else {
                throw ex;
            }
        } finally {
            // Only connections opened by a retry are disconnected here; the first connection
            // belongs to downloadChunk.
            if (append) {
                currentConnection.disconnect();
            }
            // If closing the input throws, the output is still flushed and closed before that
            // error propagates.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    throw e;
                }
            }
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        return file;
    }

    /**
     * Copies a response body into a new file named with the prefix "temp" in the cache directory
     * and returns it.
     */
    private static File downloadToTempFile(Context context, HttpsURLConnection conn)
            throws IOException {
        DataInputStream input = null;
        BufferedOutputStream output = null;
        try {
            File file = File.createTempFile("temp", null, context.getCacheDir());
            output = new BufferedOutputStream(new FileOutputStream(file));
            // Reads from a new stream on the connection's URL, not from conn's own input stream,
            // so the body is fetched by a second request.
            input = new DataInputStream(new URL(conn.getURL().toString()).openStream());
            byte[] data = new byte[BUF_SIZE];
            int count = input.read(data);
            while (count != -1) {
                output.write(data, 0, count);
                count = input.read(data);
            }
            return file;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    throw e;
                }
            }
            if (output != null) {
                output.flush();
                output.close();
            }
        }
    }

    /**
     * Copies the body behind the connection's URL into path, creating missing parent directories,
     * and overwrites any existing file.
     */
    private static File downloadToFile(HttpsURLConnection conn, String path) throws IOException {
        DataInputStream input = null;
        BufferedOutputStream output = null;
        try {
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            output = new BufferedOutputStream(new FileOutputStream(file));
            // As in downloadToTempFile, the data comes from reopening the connection's URL, which
            // works even after conn has been disconnected.
            input = new DataInputStream(new URL(conn.getURL().toString()).openStream());
            byte[] data = new byte[BUF_SIZE];
            int count = input.read(data);
            while (count != -1) {
                output.write(data, 0, count);
                count = input.read(data);
            }
            return file;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    throw e;
                }
            }
            if (output != null) {
                output.flush();
                output.close();
            }
        }
    }

    /**
     * Returns only the first value of each requested header; names with no entry are left out, so
     * a missing key in the result means the header was absent.
     */
    private static Map<String, String> extractHeaders(Map<String, List<String>> headers,
            String... headersToExtract) {
        Map<String, String> extractedHeaders = new HashMap<>();
        for (String headerToExtract : headersToExtract) {
            List<String> values = headers.get(headerToExtract);
            if (values != null) {
                extractedHeaders.put(headerToExtract, values.get(0));
            }
        }
        return extractedHeaders;
    }

    /**
     * Writes go through the lock so each caller sees the most recently set connection.
     */
    public static void setCurrentConnection(HttpsURLConnection connection) {
        synchronized (lock) {
            currentConnection = connection;
        }
    }

    /**
     * Checks the file at path against the "x-amz-meta-signature" header using ic. It then decodes
     * the "x-amz-meta-iv" header and stores it as the FileSet's key, and returns the signature
     * result.
     */
    private static boolean verifyChunkSignature(byte[] ic, HttpsURLConnection conn,
            String path,
            FileSet fileSet) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        Map<String, String> extractedHeaders = extractHeaders(headers, "x-amz-meta-signature",
                "x-amz-meta-iv");
        boolean isSignatureValid = SignatureUtil.verifySignature(path, ic,
                extractedHeaders.get("x-amz-meta-signature"));
        byte[] initializationVector = Base64.decode(
                extractedHeaders.get("x-amz-meta-iv").getBytes(), Base64.DEFAULT);
        fileSet.setKey(initializationVector);
        if (initializationVector == null) {
            TransferLogger.debug("Initialization vector not found");
        }
        return isSignatureValid;
    }
}
