/*
 * Collects phone content from Android content providers and hands it, row by row or as file data,
 * to a native library that writes the output files and a manifest into a target directory. The
 * constructor builds a fixed list of content containers, each holding output files and the
 * provider sources that feed them, and leaves out disabled types. extractContent opens a native
 * session and walks containers, files, sources and cursor rows in that order, sending each cell
 * through null-checking input helpers to the native methods. Contacts are read as vCards or
 * per-contact entity rows, and MMS parts are streamed as file data into a tar file. Progress, the
 * current content type and the cancel flag are shared with other threads through synchronized
 * accessors, and the cancel flag is checked at every level of the walk.
 */
package com.velnenor.xperiatransfer.libxt.v2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.Browser;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * An extractor object.
 * <p>
 * The extraction runs on the thread calling {@link #extractContent(Context)}. While it is ongoing, another thread
 * may call {@link #getProgress()} to find out the total progress, or {@link #cancel()} to stop it.
 */
public class Extractor {
    /**
     * Extractor settings.
     */
    public static class Settings {
        /**
         * Construct default settings for the given target directory.
         *
         * @param targetDir Extracted content target directory.
         */
        public Settings(String targetDir) {
            // Only the target directory comes from the caller and every other field starts at a
            // default. Field initializers such as appName and the raw contact selection run before
            // this body, so their defaults apply as well. New lists are made here so that each
            // Settings object owns its own.
            targetDirectory = targetDir;
            encryptionType = EncryptionType.StaticAES;
            compressionType = CompressionType.Deflate;
            disabledContentTypes = new ArrayList<String>();
            enableContactFilter = false;
            contactFilterType = ContentFilterType.ExcludeMatches;
            contactFilters = new ArrayList<ContactFilter>();
            enableRawContacts = false;
            debugLogs = false;
            debugLogsRows = false;
            debugLogsAttachmentFiles = false;
        }

        /**
         * Create a copy of the settings.
         * <p>
         * Immutable objects are made the same, mutable objects are deep copied.
         *
         * @return A copy of the settings.
         */
        public Settings copySettings() {
            // The copy starts from the constructor, which gives it fresh lists and defaults, and
            // the assignments below then overwrite it field by field. A field added to Settings
            // must also be copied here, or the copy silently keeps its default.
            final Settings result = new Settings(targetDirectory);

            result.appName = this.appName;
            result.appVersion = this.appVersion;

            result.rawContactsSelection = this.rawContactsSelection;
            // Arrays are copied element by element, so later changes to the caller's array do not
            // reach the copy. A null array stays null, and the query then runs with no selection
            // arguments.
            result.rawContactsSelectionArgs = null;
            if (this.rawContactsSelectionArgs != null) {
                result.rawContactsSelectionArgs = new String[this.rawContactsSelectionArgs.length];
                for (int i = 0; i < this.rawContactsSelectionArgs.length; i++) {
                    result.rawContactsSelectionArgs[i] = this.rawContactsSelectionArgs[i];
                }
            }

            result.calendarSelection = this.calendarSelection;
            result.calendarSelectionArgs = null;
            if (this.calendarSelectionArgs != null) {
                result.calendarSelectionArgs = new String[this.calendarSelectionArgs.length];
                for (int i = 0; i < this.calendarSelectionArgs.length; i++) {
                    result.calendarSelectionArgs[i] = this.calendarSelectionArgs[i];
                }
            }

            result.encryptionType = this.encryptionType;
            result.compressionType = this.compressionType;

            // The list itself is new, but it shares its String elements, which are immutable.
            result.disabledContentTypes = new ArrayList<String>(this.disabledContentTypes);

            result.enableContactFilter = this.enableContactFilter;
            result.contactFilterType = this.contactFilterType;
            // Each filter is rebuilt through CreateFilter instead of being shared, so later edits
            // to the caller's filters do not reach the extractor. Null fields stay null and keep
            // their meaning of no criterion.
            result.contactFilters = new ArrayList<ContactFilter>();
            for (ContactFilter src : this.contactFilters) {
                result.contactFilters.add(ContactFilter.CreateFilter(src.accountType, src.accountName));
            }

            result.enableRawContacts = this.enableRawContacts;

            result.debugLogs = this.debugLogs;
            result.debugLogsRows = this.debugLogsRows;
            result.debugLogsAttachmentFiles = this.debugLogsAttachmentFiles;

            return result;
        }

        /**
         * The target directory path for extracted content.
         */
        public String targetDirectory;

        /**
         * Application name that is recorded to the manifest for future reference.
         * Defaults to an empty string.
         */
        public String appName = "";

        /**
         * Application version that is recorded to the manifest for future reference.
         * Defaults to an empty string.
         */
        public String appVersion = "";

        /**
         * Selection to include contacts from certain account(s) or exclude from certain account(s).
         * Defaults to {@code deleted = 0 AND (account_type = ? AND account_name = ?)}.
         */
        public String rawContactsSelection = "deleted = 0 AND (account_type = ? AND account_name = ?)";

        /**
         * Selection arguments to include contacts from certain account(s) or exclude from certain account(s).
         * Defaults to {@code {"com.sonyericsson.localcontacts", "Phone contacts"}}.
         */
        public String[] rawContactsSelectionArgs = {"com.sonyericsson.localcontacts", "Phone contacts"};

        /**
         * Selection to include calendar entries from certain account(s) or exclude from certain account(s).
         * Defaults to {@code null}.
         */
        public String calendarSelection = null;

        /**
         * Selection arguments to include calendar entries from certain account(s) or exclude from certain account(s).
         * Defaults to {@code null}.
         */
        public String[] calendarSelectionArgs = null;

        /**
         * Encryption type.
         * Defaults to {@link EncryptionType#StaticAES}.
         */
        public EncryptionType encryptionType;

        /**
         * Compression type.
         * Defaults to {@link CompressionType#Deflate}.
         */
        public CompressionType compressionType;

        /**
         * List of disabled (not extracted) content types.
         * Defaults to an empty list.
         */
        public ArrayList<String> disabledContentTypes;

        /**
         * Filtering can be enabled and disabled using this. When filtering is active,
         * it is applied to the AndroidRawContact content type.
         * Defaults to {@code false}.
         */
        public boolean enableContactFilter;

        /**
         * Include or exclude matching accounts from extraction.
         * Applied to the AndroidRawContact content type.
         * Defaults to {@link ContentFilterType#ExcludeMatches}.
         */
        public ContentFilterType contactFilterType;

        /**
         * Contact filters for the AndroidRawContact content type.
         * The filter is a list of contact accounts that match either {@link
         * ContentFilterType#IncludeMatches
         * IncludeMatches} or {@link ContentFilterType#ExcludeMatches ExcludeMatches}, using as criteria the account
         * type ({@link ContactFilter#accountType accountType}) or the account name ({@link ContactFilter#accountName
         * accountName}), or both.
         */
        public ArrayList<ContactFilter> contactFilters;

        /**
         * Also extract raw contact data as an additional AndroidRawContact source.
         * Defaults to {@code false}.
         */
        public boolean enableRawContacts;

        /**
         * Enable or disable debug logging.
         * Defaults to {@code false}.
         */
        public boolean debugLogs;

        /**
         * Enable or disable additional row-level debug logging.
         * Defaults to {@code false}.
         */
        public boolean debugLogsRows;

        /**
         * Enable or disable additional per-attachment-file debug logging.
         * Defaults to {@code false}.
         */
        public boolean debugLogsAttachmentFiles;
    }

    /**
     * Result from {@link Extractor#extractContent(Context) extractContent}.
     */
    public class Result {
        /**
         * Unknown result type. The {@link Result#result result} value should not be {@link Result#UNKNOWN UNKNOWN}.
         */
        public static final int UNKNOWN = 0;

        /**
         * The extraction finished with an error. The {@link Result#result result} value should not be {@link
         * Result#ERROR ERROR}.
         */
        public static final int ERROR = 1;

        /**
         * The extractor was not completely set up, e.g. no context was supplied. The {@link Result#result result}
         * value should not be {@link Result#ERROR_SETUP_INCOMPLETE ERROR_SETUP_INCOMPLETE}.
         */
        public static final int ERROR_SETUP_INCOMPLETE = 2;

        /**
         * There was a cancellation request causing the extraction to prematurely finish.
         * The extraction is not successful in this case.
         * The {@link Result#result result} value should not
         * be {@link #CANCELED CANCELED}.
         */
        public static final int CANCELED = 4;

        /**
         * The extraction finished successfully. The {@link Result#result result} value should be
         * {@link Result#SUCCESS SUCCESS}.
         */
        public static final int SUCCESS = 5;

        /**
         * The result of the extraction.
         */
        public int result = UNKNOWN;
    }

    /**
     * Create an extractor using a copy of the given settings.
     *
     * @param settings Extractor settings, including the directory where extracted content will be put.
     */
    public Extractor(Settings settings) {
        // The copy keeps later edits to the caller's settings out of this extractor. The
        // constructor decides once which containers exist, and extractContent walks that fixed
        // list in the order added here: contacts, call log, bookmarks, messages, calendar, images,
        // videos and music.
        mSettings = settings.copySettings();

        mProgress = 0;
        mCanceled = false;
        mProgressContentType = "";

        /* Contacts */
        try {
            // Each content type is set up in its own try block, and its exception is ignored. The
            // container is added to mContentContainers as the last step, so a failure while
            // building a type leaves that type out, and later types are still tried.
            if (!mSettings.disabledContentTypes.contains(CONTENT_CONTACTS)) {
                ContentContainer contacts = new ContentContainer(CONTENT_CONTACTS);
                setContentDefaults(contacts, mSettings);
                ContentFile contactsFile = contacts.addFile("contacts.xml", true, "xml");
                setContentFileDefaults(contactsFile, mSettings);
                // addContacts records whether either contact source was created. The container is
                // registered only if at least one was.
                boolean addContacts = false;

                // This source carries the raw-contacts account selection from the settings.
                // extractContacts applies that selection to the raw contacts table to find contact
                // IDs, not to the contacts URI itself.
                ContentSource contactsSource = contactsFile.addSource(ContactsContract.Contacts.CONTENT_URI,
                        "AndroidContact", mSettings.rawContactsSelection, mSettings.rawContactsSelectionArgs);
                if (contactsSource != null) {
                    // The contacts source uses the vcard-specific functionality,
                    // if available.
                    contactsSource.sourceType = ContentSourceType.Contacts;
                    // Names listed in contentCountRows are passed to xtextSetRowCounter when
                    // extractContent starts the native file.
                    contactsFile.contentCountRows.add("AndroidContact");
                    addContacts = true;
                }

                if (mSettings.enableRawContacts) {
                    // The second source reads the same contacts URI with no selection.
                    // extractContent hands each of its rows to extractContactByLookup, so account
                    // filtering happens per contact in code instead of in SQL.
                    ContentSource rawContactsSource = contactsFile.addSource(ContactsContract.Contacts.CONTENT_URI,
                            "AndroidRawContact", null, null);
                    if (rawContactsSource != null) {
                        rawContactsSource.sourceType = ContentSourceType.RawContacts;
                        // The filter list is shared by reference with the settings copy, which
                        // only this extractor holds. When filtering is off, the source keeps
                        // enableFilter false, and skipContactByFilter then never excludes a
                        // contact.
                        if (mSettings.enableContactFilter && mSettings.contactFilters != null) {
                            rawContactsSource.enableFilter = true;
                            rawContactsSource.filterType = mSettings.contactFilterType;
                            rawContactsSource.contactFilters = mSettings.contactFilters;
                        }
                        addContacts = true;
                    }
                }

                if (addContacts) {
                    mContentContainers.add(contacts);
                }
            }
        } catch (Exception ignore) {
        }

        /* Call log */
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_CALL_LOG)) {
                ContentContainer callLog = new ContentContainer(CONTENT_CALL_LOG);
                setContentDefaults(callLog, mSettings);
                ContentFile callFile = callLog.addFile("call_log.xml", true, "xml");
                setContentFileDefaults(callFile, mSettings);

                // The call log has no selection and no projection, so every column of every row is
                // written.
                ContentSource logSource = callFile.addSource(CallLog.Calls.CONTENT_URI, "AndroidCall", null, null);
                if (logSource != null) {
                    callFile.contentCountRows.add("AndroidCall");
                    mContentContainers.add(callLog);
                }
            }
        } catch (Exception ignore) {
        }

        /* Bookmarks (browser) */
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_BOOKMARKS)) {
                ContentContainer bookmarks = new ContentContainer(CONTENT_BOOKMARKS);
                setContentDefaults(bookmarks, mSettings);
                ContentFile bookmarksFile = bookmarks.addFile("bookmarks.xml", true, "xml");
                setContentFileDefaults(bookmarksFile, mSettings);
                // Two bookmark providers are tried, and each is limited to rows with bookmark = 1.
                // Only the source objects are checked here, not the providers. A provider that
                // does not exist shows up later as a failed query or a null cursor, and
                // extractContent skips that source.
                ContentSource defaultBookmarkSource =
                        bookmarksFile.addSource(Browser.BOOKMARKS_URI, "BrowserBookmark", "bookmark = 1", null);
                ContentSource chromeBookmarkSource =
                        bookmarksFile.addSource("content://com.android.chrome.browser/bookmarks", "ChromeBookmark",
                                "bookmark = 1", null);
                if (defaultBookmarkSource != null || chromeBookmarkSource != null) {
                    // Both bookmark row names get counters whenever the container is added, even
                    // if only one source was created.
                    bookmarksFile.contentCountRows.add("BrowserBookmark");
                    bookmarksFile.contentCountRows.add("ChromeBookmark");
                    mContentContainers.add(bookmarks);
                }
            }
        } catch (Exception ignore) {
        }

        /* Messages (SMS and MMS) */
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_MESSAGES)) {
                ContentContainer messages = new ContentContainer(CONTENT_MESSAGES);
                setContentDefaults(messages, mSettings);
                ContentFile messageFile = messages.addFile("messages.xml", true, "xml");
                setContentFileDefaults(messageFile, mSettings);
                // The messages container has two files. The primary XML file holds the message
                // tables. The tar file, marked with subContent "attachments", receives the MMS
                // part files.
                ContentFile attachmentFile = messages.addFile("attachments.tar", false, "tar");
                setContentFileDefaults(attachmentFile, mSettings);
                attachmentFile.subContent = "attachments";

                ContentSource threadSource =
                        messageFile.addSource("content://mms-sms/conversations?simple=true", "AndroidThread", null,
                                null);
                ContentSource addressSource =
                        messageFile.addSource("content://mms-sms/canonical-addresses", "AndroidAddress", null, null);
                ContentSource smsSource = messageFile.addSource("content://sms", "AndroidSMS", null, null);
                ContentSource mmsSource = messageFile.addSource("content://mms", "AndroidMMS", null, null);
                ContentSource mmsPartSource = messageFile.addSource("content://mms/part", "AndroidMMSPart", null, null);
                // This source reads the same part table as the source above, but only rows whose
                // _data column is set. Its row name is never written, because MMSAttachments
                // sources write file entries instead of rows.
                ContentSource mmsAttachmentSource =
                        attachmentFile.addSource("content://mms/part", "unused", "_data IS NOT NULL", null);
                // All six sources must exist before the container is registered, so the message
                // tables and their attachments are extracted together or not at all.
                if (threadSource != null
                        && addressSource != null
                        && smsSource != null
                        && mmsSource != null
                        && mmsPartSource != null
                        && mmsAttachmentSource != null) {
                    // The special event for MMS attachments
                    mmsAttachmentSource.sourceType = ContentSourceType.MMSAttachments;
                    messageFile.contentCountRows.add("AndroidThread");
                    mContentContainers.add(messages);
                }
            }
        } catch (Exception ignore) {
        }

        /* Calendar */
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_CALENDAR)) {
                ContentContainer calendar = new ContentContainer(CONTENT_CALENDAR);
                setContentDefaults(calendar, mSettings);
                ContentFile calendarFile = calendar.addFile("calendar.xml", true, "xml");
                setContentFileDefaults(calendarFile, mSettings);

                // Events and attendees share the calendar selection from the settings, while
                // reminders are read unfiltered. Only the events source decides whether the
                // container is added, and only event rows are counted.
                ContentSource eventSource = calendarFile.addSource(CalendarContract.Events.CONTENT_URI,
                        "AndroidCalendarEvent", mSettings.calendarSelection, mSettings.calendarSelectionArgs);
                calendarFile.addSource(CalendarContract.Attendees.CONTENT_URI,
                        "AndroidCalendarAttendee", mSettings.calendarSelection, mSettings.calendarSelectionArgs);
                calendarFile.addSource(CalendarContract.Reminders.CONTENT_URI, "AndroidCalendarReminder", null, null);
                if (eventSource != null) {
                    calendarFile.contentCountRows.add("AndroidCalendarEvent");
                    mContentContainers.add(calendar);
                }
            }
        } catch (Exception ignore) {
        }

        /* Images */
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_IMAGES)) {
                ContentContainer images = new ContentContainer(CONTENT_IMAGES);
                setContentDefaults(images, mSettings);
                ContentFile imageFile = images.addFile("images.xml", true, "xml");
                setContentFileDefaults(imageFile, mSettings);

                ContentSource externalImages =
                        imageFile.addSource(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "AndroidImageExternal",
                                null,
                                null);

                if (externalImages != null) {
                    // The projection limits each image row to its ID, bucket ID and name, file
                    // path, MIME type and size. Without a projection, every media column would be
                    // written.
                    String[] columnNamesImages = {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media.SIZE
                    };

                    if (externalImages != null) {
                        externalImages.projection = columnNamesImages;
                    }

                    imageFile.contentCountRows.add("AndroidImageExternal");
                    mContentContainers.add(images);
                }
            }
        } catch (Exception ignore) {
        }

        /* Videos */
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_VIDEOS)) {
                ContentContainer videos = new ContentContainer(CONTENT_VIDEOS);
                setContentDefaults(videos, mSettings);
                ContentFile videoFile = videos.addFile("videos.xml", true, "xml");
                setContentFileDefaults(videoFile, mSettings);

                ContentSource externalVideos =
                        videoFile.addSource(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "AndroidVideoExternal", null,
                                null);

                if (externalVideos != null) {
                    // Videos use the same six columns as images, taken from the video table.
                    String[] columnNamesVideos = {
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.BUCKET_ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.MIME_TYPE,
                            MediaStore.Video.Media.SIZE
                    };

                    if (externalVideos != null) {
                        externalVideos.projection = columnNamesVideos;
                    }

                    videoFile.contentCountRows.add("AndroidVideoExternal");
                    mContentContainers.add(videos);
                }
            }
        } catch (Exception ignore) {
        }

        /* Music */
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_MUSIC)) {
                ContentContainer music = new ContentContainer(CONTENT_MUSIC);
                setContentDefaults(music, mSettings);
                ContentFile musicFile = music.addFile("music.xml", true, "xml");
                setContentFileDefaults(musicFile, mSettings);

                // Only audio rows whose is_music flag is non-zero are read, and the projection
                // limits each row to its ID, path, MIME type and size.
                ContentSource externalMusic =
                        musicFile.addSource(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "AndroidSongExternal",
                                "is_music != 0",
                                null);

                if (externalMusic != null) {
                    String[] columnNamesMusic = {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.MIME_TYPE,
                            MediaStore.Audio.Media.SIZE
                    };

                    if (externalMusic != null) {
                        externalMusic.projection = columnNamesMusic;
                    }

                    musicFile.contentCountRows.add("AndroidSongExternal");
                    mContentContainers.add(music);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Get the list of valid contact IDs from the raw contacts.
     *
     * @param cr Content resolver to use.
     * @param cs Content source to use. The selection criteria for the source is used in the
     *           selection for reading the contact IDs.
     * @return Null on error, an empty string if there are no IDs,
     * or an SQL list of the valid contact IDs,
     * e.g., "(1, 2, 16, 22)".
     */
    private String getValidContactIds(ContentResolver cr, ContentSource cs) {
        // The caller can get three outcomes. Null means the query failed, the cursor was null or
        // reading threw. An empty string means no rows matched. Otherwise the result is a
        // parenthesised, comma-separated list of IDs. For rows with contact_id 3, 3 and 7 the
        // result is "(3, 3, 7)". Repeats are kept because several raw contacts can share one
        // contact, and an SQL IN list accepts them.
        String ids = null;
        Cursor cursor = null;

        debugLog("Will query for valid contact IDs from " + ContactsContract.RawContacts.CONTENT_URI.toString());

        try {
            // Only contact_id is projected. The source's own selection and arguments, the account
            // selection from the settings, are applied here against the raw contacts table.
            cursor =
                    cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "contact_id" },
                            cs.selection, cs.selectionArgs, null);
        } catch (Exception e) {
            Log.i("libxt", "getValidContactIds exception for " + ContactsContract.RawContacts.CONTENT_URI.toString());
            return null;
        }

        if (cursor != null) {
            try {
                final int rows = cursor.getCount();
                if (rows == 0) {
                    ids = "";
                    debugLog("No valid contact IDs found");
                } else {
                    debugLog("Found " + rows + " valid contact IDs, building selection");

                    StringBuilder sb = null;
                    while (cursor.moveToNext()) {
                        final long id = cursor.getLong(0);

                        // The first ID opens the list with "(", and each later ID is preceded by
                        // ", ", so no trailing separator has to be trimmed.
                        if (sb == null) {
                            sb = new StringBuilder("(");
                            sb.append(id);
                        } else {
                            sb.append(", ");
                            sb.append(id);
                        }
                    }

                    // If getCount was positive but no row could be moved to, sb stays null and the
                    // method returns null.
                    if (sb != null) {
                        sb.append(")");
                        ids = sb.toString();
                    }
                }
            } catch (Exception e) {
                Log.i("libxt", "Exception for " + ContactsContract.RawContacts.CONTENT_URI.toString());
                return null;
            }

            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        } else {
            debugLog("null cursor for contact IDs");
        }

        return ids;
    }

    /**
     * Extract all contacts as vcards.
     *
     * @param cr           Content resolver to use.
     * @param cs           Content source (Contacts) to use. Its selection picks the contacts to extract.
     * @param contentFile  Content file handle for the content.
     * @param containerIdx Progress reporting: one-based container index.
     * @param containerInc Progress reporting: container increment.
     * @param fileIdx      Progress reporting: one-based file index.
     * @param fileInc      Progress reporting: file increment.
     * @param sourceIdx    Progress reporting: one-based source index.
     * @param sourceInc    Progress reporting: source increment.
     */
    private void extractContacts(ContentResolver cr, ContentSource cs, Object contentFile, int containerIdx,
            double containerInc, int fileIdx, double fileInc, int sourceIdx, double sourceInc) {
        // The contacts are narrowed in two steps: first the raw-contact IDs that match the account
        // selection, then the contacts whose _ID is in that list. Each contact is written as one
        // row named by cs.rowName, holding its vCard, its MIME type when known and an optional
        // photo. The index and increment arguments pass through unchanged to setProgressHelper for
        // the per-row progress.
        Cursor cursor = null;
        String ids = getValidContactIds(cr, cs);

        // A null or empty ID list ends the method before any query, so the contacts URI is never
        // queried with an empty IN list.
        if (ids == null) {
            debugLog("Null contact IDs, skipping contacts extraction");
            return;
        } else if (ids.isEmpty()) {
            debugLog("No valid contact IDs, skipping contacts extraction");
            return;
        }

        // The ID list is pasted into the selection text instead of being passed as arguments. It
        // holds only numbers read with getLong, for example "_id IN (1, 2, 16)".
        final String selection = ContactsContract.Contacts._ID + " IN " + ids;
        debugLog("Will query contacts from " + cs.contentURI.toString());

        try {
            // LOOKUP_KEY is column 0 and _ID is column 1. The loop below reads both by these
            // positions.
            cursor = cr.query(cs.contentURI, new String[] {
                    ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID
            }, selection, null,
                    null);
        } catch (Exception e) {
            Log.i("libxt", "extractContacts exception for " + cs.contentURI.toString());
            return;
        }

        if (cursor == null) {
            debugLog("Null cursor from contacts");
            return;
        }

        try {
            final int count = cursor.getCount();

            if (count == 0) {
                debugLog("Zero contacts found");
            } else {
                debugLog("" + count + " contacts found, will iterate");
                // The content type visible to other threads changes only once contacts have
                // actually been found.
                setProgressContentTypeSync(CONTENT_CONTACTS);

                // buf is reused for every contact and only grows. After a large vCard, later
                // contacts read into the larger array.
                byte[] buf = new byte[4096];
                int row = 0;
                // rowf is the share of one row within this source. With 4 contacts it is 0.25, and
                // row 3 reports (3 − 1) × 0.25 = 0.5 of the source's share. A single contact uses
                // 1.0, and getCount was already found non-zero, so there is no division by zero.
                final double rowf = (count > 1) ? (1.0 / count) : 1.0;

                while (cursor.moveToNext()) {
                    debugLogRow("Begin contact " + row);
                    ++row;
                    // Progress is updated before the cancel check, so the reported value points at
                    // the row about to be processed. On cancel, the loop ends and the cursor is
                    // closed below.
                    setProgressHelper(containerIdx, containerInc, fileIdx, fileInc, sourceIdx, sourceInc, row, rowf);
                    if (extractionCanceledSync()) {
                        // Cleanup follows
                        break;
                    }

                    // A contact without a lookup key cannot form a vCard URI and is skipped.
                    final String key = cursor.getString(0);
                    if (key == null) {
                        continue;
                    }

                    // The vCard URI is the lookup key appended to CONTENT_VCARD_URI. The MIME type
                    // from getType is stored next to the vCard only when the provider returns one.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);

                    String type = null;
                    try {
                        type = cr.getType(uri);
                        if (type == null) {
                            type = null;
                        }
                    } catch (Exception ignored) {
                        debugLogRow("Exception obtaining MIME type for vCard URI");
                    }

                    // Read vcard into the buffer
                    AssetFileDescriptor afd = null;
                    FileInputStream fis = null;

                    // Up to five attempts to open the vCard, with an increasing delay after each failure
                    for (int j = 0; j < 5; ++j) {
                        try {
                            afd = cr.openAssetFileDescriptor(uri, "r");
                            if (afd != null) {
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // After failed attempt j the loop waits j × 100 ms, which is 0, 100,
                            // 200, 300 and 400 ms, about one second in all. An interrupted sleep
                            // ends the attempts with afd set to null. The next block then throws
                            // an IOException, and that contact is skipped.
                            Thread.sleep(j * 100);
                        } catch (Exception ignored) {
                            afd = null;
                            break;
                        }
                    }

                    try {
                        if (afd == null) {
                            throw new IOException("Null asset file descriptor for vCard");
                        }

                        // The declared length can be unknown or zero. dataLen is then zero or
                        // negative, and the read below continues in the open-ended loop.
                        int dataLen = (int) afd.getDeclaredLength();
                        fis = afd.createInputStream();

                        if (fis != null) {
                            // The buffer is grown to a known declared length up front, so a vCard
                            // of known size can often arrive in a single read.
                            if (dataLen > buf.length) {
                                // Extend the buffer
                                buf = new byte[dataLen];
                            }
                            // A single read may return fewer bytes than requested. The next branch
                            // handles that case by reading on until the end of the stream.
                            int data = fis.read(buf);

                            // If we don't know the file length, or the first read returned
                            // less than the declared length, we just have to try to read
                            // everything.
                            if (data > 0 && (dataLen <= 0 || data < dataLen)) {
                                // Unknown file size
                                if (data * 2 < buf.length) {
                                    // Re-use buf, it's big enough
                                } else {
                                    // Allocate a new buffer
                                    byte[] largerBuf = new byte[data * 2];
                                    // The new buffer is twice the size of the bytes read so far
                                    // and keeps those bytes. For example, 4096 bytes read into a
                                    // full 4096-byte buffer gives an 8192-byte buffer before the
                                    // chunk loop starts.
                                    System.arraycopy(buf, 0, largerBuf, 0, data);
                                    buf = largerBuf;
                                }

                                byte[] chunk = new byte[4096];
                                int chunkLength = fis.read(chunk);
                                while (chunkLength > 0) {
                                    // When a 4096-byte chunk would overflow, the buffer is
                                    // replaced by one twice the combined length. With 8192 bytes
                                    // held and a full chunk arriving, the new size is 24576.
                                    // Otherwise the chunk is appended in place. data always counts
                                    // the valid bytes at the start of buf.
                                    if (data + chunkLength > buf.length) {
                                        // Allocate a new, bigger buffer
                                        byte[] grownBuf = new byte[(data + chunkLength) * 2];
                                        System.arraycopy(buf, 0, grownBuf, 0, data);
                                        System.arraycopy(chunk, 0, grownBuf, data, chunkLength);
                                        buf = grownBuf;
                                    } else {
                                        System.arraycopy(chunk, 0, buf, data, chunkLength);
                                    }
                                    data += chunkLength;
                                    chunkLength = fis.read(chunk);
                                }
                            }

                            // A row is written only for a non-empty vCard. Its columns are the
                            // optional MIME type, the vcard blob and an optional photo.
                            if (data > 0) {
                                debugLogRow("Writing vcard for contact");
                                inputBeginRow(contentFile, cs.rowName);
                                if (type != null) {
                                    inputStringColumn(contentFile, ContactsContract.Data.MIMETYPE, type);
                                }
                                // The explicit length is needed because buf is reused and may
                                // still hold bytes from an earlier, longer contact beyond data.
                                inputBlobColumnLength(contentFile, "vcard", buf, data);

                                try {
                                    // Also try to query the contact photo
                                    uri = ContactsContract.Contacts.CONTENT_URI;
                                    // Column 1 holds the contact _ID from the projection. The
                                    // photo is requested with the high-resolution preference set
                                    // to true.
                                    long contactId = cursor.getLong(1);
                                    Uri contactUri = ContentUris.withAppendedId(uri, contactId);

                                    if (contactUri != null) {
                                        InputStream photoInput =
                                                ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri, true);
                                        if (photoInput != null) {
                                            try {
                                                // The photo is read to the end into memory. A blob
                                                // column is added only if at least one byte arrived,
                                                // and the stream is closed in finally even when a
                                                // read fails.
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                byte[] photoChunk = new byte[4096];
                                                int cnt = photoInput.read(photoChunk);

                                                while (cnt > 0) {
                                                    baos.write(photoChunk, 0, cnt);
                                                    cnt = photoInput.read(photoChunk);
                                                }

                                                baos.flush();
                                                byte[] photoBuf = null;

                                                if (baos.size() > 0) {
                                                    photoBuf = baos.toByteArray();
                                                }

                                                if (photoBuf != null && photoBuf.length > 0) {
                                                    inputBlobColumn(contentFile, "photo", photoBuf);
                                                }
                                            } finally {
                                                photoInput.close();
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }

                                // Photo failures are swallowed, so the row is still finished.
                                // inputEndRow has its own try, so a failure there does not stop
                                // the streams below from being closed.
                                try {
                                    inputEndRow(contentFile);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // The stream and the descriptor are closed in separate try blocks, so a failed
                    // or impossible close of one does not stop the other.
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        afd.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            Log.i("libxt", "extractContacts exception during vcard extraction");
        }

        // Cleanup
        try {
            // The cursor is closed whether the loop finished, was canceled or threw.
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Evaluate the contact's account name and type against the current content filter.
     *
     * @param cursor Cursor containing account data.
     * @param cs     Content source.
     * @return True if the contact should be skipped.
     */
    private boolean skipContactByFilter(Cursor cursor, ContentSource cs) {
        // Returns false whenever the source has filtering off. With IncludeMatches, a contact is
        // skipped unless some filter matches it. With ExcludeMatches, it is skipped as soon as one
        // filter matches. Example: with the single filter (type "a", name null) and a row of type
        // "a" and name "x", IncludeMatches keeps the row and ExcludeMatches skips it.
        boolean exclude = false;

        if (cs.enableFilter) {
            try {
                // The account columns are looked up by name, so the cursor must contain
                // ACCOUNT_TYPE and ACCOUNT_NAME, as the first pass of extractContactByLookup
                // provides. equals is called on the filter value, so a null account value in the
                // row never matches.
                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                boolean criterionMatched = false;

                if (cs.filterType == ContentFilterType.IncludeMatches) {
                    exclude = true; // default to exclude
                    for (ContactFilter cf : cs.contactFilters) {
                        criterionMatched = false;
                        // A filter with both fields set needs both to match. A filter with one
                        // field compares only that field. A filter with neither field never
                        // matches.
                        if (cf.accountType != null && cf.accountName != null) {
                            if (cf.accountType.equals(accountType) && cf.accountName.equals(accountName)) {
                                criterionMatched = true;
                            }
                        } else if (cf.accountType != null) {
                            criterionMatched = cf.accountType.equals(accountType);
                        } else if (cf.accountName != null) {
                            criterionMatched = cf.accountName.equals(accountName);
                        }

                        // Stop at first matching filter
                        if (criterionMatched) {
                            exclude = false;
                            break;
                        }
                    }
                } else if (cs.filterType == ContentFilterType.ExcludeMatches) {
                    // If reading the columns throws, IncludeMatches has not set exclude yet, so
                    // the contact is kept. A throw inside either loop keeps the value set before
                    // the loop.
                    exclude = false; // default to include
                    for (ContactFilter cf : cs.contactFilters) {
                        criterionMatched = false;
                        if (cf.accountType != null && cf.accountName != null) {
                            if (cf.accountType.equals(accountType) && cf.accountName.equals(accountName)) {
                                criterionMatched = true;
                            }
                        } else if (cf.accountType != null) {
                            criterionMatched = cf.accountType.equals(accountType);
                        } else if (cf.accountName != null) {
                            criterionMatched = cf.accountName.equals(accountName);
                        }

                        // Stop at first matching filter
                        if (criterionMatched) {
                            exclude = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // On error, the evaluation so far is used
        return exclude;
    }

    /**
     * Extract raw data and entity rows for a single contact.
     *
     * @param cr          Content resolver object needed to access data.
     * @param contentFile Open native content file handle for the data.
     * @param cs          Content source to use.
     * @param contactId   Numerical contact ID needed for photo extraction.
     * @param contactKey  Contact key string needed for content extraction.
     * @return True if a content row was generated and
     * false otherwise (e.g., if no content was found).
     */
    private boolean extractContactByLookup(ContentResolver cr, Object contentFile, ContentSource cs, long contactId,
            String contactKey) {
        // One contact becomes one row. The row holds a ContactRawData dictionary row with the
        // account columns, then one ContactEntityRow dictionary row per entity row, then an
        // optional DisplayPhoto blob, and finally the closing inputEndRow. result records whether
        // the outer row was begun, and the photo and the closing call depend on it.
        boolean result = false;
        boolean skip = false;
        // The lookup URI combines the ID and the key. The entity directory under it returns the
        // contact's data rows together with their raw-contact columns.
        Uri uri = ContactsContract.Contacts.getLookupUri(contactId, contactKey);
        Uri entityUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);

        debugLog("Will attempt to query contact data from URI " + entityUri.toString());

        // First pass reads the account data, second pass the entity data rows
        for (int i = 0; i < 2 && !skip; ++i) {
            Cursor cursor = null;
            String keys[] = null;
            final String[] dataKeys =
                    new String[] { ContactsContract.Contacts.Entity.MIMETYPE,
                            ContactsContract.Contacts.Entity.DATA1,
                            ContactsContract.Contacts.Entity.DATA2,
                            ContactsContract.Contacts.Entity.DATA3,
                            ContactsContract.Contacts.Entity.DATA4,
                            ContactsContract.Contacts.Entity.DATA5,
                            ContactsContract.Contacts.Entity.DATA6,
                            ContactsContract.Contacts.Entity.DATA7,
                            ContactsContract.Contacts.Entity.DATA8,
                            ContactsContract.Contacts.Entity.DATA9,
                            ContactsContract.Contacts.Entity.DATA10,
                            ContactsContract.Contacts.Entity.DATA11,
                            ContactsContract.Contacts.Entity.DATA12,
                            ContactsContract.Contacts.Entity.DATA13,
                            ContactsContract.Contacts.Entity.DATA14,
                            ContactsContract.Contacts.Entity.DATA15 };

            // Pass 0 projects the account type, account name and starred flag. Pass 1 projects
            // MIMETYPE and DATA1 to DATA15. A skip set in pass 0 stops the for loop before pass 1,
            // so a filtered contact writes nothing at all.
            if (i == 0) {
                keys =
                        new String[] { ContactsContract.Contacts.Entity.ACCOUNT_TYPE,
                                ContactsContract.Contacts.Entity.ACCOUNT_NAME,
                                ContactsContract.Contacts.Entity.STARRED };
            } else {
                keys = dataKeys;
            }

            try {
                // A failed query is logged with its stack trace, and the loop goes on to the next
                // pass.
                cursor = cr.query(entityUri, keys, null, null, null);
            } catch (Exception e) {
                Log.i("libxt", "Exception for " + entityUri.toString());
                Log.i("libxt", "", e);
                continue;
            }

            if (cursor == null) {
                debugLog("Null cursor for " + entityUri.toString());
            } else {
                debugLog("Cursor ready");

                try {
                    final int rows = cursor.getCount();

                    if (rows <= 0) {
                        // Continue to the cleanup phase
                        debugLog("No content available, row count = " + rows);
                    } else {
                        debugLog("" + rows + " rows in cursor");
                        final String[] columnNames = cursor.getColumnNames();
                        final int columnCount = cursor.getColumnCount();

                        int row = 0;
                        while (cursor.moveToNext()) {
                            debugLogRow("Begin content row " + row);
                            ++row;

                            if (i == 0) {
                                // The filter is judged on the first entity row only, because pass
                                // 0 breaks after that row.
                                skip = skipContactByFilter(cursor, cs);

                                if (skip) {
                                    break;
                                } else {
                                    inputBeginRow(contentFile, cs.rowName);
                                    result = true;
                                    inputBeginDictionaryRow(contentFile, "ContactRawData");
                                }
                            } else {
                                inputBeginDictionaryRow(contentFile, "ContactEntityRow");
                            }

                            // On error, the column loop stops and the row is finished
                            try {
                                for (int j = 0; j < columnCount; ++j) {
                                    final String columnName = columnNames[j];

                                    if (i == 0) {
                                        boolean dataColumn = false;

                                        // Columns named like the data keys are kept out of the
                                        // raw-data row and left to the entity rows of pass 1.
                                        for (String otherName : dataKeys) {
                                            if (columnName.equals(otherName)) {
                                                dataColumn = true;
                                                break;
                                            }
                                        }
                                        if (dataColumn) {
                                            // Data columns belong to the entity rows
                                            continue;
                                        }
                                    }

                                    if (cursor.isNull(j)) {
                                        inputNullColumn(contentFile, columnName);
                                    } else {
                                        // The cell's storage type chooses the native column call.
                                        // A type outside the four listed writes nothing for that
                                        // column.
                                        final int type = cursor.getType(j);

                                        if (type == Cursor.FIELD_TYPE_BLOB) {
                                            inputBlobColumn(contentFile, columnName, cursor.getBlob(j));
                                        } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                                            inputDoubleColumn(contentFile, columnName, cursor.getDouble(j));
                                        } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                                            inputLongColumn(contentFile, columnName, cursor.getLong(j));
                                        } else if (type == Cursor.FIELD_TYPE_STRING) {
                                            inputStringColumn(contentFile, columnName, cursor.getString(j));
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            // The row is finished even if the column loop threw, which keeps the
                            // begin and end calls paired.
                            inputEndRow(contentFile);

                            // Only the first row is used for the raw data
                            if (i == 0) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    debugLog("Exception during cursor iteration");
                }

                // Cleanup cursor related resources
                debugLog("Will close cursor");
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }

        // The photo and the closing inputEndRow belong to the outer row opened in pass 0, so both
        // run only if that row was begun.
        if (result) {
            try {
                // Also try to query the contact photo
                final InputStream photoInput =
                        ContactsContract.Contacts.openContactPhotoInputStream(cr, uri, true);

                if (photoInput != null) {
                    try {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        final byte[] photoChunk = new byte[4096];
                        int cnt = photoInput.read(photoChunk);

                        while (cnt > 0) {
                            baos.write(photoChunk, 0, cnt);
                            cnt = photoInput.read(photoChunk);
                        }

                        baos.flush();
                        byte[] photoBuf = null;

                        if (baos.size() > 0) {
                            photoBuf = baos.toByteArray();
                        }

                        if (photoBuf != null && photoBuf.length > 0) {
                            // The photo goes into the outer row under the column name
                            // DisplayPhoto, after all entity dictionary rows.
                            inputBlobColumn(contentFile, "DisplayPhoto", photoBuf);
                        }
                    } finally {
                        photoInput.close();
                    }
                }
            } catch (Exception ignored) {
            }

            inputEndRow(contentFile);
        }

        return result;
    }

    /**
     * Asks the media scanner to scan one path and blocks until the scan reports completion or 500
     * ms pass, whichever comes first, then sleeps 40 ms. All errors, including interruption, are
     * swallowed, so the caller cannot tell whether the scan ran.
     */
    private void scanFile(Context context, String filePath) {
        try {
            debugLog("Will scan file");
            final MediaScanListener scanListener = new MediaScanListener();
            // The MIME type array is null, so the scanner infers the type from the file itself.
            MediaScannerConnection.scanFile(context, new String[] { filePath }, null, scanListener);
            debugLog("Scan started");

            scanListener.waitComplete();
            debugLog("Scan completed");

            // Tiny delay
            Thread.sleep(40);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes a regular file at the path if one exists, then scans the path. A directory at the
     * path is left alone, and a failed delete is not reported. The pauses of 100 ms before and
     * after the scan make each call take at least about 200 ms.
     */
    private void removeAndScanFile(Context context, String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                debugLog("File exists, will delete");
                file.delete();
            }

            // Tiny delay
            Thread.sleep(100);
        } catch (Exception ignored) {
        }

        scanFile(context, filePath);

        try {
            // Tiny delay
            Thread.sleep(100);
        } catch (Exception ignored) {
        }
    }

    /**
     * Extract all configured content.
     * <p>
     * For each content type supported by the extractor, the extraction
     * is tried. The extraction defaults to all selected content types.
     * The content types can be filtered using the {@link
     * Extractor.Settings#disabledContentTypes disable functionality of the
     * extractor settings}.
     * <p>
     * The extracted content will be stored in the target directory
     * given in the settings.
     * <p>
     * This method is blocking while the extraction is taking place.
     * To query the progress of the ongoing extraction or to cancel
     * the extraction, another thread must be used. Calling {@link #cancel()}
     * before the extraction has started makes the extraction finish as canceled.
     *
     * @param context Android context, such as a content resolver for
     *                database entries.
     * @return An object containing information on the result of the
     * extraction.
     */
    public Result extractContent(Context context) {
        // Reset progress
        setProgressSync(0);
        // Progress and content type are reset here, but the cancel flag is not. A cancel made
        // before this call therefore ends the run as CANCELED, and once canceled, every later call
        // on the same extractor also ends as CANCELED.
        setProgressContentTypeSync("");
        Result result = new Result();

        // A null context gives ERROR_SETUP_INCOMPLETE, while a missing content resolver or session
        // gives ERROR. None of these early returns sets the progress to 1.
        if (context == null) {
            Log.i("libxt", "extractContent error null context supplied");
            result.result = Result.ERROR_SETUP_INCOMPLETE;
            return result;
        }

        final ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            Log.i("libxt", "extractContent error failed to get content resolver");
            result.result = Result.ERROR;
            return result;
        }

        String manifestFile = mSettings.targetDirectory;
        // A slash is added only when the directory is not empty and lacks a trailing one.
        // "/data/out" becomes "/data/out/manifest.xml", while an empty directory gives the bare
        // "manifest.xml".
        if (manifestFile.length() > 0 && manifestFile.charAt(manifestFile.length() - 1) != '/') {
            manifestFile += "/";
        }
        manifestFile += "manifest.xml";

        // Always create a new file
        removeAndScanFile(context, manifestFile);

        // Get device info from device details.
        DeviceInfo deviceInfo = null;
        try {
            // If DeviceInfo fails to construct, the session receives empty strings for all six
            // device fields instead.
            deviceInfo = new DeviceInfo();
        } catch (Exception ignored) {
        }

        Log.i("libxt", "Extractor.extractContent version " + LIBXT_VERSION);
        // Create session
        Object session = null;

        if (deviceInfo != null) {
            // The session receives the target directory, the app name and version, the library
            // version and the device details. The returned object is passed back to every later
            // native call. A null return ends the run before anything is written, with only the
            // old manifest removed.
            session =
                    xtextCreateContentSession(mSettings.targetDirectory, mSettings.appName, mSettings.appVersion,
                            LIBXT_VERSION, deviceInfo.version, deviceInfo.api, deviceInfo.manufacturer,
                            deviceInfo.model, deviceInfo.product, deviceInfo.build);
        } else {
            session =
                    xtextCreateContentSession(mSettings.targetDirectory, mSettings.appName, mSettings.appVersion,
                            LIBXT_VERSION, "", "", "", "", "", "");
        }

        if (session == null) {
            Log.i("libxt", "extractContent error failed to create content session");
            result.result = Result.ERROR;
            return result;
        }

        // Output files, scanned once the extraction is complete
        final ArrayList<String> outputFiles = new ArrayList<String>();
        // The manifest path comes first in the final scan list, although no Java code here writes
        // to it. After it, only files whose native start succeeded are added.
        outputFiles.add(manifestFile);

        // Iterate over the content list and extract all data
        final double containerInc =
                (mContentContainers.size() > 1) ? (1.0 / mContentContainers.size()) : 1.0;
        // containerInc is each container's share of the total progress, for example 0.125 for
        // eight containers. A list of one or zero containers uses 1.0, which avoids a division by
        // zero.
        int containerIdx = 0;
        for (ContentContainer cc : mContentContainers) {
            ++containerIdx;
            // Reporting container k with zeros for the lower levels sets progress to (k − 1) ×
            // containerInc, the start of that container.
            setProgressHelper(containerIdx, containerInc, 0, 0, 0, 0, 0, 0);
            // Early cancel, if requested
            if (extractionCanceledSync()) {
                // Cleanup follows
                break;
            }

            debugLog("Begin extract " + cc.contentType);
            // Start extracting the content
            final Object content = xtextNewContent(session, cc.contentType, cc.contentVersion);

            // A null native content skips this whole container, and the loop goes on to the next
            // one.
            if (content == null) {
                debugLog("Error native setup failed for " + cc.contentType);
            } else {
                // fileInc splits a container's share among its files. The messages container has
                // two files, so each gets half of it.
                final double fileInc = (cc.contentFiles.size() > 1) ? (1.0 / cc.contentFiles.size()) : 1.0;
                int fileIdx = 0;

                debugLog("" + cc.contentFiles.size() + " content files for " + cc.contentType);
                for (ContentFile cf : cc.contentFiles) {
                    debugLog("Begin file " + fileIdx + " named " + cf.fileName);
                    ++fileIdx;
                    setProgressHelper(containerIdx, containerInc, fileIdx, fileInc, 0, 0, 0, 0);
                    // Early cancel, if requested
                    if (extractionCanceledSync()) {
                        // Cleanup follows
                        break;
                    }

                    // Get full file name
                    String filenameValue = mSettings.targetDirectory;
                    if (filenameValue.length() > 0 && filenameValue.charAt(filenameValue.length() - 1) != '/') {
                        filenameValue += "/";
                    }
                    filenameValue += cf.fileName;

                    // If file exists, delete and scan, delay
                    debugLog("Will remove and rescan");
                    // Any existing output file is removed and scanned before the native side
                    // starts writing to the same path, so each run produces a new file.
                    removeAndScanFile(context, filenameValue);

                    debugLog("Will start native content file");
                    // Each file carries its own encryption and compression names from
                    // setContentFileDefaults and its own random salt. A null handle skips the
                    // file, which then is not scanned at the end.
                    Object contentFile =
                            xtextStartContentFile(content, cf.fileName, cf.subContent, cf.primaryFile,
                                    cf.fileType, cf.contentEncryption, cf.encryptionSalt, cf.contentCompression);
                    if (contentFile == null) {
                        // No data, error
                        debugLog("Error native file setup failed for " + cf.fileName);
                        continue;
                    } else {
                        outputFiles.add(filenameValue);
                    }

                    // Set row counters
                    if (!cf.contentCountRows.isEmpty()) {
                        // Counters are set for the file before any of its sources write rows.
                        for (String rcRowName : cf.contentCountRows) {
                            xtextSetRowCounter(contentFile, rcRowName);
                        }
                    }

                    // Write data to file
                    double sourceInc = (cf.contentSources.size() > 1) ? (1.0 / cf.contentSources.size()) : 1.0;

                    // sourceInc works like fileInc one level down. The messages XML file has five
                    // sources, so each gets 0.2 of the file's share.
                    debugLog("" + cf.contentSources.size() + " sources for " + cf.fileName);
                    int sourceIdx = 0;
                    for (ContentSource cs : cf.contentSources) {
                        debugLog("Begin content source " + sourceIdx);
                        ++sourceIdx;
                        setProgressHelper(containerIdx, containerInc, fileIdx, fileInc, sourceIdx, sourceInc, 0, 0);
                        // Early cancel, if requested
                        if (extractionCanceledSync()) {
                            // Cleanup follows
                            break;
                        }

                        // There are three paths. Contacts sources go to extractContacts, which
                        // runs its own queries. MMSAttachments sources stream part files into the
                        // tar file. All other sources, including RawContacts, go through a cursor
                        // built from the source's URI, projection, selection and arguments.
                        if (cs.sourceType == ContentSourceType.Contacts) {
                            debugLog("Content is contacts");
                            extractContacts(cr, cs, contentFile, containerIdx, containerInc, fileIdx, fileInc,
                                    sourceIdx, sourceInc);
                        } else {
                            debugLog("Will attempt to query " + cs.contentURI.toString());
                            Cursor cursor = null;
                            try {
                                cursor = cr.query(cs.contentURI, cs.projection, cs.selection, cs.selectionArgs, null);
                            } catch (Exception e) {
                                Log.i("libxt", "Exception for " + cs.contentURI.toString());
                                // A failed query skips only this source. continue moves on to the
                                // next source of the same file.
                                continue;
                            }

                            if (cursor == null) {
                                debugLog("Null cursor for " + cs.contentURI.toString());
                            } else {
                                debugLog("Cursor ready");

                                try {
                                    final int rows = cursor.getCount();

                                    if (rows <= 0) {
                                        // Continue to the cleanup phase
                                        debugLog("No content available, row count = " + rows);
                                    } else {
                                        debugLog("" + rows + " rows in cursor");

                                        // The visible content type is set only when a source has
                                        // rows, so it keeps its previous value while empty sources
                                        // are tried.
                                        setProgressContentTypeSync(cc.contentType);

                                        final String[] columnNames = cursor.getColumnNames();
                                        final int columnCount = cursor.getColumnCount();
                                        final double rowf = (rows > 1) ? (1.0 / rows) : 1.0;

                                        if (cs.sourceType == ContentSourceType.MMSAttachments) {
                                            debugLog("Content is MMS attachments");

                                            // Use a separate mechanism for MMS attachments
                                            byte[] buf = new byte[4096];
                                            // buf is the 4096-byte transfer buffer shared by all
                                            // attachments of this source, and it is also the
                                            // source of the padding bytes below.
                                            int row = 0;

                                            while (cursor.moveToNext()) {
                                                debugLogRow("Begin content row " + row);
                                                ++row;
                                                setProgressHelper(containerIdx, containerInc, fileIdx, fileInc,
                                                        sourceIdx, sourceInc, row, rowf);
                                                // Early cancel, if requested
                                                if (extractionCanceledSync()) {
                                                    // Cleanup follows
                                                    break;
                                                }

                                                Uri uri = null;
                                                String filename = null;

                                                for (int j = 0; j < columnCount; ++j) {
                                                    final String columnName = columnNames[j];

                                                    if (columnName.equals("_id")) {
                                                        final long id = cursor.getLong(j);
                                                        uri = Uri.parse("content://mms/part/" + id);
                                                    } else if (columnName.equals("_data")) {
                                                        filename = cursor.getString(j);
                                                    }
                                                }

                                                if (uri != null && filename != null) {
                                                    // If the stored path contains the telephony
                                                    // provider's app_parts directory with something
                                                    // after it, the entry name becomes
                                                    // "apps/com.android.providers.telephony/r/app_parts/"
                                                    // followed by that tail. For example,
                                                    // "/x/com.android.providers.telephony/app_parts/PART_1"
                                                    // becomes
                                                    // "apps/com.android.providers.telephony/r/app_parts/PART_1".
                                                    // Any other path is used unchanged.
                                                    int pos =
                                                            filename.indexOf("/com.android.providers.telephony/app_parts/");
                                                    if (pos >= 0
                                                            && pos + "/com.android.providers.telephony/app_parts/".length() < filename.length()) {
                                                        filename =
                                                                "apps/com.android.providers.telephony/r/app_parts/" + filename.substring(
                                                                        pos
                                                                                + "/com.android.providers.telephony/app_parts/".length());
                                                    }

                                                    debugLogAttachment("Will read attachment");
                                                    AssetFileDescriptor afd = null;
                                                    FileInputStream fis = null;
                                                    try {
                                                        afd = cr.openAssetFileDescriptor(uri, "r");
                                                        // getLength gives the announced size. A size of zero
                                                        // or less, which includes an unknown length, skips
                                                        // the attachment entirely.
                                                        int dataLen = (int) afd.getLength();
                                                        debugLogAttachment(
                                                                "Attachment file descriptor opened with size "
                                                                        + dataLen);

                                                        if (dataLen > 0) {
                                                            try {
                                                                boolean success = false;
                                                                int totalData = 0;
                                                                debugLogAttachment("Will create input stream");
                                                                fis = afd.createInputStream();
                                                                debugLogAttachment("Input stream created, "
                                                                        + "will read data");

                                                                try {
                                                                    // Data is forwarded in reads of up to 4096 bytes as
                                                                    // it arrives, and totalData counts what was written.
                                                                    int data = fis.read(buf);

                                                                    while (data > 0) {
                                                                        // The file entry begins only on the first read that
                                                                        // returns data, so a part that yields no bytes
                                                                        // writes nothing. The entry is announced with
                                                                        // dataLen, the length reported before reading.
                                                                        if (!success) {
                                                                            inputBeginFile(contentFile, filename,
                                                                                    dataLen, 1234567890);
                                                                            success = true;
                                                                        }
                                                                        inputWriteData(contentFile, buf, data);
                                                                        totalData += data;
                                                                        data = fis.read(buf);
                                                                    }

                                                                    debugLogAttachment(
                                                                            "Attachment file data read, total "
                                                                                    + totalData
                                                                                    + " bytes written to extracted "
                                                                                    + "data");
                                                                } catch (Exception ignored) {
                                                                    debugLogAttachment("Exception during reading "
                                                                            + "attachment file data");
                                                                }

                                                                if (success) {
                                                                    // The entry was announced as dataLen bytes, so a
                                                                    // short read is filled up to exactly that length
                                                                    // with whatever buf holds. With dataLen 10000 and
                                                                    // 1000 bytes read, the remaining 9000 go out as
                                                                    // writes of 4096, 4096 and 808.
                                                                    if (totalData < dataLen && dataLen > 0
                                                                            && totalData >= 0) {
                                                                        Log.i("libxt", "Error writing MMS part, "
                                                                                + "padding...");
                                                                        // Pad to the announced length if data is missing
                                                                        int remaining = dataLen - totalData;
                                                                        while (remaining > 0) {
                                                                            if (remaining > buf.length) {
                                                                                inputWriteData(contentFile, buf,
                                                                                        buf.length);
                                                                                remaining -= buf.length;
                                                                            } else {
                                                                                inputWriteData(contentFile, buf, remaining);
                                                                                remaining = 0;
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    debugLogAttachment("Attachment file was skipped");
                                                                }
                                                            } catch (Exception ignored) {
                                                                debugLogAttachment("Exception reading attachment " +
                                                                        "data");
                                                            }
                                                        }
                                                    } catch (Exception ignored) {
                                                        debugLogAttachment("Exception in attachment file");
                                                    }

                                                    // The stream and the descriptor are closed in
                                                    // separate try blocks, so a missing or failing
                                                    // stream does not keep the descriptor open.
                                                    try {
                                                        fis.close();
                                                    } catch (Exception ignored) {
                                                    }
                                                    try {
                                                        afd.close();
                                                    } catch (Exception ignored) {
                                                    }
                                                } else {
                                                    // The query selects only rows with _data set, so
                                                    // this branch is reached mainly when the _id column
                                                    // is missing from the cursor.
                                                    debugLogAttachment("Failed to get filename and URI for attachment");
                                                }
                                            }

                                            debugLog("MMS attachment rows complete");
                                        } else {
                                            // All other cases
                                            int row = 0;

                                            while (cursor.moveToNext()) {
                                                debugLogRow("Begin content row " + row);
                                                ++row;
                                                setProgressHelper(containerIdx, containerInc, fileIdx, fileInc,
                                                        sourceIdx, sourceInc, row, rowf);
                                                // Early cancel, if requested. Checking this could be
                                                // delayed quite a bit, but it is better satisfy
                                                // responsiveness requirements here.
                                                if (extractionCanceledSync()) {
                                                    // Cleanup follows
                                                    break;
                                                }

                                                // RawContacts rows are not written directly. Each
                                                // contacts row only supplies _ID and LOOKUP_KEY to
                                                // extractContactByLookup, which writes the row
                                                // itself or skips it by filter.
                                                if (cs.sourceType != ContentSourceType.RawContacts) {
                                                    inputBeginRow(contentFile, cs.rowName);
                                                    // On error, the column loop stops and the row is finished
                                                    try {
                                                        for (int j = 0; j < columnCount; ++j) {
                                                            final String columnName = columnNames[j];

                                                            if (cursor.isNull(j)) {
                                                                // Null cells are written as explicit null columns
                                                                // rather than left out.
                                                                inputNullColumn(contentFile, columnName);
                                                            } else {
                                                                final int type = cursor.getType(j);

                                                                if (type == Cursor.FIELD_TYPE_BLOB) {
                                                                    inputBlobColumn(contentFile, columnName,
                                                                            cursor.getBlob(j));
                                                                } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                                                                    inputDoubleColumn(contentFile, columnName,
                                                                            cursor.getDouble(j));
                                                                } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                                                                    inputLongColumn(contentFile, columnName,
                                                                            cursor.getLong(j));
                                                                } else if (type == Cursor.FIELD_TYPE_STRING) {
                                                                    inputStringColumn(contentFile, columnName,
                                                                            cursor.getString(j));
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ignored) {
                                                    }

                                                    inputEndRow(contentFile);
                                                } else {
                                                    try {
                                                        long contactId =
                                                                cursor.getLong(
                                                                        cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                                        String contactKey =
                                                                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                                                        // A contact whose lookup key is missing or empty is
                                                        // skipped.
                                                        if (contactKey != null && contactKey.length() > 0) {
                                                            extractContactByLookup(cr, contentFile, cs, contactId,
                                                                    contactKey);
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Cleanup follows
                                    debugLog("Exception during cursor iteration");
                                }

                                // Cleanup cursor related resources
                                debugLog("Will close cursor for " + cs.contentURI.toString());
                                try {
                                    cursor.close();
                                } catch (Exception ignored) {
                                }

                                debugLog("Cursor closed");
                            }
                        }
                    }

                    // Cleanup content file handle
                    debugLog("Will release native content file");
                    // The file handle is released after all its sources, including when a cancel
                    // broke the source loop. The next file starts only after this call.
                    xtextReleaseContentFile(contentFile);
                }

                // Cleanup content session resources
                debugLog("Will release native content container");
                // Native content is released only for a container whose content was created. A
                // cancel that breaks the file loop still reaches this call.
                xtextReleaseContent(content);
            }
        }

        debugLog("Will destroy content session");
        // The session is destroyed after both normal completion and cancel, before the result is
        // decided.
        xtextDestroyContentSession(session);

        // Tiny delay
        try {
            Thread.sleep(10);
        } catch (Exception ignored) {
        }

        // The cancel flag is read once more here, so a cancel that arrives after the last row
        // still gives CANCELED and skips the final scan.
        if (extractionCanceledSync()) {
            debugLog("Extraction was canceled, exiting");
            result.result = Result.CANCELED;
        } else {
            debugLog("Extraction was completed, will scan files");

            // Another tiny delay
            try {
                Thread.sleep(100);
            } catch (Exception ignored) {
            }

            // All resources done, will now scan all output files
            for (String fileName : outputFiles) {
                debugLog("Output file " + fileName);
                // Output files are scanned one after another, the manifest first. Each scan waits
                // up to 500 ms plus 40 ms.
                scanFile(context, fileName);
            }

            result.result = Result.SUCCESS;
        }

        debugLog("All done");
        setProgressContentTypeSync("");
        // Progress is set to 1.0 after both success and cancel, while the early error returns
        // leave it at 0.
        setProgressSync(1.0);
        return result;
    }

    /**
     * Find out the current progress of the extractor.
     * The method can be called from multiple threads at once.
     * If the extraction has not been started, this is a no-op
     * and returns 0.
     *
     * @return The current progress, >= 0 and <= 1.
     */
    public double getProgress() {
        // Reads the value under the object's lock, the same lock the extracting thread takes each
        // time it updates the progress.
        return getProgressSync();
    }

    /**
     * Find out the current content type of the extractor.
     * The method can be called from multiple threads at once.
     * If the extraction has not been started, this is a no-op
     * and returns "".
     *
     * @return The current content type being extracted.
     */
    public String getProgressContentType() {
        return getProgressContentTypeSync();
    }

    /**
     * Cancel an ongoing extraction.
     * The method can be called from multiple threads at once.
     * The method should not usually be called again after the first
     * time.
     */
    public void cancel() {
        cancelSync();
    }

    /**
     * The native methods form a nested lifecycle: a session, then content for each container, then
     * a content file, then rows, columns or file data. Each returns or takes an opaque Object
     * handle, and extractContent releases the file, the content and the session in that reverse
     * order.
     */
    private static native Object xtextCreateContentSession(
            String targetDirectory, String appName, String appVersion, String libXtVersion,
            String deviceVersion, String deviceApi, String deviceManufacturer, String deviceModel,
            String deviceProduct, String deviceBuild);

    private static native void xtextDestroyContentSession(Object nativeSessionObject);

    private static native Object xtextNewContent(
            Object nativeSessionObject, String contentType, long contentVersion);

    private static native void xtextReleaseContent(Object nativeContentObject);

    private static native Object xtextStartContentFile(
            Object nativeContentObject, String fileName, String subContent, boolean primaryFile,
            String fileType, String contentEncryption,
            byte[] encryptionSalt, String contentCompression);

    private static native void xtextReleaseContentFile(Object nativeContentFileObject);

    private static native void xtextSetRowCounter(Object nativeContentFileObject, String rowName);

    private static native void xtextInputBeginRow(Object nativeContentFileObject, String rowName);

    /**
     * In extractContactByLookup, a dictionary row is opened inside the current row and closed with
     * xtextFinishRow through inputEndRow before the outer row is finished.
     */
    private static native void xtextInputBeginDictionaryRow(
            Object nativeContentFileObject, String rowName);

    private static native void xtextFinishRow(Object nativeContentFileObject);

    private static native void xtextInputColumnNull(
            Object nativeContentFileObject, String columnName);

    private static native void xtextInputColumnBlob(
            Object nativeContentFileObject, String columnName, byte[] value);

    private static native void xtextInputColumnBlobLength(
            Object nativeContentFileObject, String columnName, byte[] value, int dataLength);

    private static native void xtextInputColumnDouble(
            Object nativeContentFileObject, String columnName, double value);

    private static native void xtextInputColumnInteger(
            Object nativeContentFileObject, String columnName, long value);

    private static native void xtextInputColumnString(
            Object nativeContentFileObject, String columnName, String value);

    /**
     * Starts a file entry with an announced length, whose bytes then follow through
     * xtextInputWriteData.
     */
    private static native void xtextInputBeginFile(
            Object nativeContentFileObject, String fileName, long fileLength, long platformSpecific);

    private static native void xtextInputWriteData(
            Object nativeContentFileObject, byte[] data, int dataLength);

    /**
     * Turns the scanner's asynchronous callback into a bounded wait. The semaphore starts with no
     * permits, onScanCompleted adds one, and waitComplete takes one or gives up after 500 ms. A
     * new listener is made for each scan, so a callback that arrives after the timeout releases a
     * permit that nobody takes.
     */
    private static class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
        private Semaphore mSemaphore = new Semaphore(0);

        public MediaScanListener() {
        }

        public void onScanCompleted(String path, Uri uri) {
            try {
                mSemaphore.release();
            } catch (Exception ignored) {
            }
        }

        public void waitComplete() {
            try {
                mSemaphore.tryAcquire(500, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
            }
        }
    }

    private static void setContentDefaults(ContentContainer cc, Settings s) {
    }

    /**
     * Maps the setting enums to the names passed to the native file start: "none" or "saes" for
     * encryption and "none" or "deflate" for compression. A null setting matches no branch and
     * keeps the defaults set in the ContentFile constructor.
     */
    private static void setContentFileDefaults(ContentFile cf, Settings s) {
        if (s.encryptionType == EncryptionType.None) {
            cf.contentEncryption = "none";
        } else if (s.encryptionType == EncryptionType.StaticAES) {
            cf.contentEncryption = "saes";
        }

        if (s.compressionType == CompressionType.None) {
            cf.contentCompression = "none";
        } else if (s.compressionType == CompressionType.Deflate) {
            cf.contentCompression = "deflate";
        }
    }

    /**
     * Three independent switches control general, per-row and per-attachment messages. All three
     * log at info level under the tag libxt.
     */
    private void debugLog(String logMessage) {
        if (mSettings.debugLogs) {
            Log.i("libxt", logMessage);
        }
    }

    private void debugLogRow(String logMessage) {
        if (mSettings.debugLogsRows) {
            Log.i("libxt", logMessage);
        }
    }

    private void debugLogAttachment(String logMessage) {
        if (mSettings.debugLogsAttachmentFiles) {
            Log.i("libxt", logMessage);
        }
    }

    /**
     * Groups output files under one content type. Every container here has version 1, which is
     * passed to xtextNewContent.
     */
    private static class ContentContainer {
        public ContentContainer(String type) {
            contentType = type;
            contentVersion = 1;
            contentFiles = new ArrayList<ContentFile>();
        }

        public ContentFile addFile(String fileName, boolean primary, String fileType) {
            ContentFile cf = new ContentFile(fileName, primary, fileType);
            contentFiles.add(cf);
            return cf;
        }

        public String contentType;
        public int contentVersion;
        public ArrayList<ContentFile> contentFiles;
    }

    /**
     * Describes one output file and its ordered sources. The order of addSource calls is the order
     * in which extractContent queries the sources and writes their rows.
     */
    private static class ContentFile {
        public ContentFile(String name, boolean primary, String type) {
            fileName = name;
            subContent = "";
            primaryFile = primary;
            fileType = type;

            // Defaults will be set through Settings later
            contentEncryption = "saes";
            contentCompression = "deflate";
            contentCountRows = new ArrayList<String>();

            // Each ContentFile gets 32 fresh random bytes from SecureRandom, so salts differ
            // between files and between runs.
            final SecureRandom srand = new SecureRandom();
            encryptionSalt = new byte[32];
            srand.nextBytes(encryptionSalt);

            // sources are the actual content sources
            contentSources = new ArrayList<ContentSource>();
        }

        /**
         * Returns null only if creating or adding the source throws. Callers treat null as the
         * source being unavailable.
         */
        public ContentSource addSource(Uri uri, String rowName, String selection, String[] selectionArgs) {
            try {
                ContentSource cs = new ContentSource();
                cs.contentURI = uri;
                cs.rowName = rowName;
                cs.selection = selection;
                cs.selectionArgs = selectionArgs;
                contentSources.add(cs);
                return cs;
            } catch (Exception e) {
                return null;
            }
        }

        public ContentSource addSource(String uri, String rowName, String selection, String[] selectionArgs) {
            try {
                // The string URI is parsed first. Null is returned if parsing throws or gives
                // null.
                Uri parsedUri = Uri.parse(uri);
                if (parsedUri != null) {
                    return addSource(parsedUri, rowName, selection, selectionArgs);
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        public String fileName;
        public String subContent; // an empty string represents the main content
        public boolean primaryFile;
        public String fileType;
        public String contentEncryption;
        public String contentCompression;
        public ArrayList<String> contentCountRows;

        /**
         * Encryption salt data. Must be filled with random bytes.
         */
        public byte[] encryptionSalt;

        public ArrayList<ContentSource> contentSources;
    }

    /**
     * The defaults describe a plain source: all columns, no selection, rows written directly and
     * no contact filter. The Extractor constructor changes sourceType, projection and the filter
     * fields where needed.
     */
    private static class ContentSource {
        public Uri contentURI = null;
        public String rowName = null;
        public String selection = null;
        public String[] selectionArgs = null;
        public String[] projection = null;
        public ContentSourceType sourceType = ContentSourceType.Default;
        public boolean enableFilter = false;
        public ContentFilterType filterType = ContentFilterType.ExcludeMatches;
        public ArrayList<ContactFilter> contactFilters = null;
    }

    private static enum ContentSourceType {
        Default,
        Contacts,
        MMSAttachments,
        RawContacts
    }

    private static class DeviceInfo {
        public DeviceInfo() {
            // Android-specific device info, paranoid
            try {
                // Each field starts as an empty string and is overwritten only with a non-null
                // value read from android.os.Build. Each read has its own try, so a failure leaves
                // only that field empty.
                String value = android.os.Build.VERSION.RELEASE;
                if (value != null) {
                    version = value;
                }
            } catch (Exception ignored) {
            }
            try {
                String value = "" + android.os.Build.VERSION.SDK_INT;
                if (value != null) {
                    api = value;
                }
            } catch (Exception ignored) {
            }
            try {
                String value = android.os.Build.MANUFACTURER;
                if (value != null) {
                    manufacturer = value;
                }
            } catch (Exception ignored) {
            }
            try {
                String value = android.os.Build.MODEL;
                if (value != null) {
                    model = value;
                }
            } catch (Exception ignored) {
            }
            try {
                String value = android.os.Build.PRODUCT;
                if (value != null) {
                    product = value;
                }
            } catch (Exception ignored) {
            }
            try {
                String value = android.os.Build.DISPLAY;
                if (value != null) {
                    build = value;
                }
            } catch (Exception ignored) {
            }
        }

        public String version = "";
        public String api = "";
        public String manufacturer = "";
        public String model = "";
        public String product = "";
        public String build = "";
    }

    /**
     * Contact filter.
     * <p>
     * Criteria for contacts, eligible for inclusion with {@link Extractor.ContentFilterType#IncludeMatches IncludeMatches}
     * or exclusion with {@link Extractor.ContentFilterType#ExcludeMatches ExcludeMatches}.
     */
    public static class ContactFilter {
        /**
         * Constructor, create empty filter.
         */
        public ContactFilter() {
        }

        /**
         * Account type for filtering with {@link Extractor.Settings#contactFilterType Settings.contactFilterType}.
         */
        String accountType = null;

        /**
         * Account name for filtering with {@link Extractor.Settings#contactFilterType Settings.contactFilterType}.
         */
        String accountName = null;

        /**
         * Create filter with the given criteria.
         */
        public static ContactFilter CreateFilter(String accountType, String accountName) {
            // Either argument may be null. A null field means that criterion is not checked, and a
            // filter with both fields null matches nothing in skipContactByFilter.
            ContactFilter filter = new ContactFilter();
            filter.accountType = accountType;
            filter.accountName = accountName;
            return filter;
        }
    }

    /**
     * Content (contact) filter type.
     * <p>Used to indicate whether to exclude matches from the extracted content, or only include the matches.</p>
     */
    public static enum ContentFilterType {
        /**
         * Include matching content.
         */
        IncludeMatches,

        /**
         * Exclude matching content.
         */
        ExcludeMatches
    }

    /**
     * Encryption type.
     */
    public static enum EncryptionType {
        /**
         * No encryption.
         */
        None,

        /**
         * Static built-in AES encryption.
         */
        StaticAES
    }

    /**
     * Compression type.
     */
    public static enum CompressionType {
        /**
         * No compression.
         */
        None,

        /**
         * Deflate compression.
         */
        Deflate
    }

    private double clamp(double val) {
        // Limits a value to the range 0 to 1. For example, −0.25 becomes 0 and 1.2 becomes 1.
        if (val <= 0) {
            return 0;
        } else if (val >= 1) {
            return 1;
        }
        return val;
    }

    private void setProgressHelper(int containerIdx, double containerInc, int fileIdx, double fileInc, int sourceIdx,
            double sourceInc, int rowIdx, double rowInc) {
        // Indexes are one-based, so a caller passing index 0 for an unused level gets a negative
        // term. clamp turns that term into 0, which is why the outer loops can pass zeros for
        // the levels they have not reached.
        final double p1 = (containerIdx - 1) * containerInc;
        final double p2 = (fileIdx - 1) * fileInc;
        final double p3 = (sourceIdx - 1) * sourceInc;
        final double p4 = (rowIdx - 1) * rowInc;

        // Each lower level is scaled by the shares of the levels above it. With 4 containers,
        // container 2, file 2 of 2, source 1 of 5 and row 3 of 4, the result is 0.25 + 0.5 × 0.25
        // + 0 + 0.5 × 0.2 × 0.5 × 0.25 = 0.3875.
        double result =
                clamp(p1) + clamp(p2) * containerInc + clamp(p3) * fileInc * containerInc
                + clamp(p4) * sourceInc * fileInc * containerInc;

        setProgressSync(clamp(result));
    }

    /**
     * The synchronized accessors all lock the Extractor instance, which makes progress, content
     * type and the cancel flag visible between threads. After construction, no other code touches
     * these three fields.
     */
    private synchronized double getProgressSync() {
        return mProgress;
    }

    private synchronized String getProgressContentTypeSync() {
        return mProgressContentType;
    }

    private synchronized void cancelSync() {
        mCanceled = true;
    }

    private synchronized boolean extractionCanceledSync() {
        return mCanceled;
    }

    private synchronized void setProgressSync(double val) {
        mProgress = val;
    }

    private synchronized void setProgressContentTypeSync(String contentType) {
        mProgressContentType = contentType;
        // The content type change is logged at info level every time, regardless of the debug
        // switches.
        Log.i("libxt", "Content type = " + contentType);
    }

    private void inputBeginRow(Object contentFile, String rowName) {
        // The input helpers skip the native call when the file handle is null, and the column and
        // file helpers also skip a null name. Values, including null strings and arrays, are
        // passed through as given.
        if (contentFile != null) {
            xtextInputBeginRow(contentFile, rowName);
        }
    }

    private void inputBeginDictionaryRow(Object contentFile, String rowName) {
        if (contentFile != null) {
            xtextInputBeginDictionaryRow(contentFile, rowName);
        }
    }

    private void inputEndRow(Object contentFile) {
        if (contentFile != null) {
            xtextFinishRow(contentFile);
        }
    }

    private void inputNullColumn(Object contentFile, String columnName) {
        if (contentFile != null) {
            if (columnName != null) {
                xtextInputColumnNull(contentFile, columnName);
            }
        }
    }

    private void inputBlobColumn(Object contentFile, String columnName, byte[] value) {
        if (contentFile != null) {
            if (columnName != null) {
                xtextInputColumnBlob(contentFile, columnName, value);
            }
        }
    }

    private void inputBlobColumnLength(Object contentFile, String columnName, byte[] value, int dataLength) {
        if (contentFile != null) {
            if (columnName != null) {
                xtextInputColumnBlobLength(contentFile, columnName, value, dataLength);
            }
        }
    }

    private void inputDoubleColumn(Object contentFile, String columnName, double value) {
        if (contentFile != null) {
            if (columnName != null) {
                xtextInputColumnDouble(contentFile, columnName, value);
            }
        }
    }

    private void inputLongColumn(Object contentFile, String columnName, long value) {
        if (contentFile != null) {
            if (columnName != null) {
                xtextInputColumnInteger(contentFile, columnName, value);
            }
        }
    }

    private void inputStringColumn(Object contentFile, String columnName, String value) {
        if (contentFile != null) {
            if (columnName != null) {
                xtextInputColumnString(contentFile, columnName, value);
            }
        }
    }

    private void inputBeginFile(Object contentFile, String fileName, long fileLength, long platformSpecific) {
        if (contentFile != null) {
            if (fileName != null) {
                xtextInputBeginFile(contentFile, fileName, fileLength, platformSpecific);
            }
        }
    }

    private void inputWriteData(Object contentFile, byte[] data, int dataLength) {
        if (contentFile != null) {
            // Unlike the column helpers, this helper checks only the handle, so callers must pass
            // a length no larger than the array.
            xtextInputWriteData(contentFile, data, dataLength);
        }
    }

    static {
        // Shared library
        System.loadLibrary("xt");
    }

    // Default extractor content type names
    /**
     * Content type string for bookmarks.
     */
    public final static String CONTENT_BOOKMARKS = "bookmarks";

    /**
     * Content type string for the calendar.
     */
    public final static String CONTENT_CALENDAR = "calendar";

    /**
     * Content type string for call log.
     */
    public final static String CONTENT_CALL_LOG = "call_log";

    /**
     * Content type string for contacts.
     */
    public final static String CONTENT_CONTACTS = "contacts";

    /**
     * Content type string for images.
     */
    public final static String CONTENT_IMAGES = "images";

    /**
     * Content type string for messages.
     */
    public final static String CONTENT_MESSAGES = "messages";

    /**
     * Content type string for music.
     */
    public final static String CONTENT_MUSIC = "music";

    /**
     * Content type string for videos.
     */
    public final static String CONTENT_VIDEOS = "videos";

    /**
     * Written to the log at the start of each run and passed to the native session.
     */
    private static final String LIBXT_VERSION = "2.0.0.4";

    private Settings mSettings;
    /**
     * Filled once by the constructor and only read afterwards. Its order is the order of
     * extraction.
     */
    private ArrayList<ContentContainer> mContentContainers = new ArrayList<ContentContainer>();

    /**
     * Shared with other threads, and read and written only through the synchronized accessors.
     */
    private double mProgress;
    /**
     * Set by cancel and never cleared, so cancellation lasts for the lifetime of the extractor.
     */
    private boolean mCanceled;
    private String mProgressContentType;
}
