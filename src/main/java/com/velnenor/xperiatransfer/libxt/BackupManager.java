/*
 * Reads rows from Android content providers and streams every row, column by column, into a native
 * session from the "xt" library, which writes the backup output and reports the files it produced.
 * The constructor or a factory picks the content sources (URI, row label, selection) for one
 * content type. setOutputPath, and optionally setFilterManifest, must be called before
 * extractContent, which validates settings, creates and prepares the session, walks each source
 * cursor in list order, then finishes the session and collects its file lists. Progress and
 * cancellation go through synchronized accessors, so another thread can poll getProgress or call
 * cancel while extraction runs.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * One instance covers one content type; its native session is created lazily by extractContent and
 * released by close.
 */
public class BackupManager {

	/**
	 * Any value other than NoEncryption makes validateEncryption demand a 16-byte key; only the
	 * key, IV and compression flag reach native code, never this enum.
	 */
	public static enum EncryptionType {
		NoEncryption,
		AESEncryption
	}

	/**
	 * Other gets no TypeString from the static block, so its label stays null; the constructor and
	 * createRawExtractor supply their own label for it.
	 */
	public enum ContentType {
		Contacts, 
		CallLog, 
		Bookmarks, 
		Messages, 
		Calendar, 
		Notes, 
		Other;
		
		/**
		 * Mutable public field, assigned once per constant in the static block below; it becomes
		 * the label passed to xtiBeginBackup.
		 */
		public String TypeString;
		static {
			Contacts.TypeString = "Contacts";
			CallLog.TypeString = "CallLog";
			Messages.TypeString = "Messages";
			Calendar.TypeString = "Calendar";
			Notes.TypeString = "Notes";
			Bookmarks.TypeString = "Bookmarks";
		}
	}

	/**
	 * Non-static inner class, so each instance belongs to a BackupManager; extractContent builds a
	 * fresh one per call.
	 */
	public class Result {
		public static final int UNKNOWN = 0;
		public static final int ERROR = 1;
		public static final int ERROR_SETUP_INCOMPLETE = 2;
		public static final int NO_DATA = 3;
		public static final int CANCELED = 4;
		public static final int SUCCESS = 5;
		public static final int PARTIAL_SUCCESS = 6;
		
		/**
		 * Stays UNKNOWN through the row loop unless cancellation or an error sets it;
		 * extractContent turns a remaining UNKNOWN into SUCCESS only when the session finishes.
		 */
		public int result = UNKNOWN;
		/**
		 * On SUCCESS "manifest.bin" is added first, followed by the names the native session
		 * reports.
		 */
		public ArrayList<String> outputFiles = new ArrayList<String>();
		public ArrayList<String> filteredFiles = new ArrayList<String>();
	}

	/**
	 * One provider query: rowName labels each row sent to xtiBeginRow and is also compared to
	 * select calendar filtering and MMS part file streaming; a null selection reads every row.
	 */
	private static class ContentSource {
		public Uri contentURI = null;
		public String rowName = null;
		public String selection = null;
		public String[] selectionArgs = null;
	}

	// Session object to glue native and java code together
	private Object mSessionObject = null;
	
	private Uri mContentURI;
	/**
	 * Default filter set by the constructor for Contacts; createContactsBackup replaces both it
	 * and the arguments below.
	 */
	private String mRawContactsSelection;
	private String[] mRawContactsSelectionArgs;
	private String mRowName;
	private String mXTContentType;
	/**
	 * Queried in list order, which fixes both the order rows reach the native session and each
	 * source's slice of progress.
	 */
	private ArrayList<ContentSource> mContentSources = new ArrayList<ContentSource>();
	private ContentType mContentType;
	/**
	 * Ranges from 0.0 to 1.0 and is touched only through the synchronized accessors.
	 */
	private double mProgress;
	/**
	 * Cleared only in the constructor, so once cancel is called every later extraction on this
	 * instance stops at its first row.
	 */
	private boolean mCanceled;
	private String mOutputDirPath;
	private EncryptionType mEncryptionType = EncryptionType.NoEncryption;
	private byte[] mEncryptionKey = null;
	private byte[] mEncryptionIV = null;
	
	private EncryptionType mFilterEncryptionType = EncryptionType.NoEncryption;
	private byte[] mFilterKey = null;
	private byte[] mFilterIV = null;
	/**
	 * 1 when compression was requested, otherwise 0, passed unchanged to xtiSetOutputPath.
	 */
	private int mCompressionType = 0;
	private int mFilterCompressionType = 0;
	/**
	 * Null means extractContent skips xtiSetFilterManifestPath entirely.
	 */
	private String mFilterManifestFilePath;
	
	static {
		// Runs at class initialization; if the library cannot be loaded, the class cannot be used
		// at all.
		System.loadLibrary("xt");
	}

	/**
	 * Both values overwrite the constructor defaults, including with null, which would read every
	 * raw contact.
	 */
	public static BackupManager createContactsBackup(String selection, String[] selectionArgs) {
		BackupManager result = new BackupManager(ContentType.Contacts);
		result.mRawContactsSelection = selection;
		result.mRawContactsSelectionArgs = selectionArgs;
		return result;
	}
	
	/**
	 * Only the event and attendee sources get the caller's filter; reminders are still read
	 * unfiltered.
	 */
	public static BackupManager createCalendarBackup(String selection, String[] selectionArgs) {
		BackupManager result = new BackupManager(ContentType.Calendar);
		for (ContentSource source : result.mContentSources) {
			if ((source.rowName.equals("AndroidCalendarEvent")) || (source.rowName.equals("AndroidCalendarAttendee"))) {
				source.selection = selection;
				source.selectionArgs = selectionArgs;
			}
		}
		return result;
	}
	
	/**
	 * The URI's string form becomes the backup label, and the single source has no selection, so
	 * every row of that provider is read.
	 */
	public static BackupManager createRawExtractor(Uri uri, String rowName) {
		BackupManager result = new BackupManager(ContentType.Other);
		result.mXTContentType = uri.toString();
		ContentSource source = new ContentSource();
		source.contentURI = uri;
		source.rowName = rowName;
		result.mContentSources.add(source);
		return result;
	}
	
	/**
	 * Each case fills mContentSources for its type and sets the label written at the start of the
	 * backup.
	 */
	public BackupManager(ContentType contentType) {
		switch (contentType) {
		case Contacts:
			mContentURI = ContactsContract.Contacts.CONTENT_URI;
			mRowName = "AndroidContact";
			mXTContentType = ContentType.Contacts.TypeString;
			// Placeholders are bound to the two arguments below, in order.
			mRawContactsSelection = "deleted = 0 AND (account_type = ? AND account_name = ?)";
			mRawContactsSelectionArgs = new String[] {
					"com.sonyericsson.localcontacts",
					"Phone contacts"};
			break;
		case CallLog:
			ContentSource callLogSource = new ContentSource();
			callLogSource.contentURI = CallLog.Calls.CONTENT_URI;
			callLogSource.rowName = "AndroidCallLogRow";
			mContentSources.add(callLogSource);
			mXTContentType = ContentType.CallLog.TypeString;
			break;
		case Bookmarks:
			ContentSource bookmarksSource = new ContentSource();
			bookmarksSource.contentURI = Browser.BOOKMARKS_URI;
			bookmarksSource.rowName = "AndroidBookmark";
			// In the Browser provider's table this keeps bookmark rows and leaves out history
			// rows.
			bookmarksSource.selection = "bookmark = 1";
			mContentSources.add(bookmarksSource);
			mXTContentType = ContentType.Bookmarks.TypeString;
			break;
		case Messages:
			ContentSource threadSource = new ContentSource();
			// Messages sources are read in this order: conversations, canonical addresses, SMS,
			// MMS, then MMS parts, whose files are streamed too.
			threadSource.contentURI = Uri.parse("content://mms-sms/conversations?simple=true");
			threadSource.rowName = "AndroidThread";
			mContentSources.add(threadSource);
			ContentSource addressSource = new ContentSource();
			addressSource.contentURI = Uri.parse("content://mms-sms/canonical-addresses");
			addressSource.rowName = "AndroidAddress";
			mContentSources.add(addressSource);
			ContentSource smsSource = new ContentSource();
			smsSource.contentURI = Uri.parse("content://sms");
			smsSource.rowName = "AndroidSMS";
			mContentSources.add(smsSource);
			ContentSource mmsSource = new ContentSource();
			mmsSource.contentURI = Uri.parse("content://mms");
			mmsSource.rowName = "AndroidMMS";
			mContentSources.add(mmsSource);
			ContentSource mmsPartSource = new ContentSource();
			mmsPartSource.contentURI = Uri.parse("content://mms/part");
			mmsPartSource.rowName = "AndroidMMSPart";
			mContentSources.add(mmsPartSource);
			mXTContentType = ContentType.Messages.TypeString;
			break;
		case Calendar:
			ContentSource eventSource = new ContentSource();
			eventSource.contentURI = CalendarContract.Events.CONTENT_URI;
			eventSource.rowName = "AndroidCalendarEvent";
			mContentSources.add(eventSource);			
			ContentSource attendeeSource = new ContentSource();
			attendeeSource.contentURI = CalendarContract.Attendees.CONTENT_URI;
			attendeeSource.rowName = "AndroidCalendarAttendee";
			mContentSources.add(attendeeSource);
			ContentSource reminderSource = new ContentSource();
			reminderSource.contentURI = CalendarContract.Reminders.CONTENT_URI;
			reminderSource.rowName = "AndroidCalendarReminder";
			mContentSources.add(reminderSource);
			mXTContentType = ContentType.Calendar.TypeString;
			break;
		case Notes:
			ContentSource notesSource = new ContentSource();
			notesSource.contentURI = Uri.parse("content://com.sonyericsson.notes.provider.Note/notes");
			notesSource.rowName = "AndroidNote";
			mContentSources.add(notesSource);
			mXTContentType = ContentType.Notes.TypeString;
			break;
		// No source is added here; createRawExtractor appends its one source afterwards and
		// replaces this label with the URI.
		default:
			mXTContentType = "Other";
			break;
		}
		mContentType = contentType;
		mProgress = 0.0;
		mCanceled = false;
		mOutputDirPath = null;
		mFilterManifestFilePath = null;
	}
	
	/**
	 * Releases the native session on the finalizer thread if the owner never called close.
	 */
	@Override
	protected void finalize() {
		close();
	}
	
	/**
	 * Nulling the field makes repeated calls harmless and lets the next extractContent build a new
	 * session.
	 */
	public void close() {
		if (mSessionObject != null) {
			xtiDestroySession(mSessionObject);
			mSessionObject = null;
		}
	}
	
	/**
	 * Only stores the settings; the key and IV are checked later, in extractContent, and the
	 * arrays are kept by reference.
	 */
	public void setOutputPath(String outputDirPath, EncryptionType et, byte[] key, byte[] iv, boolean compression) {
		mOutputDirPath = outputDirPath;
		mEncryptionType = et;
		mEncryptionKey = key;
		mEncryptionIV = iv;
		
		if (compression) {
			mCompressionType = 1;
		} else {
			mCompressionType = 0;
		}
	}
	
	public void setBackupPath(String outputDirPath, EncryptionType et, byte[] key, byte[] iv, boolean compression) {
		setOutputPath(outputDirPath, et, key, iv, compression);
	}
	
	/**
	 * Same storage rules as setOutputPath, but for the manifest the session filters against; a
	 * non-null path is what turns filtering on.
	 */
	public void setFilterManifest(String filterManifestFilePath, EncryptionType et, byte[] key, byte[] iv, boolean compression) {
		mFilterManifestFilePath = filterManifestFilePath;
		mFilterEncryptionType = et;
		mFilterKey = key;
		mFilterIV = iv;
		if (compression) {
			mFilterCompressionType = 1;
		} else {
			mFilterCompressionType = 0;
		}
	}
	
	/**
	 * With encryption the key must be exactly 16 bytes and a non-empty IV must also be 16 bytes;
	 * without encryption any key fails. Example: AESEncryption, 16-byte key, empty IV gives true;
	 * NoEncryption with a 16-byte key gives false.
	 */
	private boolean validateEncryption(EncryptionType encType, byte[] key, byte[] iv) {
		boolean result = true;
		if (encType != EncryptionType.NoEncryption) {
			if (key == null) {
				Log.i("libxt", "No encryption key provided for encryption");
				result = false;
			} else if (key.length != 16) {
				Log.i("libxt", "Invalid encryption key provided for encryption");
				result = false;
			}
			// A null or zero-length IV passes.
			if ((iv != null) && (iv.length > 0)) {
				if (iv.length != 16) {
					Log.i("libxt", "Invalid encryption IV provided for encryption");
					result = false;
				}
			}
		} else {
			if (key != null) {
				result = false;
				Log.i("libxt", "Encryption key provided without encryption type, aborting");
			}
		}
		return result;
	}
	
	/**
	 * Failures found before any native call return ERROR_SETUP_INCOMPLETE; failures from the
	 * resolver, session or queries return ERROR.
	 */
	public Result extractContent(Context context) {
		Result result = new Result();

		if (context == null) {
			Log.i("libxt", "No context provided for content extraction");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}
		
		if (mOutputDirPath == null) {
			Log.i("libxt", "No output directory provided for content extraction");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}
		if (!validateEncryption(mEncryptionType, mEncryptionKey, mEncryptionIV)) {
			Log.i("libxt", "Output encryption invalid");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}
		// Runs even when no filter path is set, so filter key settings must still be consistent.
		if (!validateEncryption(mFilterEncryptionType, mFilterKey, mFilterIV)) {
			Log.i("libxt", "Filter manifest encryption invalid");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null) {
			Log.i("libxt", "Failed to get content resolver");
			result.result = Result.ERROR;
			return result;
		}
		
		// Reuses a session left from an earlier call unless close has released it.
		if (mSessionObject == null) {
			mSessionObject = xtiCreateSession();
		}
		if (mSessionObject == null) {
			Log.i("libxt", "Failed to create incremental libxt session");
			result.result = Result.ERROR;
			return result;
		}
		// Each native setup call returns 0 on success; any other value stops extraction with
		// ERROR.
		if (xtiSetOutputPath(mSessionObject, mOutputDirPath, mEncryptionKey, mEncryptionIV, mCompressionType) != 0) {
			Log.i("libxt", "libxt output setup failed");
			result.result = Result.ERROR;
			return result;
		}
		if (mFilterManifestFilePath != null) {
			if (xtiSetFilterManifestPath(mSessionObject, mFilterManifestFilePath, mFilterKey, mFilterIV, mFilterCompressionType) != 0) {
				Log.i("libxt", "libxt filter manifest failed");
				result.result = Result.ERROR;
				return result;
			}
		}
		
		if (xtiSessionPrepare(mSessionObject) != 0) {
			Log.i("libxt", "libxt prepare session failed");
			result.result = Result.ERROR;
			return result;
		}
		
		inputBeginBackup(mXTContentType);
		
		// Each source gets an equal share of progress. Example: Messages has 5 sources, so 0.2
		// each; halfway through 10 rows of the third source (index 2) progress is (2 + 0.5) * 0.2
		// = 0.5.
		double sourceFraction = 1.0;
		if (mContentSources.size() > 1) {
			sourceFraction = 1.0 / mContentSources.size();
		}
		
		int sourceIndex = 0;
		for (ContentSource source : mContentSources) {
			Cursor cursor = null;
			try {
				// A null projection returns every column and a null sort order leaves row order to
				// the provider.
				cursor = contentResolver.query(source.contentURI, null, source.selection, source.selectionArgs, null);
			} catch (Exception e) {
				Log.i("libxt", "Exception for " + source.contentURI.getPath());
				result.result = Result.ERROR;
				close();
				return result;
			}
			// A provider that returns no cursor aborts the whole extraction and releases the
			// session.
			if (cursor == null) {
				result.result = Result.ERROR;
				close();
				return result;
			}

			try {
				int count = cursor.getCount();
				// continue skips the increment at the end of the loop body, so the index is
				// advanced here to keep later sources' progress right.
				if (count == 0) {
					cursor.close();
					++sourceIndex;
					continue;
				}
				
				String[] columnNames = cursor.getColumnNames();
				int columnCount = cursor.getColumnCount();
				
				int columnIndex;
				String columnName;
				byte[] mmsPartBuffer = null;
				
				// Only the MMS part source reads file bodies, in chunks of up to 4096 bytes.
				if (source.rowName.equals("AndroidMMSPart")) {
					mmsPartBuffer = new byte[4096];
				}
				
				// count is known to be positive here, so the division is safe from zero.
				double assetFraction = 1.0 / (double) count;
				double assetProgress = 0.0;
				
				while (cursor.moveToNext()) {
					
					// Checked before each row, so a row is either written whole or not at all;
					// after the break the backup is still ended and the session finished.
					if (extractionCanceledSync()) {
						result.result = Result.CANCELED;
						break;
					}
					
					inputBeginRow(source.rowName);
					for (columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
						columnName = columnNames[columnIndex];
						
						// Nulls are handled first because getType reports them as FIELD_TYPE_NULL,
						// which the switch has no case for.
						if (cursor.isNull(columnIndex) == true) {
							inputNullColumn(columnName);
						} else {
							switch (cursor.getType(columnIndex)) {
							case Cursor.FIELD_TYPE_BLOB:
								inputBlobColumn(columnName, cursor.getBlob(columnIndex));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								inputDoubleColumn(columnName, cursor.getDouble(columnIndex));
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								inputLongColumn(columnName, cursor.getLong(columnIndex));
								break;
							case Cursor.FIELD_TYPE_STRING:
								inputStringColumn(columnName, cursor.getString(columnIndex));
								break;
							}
						}
					}
					inputEndRow();
					
					// After the part's row is written, the file it refers to follows as a separate
					// binary entry named after the file.
					if (source.rowName.equals("AndroidMMSPart")) {
						Uri mmsPartIdUri = null;
						String mmsPartName = null;
						for (int i = 0; i < columnCount; ++i) {
							columnName = columnNames[i];
							if (columnName.equals("_id")) {
								// The body is read through the provider URI built from the row id,
								// not from the _data path, which serves only to derive the entry
								// name.
								mmsPartIdUri = Uri.parse("content://mms/part/" + cursor.getLong(i));
							} else if (columnName.equals("_data")) {
								String urlPath = cursor.getString(i);
								if (urlPath != null) {
									// Map the provider's app_parts path onto the backup layout, then keep only the file name
									String legacyPath = "/com.android.providers.telephony/app_parts/";
									String legacyXtPath = "apps/com.android.providers.telephony/r/app_parts/";
									int indexLegacy = urlPath.indexOf(legacyPath);
									// The marker must be followed by at least one character.
									// Example:
									// ".../com.android.providers.telephony/app_parts/PART_1.jpg"
									// becomes
									// "apps/com.android.providers.telephony/r/app_parts/PART_1.jpg",
									// whose last segment "PART_1.jpg" is the name.
									if (indexLegacy	>= 0 && (indexLegacy + legacyPath.length() < urlPath.length())) {
										urlPath = legacyXtPath + urlPath.substring(indexLegacy + legacyPath.length());
									}
									String[] urlSplit = urlPath.split("/");
									if (urlSplit != null && urlSplit.length > 0) {
										mmsPartName = urlSplit[urlSplit.length-1];
									} else {
										mmsPartName = urlPath;
									}
								}
							}
						}
						// Parts without an _id or a non-null _data produce no binary entry.
						if (mmsPartIdUri != null && mmsPartName != null) {
							long fileSize = 0;
							try {
								// Failure to open the part is caught by the outermost handler
								// below and only logged, so extraction carries on with the next
								// row.
								AssetFileDescriptor partDescriptor = contentResolver.openAssetFileDescriptor(mmsPartIdUri, "r");
								fileSize = partDescriptor.getLength();
								// getLength returns AssetFileDescriptor.UNKNOWN_LENGTH (-1) when
								// the length is not known, in which case nothing is streamed.
								if (fileSize > 0) {
									try {
										FileInputStream is = partDescriptor.createInputStream();
										int readCount = 0;
										boolean begin = false;
										try {
											while (true) {
												readCount = is.read(mmsPartBuffer);
												if (readCount <= 0) {
													break;
												}
												// The entry opens only after the first non-empty
												// read, so an empty stream creates no entry; if the
												// session refuses it, the loop stops without
												// writing.
												if (!begin) {
													if (inputBeginBinary(mmsPartName)) {
														begin = true; 
													} else {
														break;
													}
												}
												inputWriteData(mmsPartBuffer, readCount);
											}
										} catch (Exception e) {
											Log.i("libxt","Exception on MMS part: " + mmsPartIdUri.getPath());
										}
										// Closes the entry even when a read failed midway, keeping
										// each begin paired with an end.
										if (begin) {
											inputEndBinary();
										}
										try {
											is.close();
										} catch (Exception e) {
											Log.i("libxt","Exception on MMS part: " + mmsPartIdUri.getPath());
										}
									} catch (Exception e) {
										Log.i("libxt", "Exception on MMS part: " + mmsPartIdUri.getPath());
									}
								}
								try {
									partDescriptor.close();
								} catch (Exception e) {
									Log.i("libxt", "Exception on MMS part: " + mmsPartIdUri.getPath());
								}
							} catch (Exception e) {
								Log.i("libxt", "Exception on MMS part: " + mmsPartIdUri.getPath());
							}
						}
					}
					
					assetProgress += assetFraction;
					// Updated once per row, after its columns and any part file are written.
					setProgressSync((sourceIndex + assetProgress) * sourceFraction);
				}
				
				cursor.close();
				// A cancel stops the remaining sources as well as the current one.
				if (result.result == Result.CANCELED) {
					break;
				}
			} catch (Exception e) {
				Log.i("libxt", "Exception for " + source.contentURI.getPath());
				cursor.close();
				result.result = Result.ERROR;
				close();
				return result;
			}
			
			++sourceIndex;
		}

		// Runs after a cancel too, so the native session always sees the backup closed before
		// finishing on this path.
		inputEndBackup();
		
		if (xtiSessionFinish(mSessionObject) != 0) {
			Log.i("libxt", "libxt finish session failed");
			result.result = Result.ERROR;
		} else {
			// A CANCELED result stays CANCELED even when finishing succeeds.
			if (result.result == Result.UNKNOWN) {
				result.result = Result.SUCCESS;
			}
		
		}
		if (result.result == Result.SUCCESS) {
			result.outputFiles.add("manifest.bin");
		}
		
		// The file lists are read before close because close destroys the session that holds them.
		String[] files = xtiSessionGetOutputFiles(mSessionObject);
		if (files != null) {
			for (String file : files) {
				result.outputFiles.add(file);
			}
		}
		
		String[] filteredFiles = xtiSessionGetFilteredFiles(mSessionObject);
		if (filteredFiles != null) {
			for (String file : filteredFiles) {
				result.filteredFiles.add(file);
			}
		}
		
		close();
		// Reported as complete even after a cancel or a failed finish.
		setProgressSync(1.0);
		return result;
	}
	
	/**
	 * Synchronized read, so a second thread can poll while extractContent runs.
	 */
	public double getProgress() {
		return getProgressSync();
	}
	
	/**
	 * Takes effect when the row loop next checks, before the following row.
	 */
	public void cancel() {
		cancelSync();
	}
	
	private synchronized double getProgressSync() {
		return mProgress;
	}
	
	private synchronized void cancelSync() {
		mCanceled = true;
	}
	
	private synchronized boolean extractionCanceledSync() {
		return mCanceled;
	}

	private synchronized void setProgressSync(double progress) {
		mProgress = progress;
	}
	
	/**
	 * Each wrapper below does nothing once the session is gone; the column wrappers also drop a
	 * null column name.
	 */
	private void inputBeginBackup(String contentType) {
		if (mSessionObject != null) xtiBeginBackup(mSessionObject, contentType);
	}
	
	private void inputEndBackup() {
		if (mSessionObject != null) xtiEndBackup(mSessionObject);
	}
	
	private void inputBeginRow(String uniqueType) {
		if (mSessionObject != null) xtiBeginRow(mSessionObject, uniqueType);
	}
	
	private void inputEndRow() {
		if (mSessionObject != null) xtiEndRow(mSessionObject);
	}
	
	private void inputNullColumn(String uniqueType) {
		if (mSessionObject != null) if (uniqueType != null) xtiNullColumn(mSessionObject, uniqueType);
	}
	
	private void inputBlobColumn(String uniqueType, byte[] data) {
		if (mSessionObject != null) if (uniqueType != null) xtiBlobColumn(mSessionObject,  uniqueType, data);
	}
	
	private void inputDoubleColumn(String uniqueType, double data) {
		if (mSessionObject != null) if (uniqueType != null) xtiDoubleColumn(mSessionObject, uniqueType, data);
	}
	
	private void inputLongColumn(String uniqueType, long data) {
		if (mSessionObject != null) if (uniqueType != null) xtiLongColumn(mSessionObject, uniqueType, data);
	}
	
	private void inputStringColumn(String uniqueType, String data) {
		if (mSessionObject != null) if (uniqueType != null) xtiStringColumn(mSessionObject, uniqueType, data);
	}
	
	/**
	 * True only when the native call returns 0; a missing session counts as refusal.
	 */
	private boolean inputBeginBinary(String fileName) {
		if (mSessionObject != null) {
			if (xtiBeginBinary(mSessionObject, fileName) == 0) {
				return true;
			}
		}
		return false;
	}
	
	private void inputEndBinary() {
		if (mSessionObject != null) xtiEndBinary(mSessionObject);
	}
	
	private void inputWriteData(byte[] data, int dataLen) {
		if (mSessionObject != null) xtiWriteBinaryData(mSessionObject, data, dataLen);
	}
	
	/**
	 * Static natives keep no Java state; everything they touch travels in the session object, and
	 * callers treat an int return of 0 as success.
	 */
	private static native void xtiBeginBackup(Object sessionObject, String contentType);
	private static native void xtiEndBackup(Object sessionObject);
	private static native void xtiBeginRow(Object sessionObject, String uniqueType);
	private static native int xtiBeginBinary(Object sessionObject, String fileName);
	private static native void xtiBlobColumn(Object sessionObject, String uniqueType, byte[] data);
	private static native Object xtiCreateSession();
	private static native  void xtiDestroySession(Object sessionObject);
	private static native void xtiDoubleColumn(Object sessionObject, String uniqueType, double data);
	private static native void xtiEndBinary(Object sessionObject);
	private static native void xtiEndRow(Object sessionObject);
	private static native int xtiSessionFinish(Object sessionObject);
	private static native String[] xtiSessionGetOutputFiles(Object sessionObject);
	private static native String[] xtiSessionGetFilteredFiles(Object sessionObject);
	private static native int xtiSetOutputPath(Object sessionObject, String outputPath, byte[] key, byte[] iv, int compressionType);
	private static native int xtiSetFilterManifestPath(Object sessionObject, String filterManifestPath, byte[] key, byte[] iv, int compressionType);
	private static native void xtiLongColumn(Object sessionObject, String uniqueType, long data);
	private static native void xtiNullColumn(Object sessionObject, String uniqueType);
	private static native int xtiSessionPrepare(Object sessionObject);
	private static native void xtiStringColumn(Object sessionObject, String uniqueType, String data);
	private static native void xtiWriteBinaryData(Object sessionObject, byte[] data, int dataLen);

}
