/*
 * Combines an iPhone backup with an input backup data file into an output file through a native
 * library. It returns counts, plus short lists of merged messages and contacts. Callers set paths,
 * password, backup info, context and Android version through the setters, then call mergeContent.
 * That call either hands Chrome bookmarks to ContentProviderMerger or creates a native session,
 * optionally gives it the device's exported contacts, runs the merge and reads results back by
 * content-type string and index. The native session handle is the shared state; create, progress,
 * cancel and destroy are synchronized on the instance so getProgress and cancel can be called from
 * another thread during a merge.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.Context;

import java.util.ArrayList;

public class IPhoneContentMerger {

    static {
        // Runs when the class is loaded, before any native method below can be called; if the
        // library cannot be found, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("xt");
    }

    /**
     * Each value is mapped in getBackupPackage and getContentTypeString, so a new value needs a
     * case in both switches or those methods return null for it.
     */
    public enum ContentType {
        Contacts,
        CallLog,
        ContactsAndCallLog,
        BookmarksBrowser,
        BookmarksChrome,
        Messages,
        Calendar,
        NotesVersionOlder,
        NotesVersionNewer,
        Bookmarks,              // Handled as BookmarksChrome.
        Notes,                  // Handled as NotesVersionNewer.
        NotesGoogleKeep
    }

    private ContentType mContentType;
    private String mXTContentType;
    /**
     * Cached so getProgress still has an answer once the session is destroyed; mergeContent sets
     * it to 1.0 at the end of a run.
     */
    private double mProgress = 0.0;
    /**
     * Set by cancel and never cleared in this class, so every later merge on this instance that
     * reaches the merge step reports CANCELED.
     */
    private boolean mCanceled;
    /**
     * Native session handle passed to each xt call; null means no session is open, and closeSync
     * nulls it after destroying so destroy runs once per session.
     */
    private Object mSessionObject = null;
    private String mOutputFilePath = null;
    private String mInputBackupPath = null;
    private String mIPhoneBackupPath = null;
    private String mTempPath = null;
    private byte[] mPassword = null;
    private IPhoneBackupInfo mBackupInfo = null;
    private Context mContext = null;
    /**
     * Once set by setContentProviderMerge, it sends each mergeContent call through
     * mergeContentProvider; nothing here sets it back to false.
     */
    private boolean mContentProviderMerge = false;
    private int mAndroidVersion = 0;

    /**
     * Only records the type; no native session exists until mergeContent, so the setters may be
     * called in any order beforehand.
     */
    public IPhoneContentMerger(ContentType type) {
        mContentType = type;
        mXTContentType = "Contacts";
        mProgress = 0.0;
        mCanceled = false;

        mPassword = null;
        mBackupInfo = null;
        mContext = null;
        mContentProviderMerge = false;

        mAndroidVersion = 5000;
    }

    /**
     * Every enum value has a case, so the result is non-null for any non-null type; a null type
     * throws NullPointerException from the switch. Aliases share a package, e.g. Notes and
     * NotesVersionNewer both give the same one.
     */
    static public String getBackupPackage(ContentType type) {
        String backupPackage = null;

        switch (type) {
        case Contacts:
        case CallLog:
        case ContactsAndCallLog:
            backupPackage = "com.sonyericsson.android.socialphonebook";
            break;
        case BookmarksBrowser:
            backupPackage = "com.android.browser";
            break;
        case BookmarksChrome:
        case Bookmarks:
            backupPackage = "com.android.chrome";
            break;
        case Messages:
            backupPackage = "com.android.providers.telephony";
            break;
        case Calendar:
            backupPackage = "com.android.providers.calendar";
            break;
        case NotesVersionOlder:
            backupPackage = "com.sonyericsson.notes";
            break;
        case NotesVersionNewer:
        case Notes:
            backupPackage = "com.velnenor.notes";
            break;
        case NotesGoogleKeep:
            backupPackage = "com.google.android.keep";
            break;
        }

        return backupPackage;
    }

    /**
     * Gives the name the native session is created with, which mergeContent also uses as the key
     * for added and skipped counts. The two notes types map to NotesOlder and NotesNewer rather
     * than their enum names.
     */
    static public String getContentTypeString(ContentType type) {
        String contentType = null;

        switch (type) {
        case Contacts:
            contentType = "Contacts";
            break;
        case CallLog:
            contentType = "CallLog";
            break;
        case ContactsAndCallLog:
            contentType = "ContactsAndCallLog";
            break;
        case BookmarksBrowser:
            contentType = "BookmarksBrowser";
            break;
        case BookmarksChrome:
        case Bookmarks:
            contentType = "BookmarksChrome";
            break;
        case Messages:
            contentType = "Messages";
            break;
        case Calendar:
            contentType = "Calendar";
            break;
        case NotesVersionOlder:
            contentType = "NotesOlder";
            break;
        case NotesVersionNewer:
        case Notes:
            contentType = "NotesNewer";
            break;
        case NotesGoogleKeep:
            contentType = "NotesGoogleKeep";
            break;
        }

        return contentType;
    }

    @Override
    protected void finalize() {
        close();
    }

    /**
     * May be called more than once; only the first call with an open session destroys it.
     */
    public void close() {
        closeSync();
    }

    public void setOutputBackupDataFilePath(String path) {
        mOutputFilePath = path;
    }

    public void setInputBackupDataFilePath(String path) {
        mInputBackupPath = path;
    }

    public void setInputIPhoneBackupPath(String path) {
        mIPhoneBackupPath = path;
    }

    public void setScratchPath(String path) {
        mTempPath = path;
    }
    public void setPassword(byte[] password) {
        mPassword = password;
    }

    public void setBackupInfo(IPhoneBackupInfo backupInfo) {
        mBackupInfo = backupInfo;
    }

    /**
     * Besides storing the context, this switches mergeContent to the ContentProvider path, which
     * ignores the output and input backup paths.
     */
    public void setContentProviderMerge(Context context) {
        mContext = context;
        mContentProviderMerge = true;
    }

    /**
     * Enables the export of existing device contacts in mergeContent; without a context that step
     * is skipped.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void setAndroidVersion(int androidVersion) {
        mAndroidVersion = androidVersion;
    }

    /**
     * Handles only Bookmarks and BookmarksChrome; any other type, or a missing context, scratch
     * path or iPhone backup path, returns ERROR_SETUP_INCOMPLETE before the provider merger is
     * built. Otherwise the counts come from the ContentProviderMerger fields and the status is
     * always SUCCESS.
     */
    private Result mergeContentProvider() {
        final Result result = new Result();

        if (mContext == null || mTempPath == null || mIPhoneBackupPath == null) {
            result.result = Result.ERROR_SETUP_INCOMPLETE;
            return result;
        }

        ContentProviderMerger.ContentType contentProviderContentType = null;
        if (mContentType == ContentType.Bookmarks || mContentType == ContentType.BookmarksChrome) {
            contentProviderContentType = ContentProviderMerger.ContentType.BookmarksChrome;
        }
        else {
            result.result = Result.ERROR_SETUP_INCOMPLETE;
            return result;
        }

        ContentProviderMerger merger = new ContentProviderMerger(mContext);
        merger.setScratchPath(mTempPath);
        merger.addIOSSource(mIPhoneBackupPath, contentProviderContentType, mBackupInfo);

        merger.mergeContent();
        result.addedContentCount = merger.addedContentCount;
        result.filteredContentCount = merger.filteredContentCount;
        result.result = Result.SUCCESS;

        return result;
    }

    /**
     * Order matters: create session, pass the Android version, pass existing contacts, run
     * xtMerge, read counts and lists, then close, since reads need the open session. Returns
     * ERROR_SETUP_INCOMPLETE when any of the four paths is null and ERROR when no session could be
     * created.
     */
    public Result mergeContent() {
        final Result result = new Result();

        // Special handling for some merges through ContentProvider
        // (e.g. Chrome bookmarks).
        if (mContentProviderMerge) {
            final Result contentProviderResult = mergeContentProvider();
            // Progress is set to 1.0 here even when the provider path returned
            // ERROR_SETUP_INCOMPLETE.
            setProgressSync(1.0); // 100%
            return contentProviderResult;
        }

        // Check so the parameters have been set.
        if (mOutputFilePath == null || mInputBackupPath == null || mIPhoneBackupPath == null || mTempPath == null) {
            result.result = Result.ERROR_SETUP_INCOMPLETE;
            return result;
        }

        // Setup merge session object.
        String xtContentString = null;
        // A session is created only when none is open. If one already existed, xtContentString
        // stays null, so the merge still runs but the count and list reads below are skipped.
        if (mSessionObject == null) {
            xtContentString = getContentTypeString(mContentType);
            if (xtContentString != null) {
                createSessionSync(xtContentString);
            }
        }
        // Reached when xtCreateMerge returned null; progress is left unchanged on this path and on
        // the setup check above.
        if (mSessionObject == null) {
            result.result = Result.ERROR;
            return result;
        }

        // Pass the Android version on to the merger.
        xtSetAndroidVersion(mSessionObject, mAndroidVersion);

        // Export the contacts already on the device and hand them to the merger.
        // Only done for contacts content.
        String contactsXmlPath = null;
        // Only Contacts and ContactsAndCallLog with a context get existing contacts; CallLog alone
        // does not.
        if (mContext != null && (mContentType == ContentType.Contacts ||
                                 mContentType == ContentType.ContactsAndCallLog))
        {
            final ContentExtractor contentExtractor = new ContentExtractor(ContentExtractor.ContentType.Contacts);
            contentExtractor.setOutputPath(mTempPath, ContentExtractor.EncryptionType.NoEncryption, null, null);
            final ContentExtractor.Result contentResult = contentExtractor.extractContent(mContext);

            // SUCCESS, PARTIAL_SUCCESS and NO_DATA count as usable; any other result still closes
            // the exporter, and the merge goes on without existing contacts rather than failing.
            if (contentResult.result == ContentExtractor.Result.SUCCESS ||
                contentResult.result == ContentExtractor.Result.PARTIAL_SUCCESS ||
                contentResult.result == ContentExtractor.Result.NO_DATA) {
                // The contacts file only exists when some data was exported.
                contentExtractor.close();
                if (contentResult.result != ContentExtractor.Result.NO_DATA) {
                    // The path is built from the same scratch directory the exporter was given
                    // above.
                    contactsXmlPath = mTempPath + "/contacts.xml";
                }
            } else {
                contentExtractor.close();
            }
        }
        if (contactsXmlPath != null) {
            xtSetExistingContactsPath(mSessionObject, contactsXmlPath);
        }

        // Do the merge.
        runMerge();

        // The status comes only from the cancel flag, since xtMerge returns nothing to inspect.
        result.result = isCanceledSync() ? Result.CANCELED : Result.SUCCESS;

        // For text content, store result data, added count and skipped count.
        if (xtContentString != null) {
            // Primary counts are read with the same string the session was created with.
            result.addedContentCount = xtGetAddedCount(mSessionObject, xtContentString);
            result.filteredContentCount = xtGetSkippedCount(mSessionObject, xtContentString);

            // Added/skipped counts for secondary content also.
            if (xtContentString.equals("Contacts") ||
                xtContentString.equals("ContactsAndCallLog")) {
                // Each type reads its companion content from the same session; types not listed in
                // this chain leave the secondary counts at 0.
                result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "CallLog");
                result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "CallLog");
            } else if (xtContentString.equals("CallLog")) {
                result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "Contacts");
                result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "Contacts");
            } else if (xtContentString.equals("Messages")) {
                result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "MessagesMessages");
                result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "MessagesMessages");

                result.mMergedMessages = new ArrayList<MergedMessage>();
                // Reads at most five messages from index 0 upward; the first null text ends the
                // list. For message i, the first argument 0 with field 0 holds the text and field
                // 1 the isFromMe marker, and the first argument 1 with fields 0 to 4 holds
                // recipients.
                for (int i=0;i<5;i++) {
                    // First string is message text.
                    final String messageString = xtGetString(mSessionObject, 0, i, 0);
                    if (messageString == null) {
                        break;
                    }
                    final MergedMessage message = new MergedMessage();
                    message.messageText = new String(messageString);

                    // Next block of strings is recipients list.
                    boolean recipientsFound = false;
                    // All five recipient slots are checked even after a null, so recipients need
                    // not be contiguous.
                    for (int j=0;j<5;j++) {
                        final String recipientString = xtGetString(mSessionObject, 1, i, j);
                        if (recipientString != null) {
                            message.recipients.add(new String(recipientString));
                            recipientsFound = true;
                        }
                    }

                    // Next is 'isFromMe' field stored as string (optional).
                    final String isFromMeString = xtGetString(mSessionObject, 0, i, 1);
                    // Only whether a string is present matters; its content is never read.
                    if (isFromMeString != null) {
                        message.isFromMe = true;
                    }

                    // A message with no recipients is dropped, but the loop still goes on to the
                    // next index.
                    if (recipientsFound) {
                        result.mMergedMessages.add(message);
                    }
                }

            } else if (xtContentString.equals("BookmarksChrome") ||
                       xtContentString.equals("BookmarksBrowser")) {
                result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "BookmarkFolders");
                result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "BookmarkFolders");
            }

            // For contacts or call log content, collect the merged contacts.
            if (xtContentString.equals("Contacts") ||
                xtContentString.equals("CallLog") ||
                xtContentString.equals("ContactsAndCallLog")) {

                result.mMergedContacts = new ArrayList<MergedContact>();
                // Reads contact slots 0 to 4 with first argument 3; unlike messages, an empty slot
                // does not end the loop. Name parts are at fields 0, 256, 512, 768 and 1024. Phone
                // j is at 256*j + 1 and its label at 65536 + 256*j + 1, e.g. j=2 gives 513 and
                // 66049; emails use + 2, e.g. j=1 gives 258 and 65794.
                for (int i=0;i<5;i++) {
                    final MergedContact mergedContact = new MergedContact();

                    final String lastString = xtGetString(mSessionObject, 3, i, 0);
                    if (lastString != null) {
                        mergedContact.name.last = new String(lastString);
                    }
                    final String firstString = xtGetString(mSessionObject, 3, i, 256);
                    if (firstString != null) {
                        mergedContact.name.first = new String(firstString);
                    }
                    final String middleString = xtGetString(mSessionObject, 3, i, 512);
                    if (middleString != null) {
                        mergedContact.name.middle = new String(middleString);
                    }
                    final String prefixString = xtGetString(mSessionObject, 3, i, 768);
                    if (prefixString != null) {
                        mergedContact.name.prefix = new String(prefixString);
                    }
                    final String suffixString = xtGetString(mSessionObject, 3, i, 1024);
                    if (suffixString != null) {
                        mergedContact.name.suffix = new String(suffixString);
                    }

                    for (int j=0;j<5;j++) {
                        final MergedContact.PhoneNumber phoneNumber = new MergedContact.PhoneNumber();
                        final String phoneNumberString = xtGetString(mSessionObject, 3, i, 0 + 256*j + 1);
                        if (phoneNumberString != null) {
                            phoneNumber.phoneNumber = new String(phoneNumberString);
                        }
                        final String phoneNumberLabelString = xtGetString(mSessionObject, 3, i, 256*256 + 256*j + 1);
                        if (phoneNumberLabelString != null) {
                            phoneNumber.label = new String(phoneNumberLabelString);
                        }
                        // A zero-length number ends this contact's number list, so later slots are
                        // not read and the label fetched with it is dropped.
                        if (phoneNumber.phoneNumber.length() <= 0) {
                            break;
                         }
                        mergedContact.phoneNumbers.add(phoneNumber);
                    }

                    for (int j=0;j<5;j++) {
                        final MergedContact.Email email = new MergedContact.Email();
                        final String emailString = xtGetString(mSessionObject, 3, i, 0 + 256*j + 2);
                        if (emailString != null) {
                            email.address = new String(emailString);
                        }
                        final String emailLabelString = xtGetString(mSessionObject, 3, i, 256*256 + 256*j + 2);
                        if (emailLabelString != null) {
                            email.label = new String(emailLabelString);
                        }
                        // Same rule as numbers: the first zero-length address ends the email list
                        // for this contact.
                        if (email.address.length() <= 0) {
                            break;
                         }
                        mergedContact.emails.add(email);
                    }

                    final byte[] photoData = xtGetBytes(mSessionObject, 3, i);
                    if (photoData != null && photoData.length > 0) {
                        // clone gives the result its own array instead of the one the native call
                        // returned.
                        mergedContact.photoData = photoData.clone();
                    }

                    // A contact with only a middle name, prefix, suffix, numbers, emails or photo
                    // is still skipped.
                    if (mergedContact.name.last.length() <= 0 &&
                        mergedContact.name.first.length() <= 0) {
                        // Skip contacts with neither first nor last name.
                        continue;
                    }

                    result.mMergedContacts.add(mergedContact);
                }
            }
        }

        // Close internal session object.
        close();

        // Set after the session is closed, so getProgress from now on returns this cached 1.0
        // instead of polling.
        setProgressSync(1.0); // 100%

        return result;
    }

    public double getProgress() {
        // Polls the native session while one is open, otherwise returns the cached value; the lock
        // keeps it from polling a session that closeSync is destroying.
        return getProgressSync();
    }

    public void cancel() {
        // The flag is set even with no session open, so a cancel before mergeContent makes that
        // run merge and then report CANCELED.
        cancelSync();
    }

    private synchronized void createSessionSync(String contentString) {
        mSessionObject = xtCreateMerge(contentString, mOutputFilePath, mInputBackupPath, mTempPath, mIPhoneBackupPath, mPassword);
        // Backup info is forwarded only if it has its own native session; otherwise the merge uses
        // only the paths and password.
        if (mSessionObject != null && mBackupInfo != null) {
            // If backup info present, forward it to the merger.
            final Object infoSessionObject = mBackupInfo.getInternalSession();
            if (infoSessionObject != null) {
                xtSetBackupInfo(mSessionObject, infoSessionObject);
            }
        }
    }

    private synchronized void closeSync() {
        if (mSessionObject != null) {
            xtDestroyMerge(mSessionObject);
            mSessionObject = null;
        }
    }

    private synchronized double getProgressSync() {
        if (mSessionObject != null) {
            mProgress = xtGetProgress(mSessionObject);
        }
        return mProgress;
    }

    private synchronized void setProgressSync(double progress) {
        mProgress = progress;
    }

    private synchronized boolean isCanceledSync() {
        return mCanceled;
    }

    private synchronized void cancelSync() {
        mCanceled = true;
        if (mSessionObject != null) {
            xtCancel(mSessionObject);
        }
    }

    // C Interface Functions

    private native static Object xtCreateMerge(String contentString, String outputFilePath, String inputBackupPath, String tempPath, String iPhoneBackupPath,
                                               byte[] password);
    private native static void xtDestroyMerge(Object mergeObject);
    private native static double xtGetProgress(Object mergeObject);
    private native static void xtCancel(Object mergeObject);
    /**
     * Not synchronized, so getProgress and cancel can take the instance lock while xtMerge runs.
     */
    private void runMerge() {
        if (mSessionObject != null) {
            xtMerge(mSessionObject);
        }
    }
    private native static void xtMerge(Object mergeObject);

    /**
     * mergeContent treats a null return as an empty slot.
     */
    private native static String xtGetString(Object mergeObject, int systemType, int index, int field);
    private native static byte[] xtGetBytes(Object mergeObject, int systemType, int index);
    private native static int xtGetAddedCount(Object mergeObject, String contentType);
    private native static int xtGetSkippedCount(Object mergeObject, String contentType);

    private native static void xtSetAndroidVersion(Object mergeObject, int androidVersion);
    private native static void xtSetBackupInfo(Object mergeObject, Object iPhoneBackupObject);
    private native static void xtSetExistingContactsPath(Object mergeObject, String contactsFilePath);

    /**
     * Being an inner class, each Result keeps a reference to the merger that made it. The message
     * and contact lists stay null unless a Messages or contacts-type merge reached the read step,
     * so callers must check for null.
     */
    public class Result {
        public static final int UNKNOWN = 0;
        public static final int ERROR   = 1;
        public static final int ERROR_SETUP_INCOMPLETE = 2;
        public static final int NO_DATA = 3;
        public static final int CANCELED = 4;
        public static final int SUCCESS = 5;
        public static final int PARTIAL_SUCCESS = 6;

        public int result = UNKNOWN;
        public int addedContentCount = 0;
        public int filteredContentCount = 0;
        public int mergedContentCount = 0;
        public int secondaryAddedContentCount = 0;
        public int secondaryFilteredContentCount = 0;
        public int secondaryMergedContentCount = 0;

        private ArrayList<MergedMessage> mMergedMessages = null;
        private ArrayList<MergedContact> mMergedContacts = null;

        public ArrayList<MergedMessage> getMergedMessages() {
            return mMergedMessages;
        }

        public ArrayList<MergedContact> getMergedContacts() {
            return mMergedContacts;
        }
    }
}
