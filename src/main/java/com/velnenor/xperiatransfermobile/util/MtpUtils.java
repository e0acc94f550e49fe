package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

public class MtpUtils {

    public static final String FILE_NAME_P2P_INFO = "xtm_p2p_info";

    /**
     * To get the file of the local MTP p2p info.
     * @return The file object.
     */
    public static File getMyP2pInfoFile() {
        // Kept in the external storage root, where the file is shared with remote devices.
        return new File(Environment.getExternalStorageDirectory(), FILE_NAME_P2P_INFO);
    }

    /**
     * To store the MTP p2p info to be shared to remote devices.
     * @param context Current application context.
     * @param deviceToStore Device to store in the p2p info file. This device is used to receive future data.
     */
    public static void storeMyP2pInfo(Context context, String deviceToStore) {
        File infoFile = getMyP2pInfoFile();
        TransferLog.i("XTMTransfer", "storeMyP2pInfo, device: " + deviceToStore + ", file: " + infoFile);
        // If the stored Bluetooth address already matches, nothing is written or rescanned.
        if (infoFile.exists()) {
            Properties info = parseP2pInfo(infoFile);
            String bt = getBluetoothInfo(info);
            if (bt != null && bt.equals(deviceToStore)) {
                return;
            }
        }

        PrintStream ps = null;
        try {
            // FileOutputStream truncates an existing file. The "key:value" lines must match what
            // parseP2pInfo reads back.
            ps = new PrintStream(new FileOutputStream(infoFile));
            ps.println("version:1");
            ps.println("method:bt");
            ps.println("mac:" + deviceToStore);
            FileUtil.setTempFile(infoFile);
        } catch (IOException e) {
            // A write failure is only logged, and the scan below still runs.
            TransferLog.e("XTMTransfer", "Exception in storeMyP2pInfo", e);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        // Scanning registers the change with the media store, so MTP hosts see the current file.
        MediaScannerConnection.scanFile(context, new String[] {infoFile.getAbsolutePath()}, null, null);
    }

    /**
     * To remove the MTP p2p info file from the storage.
     * @param context Current application context.
     */
    public static void removeMyP2pInfo(Context context) {
        File infoFile = getMyP2pInfoFile();
        if (infoFile.exists()) {
            // The scan also runs after a delete, so hosts drop the file. The delete result is not
            // checked.
            infoFile.delete();
            MediaScannerConnection.scanFile(context, new String[] {infoFile.getAbsolutePath()}, null, null);
        }
    }

    /**
     * To parse the MTP p2p info file content.
     * @param file the file which content belongs to.
     * @return The properties.
     */
    public static Properties parseP2pInfo(File file) {
        Properties p = new Properties();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Lines are split at the first colon only, so "mac:AA:BB:CC:DD:EE:FF" gives key
                // "mac" and value "AA:BB:CC:DD:EE:FF". Lines with no colon, or starting with one,
                // are skipped. A repeated key keeps its last value.
                int index = line.indexOf(':');
                if (index > 0) {
                    String key = line.substring(0, index).trim();
                    String value = line.substring(index + 1).trim();
                    p.put(key, value);
                }
            }
        } catch (IOException e) {
            TransferLog.e("XTMTransfer", "Exception in parseP2pInfo", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        return p;
    }

    /**
     * To get the Bluetooth address from the Properties object.
     * @param p The Properties object.
     * @return The Bluetooth address.
     */
    public static String getBluetoothInfo(Properties p) {
        String bluetoothInfo = p.getProperty("mac");
        // The address is returned only when method is "bt". A missing method counts as not "bt".
        if (bluetoothInfo != null && !p.getProperty("method", "").equals("bt")) {
            bluetoothInfo = null;
        }
        return bluetoothInfo;
    }
}
