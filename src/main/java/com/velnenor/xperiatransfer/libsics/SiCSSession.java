package com.velnenor.xperiatransfer.libsics;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Wraps one native session handle. After close() the handle is null, and the guarded methods do
 * nothing or return a neutral value (Error, None, UnknownError, 0.0) instead of calling native
 * code.
 */
public class SiCSSession {

    /**
     * Creates SiCS session.
     */
    public SiCSSession() {

        mSession = sicsCreateSession();
    }

    /**
     * Releases the native session if the owner never called close(). Since close() clears the
     * handle, calling both frees it only once.
     */
    @Override
    protected void finalize() {

        close();
    }

    /**
     * Destroys SiCS session.
     */
    public void close() {

        if (mSession != null) {
            sicsDestroySession(mSession);
            // Clearing the handle makes later calls, including the one from finalize, skip native
            // code.
            mSession = null;
        }
    }

    /**
     * Performs one step of operation.
     *
     * @return New state.
     */
    public SiCSState runStep() {

        Log.i("libxt", "runStep begin");
        if (mSession == null) {
            Log.i("libxt", "runStep aborting by lack of session");
            return SiCSState.Error;
        }
        int state = sicsRunStep(mSession);
        Log.i("libxt", "runStep end with state " + state);
        return SiCSState.fromInt(state);
    }

    /**
     * Undo last operation step.
     *
     * @return New state.
     */
    public SiCSState reverseStep() {

        if (mSession == null) {
            return SiCSState.Error;
        }
        return SiCSState.fromInt(sicsReverseStep(mSession));
    }

    /**
     * Resets error state.
     *
     * @return New state.
     */
    public SiCSState resetErrorState() {

        if (mSession == null) {
            return SiCSState.Error;
        }
        return SiCSState.fromInt(sicsResetErrorState(mSession));
    }

    /**
     * Asks for required input that must be provided.
     *
     * @return Required input.
     */
    public SiCSInput getRequiredInput() {

        if (mSession == null) {
            return SiCSInput.None;
        }
        return SiCSInput.fromInt(sicsGetRequiredInput(mSession));
    }

    /**
     * Returns error state.
     *
     * @return Error state.
     */
    public SiCSErrorState getErrorState() {

        if (mSession == null) {
            return SiCSErrorState.UnknownError;
        }
        return SiCSErrorState.fromInt(sicsGetErrorState(mSession));
    }

    /**
     * Cancels session instantly.
     */
    public void cancelNow() {

        if (mSession != null) {
            sicsCancel(mSession);
        }
    }

    /**
     * Returns progress of operation.
     *
     * @return Progress, or 0.0 without a session.
     */
    public double getProgress() {

        if (mSession != null) {
            return sicsProgress(mSession);
        } else {
            return 0.0;
        }
    }

    /**
     * Resets progress.
     */
    public void resetProgress() {

        if (mSession != null) {
            sicsResetProgress(mSession);
        }
    }

    /**
     * Input of target directory.
     *
     * @param targetDirectory Target directory on device filesystem.
     */
    public void inputTargetDirectory(String targetDirectory) {

        if (mSession != null) {
            sicsInputTargetDir(mSession, targetDirectory);
        }
    }

    /**
     * Input of user login data.
     *
     * @param userName User name as Apple ID.
     * @param password Password from Apple ID.
     */
    public void inputUserLogin(String userName, String password) {

        if (mSession != null) {
            sicsInputLogin(mSession, userName, password);
        }
    }

    /**
     * Input of trusted device index.
     *
     * @param index Index from list of trusted devices.
     */
    public void inputTrustedDeviceID(long index) {

        if (mSession != null) {
            sicsInputTrustedDeviceId(mSession, index);
        }
    }

    /**
     * Input of authentication code, received by trusted device.
     *
     * @param code Authentication code.
     */
    public void inputAuthenticationCode(String code) {

        if (mSession != null) {
            sicsInputAuthenticationCode(mSession, code);
        }
    }

    /**
     * Input of authorization string using two-factor authentication.
     *
     * @param code time code
     */
    public void inputTwoFactorAuthorization(String code) {

        if (mSession != null) {
            sicsInputTwoFactorAuthorization(mSession, code);
        }
    }

    /**
     * Input of data class specyfication.
     *
     * @param dataClass Data class.
     */
    public void inputDataClass(SiCSDataClass dataClass) {

        if (mSession != null) {
            sicsInputDataClass(mSession, SiCSDataClass.toInt(dataClass));
        }
    }

    /**
     * Input of backup device specyfication.
     *
     * @param index Index from list of available backup devices.
     */
    public void inputBackupDevice(long index) {

        if (mSession != null) {
            sicsInputBackupDevice(mSession, index);
        }
    }

    /**
     * Input of file path on cloud.
     *
     * @param path File absolute path in cloud.
     */
    public void inputCloudFile(String path) {

        if (mSession != null) {
            sicsInputCloudFile(mSession, path);
        }
    }

    /**
     * Input of file path on cloud with specific location on device.
     *
     * @param fileOnCloud File path in cloud.
     * @param fileOnDevice Where place the downloaded file (on device).
     */
    public void inputCloudFileWithTargetPath(String fileOnCloud, String fileOnDevice) {

        if (mSession != null) {
            sicsInputCloudFileWithTarget(mSession, fileOnCloud, fileOnDevice);
        }
    }

    /**
     * Returns status of downloaded file.
     *
     * @param filePath Absolute file path on cloud.
     * @return File status.
     */
    public SiCSFileStatus getCloudFileStatus(String filePath) {

        if (mSession != null) {
            int status = sicsGetFileStatus(mSession, filePath);
            // Only codes 0 to 3 are decoded. Code 4, any other code and a missing session all
            // yield FileNotFound.
            if (status >= 0 && status <= 3) {
                return SiCSFileStatus.fromInt(status);
            }
        }
        return SiCSFileStatus.FileNotFound;
    }

    /**
     * Returns list of all trusted devices.
     *
     * @return List of trusted devices.
     */
    public ArrayList<SiCSTrustedDevice> getTrustedDevices() {

        ArrayList<SiCSTrustedDevice> returnedArray = new ArrayList<SiCSTrustedDevice>();
        SiCSTrustedDevice device;

        // Field 0 is the trusted-device table. Subfields 0 to 3 are id, name, type and
        // description.
        int deviceCount = sicsGetTrustedDeviceCount(mSession);
        for (int i = 0; i < deviceCount; i++) {
            device = new SiCSTrustedDevice();
            device.deviceId = sicsGetLong(mSession, 0, i, 0);
            device.name = sicsGetString(mSession, 0, i, 1);
            device.type = sicsGetString(mSession, 0, i, 2);
            device.description = sicsGetString(mSession, 0, i, 3);
            returnedArray.add(device);
        }

        return returnedArray;
    }

    /**
     * Returns list of available cloud backups.
     *
     * @return List of backups.
     */
    public ArrayList<SiCSCloudBackup> getCloudBackups() {

        ArrayList<SiCSCloudBackup> returnedArray = new ArrayList<SiCSCloudBackup>();
        SiCSCloudBackup backup;

        int backupsCount = sicsGetBackupCount(mSession);
        for (int i = 0; i < backupsCount; i++) {
            backup = new SiCSCloudBackup();

            // The id is the position in this list, the index inputBackupDevice takes.
            backup.backupId = i;
            // Field 1 is the backup table. Subfields 0 to 6 follow the assignments below.
            backup.udid = sicsGetString(mSession, 1, i, 0);
            backup.name = sicsGetString(mSession, 1, i, 1);
            backup.device = sicsGetString(mSession, 1, i, 2);
            backup.os = sicsGetString(mSession, 1, i, 3);
            backup.fullSize = sicsGetLong(mSession, 1, i, 4);
            // The timestamp is passed to Date as milliseconds since the epoch.
            long timestamp = sicsGetLong(mSession, 1, i, 5);
            backup.date = new Date(timestamp);
            backup.flags = sicsGetLong(mSession, 1, i, 6);

            returnedArray.add(backup);
        }

        return returnedArray;
    }

    /**
     * Returns list of available cloud files and directories.
     *
     * @return List of cloud files and directories.
     */
    public ArrayList<SiCSCloudFile> getCloudFiles() {

        ArrayList<SiCSCloudFile> returnedArray = new ArrayList<SiCSCloudFile>();
        SiCSCloudFile file;

        int filesCount = sicsGetFileCount(mSession);
        for (int i = 0; i < filesCount; i++) {
            file = new SiCSCloudFile();

            // Field 2 is the file table. Subfields 0 to 4 are domain, path, device path, size and
            // timestamp.
            file.domain = sicsGetString(mSession, 2, i, 0);
            file.path = sicsGetString(mSession, 2, i, 1);
            file.fullDevicePath = sicsGetString(mSession, 2, i, 2);
            file.size = sicsGetLong(mSession, 2, i, 3);
            long timestamp = sicsGetLong(mSession, 2, i, 4);
            file.date = new Date(timestamp);

            returnedArray.add(file);
        }

        return returnedArray;
    }

    static {
        // loadLibrary maps each name to lib<name>.so. All must load before any native method runs.
        // A missing one throws UnsatisfiedLinkError while the class initialises, and the class
        // then cannot be used.
        System.loadLibrary("z");
        System.loadLibrary("stdc++");
        System.loadLibrary("m");
        System.loadLibrary("c");
        System.loadLibrary("crypto1");
        System.loadLibrary("xt");
        System.loadLibrary("sics");
        System.loadLibrary("icloudFetch");
    }

    private Object mSession;
    
    /**
     * Performs one HTTP exchange described by the native request object. The status, headers and
     * body are written into the native response object. Returns -1 if opening, setup, connecting
     * or reading the status fails. Otherwise it returns 0, even if sending or downloading the body
     * failed.
     */
    public static int performHttpRequest(Object requestObject, Object responseObject) {
        
        SiCSRequest request = new SiCSRequest(requestObject);
        SiCSResponse response = new SiCSResponse(responseObject);

        // prepare connection
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection)(new URL(request.url)).openConnection();
        } catch (Exception e) {
            Log.e("libxt", "HTTP connection open failed");
            return -1;
        }

        byte[] postData = request.data;
        try {
            // Output is enabled only when there is a body. Both this and the method must be set
            // before connect().
            if (postData != null && postData.length > 0) {
                connection.setDoOutput(true);
            }
            // An unsupported method name throws ProtocolException, which is reported as -1.
            connection.setRequestMethod(request.method);
        } catch (Exception e) {
            Log.e("libxt", "HTTP request setup failed");
            return -1;
        }
        
        // set headers
        Iterator<Entry<String, String>> headerIterator = request.headers.entrySet().iterator();
        // Request properties must be set before connect(), or HttpURLConnection throws
        // IllegalStateException.
        while (headerIterator.hasNext()) {
            Map.Entry<String, String> header = headerIterator.next();
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        
        // connect
        try {
            connection.connect();
        } catch (Exception e) {
            Log.e("libxt", "HTTP connect failed");
            return -1;
        }

        // send data
        if (postData != null && postData.length > 0) {
            // A send failure is only logged. The status is still read and handed back.
            try {
                OutputStream stream = connection.getOutputStream();
                stream.write(postData);
                stream.flush();
                stream.close();
            } catch (Exception e) {
                Log.e("libxt", "HTTP data send failed");
            }
        }
        
        // get response code
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
            // The code is stored before any headers or body. A -1 here leaves the response without
            // either.
            response.setResultCode(responseCode);
        } catch (Exception e) {
            Log.e("libxt", "HTTP response failed");
            return -1;
        }
        
        // get response headers
        int i = 0;
        // Headers are copied by index until the first null value. Entries with a null key, such
        // as the status line, are skipped.
        while (true) {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);
            if (value != null) {
                if (key != null) {
                    response.setHeader(key, value);
                }
                i++;
            } else {
                break;
            }
        }
        
        // download response data
        try {
            // get stream
            InputStream stream;
            // For codes of 400 and above, getInputStream throws, so the body comes from the error
            // stream. getErrorStream may return null when there is no body. The resulting
            // exception is caught below and only logged.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }
            // read all
            byte[] buffer = new byte[STREAM_BUFFER_SIZE];
            int n = 0;
            // read returns -1 at end of stream, which ends the loop. n limits each chunk to the
            // bytes actually read.
            while ((n = stream.read(buffer)) > 0) {
                response.addData(buffer, n);
            }
            stream.close();
        } catch (Exception e) {
            Log.e("libxt", "HTTP data download failed");
        } finally {
            connection.disconnect();
        }
        
        return 0;
    }
    
    /**
     * 16384 bytes per read.
     */
    private static final int STREAM_BUFFER_SIZE = 0x4000;

    private static native Object sicsCreateSession();

    private static native void sicsDestroySession(Object session);

    private static native int sicsRunStep(Object session);

    private static native int sicsReverseStep(Object session);

    private static native int sicsResetErrorState(Object session);

    private static native int sicsGetRequiredInput(Object session);

    private static native int sicsGetErrorState(Object session);

    private static native void sicsCancel(Object session);

    private static native double sicsProgress(Object session);

    private static native void sicsResetProgress(Object session);

    private static native void sicsInputTargetDir(Object session, String value);

    private static native void sicsInputLogin(Object session, String userName, String password);

    private static native void sicsInputTrustedDeviceId(Object session, long value);

    private static native void sicsInputAuthenticationCode(Object session, String value);

    private static native void sicsInputTwoFactorAuthorization(Object session, String value);

    private static native void sicsInputDataClass(Object session, int value);

    private static native void sicsInputBackupDevice(Object session, long value);

    private static native void sicsInputCloudFile(Object session, String filePath);

    private static native void sicsInputCloudFileWithTarget(Object session,
                                                            String filePath,
                                                            String targetPath);

    private static native int sicsGetFileStatus(Object session, String filePath);

    private static native int sicsGetTrustedDeviceCount(Object session);

    private static native int sicsGetBackupCount(Object session);

    private static native int sicsGetFileCount(Object session);

    private static native String sicsGetString(Object session, int field, int index, int subfield);

    private static native long sicsGetLong(Object session, int field, int index, int subfield);
}
