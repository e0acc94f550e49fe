package com.velnenor.xperiatransfermobile.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.InvalidAccessTokenException;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.FileContentItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Utility for fetching server response in various commonly used cases.
 */
public class ServerResponseFetcher {

    // Request parameters
    private static final String CONTENT_TYPE = "contentType";
    private static final String REQUEST_TYPE = "requestType";
    private static final String SIGNATURE = "signature";
    private static final String CHUNK_INDEX = "chunkIndex";
    private static final String CHECKSUM = "checksum";
    private static final String API_KEY = "apiKey";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String APP_VERSION = "appVersion";
    private static final String IV = "initializationVector";

    /**
     * Get the signed URL from the server for getting the head file.
     *
     * @param context The {@link Context}
     * @param filePath The path of the file.
     * @param accessToken the access token
     * @return the unmodifiable {@link URL}
     */
    public static URL getSignedHeadFileURL(Context context, String filePath, String accessToken)
            throws InvalidAccessTokenException, IOException {
        // Unused fields are sent as empty strings rather than left out, so every request body
        // carries all nine keys. The filePath value is sent under the apiKey key.
        JSONStringer jsonStringer = createJSONFromParams("", RequestType.REQUEST_HEAD_FILE,
                context, filePath, "", "", "", accessToken, "");

        return getURL(jsonStringer, context);
    }

    /**
     * Get the signed URL from the server for getting the content.
     *
     * @param context The {@link Context}
     * @param contentType The file path OR collection keyword OR play URI with content type,
     * depending on the use case.
     * @param filePath file path of file.
     * @param apiKey API key of user
     * @param accessToken the access token
     * @return the unmodifiable {@link URL}
     * @throws IOException
     */
    public static URL getSignedGetContentURL(Context context, String contentType, String filePath,
            String apiKey, String accessToken) throws InvalidAccessTokenException, IOException {

        // apiKey fills the slot written under the apiKey key and filePath the slot written under
        // chunkIndex, following the positions in createJSONFromParams rather than its parameter
        // names.
        JSONStringer jsonStringer  = createJSONFromParams(contentType, RequestType.REQUEST_GET_CONTENT,
                        context, apiKey, filePath, "", "", accessToken, "");

        return getURL(jsonStringer, context);
    }

    /**
     * Get the signed URL from the server for getting the content list.
     *
     * @param context The {@link Context}
     * @param apiKey API key of user
     * @param accessToken the access token
     * @return the unmodifiable {@link URL}
     * @throws IOException
     */
    public static URL getSignedGetContentListURL(Context context,
            String apiKey, String accessToken) throws InvalidAccessTokenException, IOException {

        JSONStringer jsonStringer = createJSONFromParams("", RequestType.REQUEST_GET_CONTENT_LIST,
                context, apiKey, "", "", "", accessToken, "");

        return getURL(jsonStringer, context);
    }

    /**
     * Get the JSON object for the signed URL for actions (send / replace) for uploading the content.
     *
     * @param context The {@link Context}
     * @param contentType The file path OR collection keyword OR play URI with content type,
     * depending on the use case.
     * @param itemsInfo information about each of the GD item
     * @param chunkIndex current chunk index
     * @param signature current chunk signature
     * @param iv current chunk AES IV, Base 64 Encoded
     * @param accessToken the access token
     * @param checksum current chunk hash value
     * @return the JSON object
     * @throws IOException
     */
    public static JSONObject getJSONResponseForPostContent(Context context, String contentType,
            String itemsInfo, String chunkIndex, String signature, String iv, String accessToken,
            String checksum) throws InvalidAccessTokenException, IOException {

        // itemsInfo fills the slot written under the apiKey key; the chunk fields follow in the
        // same order as the keys.
        JSONStringer jsonStringer = createJSONFromParams(contentType,
                RequestType.REQUEST_POST_CONTENT,
                context, itemsInfo, chunkIndex, signature, iv, accessToken, checksum);

        return getJSONResponse(jsonStringer, context);
    }

    /**
     * Get the JSON object for the signed URL for send / replace action for uploading the XML file.
     *
     * @param context The {@link Context}
     * @param filePath the path of the file
     * @param accessToken the access token
     * @return the JSON object
     * @throws IOException
     */
    public static JSONObject getJSONResponseForPostXMLFile(Context context, String filePath,
            String accessToken) throws InvalidAccessTokenException, IOException {

        JSONStringer jsonStringer = createJSONFromParams("", RequestType.REQUEST_POST_FILE,
                context, filePath, "", "", "", accessToken, "");

        return getJSONResponse(jsonStringer, context);
    }

    /**
     * Get the URL signed for get action to get the XML file.
     *
     * @param context The {@link Context}
     * @param information file path of the XML file
     * @param accessToken the access token
     * @return the unmodifiable {@link URL}
     * @throws IOException
     */
    public static URL getSignedGetInformationFileURL(Context context,
            String information, String accessToken)
            throws InvalidAccessTokenException, IOException {

        JSONStringer jsonStringer = createJSONFromParams("", RequestType.REQUEST_GET_FILE, context,
                information, "", "", "", accessToken, "");

        return getURL(jsonStringer, context);
    }

    /**
     * Get the signed URL from the server for getting the head file(File which contain a list of
     * item stored in the server).
     *
     * @param context The {@link Context}
     * @param filePath The path of the file.
     * @param accessToken the access token
     * @return the unmodifiable {@link URL}
     */
    public static URL getSignedHeadEmailFileURL(Context context, String filePath,
            String accessToken) throws InvalidAccessTokenException, IOException {
        JSONStringer jsonStringer = createJSONFromParams("",
                RequestType.REQUEST_GET_HEAD_EMAIL, context, filePath, "", "", "", accessToken, "");

        return getURL(jsonStringer, context);
    }

    /**
     * Notify the XTCloud backend to start a email notification job.
     *
     * @param context The {@link Context}
     * @param apiKey API key of user
     * @param accessToken the access token
     * @return {@code true} if the notification job was queued successfully,
     * {@code false} otherwise
     * @throws IOException
     */
    public static boolean notifyUploadCompleted(Context context, String apiKey, String accessToken)
            throws IOException {

        JSONStringer jsonStringer = createJSONForCompletedUploadRequest(context, apiKey,
                accessToken);

        CloudPostOperation post = new CloudPostOperation(HttpsConnectionUtil.getServerURI(context)
                + "/scheduleEmails", jsonStringer.toString());
        // Both 200 and 202 count as success, 202 meaning the job was accepted for later
        // processing. Any other status gives false rather than an exception.
        if (post.getResponseCode() == HttpsURLConnection.HTTP_OK
                || post.getResponseCode() == HttpsURLConnection.HTTP_ACCEPTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the JSON object for the signed URL for deleting the content.
     *
     * @param context The {@link Context}
     * @param apiKey API key of user
     * @param files the list of files to delete
     * @param accessToken the access token
     * @param isReplace whether the action is for replace actions
     * @return {@code true} if the delete was successful, {@code false} otherwise
     * @throws IOException
     */
    public static boolean getJSONResponseForDelete(Context context,
            List<ContentChunkInformation> files, String apiKey, String accessToken,
            boolean isReplace)
            throws IOException {
        JSONStringer jsonStringer = createJSONForDelete(context, files,
                apiKey, accessToken, isReplace);
        CloudPostOperation post = new CloudPostOperation(
                HttpsConnectionUtil.getServerURI(context) + "/deleteFiles",
                jsonStringer.toString());

        // Same rule as notifyUploadCompleted: 200 or 202 is success, and any other status is
        // reported as false, not thrown.
        if (post.getResponseCode() == HttpsURLConnection.HTTP_OK
                || post.getResponseCode() == HttpsURLConnection.HTTP_ACCEPTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts the body to /requestSignedURI and takes the whole response text as the signed URL. Any
     * status other than 200 is raised as InvalidAccessTokenException whatever its cause, so
     * callers cannot tell a rejected token from a server error.
     */
    private static URL getURL(JSONStringer jsonStringer, Context context) throws
            InvalidAccessTokenException, MalformedURLException {
        CloudPostOperation post = new CloudPostOperation(
                HttpsConnectionUtil.getServerURI(context)
                        + "/requestSignedURI",
                jsonStringer.toString());

        if (post.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            // A 200 body that is not an absolute URL makes this throw MalformedURLException
            // instead.
            return new URL(post.getServerResponse());
        } else {
            TransferLog.d("Error retrieving URL: " + post.getResponseMessage() + " | "
                    + post.getServerResponse());
            throw new InvalidAccessTokenException(post.getResponseMessage());
        }
    }

    /**
     * Posts to /requestPostObject. The server returns the JSON URL-encoded, so it is decoded as
     * UTF-8 before parsing. Only status 200 can return a value.
     */
    private static JSONObject getJSONResponse(JSONStringer jsonStringer, Context context)
            throws InvalidAccessTokenException, UnsupportedEncodingException {
        CloudPostOperation post = new CloudPostOperation(
                HttpsConnectionUtil.getServerURI(context)
                        + "/requestPostObject",
                jsonStringer.toString());
        if (post.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            try {
                return new JSONObject(URLDecoder.decode(post.getServerResponse(),
                        "UTF-8"));
            } catch (JSONException e) {
                TransferLog.e("Failed to convert into JSONObject", e);
            }
        }
        // A 200 response whose body does not parse reaches here too. It is reported as the same
        // InvalidAccessTokenException as a failed status, with the parse error only in the log.
        TransferLog.d("Error retrieving URL: " + post.getResponseMessage() + " | "
                + post.getServerResponse());
        throw new InvalidAccessTokenException(post.getResponseMessage());
    }

    /**
     * Builds the shared request body with keys in the fixed order of the chain below. The filePath
     * parameter is written under the apiKey key, so callers pass either a path or an API key in
     * that slot.
     */
    private static JSONStringer createJSONFromParams(String contentType,
            RequestType type, Context context, String filePath, String chunkIndex, String signature,
            String iv, String accessToken, String checksum)
            throws IOException {
        JSONStringer jStringer = new JSONStringer();
        try {
            jStringer.object()
                    .key(CONTENT_TYPE).value(contentType)
                    .key(REQUEST_TYPE).value(type.getId())
                    .key(APP_VERSION).value(DeviceManager.getAPKVersionCode(context))
                    .key(API_KEY).value(filePath)
                    .key(CHUNK_INDEX).value(chunkIndex)
                    .key(SIGNATURE).value(signature)
                    .key(IV).value(iv)
                    .key(ACCESS_TOKEN).value(accessToken)
                    .key(CHECKSUM).value(checksum)
                    .endObject();
        } catch (JSONException e) {
            TransferLog.e("Error creating JSON object", e);
            // JSON errors become a bare IOException so callers handle a single failure type. The
            // cause survives only in the log.
            throw new IOException();
        }
        return jStringer;
    }

    /**
     * Creates a JSON string specifying which files to delete
     */
    private static JSONStringer createJSONForDelete(Context context,
            List<ContentChunkInformation> files, String apiKey, String accessToken,
            boolean isReplace)
            throws IOException {
        JSONStringer jStringer = new JSONStringer();
        try {
            // First part
            jStringer.object();
            // Delete requests carry no contentType, chunkIndex, signature, IV or checksum keys,
            // unlike createJSONFromParams.
            jStringer.key(REQUEST_TYPE).value(RequestType.REQUEST_DELETE_CONTENT.getId());
            jStringer.key(APP_VERSION).value(DeviceManager.getAPKVersionCode(context));
            jStringer.key(API_KEY).value(apiKey);
            jStringer.key(ACCESS_TOKEN).value(accessToken);

            // Must run between object() and endObject(), because the helper appends its keys into
            // the open object.
            JSONUtil.addFilesToDeleteToJSON(jStringer, files, isReplace);

            // Remainder
            jStringer.endObject();
        } catch (JSONException e) {
            TransferLog.e("Error creating JSON object", e);
            throw new IOException();
        }
        return jStringer;
    }

    /**
     * Creates a JSON string which is used as the body of the HTTP POST request to notify the
     * backend that the upload has been completed.
     */
    private static JSONStringer createJSONForCompletedUploadRequest(Context context,
            String apiKey, String accessToken) throws IOException {
        JSONStringer jStringer = new JSONStringer();
        try {
            // The formatted expiration value is only passed on to the email string resources added
            // below.
            String daysToStore = XTPreferences.getXTCloudFormattedExpirationDate(context);

            jStringer.object();
            jStringer.key(APP_VERSION).value(DeviceManager.getAPKVersionCode(context));
            jStringer.key(API_KEY).value(apiKey);
            jStringer.key(ACCESS_TOKEN).value(accessToken);
            // Appends the email text keys into the still-open object, so endObject must follow it.
            JSONUtil.addStringResourcesForEmails(jStringer, context, daysToStore);

            // Remainder
            jStringer.endObject();
        } catch (JSONException e) {
            TransferLog.e("Error creating JSON object", e);
            throw new IOException();
        }
        return jStringer;
    }

    /**
     * Deletes the given content items (and the information file when asked) from the server.
     */
    public static boolean removeContent(Context context, List<FileContentItem> files, String apiKey,
            String accessToken, boolean informationFile) throws IOException {
        JSONStringer jStringer = new JSONStringer();
        try {
            jStringer.object();
            jStringer.key(REQUEST_TYPE).value(RequestType.REQUEST_DELETE_CONTENT.getId());
            jStringer.key(APP_VERSION).value(DeviceManager.getAPKVersionCode(context));
            jStringer.key(API_KEY).value(apiKey);
            jStringer.key(ACCESS_TOKEN).value(accessToken);
            ManifestJsonWriter.writeFilesToDelete(jStringer, files, informationFile);
            jStringer.endObject();
        } catch (JSONException e) {
            TransferLog.e("Error creating JSON object", e);
            throw new IOException();
        }
        CloudPostOperation post = new CloudPostOperation(
                HttpsConnectionUtil.getServerURI(context) + "/deleteFiles", jStringer.toString());
        return post.getResponseCode() == HttpsURLConnection.HTTP_OK
                || post.getResponseCode() == HttpsURLConnection.HTTP_ACCEPTED;
    }

    /**
     * Checks whether the server holds an information file for the device.
     */
    public static boolean hasContent(Context context, String apiKey, String deviceId)
            throws IOException {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) getSignedHeadEmailFileURL(context,
                    apiKey, deviceId).openConnection();
            conn.setRequestMethod("HEAD");
            try {
                return conn.getResponseCode() == HttpsURLConnection.HTTP_OK;
            } finally {
                conn.disconnect();
            }
        } catch (InvalidAccessTokenException e) {
            return false;
        }
    }
}
