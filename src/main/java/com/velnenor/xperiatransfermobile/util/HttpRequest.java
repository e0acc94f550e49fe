/*
 * Makes one blocking HTTPS POST entirely inside the constructor, then exposes the outcome through
 * getters. The body is either a JSON string or a multipart HttpEntity, and only JSON requests have
 * their response text read. While the request runs, the connection is published through
 * CloudTransfer and then cleared in finally whatever the outcome. Failures never throw out of the
 * constructor; instead the status code is set to 666 for a socket timeout or 667 for any other
 * exception.
 */
package com.velnenor.xperiatransfermobile.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;

import org.apache.http.HttpEntity;

public class HttpRequest {

    /**
     * The server's response code, or 666 or 667 from the catch blocks.
     */
    private int statusCode;

    private String statusMessage;

    /**
     * Stays null for multipart requests, when no response stream is available, or when an
     * exception occurs first.
     */
    private String responseBody;

    /**
     * Stays null if the request fails before a response is received.
     */
    private Map<String, List<String>> headers;

    public HttpRequest(String url, String payload) {
        this(url, payload, null);
    }

    public HttpRequest(String url, HttpEntity content) {
        this(url, null, content);
    }

    private HttpRequest(String url, String payload, HttpEntity content) {
        HttpsURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        BufferedReader reader = null;
        try {
            URL httpsUrl = new URL(url);

            // A URL that is not https yields a connection that fails this cast; the
            // ClassCastException lands in the general catch and gives 667.
            conn = (HttpsURLConnection) httpsUrl.openConnection();

            CloudTransfer.setCurrentConnection(conn);

            conn.setRequestMethod("POST");

            // Only the connect phase is limited; a connect over 5000 ms raises
            // SocketTimeoutException and the code becomes 666.
            conn.setConnectTimeout(5000);

            conn.setDoOutput(true);

            if (content != null) {
                // Fixed-length mode needs the exact byte count up front; the long length is cast
                // to int, so a length above Integer.MAX_VALUE would overflow.
                conn.setFixedLengthStreamingMode((int) content.getContentLength());

                conn.addRequestProperty("connection", "Keep-Alive");

                // The boundary in this header must match the one the entity used when writing its
                // parts.
                conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=-----------OSTRICH");

                os = conn.getOutputStream();
                content.writeTo(os);
            } else {
                conn.setDoInput(true);

                conn.addRequestProperty("Accept", "application/json");
                conn.addRequestProperty("Content-Type", "application/json; charset=UTF-8");

                os = conn.getOutputStream();

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bw.write(payload);
                bw.flush();
                // Closing the writer also closes the underlying stream before the response is
                // requested.
                bw.close();
                os.close();
            }

            // Blocks until the server answers, which completes the request.
            statusCode = conn.getResponseCode();
            statusMessage = conn.getResponseMessage();
            headers = conn.getHeaderFields();

            if (content == null) {
                // Only 200 and 202 read the normal stream; other codes read the error stream,
                // which can be null when the server sends no body.
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                if (is == null) {
                    // Returning here still runs finally, so the connection is cleared and closed,
                    // and responseBody stays null.
                    return;
                }

                reader = new BufferedReader(new InputStreamReader(is));

                StringBuilder response = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    // Every line ends with '\r', so a body "a\nb" is stored as "a\rb\r".
                    response.append('\r');
                }
                responseBody = response.toString();
            }
        } catch (SocketTimeoutException e) {
            TransferLogger.error("Connection to " + url + " timed out", e);
            // Not a real HTTP status; it lets callers tell a timeout from the 667 used for other
            // errors.
            statusCode = 666;
        } catch (SSLException e) {
            TransferLogger.error("SSLException | Error connecting to " + url, e);
            statusCode = 667;
        } catch (Exception e) {
            TransferLogger.error("Error connecting to " + url, e);
            statusCode = 667;
        } finally {
            // Cleared before the streams close, so the published connection is never one that has
            // already been disconnected.
            CloudTransfer.setCurrentConnection(null);
            try {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                TransferLogger.error("Failed to close connection or stream", ex);
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

}
