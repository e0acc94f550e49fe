/*
 * Provides HTTPS access to S3 object storage and to a key server for cloud backup and restore.
 * Small public objects are read directly from one of two buckets, and shouldUseTestServer picks
 * which one: the config, the minimum app version, the retention days and the server date. Key
 * requests and uploads go through CloudPostOperation; each upload is a browser-style multipart
 * form whose policy, credential and signature fields come from a JSON response fetched through
 * ServerResponseFetcher. Downloads open a signed GET or HEAD URL, pick response headers with
 * getValuesFromMetaData, and then stream the body to a file. While a chunk downloads, its
 * connection is kept in sCurrentActiveTransferConnection under mActiveConnectionLock, so
 * abortCurrentTransfer can disconnect it from another thread.
 */
package com.velnenor.xperiatransfermobile.communication.cloudaccess;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.BackupLocationOperationResult;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.content.sender.cloud.ChunkMakerResult;
import com.velnenor.xperiatransfermobile.util.ApkSignatureUtil;
import com.velnenor.xperiatransfermobile.util.CloudPostOperation;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.FileProgressListener;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.PropertiesUtil;
import com.velnenor.xperiatransfermobile.util.ServerResponseFetcher;
import com.velnenor.xperiatransfermobile.util.SignatureUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

/**
 * A utility class for getting access to Amazon S3 service, an api for uploaded/downloaded s3 files
 */
public class HttpsConnectionUtil {
    /**
     * Uploads send the x-amz-meta-* names as form fields, and downloads read them back as response
     * headers; that is how a chunk's IV and signature travel with the stored object.
     */
    public static final String X_AMZ_META_CHECKSUM = "x-amz-meta-checksum";
    public static final String X_AMZ_SERVER_SIDE_ENCRYPTION = "x-amz-server-side-encryption";
    public static final String X_AMZ_ENCRYPTION_TYPE = "AES256";
    /**
     * Fixed multipart boundary, set on every upload form built by setupCommonMultiparts.
     */
    public static final String BOUNDARY = "-----------OSTRICH";
    public static final String FILE_SIZE = "Size";
    public static final String X_AMZ_META_IV = "x-amz-meta-iv";
    public static final String X_AMZ_META_SIGNATURE = "x-amz-meta-signature";
    /**
     * Response header holding the object's expiry; uploadInformationFile returns it and
     * sendGetInformationFileRequestSignedUrl passes it into ExpirationInfo.
     */
    public static final String X_AMZ_EXPIRATION = "x-amz-expiration";
    public static final String X_AMZ_META_CLIENT_VERSION = "x-amz-meta-client-version";

    /**
     * Response header read both for the information file's ExpirationInfo and for the server time
     * in getDateFromServer.
     */
    private static final String HEADER_DATE = "Date";
    /**
     * A response without this header is treated as having nothing to download: the manifest and
     * information file downloads return null, and chunk downloads throw.
     */
    private static final String CONTENT_LENGTH = "Content-Length";

    private static final String HEAD = "HEAD";
    private static final String GET = "GET";

    /**
     * Fallback retention in days, returned by getDaysBeforeDelete when the server value cannot be
     * read or parsed.
     */
    public static final int DAY_COUNT_TO_STORE_DATA = 30;

    /**
     * Appended to getServerURI to form the key request endpoint used by requestCloudKeys.
     */
    private static final String CLOUD_KEY_REQUEST_URI = "/requestKeys";

    /**
     * JSON_API, JSON_ACCESS_TOKEN and JSON_APP_VERSION build the key request body. JSON_URL
     * through JSON_SIGNATURE are read from the upload JSON responses.
     */
    private static final String JSON_API = "apiKey";
    private static final String JSON_ACCESS_TOKEN = "accessToken";
    private static final String JSON_APP_VERSION = "appVersion";
    private static final String JSON_URL = "url";
    private static final String JSON_KEY = "key";
    private static final String JSON_POLICY = "policy";
    private static final String JSON_CREDENTIAL = "credential";
    private static final String JSON_DATE = "date";
    private static final String JSON_SIGNATURE = "signature";

    /**
     * Form field names of the S3 POST upload; setupCommonMultiparts fills all of them except FILE,
     * which each upload method adds last.
     */
    private static final String FILE = "file";
    private static final String KEY = "key";
    private static final String ACL = "acl";
    private static final String ACL_TYPE = "private";
    private static final String POLICY = "Policy";
    private static final String X_AMZ_ALGORITHM = "x-amz-algorithm";
    private static final String X_AMZ_CREDENTIAL = "x-amz-credential";
    private static final String X_AMZ_DATE = "x-amz-date";
    private static final String X_AMZ_SIGNATURE = "x-amz-signature";

    /**
     * Value sent in the x-amz-algorithm form field of every upload.
     */
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    /**
     * Retry budget for SSL failures during a chunk download; downloadFile also compares against it
     * to tell the first attempt from a retry.
     */
    private static final int MAX_NUMBER_OF_RETRIES_FOR_DOWNLOADING_FILE = 3;

    /**
     * Guards every write to sCurrentActiveTransferConnection inside the download and abort paths.
     */
    static final Object mActiveConnectionLock = new Object();

    /**
     * Connection of the chunk download in progress, or null. downloadFile sets it, while
     * downloadChunkFromCloud and abortCurrentTransfer clear it.
     */
    static HttpsURLConnection sCurrentActiveTransferConnection = null;

    /**
     * Fixed IV encoded into manifest uploads, and into chunk uploads when XTConstants.TEST_VERSION
     * is set, in place of the content's own IV.
     */
    private static final byte[] ZERO_IV = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * Fetches config.json from the test or production bucket and parses it; any I/O or JSON error,
     * or a null body from FileUtil.readStringFromUrl, yields null, so callers must handle a
     * missing config.
     */
    public static JSONObject getXTMConfig(Context context) {
        TransferLog.d("Fetching config file...");
        JSONObject config = null;
        URL s3url;
        try {
            // Bucket choice follows shouldUseTestServer, so a development-signed build on an
            // unsupported device reads the test bucket.
            if (shouldUseTestServer(context)) {
                s3url = new URL("https://s3-eu-west-1.amazonaws.com/xtm-version-test/config.json");
            } else {
                s3url = new URL("https://s3-eu-west-1.amazonaws.com/xtm-version/config.json");
            }
            String s3configFileContent = FileUtil.readStringFromUrl(s3url);

            if (s3configFileContent != null) {
                config = new JSONObject(s3configFileContent);
            }
        } catch (IOException | JSONException e) {
            TransferLog.e("Error occurred while fetching|parsing config file.", e);
            config = null;
        }

        return config;
    }

    /**
     * Comparing installed version to version on Amazon, if current version is later, on Amazon,
     * version is not ok.
     *
     * @param context
     * @return boolean
     */
    public static boolean isCurrentVersionOK(Context context){
        // The default of true set below means a network or parse failure never marks the app as
        // outdated; only a successfully read server number can turn the result false.
        TransferLog.d("Compare install version to version on Amazon");
        int currentVersion = DeviceManager.getAPKVersionCode(context);
        TransferLog.d("Current version is: " + currentVersion);
        boolean isVersionOk = true;
        Scanner scanner = null;
        URL url;
        try {
            if (shouldUseTestServer(context)) {
                url = new URL("https://s3-eu-west-1.amazonaws.com/xtm-version-test/version");
            } else {
                url = new URL("https://s3-eu-west-1.amazonaws.com/xtm-version/version");
            }
            scanner = new Scanner(url.openStream());
            // nextInt throws NoSuchElementException (or its subclass InputMismatchException) when
            // the body is empty or not an integer, and the catch below handles both.
            int serverVersion = scanner.nextInt();
            TransferLog.d("Version on Amazon is: " + serverVersion);
            // For example, installed 120 against server 121 gives false, while 121 against 121 or
            // 122 against 121 gives true.
            isVersionOk = currentVersion >= serverVersion;
            TransferLog.d("Is version ok? " + isVersionOk);

        } catch (IOException | NoSuchElementException e) {
            TransferLog.e("Error reading version on Amazon", e);
        } finally {
            // The scanner is null when the URL or stream failed to open, so closing is skipped;
            // otherwise closing it also closes the URL stream.
            if (scanner != null) {
                scanner.close();
            }
        }
        return isVersionOk;
    }

    /**
     * Get days before delete from Amazon e.g. How many days the information file is saved for when transferring
     * @param context
     * @return days before delete
     */
    public static int getDaysBeforeDelete(Context context) {
        TransferLog.d("Check days before delete on Amazon");
        // Starts at DAY_COUNT_TO_STORE_DATA (30), which is returned unchanged if reading the
        // number fails.
        int daysBeforeDelete = DAY_COUNT_TO_STORE_DATA;
        Scanner scanner = null;
        URL url;
        try {
            if (shouldUseTestServer(context)) {
                url = new URL("https://s3-eu-west-1.amazonaws.com/xtm-version-test/days_before_delete");
            } else {
                url = new URL("https://s3-eu-west-1.amazonaws.com/xtm-version/days_before_delete");
            }
            scanner = new Scanner(url.openStream());
            int serverData = scanner.nextInt();
            TransferLog.d("Days before delete on Amazon is: " + serverData);
            // The server number is taken as is, with no range check, so zero or negative values
            // pass through.
            daysBeforeDelete = serverData;
        } catch (IOException | NoSuchElementException e) {
            TransferLog.e("Error reading days before delete on Amazon", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return daysBeforeDelete;
    }

    /**
     * Get the URI of the server
     *
     * @param context
     * @return server uri
     */
    public static String getServerURI(Context context) {
        // Reads the production property unless shouldUseTestServer would be true, that is, unless
        // the device is unsupported and the APK is development-signed; getServerKey uses the same
        // split.
        if (TransferApplication.isDeviceSupported || !ApkSignatureUtil.isDevelopmentSigned(context)) {
            return PropertiesUtil.getInstance().getProperty("property_3",context);
        }
        else {
            return PropertiesUtil.getInstance().getProperty("property_5", context);
        }
    }

    /**
     * Get the API key of the server
     *
     * @param context
     * @return API key
     */
    public static String getServerKey(Context context) {
        // Pairs with getServerURI: both pick from the same condition, so the key and the URI
        // always come from the same environment.
        if (TransferApplication.isDeviceSupported || !ApkSignatureUtil.isDevelopmentSigned(context)) {
            return PropertiesUtil.getInstance().getProperty("property_1",context);
        }
        else {
            return PropertiesUtil.getInstance().getProperty("property_2", context);
        }
    }

    /**
     * Request from cloud service a pair of keys.
     *
     * @param context     The application context
     * @param accessToken Access Token for authentication
     * @return Map<String , String> cloud keys
     */
    public static Map<String, String> requestCloudKeys(Context context, AccessToken accessToken) throws IOException, JSONException {
        // Posts the API key, the access token and the app version code as JSON to the key
        // endpoint. On HTTP 200 it returns a map with exactly the entries "encryptionKey" and
        // "signingKey", copied from the response headers of the same names.
        Map<String, String> cloudKeys = new HashMap<String, String>();
        JSONObject activationData = new JSONObject();
        activationData.put(JSON_API, getServerKey(context));
        activationData.put(JSON_ACCESS_TOKEN,accessToken.getToken());
        activationData.put(JSON_APP_VERSION,DeviceManager.getAPKVersionCode(context));
        String url = HttpsConnectionUtil.getServerURI(context) + CLOUD_KEY_REQUEST_URI;

        CloudPostOperation cloudkeysRequestOperation = new CloudPostOperation(url, activationData.toString());
        // Any status other than 200 throws IOException instead of returning a partial map.
        if(cloudkeysRequestOperation.getResponseCode() == HttpsURLConnection.HTTP_OK){
            Map<String,List<String>> headerMap = cloudkeysRequestOperation.getResponseHeaders();
            List<String> encryptionKeyHeaderContent = headerMap.get("encryptionKey");
            List<String> signingKeyHeaderContent = headerMap.get("signingKey");
            // Each header must appear exactly once; a missing header or one repeated value makes
            // the request fail with IOException.
            if (encryptionKeyHeaderContent != null && signingKeyHeaderContent != null
                    && encryptionKeyHeaderContent.size() == 1 && signingKeyHeaderContent.size() == 1) {
                //We always expect 1 key
                cloudKeys.put("encryptionKey", encryptionKeyHeaderContent.get(0));
                cloudKeys.put("signingKey", signingKeyHeaderContent.get(0));
            }
            else{
                throw new IOException("Invalid encryption or signing key header length");
            }
        }else{
            throw new IOException("Unable to read headers in key retrieval response");
        }

        return cloudKeys;
    }

    /**
     * Send Get Content List Request with using a generated inbox signed Url
     *
     * @param context     The application context
     * @param accessToken Access Token for authentication
     * @return information file
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static File sendGetContentListSignedUrl(Context context, String accessToken) throws InvalidAccessTokenException, IOException {
        // Requests a signed content list URL for the access token, issues a GET and saves the list
        // to a temp file in the cache directory through downloadInformationFile. The connection is
        // disconnected in the finally block whether or not the download succeeds.
        HttpsURLConnection connection = null;
        try {
            String apiKey = getServerKey(context);
            URL url = ServerResponseFetcher.getSignedGetContentListURL(context, apiKey,accessToken);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(GET);
            TransferLog.secureLog("Connecting to " + url);
            connection.connect();

            // downloadInformationFile reads the body through a new stream opened on this
            // connection's URL; this connection is used here only for its status code.
            File list = downloadInformationFile(context, connection);
            TransferLog.d("Downloaded content list with response: " + connection.getResponseCode());
            return list;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a HEAD to a signed URL for the given key and returns the first value of each requested
     * header. Names that are absent are left out of the map, and an empty header map throws
     * IOException.
     */
    public static Map<String, String> getMetaFromInformationFile(Context context, String key, String... params) throws InvalidAccessTokenException, IOException {
        Map<String, String> metaValues = null;
        HttpsURLConnection connection = null;
        try {
            String apiKey = getServerKey(context);

            URL url = ServerResponseFetcher.getSignedHeadFileURL(context, apiKey, key);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(HEAD);
            TransferLog.secureLog("Connecting to " + url);
            connection.connect();
            Map<String, List<String>> headers = connection.getHeaderFields();
            // An empty header map is taken as a failed request; a non-empty map without the wanted
            // headers still returns, with fewer entries.
            if (!headers.isEmpty()) {
                metaValues = getValuesFromMetaData(headers, params);
            } else {
                throw new IOException("header fields empty");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return metaValues;
    }

    /**
     * Upload chunks information file to s3
     *
     * @param xmlFile
     * @param context
     * @param accessToken
     * @return expire date
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static String uploadInformationFile(final File xmlFile,
                                               final Context context,
                                               final String accessToken) throws InvalidAccessTokenException, IOException {
        // Uploads the XML information file as a multipart POST and returns the first
        // x-amz-expiration value. It returns null when that header is missing or the JSON form
        // data cannot be parsed; the response code is only logged.
        try {
            String apiKey = getServerKey(context);
            JSONObject jsonObject = ServerResponseFetcher.getJSONResponseForPostXMLFile(context, apiKey, accessToken);
            // The form fields go in before the file part; S3 POST uploads expect the file to be
            // the last field of the form.
            MultipartEntityBuilder multipartBuilder = setupCommonMultiparts(jsonObject);
            FileBody xmlFileBody = new FileBody(xmlFile);
            multipartBuilder.addPart(FILE, xmlFileBody);
            CloudPostOperation cloudPostOperation = new CloudPostOperation(jsonObject.getString(JSON_URL), multipartBuilder.build());
            TransferLog.d("Uploaded information file with response: " + cloudPostOperation.getResponseCode());
            Map<String, List<String>> map = cloudPostOperation.getResponseHeaders();
            // Only the first expiration value is returned, even if the header repeats.
            if (map != null && map.containsKey(X_AMZ_EXPIRATION)) {
                List<String> list = map.get(X_AMZ_EXPIRATION);
                return list.get(0);
            }
        } catch (JSONException e) {
            TransferLog.e("Error parsing JSON response", e);
        }
        return null;
    }


    /**
     * Get meta data values from the email information file
     *
     * @param context
     * @param flowName
     * @param params
     * @return a map containing the metadata values which were corresponding to the parameters
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static Map<String, String> getMetaFromEmailInformationFile(Context context, String flowName, String... params) throws InvalidAccessTokenException, IOException {
        // Unlike getMetaFromInformationFile, an empty header map here is not an error: the result
        // is then an empty map, so every get on it returns null.
        String apiKey = getServerKey(context);
        URL url = ServerResponseFetcher.getSignedHeadEmailFileURL(context, apiKey, flowName);
        Map<String, String> metaValues = null;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(HEAD);
            TransferLog.secureLog("Connecting to " + url);
            connection.connect();
            Map<String, List<String>> metaData = connection.getHeaderFields();
            metaValues = getValuesFromMetaData(metaData, params);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return metaValues;
    }

    /**
     * Delegates to ServerResponseFetcher with the environment's API key and the raw token string;
     * isReporting is passed through unchanged.
     */
    public static boolean deleteUploadedContentFromCloud(Context context,List<ContentChunkInformation> contentChunkInformations,AccessToken accessToken, boolean isReporting) throws IOException {
        return ServerResponseFetcher.getJSONResponseForDelete(context, contentChunkInformations, getServerKey(context), accessToken.getToken(), isReporting);
    }

    /**
     * Upload a content chunk to s3
     *
     * @param contentInformation
     * @param fileInformation
     * @param fileProgressListener
     * @param checksum
     * @param accessToken
     * @param progress
     * @return
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static BackupLocationOperationResult uploadChunkToCloud(Context context,
                                                                   ContentInformation contentInformation,
                                                                   FileInformation fileInformation,
                                                                   FileProgressListener fileProgressListener,
                                                                   byte[] checksum,
                                                                   AccessToken accessToken,
                                                                   double progress) throws InvalidAccessTokenException, IOException {
        // Uploads one chunk file with its checksum, client version, IV and signature as object
        // metadata, and reports progress through HttpEntityWrapper. Status 200 or 204 means
        // SUCCESS, and any other status or a JSON error means FAILED_GENERIC; IOException and
        // InvalidAccessTokenException propagate to the caller.
        BackupLocationOperationResult result;
        // Signature computed by SignatureUtil over the chunk file at its path together with the
        // checksum; downloadChunkFromCloud later checks it through verifySignatureAndSetIV.
        String signatureStr = SignatureUtil.getSignature(fileInformation.getPath(),checksum);
        // Android Base64.DEFAULT ends its output with a newline, which is why the IV and signature
        // strings are trimmed before they become form fields; the untrimmed IV is what goes to
        // getJSONResponseForPostContent.
        String ivStr = Base64.encodeToString(XTConstants.TEST_VERSION ? ZERO_IV : contentInformation.getExtractionInfo().getIV(), Base64.DEFAULT);
        try {
            String checksumAsBase64 = contentInformation.getChecksum();
            // The JSON response supplies the target URL and the key, policy, credential, date and
            // signature fields read by setupCommonMultiparts; any of them missing gives a
            // JSONException, caught below.
            JSONObject jsonObject = ServerResponseFetcher.getJSONResponseForPostContent(context, contentInformation.getContentType().name(),getServerKey(context), fileInformation.getFileName(), signatureStr, ivStr , accessToken.getToken(), checksumAsBase64);

            MultipartEntityBuilder multipartBuilder = setupCommonMultiparts(jsonObject);

            multipartBuilder.addTextBody(X_AMZ_META_CHECKSUM, String.valueOf(checksumAsBase64));
            multipartBuilder.addTextBody(X_AMZ_META_CLIENT_VERSION, String.valueOf(DeviceManager.getAPKVersionCode(context)));
            multipartBuilder.addTextBody(X_AMZ_META_IV , ivStr.trim());
            multipartBuilder.addTextBody(X_AMZ_META_SIGNATURE , signatureStr.trim());
            File file = new File(fileInformation.getPath());
            FileBody fileBody = new FileBody(file);
            multipartBuilder.addPart(FILE, fileBody);

            // The file length is given to HttpEntityWrapper so it can report upload progress for
            // this chunk, starting from the progress value passed in.
            long fileLength = file.length();

            HttpEntityWrapper httpEntityWrapper = new HttpEntityWrapper(fileLength,multipartBuilder.build(), fileProgressListener, contentInformation, progress);

            CloudPostOperation operation = new CloudPostOperation(jsonObject.getString(JSON_URL),httpEntityWrapper);
            int responseCode = operation.getResponseCode();
            TransferLog.d("Uploaded chunk with response: " + responseCode);
            // S3 POST answers 204 by default, and 200 is accepted as well; any other code,
            // including redirects, counts as failure.
            if(responseCode == HttpsURLConnection.HTTP_NO_CONTENT || responseCode == HttpsURLConnection.HTTP_OK) {
                result = BackupLocationOperationResult.SUCCESS;
            } else {
                result = BackupLocationOperationResult.FAILED_GENERIC;
            }
        } catch (JSONException e) {
            result = BackupLocationOperationResult.FAILED_GENERIC;
            TransferLog.e("Error parsing JSON response", e);
        }
        return result;
    }

    /**
     * Upload manifest file to cloud storage
     * @param context Applications context
     * @param info Content information
     * @param manifestFile Manifest file to be uploaded
     * @param checksum Checksum of the manifest file
     * @param accessToken Access token for authentication
     * @return true if uploading manifest file was successful, otherwise false
     */
    public static boolean uploadManifestToCloud(Context context,
                                                ContentInformation info, File manifestFile, byte[] checksum,
                                                String accessToken) throws InvalidAccessTokenException, IOException{
        // Same upload form as uploadChunkToCloud, except that the IV is the fixed ZERO_IV and
        // there is no progress wrapper; the result is true only for status 200 or 204.
        String signatureStr = SignatureUtil.getSignature(manifestFile.getAbsolutePath(), checksum);
        // Manifests always carry the fixed IV, whatever the TEST_VERSION setting.
        String ivStr = Base64.encodeToString(ZERO_IV, Base64.DEFAULT);
        boolean isSuccessful = false;
        try {
            String checksumAsBase64 = info.getChecksum();
            JSONObject jsonObject = ServerResponseFetcher.getJSONResponseForPostContent(context, info.getContentType().name(), getServerKey(context), manifestFile.getName(), signatureStr, ivStr, accessToken, checksumAsBase64);

            MultipartEntityBuilder multipartBuilder = setupCommonMultiparts(jsonObject);

            multipartBuilder.addTextBody(X_AMZ_META_CHECKSUM, String.valueOf(checksumAsBase64));
            multipartBuilder.addTextBody(X_AMZ_META_CLIENT_VERSION, String.valueOf(DeviceManager.getAPKVersionCode(context)));
            multipartBuilder.addTextBody(X_AMZ_META_IV, ivStr.trim());
            multipartBuilder.addTextBody(X_AMZ_META_SIGNATURE, signatureStr.trim());
            FileBody fileBody = new FileBody(manifestFile);
            multipartBuilder.addPart(FILE, fileBody);

            CloudPostOperation operation = new CloudPostOperation(jsonObject.getString(JSON_URL),multipartBuilder.build());
            int responseCode = operation.getResponseCode();
            TransferLog.d("Uploaded manifest with response: "+responseCode);
            if(responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                isSuccessful = true;
            }
        } catch (JSONException e) {
            TransferLog.e("Error parsing JSON response", e);
        }
        return isSuccessful;
    }

    /**
     * Download and verify a content chunk from s3
     *
     * @param context
     * @param contentChunkInformation
     * @param flowName
     * @param accessToken
     * @param signature
     * @return
     * @throws InvalidAccessTokenException
     * @throws IOException
     */
    public static FileInformation downloadChunkFromCloud(final Context context,
                                                         final ContentChunkInformation contentChunkInformation,
                                                         final String flowName,
                                                         final AccessToken accessToken,
                                                         final byte[] signature,
                                                         final FileProgressListener progressListener) throws InvalidAccessTokenException, IOException {
        // Downloads one chunk over a signed GET, stores it under the files directory and verifies
        // its signature. The chunk's IV is stored before the body is read; the method returns the
        // FileInformation if the signature verifies, and null otherwise.
        List<File> files = new ArrayList<>();
        FileInformation fileInformation;
        String apiKey = getServerKey(context);
        Map<String, String> metaValues;
        URL url = ServerResponseFetcher.getSignedGetContentURL(context, contentChunkInformation.getContentName(), flowName, apiKey, accessToken.getToken());
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(GET);
            connection.connect();
            // The Content-Length and IV headers are both needed; either one missing aborts with
            // IOException before any bytes are written.
            metaValues = getValuesFromMetaData(connection.getHeaderFields(), CONTENT_LENGTH, X_AMZ_META_IV);
            String length = metaValues.get(CONTENT_LENGTH);
            String iv = metaValues.get(X_AMZ_META_IV);
            if (!(iv == null || length == null)) {
                // The IV from the response header is decoded into the chunk's extraction info, so
                // later processing of this chunk uses the stored object's IV.
                contentChunkInformation.getExtractionInfo().setIV(Base64.decode(iv,Base64.DEFAULT));

                // Example: content name "c1" and flow "f1" give filesDir/c1/f1. downloadFile
                // creates the c1 directory when it is missing.
                String path = context.getFilesDir() + "/" + contentChunkInformation.getContentName() + "/" + flowName;
                // downloadFile may retry on SSL errors over fresh connections; this first
                // connection stays owned here and is disconnected in the finally block.
                files.add(downloadFile(connection, path, contentChunkInformation, progressListener, url));
                TransferLog.d("Downloaded file with response: " + connection.getResponseCode());
            } else {
                throw new IOException("Download was cancelled");
            }
        } finally {
            // Make sure the connection is not null.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Clears the active connection once the download has ended, so a later
        // abortCurrentTransfer finds nothing to disconnect.
        synchronized (mActiveConnectionLock) {
            sCurrentActiveTransferConnection = null;
        }

        // Exactly one file is downloaded, so the FileInformation wraps a single-element array.
        File[] filesArr = files.toArray(new File[files.size()]);
        fileInformation = new FileInformation(filesArr);
        // The signature and IV are read from this connection's response headers, and the IV is
        // also set on the returned FileInformation.
        boolean isOk = verifySignatureAndSetIV(signature, connection, fileInformation.getPath(), fileInformation);
        if(!isOk) {
            TransferLog.e("Downloaded chunk signature could not be verified");
        }
        return isOk?fileInformation:null;
    }

    /**
     * Notify that the upload has completed
     *
     * @param context
     * @param accessToken
     * @throws IOException
     */
    public static boolean notifyUploadCompleted(Context context, String accessToken) throws IOException {
        // Delegates with the environment's API key and returns the boolean from
        // ServerResponseFetcher.
        return ServerResponseFetcher.notifyUploadCompleted(context, getServerKey(context), accessToken);
    }

    /**
     * Get email content from cloud service.
     *
     * @param context his application's global Context in its current state as seen by the system
     * @param accessToken access token for existing email content
     * @return information about the expired time of the downloaded information file
     * @throws InvalidAccessTokenException this exception is thrown if there is a authorization error (eg accessToken is invalid)
     * @throws IOException this exception is thrown if there is a I/O error (eg corruption)
     */
    public static ExpirationInfo sendGetInformationFileRequestSignedUrl(Context context, String accessToken) throws InvalidAccessTokenException, IOException {
        // Fetches a signed URL for the information file and issues a GET. Without a Content-Length
        // header it returns null without downloading. Otherwise it saves the body to a temp file
        // and returns it with the expiration and Date header values.
        HttpsURLConnection connection = null;
        Map<String, String> metaValues;
        File file;
        URL url = ServerResponseFetcher.getSignedGetInformationFileURL(context, getServerKey(context),accessToken);
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(GET);
            TransferLog.secureLog("Connecting to " + url);
            connection.connect();
            Map<String, List<String>> headers = connection.getHeaderFields();
            // All three headers are looked up at once; only Content-Length decides whether to
            // download, and the other two may be null in the result.
            metaValues = getValuesFromMetaData(headers,CONTENT_LENGTH, X_AMZ_EXPIRATION,HEADER_DATE);
            //The file might be empty
            if (metaValues.get(CONTENT_LENGTH) == null) {
                return null;
            }

            //Not empty, download it
            file = downloadInformationFile(context, connection);

            TransferLog.d("Downloaded file with response: " + connection.getResponseCode());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }
        // metaValues is set before any path that reaches this line, because the early return and
        // any exception leave the method first.
        return new ExpirationInfo(file, metaValues.get(X_AMZ_EXPIRATION), metaValues.get(HEADER_DATE));
    }

    /**
     * Download manifest file from cloud storage
     * @param context This applications' global Context in its current state as seen by the system
     * @param accessToken Access token for downloading manifest file
     * @param information Content information
     * @return Manifest file downloaded from the cloud
     * @throws InvalidAccessTokenException Thrown when the access token is invalid
     * @throws IOException Thrown when IO error occurs when saving the downloaded data
     */
    public static File downloadManifestFileFromCloud(Context context,String accessToken,ContentInformation information) throws InvalidAccessTokenException, IOException {
        // The manifest name is the content type's string form followed by "_manifest"; the same
        // name is used for the remote object and the local file.
        String manifestFileName = information.getContentType() + "_manifest";
        HttpsURLConnection connection = null;
        File file;
        String contentType = information.getContentType().name();
        // Compared with downloadChunkFromCloud, the content type takes the place of the content
        // name and the manifest name takes the place of the flow name.
        URL url = ServerResponseFetcher.getSignedGetContentURL(context,contentType,manifestFileName,getServerKey(context),accessToken);
        try{
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(GET);
            connection.connect();
            Map<String,String> metaValues = getValuesFromMetaData(connection.getHeaderFields(),CONTENT_LENGTH);
            // A response without Content-Length returns null, and no local file is created.
            if(metaValues.get(CONTENT_LENGTH) == null) {
                return null;
            }
            // Written straight into the files directory, overwriting any earlier manifest of the
            // same content type.
            String filePath = context.getFilesDir() + "/" + manifestFileName;
            file = downloadManifestFile(connection,filePath);
            TransferLog.d("Downloaded manifest with response: "+connection.getResponseCode());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Disconnects the registered chunk download connection, if there is one, and clears it; the
     * download then fails with an I/O error in its read loop.
     */
    public static void abortCurrentTransfer() {
        if (null != sCurrentActiveTransferConnection) {

            // Runs the disconnect on AsyncTask's thread pool rather than the caller's thread, so
            // the method returns at once.
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    TransferLog.d("Aborting transfer.");
                    synchronized (mActiveConnectionLock) {
                        try {
                            // Checked again under the lock, because the download may have finished
                            // and cleared the field after the outer check.
                            if (null != sCurrentActiveTransferConnection) {
                                sCurrentActiveTransferConnection.disconnect();
                            }
                        } catch (NullPointerException e) {
                            TransferLog.e("Error when closing the http stream", e);
                        }
                        // Cleared after the disconnect, including when the disconnect threw
                        // NullPointerException.
                        sCurrentActiveTransferConnection = null;
                    }
                    return null;
                }
            };
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends a HEAD to the bucket root of the current environment and returns its Date header. It
     * returns null when that header is absent; connection failures propagate as IOException.
     */
    @Nullable
    public static String getDateFromServer(@NonNull Context context) throws IOException {
        URL url;
        if (shouldUseTestServer(context)) {
            url = new URL("https://s3-eu-west-1.amazonaws.com/xtm-version-test");
        } else {
            url = new URL("https://s3-eu-west-1.amazonaws.com/xtm-version");
        }
        String date = null;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(HEAD);
            TransferLog.secureLog("Connecting to " + url);
            connection.connect();
            Map<String, List<String>> headers = connection.getHeaderFields();
            date = getValuesFromMetaData(headers,HEADER_DATE).get(HEADER_DATE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return date;
    }

    /**
     * True only for an unsupported device running a development-signed APK; getServerURI and
     * getServerKey use the inverse of this condition to choose production properties.
     */
    private static boolean shouldUseTestServer(Context context) {
        return !TransferApplication.isDeviceSupported && ApkSignatureUtil.isDevelopmentSigned(context);
    }

    /**
     * Builds the part of the upload form that every upload shares: four fields (key, policy,
     * credential, date) plus the signature come from the JSON, and the ACL, algorithm and
     * encryption type are fixed. Any missing JSON field throws JSONException before any part is
     * added.
     */
    private static MultipartEntityBuilder setupCommonMultiparts(JSONObject jsonKeyMap) throws JSONException {
        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
        // Browser-compatible mode with a fixed boundary, so the request looks like an HTML form
        // POST.
        multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartBuilder.setBoundary(BOUNDARY);

        String keyString = jsonKeyMap.getString(JSON_KEY);
        String aclString = ACL_TYPE;
        String policyString = jsonKeyMap.getString(JSON_POLICY);
        String algorithmString = ALGORITHM;
        String credentialString = jsonKeyMap.getString(JSON_CREDENTIAL);
        String dateString = jsonKeyMap.getString(JSON_DATE);
        String serverSideEncryptionString = X_AMZ_ENCRYPTION_TYPE;
        String signatureString = jsonKeyMap.getString(JSON_SIGNATURE);

        multipartBuilder.addTextBody(KEY, keyString);
        multipartBuilder.addTextBody(ACL, aclString);
        multipartBuilder.addTextBody(POLICY, policyString);
        multipartBuilder.addTextBody(X_AMZ_ALGORITHM, algorithmString);
        multipartBuilder.addTextBody(X_AMZ_CREDENTIAL, credentialString);
        multipartBuilder.addTextBody(X_AMZ_DATE, dateString);
        multipartBuilder.addTextBody(X_AMZ_SERVER_SIDE_ENCRYPTION, serverSideEncryptionString);
        multipartBuilder.addTextBody(X_AMZ_SIGNATURE, signatureString);

        return multipartBuilder;
    }

    /**
     * Entry point for a chunk download: the full retry budget and zero bytes received, which marks
     * the call as a first attempt.
     */
    private static File downloadFile(
            final HttpsURLConnection connection,
            final String path,
            final ContentInformation contentInformation,
            final FileProgressListener progressListener,
            final URL originalUrl)
            throws IOException {
        return downloadFile(connection, path, contentInformation, progressListener, originalUrl, MAX_NUMBER_OF_RETRIES_FOR_DOWNLOADING_FILE, 0);
    }

    private static File downloadFile(
            final HttpsURLConnection connection,
            final String path,
            final ContentInformation contentInformation,
            final FileProgressListener progressListener,
            final URL originalUrl,
            int numberOfRetriesLeft,
            int totalBytesRead)
            throws IOException {
        // True on every recursive call, because each retry passes a budget below the maximum. For
        // example, 3 on the first call gives false, and 2 after one SSL failure gives true.
        boolean whileRetry = numberOfRetriesLeft < MAX_NUMBER_OF_RETRIES_FOR_DOWNLOADING_FILE;
        double totalCompressRatio = 1;
        HttpsURLConnection whileConnection = connection;
        if (whileRetry) {
            // A retry opens a new GET on the original signed URL instead of reusing the failed
            // connection.
            whileConnection = (HttpsURLConnection) originalUrl.openConnection();
            whileConnection.setRequestMethod(GET);
            whileConnection.connect();
        }

        DataInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        File file = null;

        try {
            // Registered before reading, so abortCurrentTransfer can disconnect whichever attempt
            // is running.
            setCurrentTransferConnection(whileConnection);
            TransferLog.secureLog("Downloading: " + path);
            file = new File(path);
            // Creates the content-name directory on the first chunk download for that content.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // A retry opens the file in append mode, so the bytes written by earlier attempts are
            // kept and the new attempt continues after them.
            FileOutputStream fop = new FileOutputStream(file, whileRetry);
            outputStream = new BufferedOutputStream(fop);

            inputStream = new DataInputStream(whileConnection.getInputStream());
            int bufferSize = 1024 * 128;
            byte[] buffer = new byte[bufferSize];

            // The new stream starts from byte zero, so the bytes already written are skipped. For
            // example, after 300000 bytes were written, the retry skips 300000 and appends the
            // rest.
            if (totalBytesRead > 0) {
                TransferLog.d("Resuming chunk downloading. Already downloaded bytes for this chunk " + totalBytesRead);
                inputStream.skipBytes(totalBytesRead);
            }

            // Looks for the chunk result whose file name matches the downloaded file and takes its
            // compression ratio; the default stays 1 when none matches, and the last match wins.
            for(ChunkMakerResult result: contentInformation.getChunkResults()) {
                if(result.getChunk().getFileName().equals(file.getName())) {
                    totalCompressRatio = result.getCompressRatio();
                }
            }
            for (int bytesRead = inputStream.read(buffer); bytesRead != -1; bytesRead = inputStream.read(buffer)) {
                // Progress counts uncompressed bytes: a full 131072-byte read at ratio 2.0 adds
                // 65536, and at ratio 1 it adds all 131072.
                long totalBytesProcessed = (long) (bytesRead / totalCompressRatio);
                contentInformation.updateTotalBytesProcessed(totalBytesProcessed);
                progressListener.onFileProgressUpdate(contentInformation);
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
        } catch (SSLException e) {
            numberOfRetriesLeft --;
            if (numberOfRetriesLeft < 0) {
                throw e;
            }
            TransferLog.d("SSLException caught, will try to recover and resume download, numberOfRetriesLeft: " + numberOfRetriesLeft + " totalBytesRead: " + totalBytesRead);
            // Flushed before recursing, so every byte counted in totalBytesRead is in the file
            // before the retry reopens it for appending.
            if (outputStream != null) {
                outputStream.flush();
            }
            // The recursive call writes to the same path, so the outer method returns the same
            // File object path once the retry finishes.
            downloadFile(whileConnection, path, contentInformation, progressListener, originalUrl, numberOfRetriesLeft, totalBytesRead);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                // Only connections opened for a retry are disconnected here; the first connection
                // belongs to downloadChunkFromCloud, which disconnects it.
                if (whileRetry) {
                    whileConnection.disconnect();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            }
        }
        return file;
    }

    /**
     * Copies the response body into a new "temp"-prefixed file in the cache directory and returns
     * it. The body is read from a fresh stream opened on the connection's URL, not from the
     * connection's own input stream.
     */
    private static File downloadInformationFile(Context context, HttpsURLConnection connection) throws IOException {
        DataInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        // Each call creates a new uniquely named temp file; the method does not delete it.
        File temp = File.createTempFile("temp", null, context.getCacheDir());
        try {
            FileOutputStream fop = new FileOutputStream(temp);
            outputStream = new BufferedOutputStream(fop);
            URL url = new URL(connection.getURL().toString());
            inputStream = new DataInputStream(url.openStream());

            int bufferSize = 1024 * 128;
            byte[] buffer = new byte[bufferSize];
            for (int bytesRead = inputStream.read(buffer); bytesRead != -1; bytesRead = inputStream.read(buffer)) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            }
        }
        return temp;
    }

    /**
     * Copies the body into the file at path, replacing any earlier content, and creates the parent
     * directory when it is missing. Like downloadInformationFile, it reads from a fresh stream on
     * the connection's URL.
     */
    private static File downloadManifestFile(HttpsURLConnection connection, String path) throws IOException {
        File file = null;
        DataInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            file = new File(path);
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream fop = new FileOutputStream(file);
            outputStream = new BufferedOutputStream(fop);

            URL url = new URL(connection.getURL().toString());
            inputStream = new DataInputStream(url.openStream());

            int bufferSize = 1024 * 128;
            byte[] buffer = new byte[bufferSize];

            for(int bytesRead = inputStream.read(buffer); bytesRead != -1; bytesRead = inputStream.read(buffer)) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            }
        }
        return file;

    }

    /**
     * get metadata values for specified keys
     *
     * @param metaData Map containing all metadata key-value pairs, the key is a String and the value is a List of Strings
     * @param params   keys for which to get value
     * @return new Map containing metadata values corresponding to supplied keys
     */
    private static Map<String, String> getValuesFromMetaData(Map<String, List<String>> metaData, String... params) {
        // Keeps only the first value of each requested header; names that are absent are left out,
        // so callers see null from get. A header with an empty value list would throw
        // IndexOutOfBoundsException on get(0).
        Map<String, String> expectedVals = new HashMap<>();
        List<String> tmp;
        for (String key : params) {
            tmp = metaData.get(key);
            if (tmp != null) {
                expectedVals.put(key, tmp.get(0));
            }
        }
        return expectedVals;
    }

    /**
     * Publishes the connection under the lock, so abortCurrentTransfer sees the current attempt;
     * downloadFile calls it at the start of each attempt.
     */
    public static void setCurrentTransferConnection(HttpsURLConnection connection) {
        synchronized (mActiveConnectionLock) {
            sCurrentActiveTransferConnection = connection;
        }
    }

    /**
     * Verifies the downloaded file at path against the signature header using the given secret,
     * then decodes the IV header and sets it on fileInformation. The IV is set whether or not
     * verification succeeds, and only the verification result is returned.
     */
    private static boolean verifySignatureAndSetIV(final byte[] secret,
                                                   final HttpsURLConnection connection,
                                                   final String path,
                                                   FileInformation fileInformation) {
        byte[] iv = null;
        Map<String, String> metaValues = getValuesFromMetaData(connection.getHeaderFields(), X_AMZ_META_SIGNATURE, X_AMZ_META_IV);
        boolean isOk = SignatureUtil.verifySignature(path, secret, metaValues.get(X_AMZ_META_SIGNATURE));
        String ivStr = metaValues.get(X_AMZ_META_IV);

        // Decodes the header text with Base64.DEFAULT, the same flag used when the IV was encoded
        // for upload.
        iv = Base64.decode(ivStr.getBytes(),Base64.DEFAULT);
        fileInformation.setIV(iv);
        if(iv == null){
            TransferLog.d("Initialization vector not found");
        }
        return isOk;
    }
}
