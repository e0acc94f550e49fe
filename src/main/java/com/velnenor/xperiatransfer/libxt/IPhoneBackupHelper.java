/*
 * Reads an iOS backup directory through a native session and copies its per-file metadata into an
 * IPhoneBackupInfo. When asked, it also copies per-content-type sizes and counts. The session is
 * not destroyed here: it is handed to the returned info object, whose finalize releases it. The
 * decrypt methods later reuse that session through getInternalSession and refuse to run unless the
 * key bag query reported usable keys.
 */
package com.velnenor.xperiatransfer.libxt;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

public class IPhoneBackupHelper
{
    static {
        System.loadLibrary("xt");
    }

    private static native Object xtCreateBackupInfo(String backupPath, int extract, String backupPassword);
    /**
     * Package-visible, unlike the other natives, so that IPhoneBackupInfo can release the session
     * it holds.
     */
    static native void xtDestroyBackupInfo(Object session);
    private static native int xtGetFileCount(Object session);
    private static native String xtGetFileString(Object session, int which, int field);
    private static native long xtGetFileLong(Object session, int which, int field);
    private static native long xtGetContentSize(Object session, String contentType);
    private static native int xtGetContentCount(Object session, String contentType);
    private static native int xtGetKeyBagResult(Object session);
    private static native int xtDecryptFile(Object session, String relativeFilename, String outputPath, String scratchPath);

    /**
     * Convenience overloads that default to no content statistics and a null password.
     */
    public static IPhoneBackupInfo getBackupInfo(String iphoneExtractBackupPath)
    {
        return getBackupInfo(iphoneExtractBackupPath, false);
    }

    public static IPhoneBackupInfo getBackupInfo(String iphoneExtractBackupPath, boolean getContents)
    {
        return getBackupInfo(iphoneExtractBackupPath, getContents, null);
    }

    /**
     * Always returns a non-null object; if the native session cannot be created, it comes back
     * with valid false, no files, empty maps and both key flags false.
     */
    public static IPhoneBackupInfo getBackupInfo(String iphoneExtractBackupPath, boolean getContents, String password)
    {
        IPhoneBackupInfo backupInfo = new IPhoneBackupInfo();
        Object session = xtCreateBackupInfo(iphoneExtractBackupPath, getContents?1:0, password);
        if (session != null)
        {
            int fileCount = xtGetFileCount(session);

            // A session that lists zero files still gets content statistics and key state below,
            // but valid stays false.
            if (fileCount > 0)
            {
                backupInfo.valid = true;
                for (int n = 0; n < fileCount; n++)
                {
                    IPhoneFileInfo fileInfo = new IPhoneFileInfo();

                    // query the information
                    String iphoneDomain = xtGetFileString(session, n, 0);
                    String iphoneDirectory = xtGetFileString(session, n, 1);
                    String iphoneFilename = xtGetFileString(session, n, 2);
                    String backupFilename = xtGetFileString(session, n, 3);
                    // For file index n, fields 0 to 3 are read as strings and fields 4 and 5 as
                    // longs; a null string or a value of 0 or less leaves the IPhoneFileInfo
                    // default in place.
                    long filesize = xtGetFileLong(session, n, 4);
                    long filedate = xtGetFileLong(session, n, 5);
                    if (iphoneDomain != null)
                        fileInfo.iphoneDomain = iphoneDomain;
                    if (iphoneDirectory != null)
                        fileInfo.iphoneDirectory = iphoneDirectory;
                    if (iphoneFilename != null)
                        fileInfo.iphoneFilename = iphoneFilename;
                    if (backupFilename != null)
                        fileInfo.backupFilename = backupFilename;
                    if (filesize > 0)
                        fileInfo.filesize = filesize;
                    // Date takes the value as milliseconds since the epoch.
                    if (filedate > 0)
                        fileInfo.filedate = new Date(filedate);
                    backupInfo.files.add(fileInfo);
                }
            }

            // Content statistics are queried only when getContents is true, which is also when 1
            // was passed as the extract flag to xtCreateBackupInfo.
            if (getContents)
            {
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.Contacts);
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.CallLog);
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.ContactsAndCallLog);
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.Messages);
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.BookmarksBrowser);
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.BookmarksChrome);
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.Calendar);
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.NotesVersionOlder);
                setContentInfo(session, backupInfo, IPhoneContentMerger.ContentType.NotesVersionNewer);
                setContentDetail(session, backupInfo, ContentInfo.ContentInfoType.SMSMessages);
                setContentDetail(session, backupInfo, ContentInfo.ContentInfoType.MMSMessages);
            }

            // retain the library private session for later use
            backupInfo.assignInternalSession(session);

            // 1 marks usable keys and 2 an unlock error; any other value leaves both flags false.
            int keyBagResult = xtGetKeyBagResult(session);

            if (keyBagResult == 1)
                backupInfo.hasKeys = true;
            else if (keyBagResult == 2)
                backupInfo.unlockError = true;
        }
        return backupInfo;
    }

    /**
     * Decrypts into the scratch path, then cuts that file to the length the native call returned;
     * for example, a 4096-byte file with a returned length of 4080 ends at 4080 bytes. Exceptions
     * during truncation are ignored, so true reports only the decrypt step.
     */
    public static boolean decryptFileInPlace(IPhoneBackupInfo backupInfo, String filename, String scratchPath)
    {
        String outputPath = scratchPath;

        // we decrypt in place and get back a length
        int length = internalDecryptFile(backupInfo, filename, scratchPath, scratchPath);

        if (length < 0)
            return false;

        try
        {
            // truncate the file to the decrypted length
            File decryptedFile = new File(outputPath);
            // Append mode matters because a FileOutputStream opened without it would empty the
            // file before truncate could keep the decrypted bytes.
            FileOutputStream outStream = new FileOutputStream(decryptedFile, true /* append, so we don't lose data during the truncate */);
            FileChannel channel = outStream.getChannel();
            channel.truncate(length);
            outStream.close();
        } catch (Exception e)
        {
            ;
        }
        return true;
    }

    /**
     * True when the native result is 0 or more; the -1 from the guard checks also yields false.
     */
    public static boolean decryptFile(IPhoneBackupInfo backupInfo, String filename, String outputPath, String scratchPath)
    {
        return (internalDecryptFile(backupInfo, filename, outputPath, scratchPath) >= 0);
    }

    /**
     * Returns -1 without calling native code when the info is null, hasKeys is false or no session
     * was assigned; otherwise it returns the native result, whose non-negative value is the
     * decrypted length.
     */
    private static int internalDecryptFile(IPhoneBackupInfo backupInfo, String filename, String outputPath, String scratchPath)
    {
        if (backupInfo == null || backupInfo.hasKeys==false)
            return -1;
        Object session = backupInfo.getInternalSession();
        if (session == null)
            return -1;
        return xtDecryptFile(session, filename, outputPath, scratchPath);
    }

    /**
     * Skips types that map to no string; otherwise it stores size and count under that string,
     * replacing any earlier entry with the same key.
     */
    private static void setContentInfo(Object session, IPhoneBackupInfo backupInfo, IPhoneContentMerger.ContentType contentType)
    {
        String contentTypeString = IPhoneContentMerger.getContentTypeString(contentType);

        if (contentTypeString != null)
        {
            long contentSize = xtGetContentSize(session, contentTypeString);
            int contentCount = xtGetContentCount(session, contentTypeString);

            Long iPhoneContentSize = new Long(contentSize);
            Integer iPhoneContentCount = new Integer(contentCount);

            backupInfo.contentSizes.put(contentTypeString, iPhoneContentSize);
            backupInfo.contentCounts.put(contentTypeString, iPhoneContentCount);
        }
    }

    /**
     * Stores a ContentInfo marked valid with the native count, so getContentInfoCount returns that
     * count even when it is 0.
     */
    private static void setContentDetail(Object session, IPhoneBackupInfo backupInfo, ContentInfo.ContentInfoType contentType)
    {
        String contentTypeString = ContentInfo.getContentInfoTypeString(contentType);

        if (contentTypeString != null)
        {
            int contentCount = xtGetContentCount(session, contentTypeString);

            ContentInfo contentInfo = new ContentInfo(contentType);
            contentInfo.valid = true;
            contentInfo.count = contentCount;

            backupInfo.contentInfos.put(contentTypeString, contentInfo);
        }
    }

}
