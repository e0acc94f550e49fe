/*
 * Gives per-app document access on a device through AFC. Before any file access for an app id, a
 * VendDocuments request must report Complete. cacheDocuments then walks /Documents, keeps the
 * paths StorageFileUtils treats as documents, and records them in the shared DocumentCache.
 * copyDocuments vends again, reads each playlist item whole and writes it under the local
 * documents directory. isAppSupported screens apps by id, and sendCommand sends paths as
 * NUL-terminated UTF-8.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.housearrest;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.afc.AfcClient;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DocumentTransfer extends AfcClient {
    // Apps whose documents are not transferred
    private static final String[] EXCLUDED_APP_IDS = new String[]{"com.apple", "net.box.BoxNet", "com.microsoft.skydrive", "com.google.Drive", "com.getdropbox.Dropbox", "com.sharpcast.sugarsync", "com.adobe.Adobe-Reader", "com.dataviz.DocsToGo"};

    public DocumentTransfer(TcpMuxManager tcpMuxManager, MuxDevice muxDevice, ServiceInfo serviceInfo) throws IOException {
        super(tcpMuxManager, muxDevice, serviceInfo);
    }

    /**
     * If the vend fails, the method returns without a message and the cache is unchanged.
     */
    public void cacheDocuments(Playlist playlist) throws IOException {
        TransferLogger.debug("app = " + playlist.getId());
        DocumentCache cache = DocumentCache.getInstance();
        HashMap<String, Long> fileSizes = new HashMap<>();
        if (vendDocuments(playlist.getId())) {
            collectFiles("/Documents", fileSizes, 0);
            if (fileSizes.size() > 0) {
                // HashMap order is unspecified, so when files collide by name and size across
                // apps, whichever is added first wins.
                for (String path : fileSizes.keySet()) {
                    if (StorageFileUtils.isDocumentFile(path)) {
                        DocumentFile documentFile = new DocumentFile(path, fileSizes.get(path).longValue());
                        cache.addDocument(playlist, documentFile);
                    }
                }
            }
        }
    }

    /**
     * Nothing is copied when vending does not report Complete. Each item is read whole into memory,
     * since skipLarge is false and so there is no 100 MiB limit, and written under a sanitized name
     * in the documents directory.
     */
    public void copyDocuments(Playlist playlist) throws IOException {
        byte[] content;
        File documentsDir;
        TransferLogger.debug("app = " + playlist.getId());
        if (!vendDocuments(playlist.getId())) {
            return;
        }
        for (DocumentFile document : playlist.getItems()) {
            content = readFile(document.getPath(), false);
            if (content == null) {
                continue;
            }
            // The directory is looked up for each item, and if it cannot be created that item is
            // skipped without notice.
            documentsDir = StorageUtils.getDocumentsDirectory();
            if (documentsDir.exists() || documentsDir.mkdirs()) {
                Pair uniqueFile = StorageFileUtils.getOrCreateUniqueFile(documentsDir, StorageFileUtils.sanitizeFileName(document.getName()));
                // Writing happens only when the unique file exists. An IOException from writeFile
                // propagates and ends the whole copy.
                if (((File) uniqueFile.first).exists() && !writeFile((File) uniqueFile.first, content) && ((File) uniqueFile.first).exists()) {
                    if (!((File) uniqueFile.first).delete()) {
                        TransferLogger.logLocally(Log.WARN, "failed to delete file: " + ((File) uniqueFile.first).getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Matching is a case-insensitive substring test, so an id is excluded if it contains any
     * listed entry anywhere. Null or empty ids are unsupported.
     */
    public static final boolean isAppSupported(Playlist playlist) {
        if (playlist == null || TextUtils.isEmpty(playlist.getId())) {
            return false;
        }
        for (String excludedId : EXCLUDED_APP_IDS) {
            if (playlist.getId().toLowerCase().contains(excludedId.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void sendCommand(int command, String path) throws IOException {
        try {
            byte[] bytes = path.getBytes("UTF-8");
            // One extra byte is allocated, so the NUL terminator is always written. For example,
            // "/a" becomes 3 bytes, and after flip sendPacket gets length 3.
            ByteBuffer data = ByteBuffer.allocate(bytes.length + 1);
            data.put(bytes);
            if (data.remaining() > 0) {
                data.put((byte) 0);
            }
            ((Buffer) data).flip();
            sendPacket(command, data, data.remaining());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private boolean vendDocuments(String appId) throws IOException {
        NSDictionary request = new NSDictionary();
        request.put("Command", new NSString("VendDocuments"));
        request.put("Identifier", new NSString(appId));
        // Send and receive run in strict order on the shared transport. A reply that is not a
        // dictionary fails the cast with ClassCastException.
        getPlistTransport().sendPlist(request);
        NSDictionary reply = (NSDictionary) getPlistTransport().receivePlist();
        if (reply != null) {
            String statusText = null;
            NSObject status = reply.get("Status");
            // Only an NSString status equal to exactly "Complete" counts. A missing, empty or
            // different status returns false.
            if (status != null && status instanceof NSString) {
                statusText = status.toString();
            }
            if (!android.text.TextUtils.isEmpty(statusText)) {
                if (statusText.equals("Complete")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean writeFile(File file, byte[] content) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
        return true;
    }

    /**
     * Size comes from the "st_size" string, and a missing entry or info gives null. For example,
     * "5000" allocates byte[5000], and a non-numeric value throws NumberFormatException.
     */
    private byte[] readFile(String path, boolean skipLarge) throws IOException {
        Map fileInfo = getFileInfo(path);
        if (fileInfo == null) {
            return null;
        }
        String sizeText = (String) fileInfo.get("st_size");
        if (sizeText == null) {
            return null;
        }
        long size = Long.parseLong(sizeText);
        if (skipLarge && size > 104857600L) {
            return null;
        }
        byte[] content = null;
        try {
            // The bound check comes before the int cast, which would otherwise wrap a larger size
            // into a wrong length.
            if (size <= Integer.MAX_VALUE) {
                content = new byte[((int) size)];
            }
        } catch (OutOfMemoryError e) {
            // reported below as a missing buffer
        }
        if (content == null || size > Integer.MAX_VALUE) {
            TransferLogger.error("not enough memory for " + size + " bytes");
            throw new IOException("Not enough memory");
        }
        ByteBuffer buffer = ByteBuffer.wrap(content);
        long handle = openFile(path, 1);
        long received;
        try {
            received = readFile(handle, buffer);
        } finally {
            closeFile(handle);
        }
        // A short read throws, so partial content is never returned.
        if (received != content.length) {
            TransferLogger.error("received " + received + " bytes, expected " + content.length);
            throw new IOException("afcReadFile received not enough bytes");
        }
        return content;
    }

    /**
     * Recurses from depth 0. Directories nested up to 50 levels below the start are listed, and a
     * subdirectory found at depth 50 throws. That throw aborts the whole walk after an analytics
     * event. Names starting with "." are skipped, which also keeps "." and ".." from recursing
     * forever.
     */
    private void collectFiles(String directory, HashMap<String, Long> fileSizes, int depth) throws IOException {
        for (String name : listDirectory(directory)) {
            if (!name.startsWith(".")) {
                String path = directory + "/" + name;
                Map fileInfo = getFileInfo(path);
                // Entries that are neither directories nor regular files are ignored.
                if ("S_IFDIR".equals(fileInfo.get("st_ifmt"))) {
                    if (depth < 50) {
                        collectFiles(path, fileSizes, depth + 1);
                    } else {
                        TransferLogger.logLocally(Log.WARN, "Skipping dir, directory depth larger than 50, path: " + path);
                        TransferAnalytics.getInstance().trackEvent("Dev", "exception", "HouseArrest.parseDirectory() Directory depth reached");
                        throw new IOException("Directory depth has exceeded maximum allowed depth.");
                    }
                } else if ("S_IFREG".equals(fileInfo.get("st_ifmt"))) {
                    // Keys are full paths, so every file appears once, mapped to its parsed size.
                    fileSizes.put(directory + "/" + name, Long.valueOf(Long.parseLong((String) fileInfo.get("st_size"))));
                }
            }
        }
    }
}
