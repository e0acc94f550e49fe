package com.velnenor.xperiatransfermobile.ios.iossync.housearrest;

import android.text.TextUtils;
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

/**
 * Reads an app's documents over AFC after vending that app's Documents container.
 */
public class DocumentTransfer extends AfcClient {
    // Apps whose documents are not transferred
    private static final String[] EXCLUDED_APP_IDS = new String[]{"com.apple", "net.box.BoxNet", "com.microsoft.skydrive", "com.google.Drive", "com.getdropbox.Dropbox", "com.sharpcast.sugarsync", "com.adobe.Adobe-Reader", "com.dataviz.DocsToGo"};

    public DocumentTransfer(TcpMuxManager tcpMuxManager, MuxDevice muxDevice, ServiceInfo serviceInfo) throws IOException {
        super(tcpMuxManager, muxDevice, serviceInfo);
    }

    /**
     * Adds each regular file under /Documents that counts as a document to the shared
     * DocumentCache. Nothing is added when vending does not report Complete. The cache drops files
     * matching an existing name and size.
     */
    public void cacheDocuments(Playlist playlist) throws IOException {
        TransferLogger.debug("app = " + playlist.getId());
        DocumentCache instance = DocumentCache.getInstance();
        HashMap<String, Long> hashMap = new HashMap<>();
        if (vendDocuments(playlist.getId())) {
            // The walk starts at depth 0. If it throws, nothing is cached, because entries are
            // added only after it returns.
            collectFiles("/Documents", hashMap, 0);
            if (hashMap.size() > 0) {
                for (String str : hashMap.keySet()) {
                    if (StorageFileUtils.isDocumentFile(str)) {
                        DocumentFile documentFile = new DocumentFile(str, hashMap.get(str).longValue());
                        instance.addDocument(playlist, documentFile);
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
        byte[] readFile;
        File documentsDir;
        TransferLogger.debug("app = " + playlist.getId());
        if (!vendDocuments(playlist.getId())) {
            return;
        }
        for (DocumentFile option : playlist.getItems()) {
            readFile = readFile(option.getPath(), false);
            if (readFile == null) {
                continue;
            }
            documentsDir = StorageUtils.getDocumentsDirectory();
            // Items are skipped without notice when the documents directory cannot be created.
            if (documentsDir.exists() || documentsDir.mkdirs()) {
                Pair orCreateUniqueFile = StorageFileUtils.getOrCreateUniqueFile(documentsDir, StorageFileUtils.sanitizeFileName(option.getName()));
                if (((File) orCreateUniqueFile.first).exists() && !writeFile((File) orCreateUniqueFile.first, readFile) && ((File) orCreateUniqueFile.first).exists()) {
                    if (!((File) orCreateUniqueFile.first).delete()) {
                        String str = "failed to delete file: ";
                        TransferLogger.logLocally(5, str + ((File) orCreateUniqueFile.first).getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * A null playlist or empty id is unsupported. Matching is case-insensitive and by substring,
     * so "com.apple.Pages" and "COM.GETDROPBOX.DROPBOX" are both excluded.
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

    /**
     * Sends the string as UTF-8 plus one terminating 0 byte; "abc" goes out as 4 bytes.
     */
    @Override
    public void sendCommand(int i, String str) throws IOException {
        try {
            byte[] bytes = str.getBytes("UTF-8");
            // One spare byte is reserved, so the terminator always fits.
            ByteBuffer allocate = ByteBuffer.allocate(bytes.length + 1);
            allocate.put(bytes);
            if (allocate.remaining() > 0) {
                allocate.put((byte) 0);
            }
            ((Buffer) allocate).flip();
            sendPacket(i, allocate, allocate.remaining());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the reply's Status is the string "Complete". A null reply, a missing
     * Status or a non-string Status gives false.
     */
    private boolean vendDocuments(String str) throws IOException {
        NSDictionary nsDictionary = new NSDictionary();
        nsDictionary.put("Command", new NSString("VendDocuments"));
        nsDictionary.put("Identifier", new NSString(str));
        getSecureSession().sendPlist(nsDictionary);
        NSDictionary nsDictionary2 = (NSDictionary) getSecureSession().receivePlist();
        if (nsDictionary2 != null) {
            boolean complete;
            String str2 = null;
            NSObject status = nsDictionary2.get("Status");
            if (status != null && status instanceof NSString) {
                str2 = status.toString();
            }
            if (!android.text.TextUtils.isEmpty(str2)) {
                if (str2.equals("Complete")) {
                    complete = true;
                    return complete;
                }
            }
            complete = false;
            return complete;
        }
        return false;
    }

    /**
     * Returns true or throws. The stream is flushed and closed even when the write fails.
     */
    private boolean writeFile(File file, byte[] bArr) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bArr);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
        return true;
    }

    /**
     * Returns null when file info or st_size is missing. It also returns null when skipLarge is
     * set and the size exceeds 104857600 bytes (100 MiB). Otherwise it allocates exactly st_size
     * bytes.
     */
    private byte[] readFile(String str, boolean skipLarge) throws IOException {
        Map fileInfo = getFileInfo(str);
        if (fileInfo == null) {
            return null;
        }
        String sizeText = (String) fileInfo.get("st_size");
        if (sizeText == null) {
            return null;
        }
        long parseLong = Long.parseLong(sizeText);
        if (skipLarge && parseLong > 104857600L) {
            return null;
        }
        byte[] bArr = null;
        try {
            if (parseLong <= 2147483647L) {
                bArr = new byte[((int) parseLong)];
            }
        } catch (OutOfMemoryError e) {
            // reported below as a missing buffer
        }
        if (bArr == null || parseLong > 2147483647L) {
            TransferLogger.error("not enough memory for " + parseLong + " bytes");
            throw new IOException("Not enough memory");
        }
        ByteBuffer wrap = ByteBuffer.wrap(bArr);
        long handle = openFile(str, 1);
        long received;
        try {
            received = readFile(handle, wrap);
        } finally {
            closeFile(handle);
        }
        // The whole file must arrive in one read. A short read is an error, never a partial
        // result.
        if (received != bArr.length) {
            TransferLogger.error("received " + received + " bytes, expected " + bArr.length);
            throw new IOException("afcReadFile received not enough bytes");
        }
        return bArr;
    }

    /**
     * Recursive walk that records regular files with their st_size, keyed by full path. Names
     * starting with "." are skipped, which covers "." and "..". Other file types are ignored.
     */
    private void collectFiles(String str, HashMap<String, Long> hashMap, int i) throws IOException {
        for (String str2 : listDirectory(str)) {
            if (!str2.startsWith(".")) {
                String str3 = str + "/" + str2;
                Map fileInfo = getFileInfo(str3);
                if ("S_IFDIR".equals(fileInfo.get("st_ifmt"))) {
                    // Directories up to 50 levels below the start are listed. Meeting a directory
                    // at depth 51 aborts the whole walk.
                    if (i < 50) {
                        collectFiles(str3, hashMap, i + 1);
                    } else {
                        String str4 = "Skipping dir, directory depth larger than 50, path: ";
                        TransferLogger.logLocally(5, str4 + str3);
                        TransferAnalytics.getInstance().trackEvent("Dev", "exception", "HouseArrest.parseDirectory() Directory depth reached");
                        throw new IOException("Directory depth has exceeded maximum allowed depth.");
                    }
                } else if ("S_IFREG".equals(fileInfo.get("st_ifmt"))) {
                    hashMap.put(str + "/" + str2, Long.valueOf(Long.parseLong((String) fileInfo.get("st_size"))));
                }
            }
        }
    }
}
