package com.velnenor.xperiatransfermobile.util;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;

/**
 * Class that sends a POST on a specified url and returns a string with the
 * server result and also some additional information: response messages and
 * response headers.
 */
public class CloudPostOperation {

    /**
     * Applies to connecting only. No read timeout is set.
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    private static final String CONNECTION = "connection";

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String ACCEPT = "Accept";

    private static final String KEEP_ALIVE = "Keep-Alive";

    private static final String MULTIPART_WITH_BOUNDARY = "multipart/form-data; boundary=-----------OSTRICH";

    private static final String APPLICATION_JSON = "application/json";

    private static final String APPLICATION_JSON_CHARSET = "application/json; charset=UTF-8";

    /**
     * These are not standard HTTP status codes. They report a socket timeout (666) or any other
     * failure (667) through getResponseCode.
     */
    private static final int HTTP_XT_CLOUD_TIMEOUT = 666;

    private static final int HTTP_XT_CLOUD_EXCEPTION = 667;

    private String mServerResponse;

    private int mResponseCode;

    private String mResponseMessage;

    private Map<String, List<String>> mResponseHeaders;

    /**
     * Constructs a <code>CloudPostOperation</code> object that sends a post on the
     * specified url with entity.
     *
     * @param url the url for the target server where the post request will be sent
     * @param entity the multipart entity to post
     */
    public CloudPostOperation(String url, HttpEntity entity) {
        this(url, null, entity);
    }

    /**
     * Constructs a <code>CloudPostOperation</code> object that sends a post on the
     * specified url with body.
     *
     * @param url the url for the target server where the post request will be sent
     * @param body contains the post json data as a string
     */
    public CloudPostOperation(String url, String body) {
        this(url, body, null);
    }

    /**
     * The entity is used whenever it is non-null, and the body only when the entity is null. If
     * both are null, writing the body throws and the code becomes HTTP_XT_CLOUD_EXCEPTION.
     */
    private CloudPostOperation(String url, String body, HttpEntity entity) {
        HttpsURLConnection urlConnection = null;
        InputStream is = null;
        BufferedReader reader = null;
        try {
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            // Published only for the duration of the request; the finally block clears it on every
            // path.
            HttpsConnectionUtil.setCurrentTransferConnection(urlConnection);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setDoOutput(true);
            if(entity != null){
                // The request is sent as a fixed-length stream, so the entity must write exactly
                // getContentLength bytes.
                urlConnection.setFixedLengthStreamingMode((int) entity.getContentLength());
                urlConnection.addRequestProperty(CONNECTION, KEEP_ALIVE);
                // The boundary declared here is fixed, so the entity's parts must be separated by
                // this same boundary.
                urlConnection.addRequestProperty(CONTENT_TYPE, MULTIPART_WITH_BOUNDARY);
                entity.writeTo(urlConnection.getOutputStream());
            } else {
                urlConnection.setDoInput(true);
                urlConnection.addRequestProperty(ACCEPT, APPLICATION_JSON);
                urlConnection.addRequestProperty(CONTENT_TYPE, APPLICATION_JSON_CHARSET);
                OutputStream out = urlConnection.getOutputStream();
                BufferedWriter wl = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                wl.write(body);
                wl.flush();
                wl.close();
                out.close();
            }
            mResponseCode = urlConnection.getResponseCode();
            mResponseMessage = urlConnection.getResponseMessage();
            mResponseHeaders = urlConnection.getHeaderFields();
            // For multipart posts the response body is never read, and getServerResponse returns
            // null. Code, message and headers are still captured.
            if(entity == null) {
                // 2xx codes are read from the input stream; every other code is read from the
                // error stream, which may be absent.
                if (mResponseCode >= HttpsURLConnection.HTTP_OK
                        && mResponseCode < HttpsURLConnection.HTTP_MULT_CHOICE) {
                    is = urlConnection.getInputStream();
                } else {
                    is = urlConnection.getErrorStream();
                }
                if (is != null) {
                    reader = new BufferedReader(new InputStreamReader(is));

                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        // Line breaks are normalised to a trailing '\r' per line: "a\nb" becomes
                        // "a\rb\r".
                        stringBuilder.append(line).append('\r'); // NON-NLS
                    }
                    mServerResponse = stringBuilder.toString();
                }
            }
        } catch (SocketTimeoutException e) {
            // Any response code already read is overwritten by the timeout or failure code.
            TransferLog.e("Connection to " + url + " timed out", e);
            mResponseCode = HTTP_XT_CLOUD_TIMEOUT;
        } catch (SSLException e) {
            TransferLog.e("SSLException | Error connecting to " + url, e);
            mResponseCode = HTTP_XT_CLOUD_EXCEPTION;
        } catch (Exception e) {
            TransferLog.e("Error connecting to " + url, e);
            mResponseCode = HTTP_XT_CLOUD_EXCEPTION;
        } finally {
            // Runs on success and failure alike. Close errors are only logged and never change the
            // response code.
            HttpsConnectionUtil.setCurrentTransferConnection(null);
            try {
                if (is != null) {
                    is.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                TransferLog.e("Failed to close connection or stream", e);
            }
        }
    }

    /**
     * Gets the response result code from the POST operation.
     *
     * @return the response result code.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Gets the response message from the POST operation.
     *
     * @return the response message.
     */
    public String getResponseMessage() {
        return mResponseMessage;
    }

    /**
     * Gets the response server response from the POST operation.
     *
     * @return the response server response.
     */
    public String getServerResponse() {
        return mServerResponse;
    }

    /**
     * Gets the response header from the POST operation.
     *
     * @return the response header.
     */
    public Map<String, List<String>> getResponseHeaders() {
        return mResponseHeaders;
    }
}
