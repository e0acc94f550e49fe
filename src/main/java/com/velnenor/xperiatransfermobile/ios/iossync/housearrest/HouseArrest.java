package com.velnenor.xperiatransfermobile.ios.iossync.housearrest;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.backup.app.App;
import com.velnenor.xperiatransfermobile.ios.iossync.afc.AFC;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives access to the documents of apps installed on the iOS device through the house arrest
 * service. The documents can be listed and copied to the local document folder.
 */
public class HouseArrest extends AFC {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_VERBOSE = false && DEBUG;

    public static final String HOUSE_ARREST_SERVICE_NAME = "com.apple.mobile.house_arrest";

    private static final String PLIST_COMMAND = "Command";
    private static final String PLIST_IDENTIFIER = "Identifier";
    private static final String PLIST_VEND_DOCUMENTS = "VendDocuments";

    private static final String IOS_DIRECTORY_DOCUMENTS = "/Documents";

    // Bundle identifier parts of apps whose documents are not collected.
    private static final String[] DISALLOWED_APPS = {"com.apple","net.box.BoxNet", "com.microsoft.skydrive",
            "com.google.Drive", "com.getdropbox.Dropbox","com.sharpcast.sugarsync", "com.adobe.Adobe-Reader",
            "com.dataviz.DocsToGo"};

    /** The maximum depth of directories that are parsed. */
    private static final int MAX_DIRECTORY_DEPTH = 50;

    public HouseArrest(IOSSocketManager iosSocketManager, IOSDevice iosDevice, ServiceDescriptor serviceDescriptor) throws IOException {
        super(iosSocketManager, iosDevice, serviceDescriptor);
    }

    /**
     * Nothing is added and no exception is thrown when start fails. A directory-depth error
     * propagates before any document of this app is registered.
     */
    public void collectListOfDocuments(App app) throws IOException{
        TransferLog.d("app = " + app.getBundleIdentifier());
        IOSDocumentManager iosDocumentManager = IOSDocumentManager.getInstance();

        // Will contain the information about documents on IOS side.
        HashMap<String, Long> documentFiles = new HashMap<>();

        if (start(app.getBundleIdentifier())) {

            // Get list of files
            parseDirectory(IOS_DIRECTORY_DOCUMENTS, documentFiles, 0);

            if (documentFiles.size() > 0) {
                // Create DocumentFile based on the information in documentFiles and add it to
                // IOSDocumentManager.
                for (String iosPath : documentFiles.keySet()) {
                    if (FileUtil.isAllowedDocumentFile(iosPath)) {
                        // The manager drops documents whose file name and size match an already
                        // stored one.
                        iosDocumentManager.addDocument(app, new IOSDocumentFile(iosPath, documentFiles.get(iosPath)));
                    }
                }
            }
        }
    }

    /**
     * Copies every listed document of the app into the local document folder.
     */
    public void transferDocuments(@NonNull App app) throws IOException{
        TransferLog.d("app = " + app.getBundleIdentifier());

        boolean startIsSuccessful = start(app.getBundleIdentifier());
        if (!startIsSuccessful) {
            return;
        }

        // Write the files to the local document folder.
        for (IOSDocumentFile file : app.getDocumentsList()) {

            // Fetching data from iOS Device
            byte[] fileData = afcReadFile(file.getIOSPath(), false);

            // Creating directory before writing to file
            File targetDirectory = StorageUtils.getDocumentsDirectory();
            // When the folder cannot be created, only this file is skipped and the loop goes on.
            if (!targetDirectory.exists()) {
                if (!targetDirectory.mkdirs()) {
                    continue;
                }
            }

            Pair<File, String> uniqueFilePair = FileUtil.uniqueFile(targetDirectory, FileUtil.removeReservedChars(file.getIOSFileName()));
            if (uniqueFilePair.first.exists()) {
                // writeToFile returns false only when there was no data. The file at the target
                // path is then deleted.
                if(!writeToFile(uniqueFilePair.first, fileData)){
                    if(uniqueFilePair.first.exists()){
                        if(!uniqueFilePair.first.delete()){
                            TransferLog.secureLog(Log.WARN, "failed to delete file: " + uniqueFilePair.first.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Method for validating the application against the disallowed applications list.
     *
     * @param app instance of App model object representing view data.
     *
     * @return true if the app is not in the disallowed applications list.
     */
    public static final boolean isAllowedApp(final App app) {
        // Matching is a case-insensitive substring test anywhere in the identifier, so every
        // identifier containing "com.apple" is excluded. A null app or empty identifier is also
        // rejected.
        if (app != null && !TextUtils.isEmpty(app.getBundleIdentifier())) {
            for (String disallowedOrganization : DISALLOWED_APPS) {
                if (app.getBundleIdentifier().toLowerCase().contains(disallowedOrganization.toLowerCase())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the string as UTF-8 followed by a zero terminator. For example, "abc" goes out as 4
     * bytes.
     */
    @Override
    public void sendAfcString(int aOpcode, String aString) throws IOException{
        byte[] stringBytes;
        try {
            stringBytes = aString.getBytes("UTF-8");
            // The buffer is one byte longer than the encoded string, so the terminator always
            // fits.
            ByteBuffer byteBuffer = ByteBuffer.allocate(stringBytes.length + 1);
            byteBuffer.put(stringBytes);
            if (byteBuffer.remaining() > 0) {
                byteBuffer.put((byte) 0);
            }
            // flip sets the limit to the bytes written, so remaining() is the exact length to
            // send.
            byteBuffer.flip();

            sendAfc(aOpcode, byteBuffer, byteBuffer.remaining());
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            e.printStackTrace();
        }
    }

    /**
     * Open the path to the application in order to perform operations on that path such as read directory, get file info, read file, etc.
     *
     * @param iosIdentifier The application identifier
     * @return <th>true</th> if succeeded, <th>false</th> otherwise
     * @throws IOException
     */
    private boolean start(String iosIdentifier) throws IOException {

        // Sends VendDocuments with the bundle identifier. It succeeds only when the reply's Status
        // is the string "Complete"; a null reply means failure.
        boolean startIsSuccessful = false;
        // Crate information dictionary used to start House Arrest service with given
        // iOS identifier.
        NSDictionary sendDictionary = new NSDictionary();
        sendDictionary.put(PLIST_COMMAND, new NSString(PLIST_VEND_DOCUMENTS));
        sendDictionary.put(PLIST_IDENTIFIER, new NSString(iosIdentifier));

        // Send plist to start House Arrest service.
        getPlist().sendPlist(sendDictionary);

        // Let's wait for the answer from the server
        NSObject receivedPlist = getPlist().receivePlist();
        if (receivedPlist != null) {

            String statusIsComplete = null;

            NSDictionary dictionary = (NSDictionary)receivedPlist;
            NSObject nsObject = dictionary.get("Status");
            if(nsObject != null && nsObject instanceof NSString){
                statusIsComplete = nsObject.toString();
            }

            // Start succeeded only when the status is "Complete".
            if (!TextUtils.isEmpty(statusIsComplete) && statusIsComplete.equals("Complete")) {
                startIsSuccessful = true;
            }
        }
        return startIsSuccessful;
    }

    /**
     * Write the file content to the destination.
     *
     * @param targetFile the target file where the content is written
     * @param fileData   the data to be written to the file.
     * @return <th>true</th> if succeeded, <th>false</th> otherwise
     * @throws IOException
     */
    private boolean writeToFile(File targetFile, byte[] fileData) throws IOException{

        // With no data, no file is created.
        if (fileData == null) {
            return false;
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(targetFile);

            fileOutputStream.write(fileData);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
        return true;
    }

    /**
     * Loads the data from the specified file directory.
     *
     * @param aIosPath  the file directory from the iOS device
     * @param limitSize if true, files larger than 100 MB are not read
     * @return The file data as array of <i>bytes</i> or <i>null</i>
     *         in case of an error.
     * @throws IOException
     */
    private byte[] afcReadFile(String aIosPath, boolean limitSize) throws IOException{
        // Reads the whole file into memory. Returns null when there is no file info or no st_size,
        // or when limitSize is set and the size exceeds 104857600 bytes (100 * 1024 * 1024).
        // Negative or non-numeric sizes throw.
        byte[] fileBytes = null;
        Map<String, String> fileInfo = this.getFileInfo(aIosPath);
        if (fileInfo == null) {
            return null;
        }

        String st_size = fileInfo.get("st_size");
        if (st_size == null) {
            return null;
        }
        long fsize;
        try {
            fsize = Long.parseLong(st_size);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid file size: " + st_size);
        }
        if (fsize < 0) {
            throw new IOException("Invalid file size: " + fsize);
        }
        if (limitSize && fsize > (100 * 1024 * 1024)) {
            return null;
        }

        // Java arrays are indexed by int, so sizes above 2147483647 cannot be held in one array.
        if (fsize > Integer.MAX_VALUE) {
            TransferLog.e( "not enough memory for " + fsize + " bytes");
            throw new IOException("Not enough memory");
        }

        // Catching OutOfMemoryError turns a failed allocation into an IOException instead of
        // ending the thread.
        try {
            fileBytes = new byte[(int) fsize];
        } catch (OutOfMemoryError e) {
            // fileBytes remains null
        }

        if (fileBytes == null) {
            TransferLog.e( "not enough memory for " + fsize + " bytes");
            throw new IOException("Not enough memory");
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(fileBytes);
        long fd = this.openFile(aIosPath, 1);
        long res;
        try {
            res = this.readFile(fd, byteBuffer);
        } finally {
            this.closeFile(fd);
        }

        // A short read throws instead of returning a partly filled array.
        if (res != fileBytes.length) {
            TransferLog.e("received " + res + " bytes, expected " + fileBytes.length);
            throw new IOException("afcReadFile received not enough bytes");
        }

        return fileBytes;
    }

    /**
     * Get all the files from the given directory. This method is called recursively
     * in order to make sure that all the files are included.
     *
     * @param aIosPath    the directory to get the files from
     * @param aFilesMap   the list in which the files should be put
     * @param depthNumber the depth number of parsed directory.
     * @throws IOException
     */
    private void parseDirectory(String aIosPath, HashMap<String, Long> aFilesMap, int depthNumber) throws IOException {
        // Walks the tree depth first and puts each regular file into aFilesMap as full device path
        // mapped to size in bytes.
        String[] files = this.readDirectory(aIosPath);
        for (String file : files) {
            // This also drops "." and "..", which would otherwise make the walk recurse into the
            // same or the parent directory.
            if (file.startsWith(".")) {
                // Exclude files that start with '.'
                continue;
            }
            String sub = aIosPath + "/" + file;
            Map<String, String> fi = this.getFileInfo(sub);
            if (fi == null) {
                continue;
            }

            // Entries that are neither directories nor regular files are ignored.
            if ("S_IFDIR".equals(fi.get("st_ifmt"))) {
                // This is a dir
                if(depthNumber < MAX_DIRECTORY_DEPTH) {
                    parseDirectory(sub, aFilesMap, depthNumber + 1);
                }else{
                    TransferLog.secureLog(Log.WARN, "Skipping dir, directory depth larger than " + MAX_DIRECTORY_DEPTH +
                            ", path: " + sub);
                    Analytics.getInstance().sendEvent("Dev", "exception", "HouseArrest.parseDirectory() Directory depth reached");

                    throw new IOException("Directory depth has exceeded maximum allowed depth.");
                }
            } else if ("S_IFREG".equals(fi.get("st_ifmt"))) {
                // A regular file
                aFilesMap.put(aIosPath + "/" + file, Long.parseLong(fi.get("st_size")));
            }
        }
    }
}
