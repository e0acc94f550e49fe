package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extracts one kind of content from the device providers into a file through a native libxt
 * session: each provider row goes in as a row of columns, and the session writes the (optionally
 * compressed and encrypted) XML file. A subclass may instead hand the session an Android backup
 * file to convert (setBackupSource). The successor of BackupManager.
 */
public class ContentExtractor {

	public static enum EncryptionType {
		NoEncryption,
		AESEncryption
	}

	public enum ContentType {
		Contacts,
		CallLog,
		Bookmarks,
		BookmarksChrome,
		Messages,
		Calendar,
		Notes,
		WifiNetworks,
		Settings,
		Other;

		/**
		 * Other is never assigned a value here, so its TypeString stays null.
		 */
		public String TypeString;
		static {
			Contacts.TypeString = "Contacts";
			CallLog.TypeString = "CallLog";
			Messages.TypeString = "Messages";
			Calendar.TypeString = "Calendar";
			Notes.TypeString = "Notes";
			Bookmarks.TypeString = "Bookmarks";
			BookmarksChrome.TypeString = "BookmarksChrome";
			WifiNetworks.TypeString = "Wifi";
			Settings.TypeString = "Settings";
		}
	}

	/**
	 * One written file and the CRC32 checksum of its bytes.
	 */
	public static class ResultFile {
		public String filePath;
		public long checksum;
		public long size;

		public ResultFile(String filePath, long checksum, long size) {
			this.filePath = filePath;
			this.checksum = checksum;
			this.size = size;
		}
	}

	/**
	 * result starts as UNKNOWN until extraction sets it. outputFiles holds the paths of outputs in
	 * the same order.
	 */
	public static class Result {
		public static final int UNKNOWN = 0;
		public static final int ERROR = 1;
		public static final int ERROR_SETUP_INCOMPLETE = 2;
		public static final int NO_DATA = 3;
		public static final int CANCELED = 4;
		public static final int SUCCESS = 5;
		public static final int PARTIAL_SUCCESS = 6;
		public static final int ERROR_BAD_ENCRYPTION = 7;

		public int result = UNKNOWN;
		public ArrayList<String> outputFiles = new ArrayList<String>();
		public ArrayList<String> filteredFiles = new ArrayList<String>();
		public List<ResultFile> outputs = new ArrayList<ResultFile>();
		public int primaryRowCount = 0;
		public int rowCount = 0;
		public long contentSize = 0;
		private Map<ContentInfo.ContentInfoType, Integer> mContentInfoCounts =
				new HashMap<ContentInfo.ContentInfoType, Integer>();

		public void addOutputFile(String filePath, long checksum, long size) {
			outputFiles.add(filePath);
			outputs.add(new ResultFile(filePath, checksum, size));
		}

		public int getContentInfoCount(ContentInfo.ContentInfoType type) {
			Integer count = mContentInfoCounts.get(type);
			return count != null ? count : 0;
		}

		void addContentInfoCount(ContentInfo.ContentInfoType type) {
			mContentInfoCounts.put(type, getContentInfoCount(type) + 1);
		}
	}

	private static class ContentSource {
		public Uri contentURI = null;
		public String rowName = null;
		public String selection = null;
		public String[] selectionArgs = null;
	}

	// Session object to glue native and java code together
	private Object mSessionObject = null;

	private String mXTContentType;
	private String mFileName;
	private ArrayList<ContentSource> mContentSources = new ArrayList<ContentSource>();
	private ContentType mContentType;
	private double mProgress;
	private boolean mCanceled;
	private String mOutputDirPath;
	private EncryptionType mEncryptionType = EncryptionType.NoEncryption;
	private byte[] mEncryptionKey = null;
	private byte[] mEncryptionIV = null;
	private int mCompressionType = 1;
	private String mBackupSourcePath = null;
	private byte[] mBackupSourcePassword = null;

	static {
		System.loadLibrary("xt");
	}

	/**
	 * The selection filters the raw contacts; data rows are kept only for the raw contacts it
	 * selects.
	 */
	public static ContentExtractor createContactsExtractor(String selection, String[] selectionArgs) {
		ContentExtractor result = new ContentExtractor(ContentType.Contacts);
		String baseSelection = result.mContentSources.get(0).selection;
		result.mContentSources.get(0).selection = (selection != null && !selection.isEmpty())
				? baseSelection + " AND (" + selection + ")" : baseSelection;
		result.mContentSources.get(0).selectionArgs = selectionArgs;
		return result;
	}

	public static ContentExtractor createCalendarExtractor(String selection, String[] selectionArgs) {
		ContentExtractor result = new ContentExtractor(ContentType.Calendar);
		// The selection filters only events and attendees. Reminders are always read in full.
		for (ContentSource source : result.mContentSources) {
			if ((source.rowName.equals("AndroidCalendarEvent")) || (source.rowName.equals("AndroidCalendarAttendee"))) {
				source.selection = selection;
				source.selectionArgs = selectionArgs;
			}
		}
		return result;
	}

	/**
	 * Returns null for the types that no single package holds.
	 */
	public static String getBackupPackage(ContentType type) {
		switch (type) {
		case Contacts:
		case CallLog:
			return "com.sonyericsson.android.socialphonebook";
		case Bookmarks:
		case BookmarksChrome:
			return "com.android.chrome";
		case Messages:
			return "com.android.providers.telephony";
		case Calendar:
			return "com.android.providers.calendar";
		case Notes:
			return "com.velnenor.notes";
		case WifiNetworks:
			return "com.android.providers.settings";
		default:
			return null;
		}
	}

	public ContentExtractor(ContentType contentType) {
		switch (contentType) {
		case Contacts:
			addSource(ContactsContract.RawContacts.CONTENT_URI, "AndroidRawContact", "deleted = 0");
			addSource(ContactsContract.Data.CONTENT_URI, "AndroidContactData", null);
			mFileName = "contacts.xml";
			break;
		case CallLog:
			addSource(CallLog.Calls.CONTENT_URI, "AndroidCallLogRow", null);
			mFileName = "calllog.xml";
			break;
		case Bookmarks:
		case BookmarksChrome:
			addSource(Uri.parse("content://com.android.chrome.browser/bookmarks"), "AndroidBookmark", "bookmark = 1");
			mFileName = "bookmarks.xml";
			break;
		case Messages:
			addSource(Uri.parse("content://mms-sms/conversations?simple=true"), "AndroidThread", null);
			addSource(Uri.parse("content://mms-sms/canonical-addresses"), "AndroidAddress", null);
			addSource(Uri.parse("content://sms"), "AndroidSMS", null);
			addSource(Uri.parse("content://mms"), "AndroidMMS", null);
			addSource(Uri.parse("content://mms/part"), "AndroidMMSPart", null);
			mFileName = "messages.xml";
			break;
		case Calendar:
			addSource(CalendarContract.Events.CONTENT_URI, "AndroidCalendarEvent", null);
			addSource(CalendarContract.Attendees.CONTENT_URI, "AndroidCalendarAttendee", null);
			addSource(CalendarContract.Reminders.CONTENT_URI, "AndroidCalendarReminder", null);
			mFileName = "calendar.xml";
			break;
		case Notes:
			addSource(Uri.parse("content://com.sonyericsson.notes.provider.Note/notes"), "AndroidNote", null);
			mFileName = "notes.xml";
			break;
		case WifiNetworks:
			// The rows come from the backup file given with setBackupSource.
			mFileName = "wifi.xml";
			break;
		case Settings:
			mFileName = "settings.xml";
			break;
		default:
			mFileName = "other.xml";
			break;
		}
		mXTContentType = contentType.TypeString != null ? contentType.TypeString : "Other";
		mContentType = contentType;
		mProgress = 0.0;
		mCanceled = false;
		mOutputDirPath = null;
	}

	private void addSource(Uri uri, String rowName, String selection) {
		ContentSource source = new ContentSource();
		source.contentURI = uri;
		source.rowName = rowName;
		source.selection = selection;
		mContentSources.add(source);
	}

	/**
	 * This releases the native session if the caller never called close().
	 */
	@Override
	protected void finalize() {
		close();
	}

	public void close() {
		if (mSessionObject != null) {
			xtDestroySession(mSessionObject);
			mSessionObject = null;
		}
	}

	public void setOutputPath(String outputDirPath, EncryptionType et, byte[] key) {
		mOutputDirPath = outputDirPath;
		mEncryptionType = et;
		mEncryptionKey = key;
	}

	/** Goes through the three-argument form, which the extractors of other content override. */
	public void setOutputPath(String outputDirPath, EncryptionType et, byte[] key, byte[] iv) {
		mEncryptionIV = iv;
		setOutputPath(outputDirPath, et, key);
	}

	/**
	 * Output is compressed unless this is called with false.
	 */
	public void setCompressOutput(boolean compress) {
		mCompressionType = compress ? 1 : 0;
	}

	/**
	 * An Android full-backup file, protected with the password, that the session converts instead
	 * of reading providers.
	 */
	protected void setBackupSource(String backupFilePath, byte[] password) {
		mBackupSourcePath = backupFilePath;
		mBackupSourcePassword = password;
	}

	/**
	 * With encryption, a 16, 24 or 32 byte key is required and the IV may be null, but a non-empty
	 * IV must be 16 bytes. Without encryption, any key is rejected.
	 */
	private static boolean validateEncryption(EncryptionType encType, byte[] key, byte[] iv) {
		if (encType != null && encType != EncryptionType.NoEncryption) {
			if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
				Log.i("libxt", "Invalid encryption key provided for encryption");
				return false;
			}
			if (iv != null && iv.length > 0 && iv.length != 16) {
				Log.i("libxt", "Invalid encryption IV provided for encryption");
				return false;
			}
		} else if (key != null) {
			Log.i("libxt", "Encryption key provided without encryption type, aborting");
			return false;
		}
		return true;
	}

	public Result extractContent(Context context) {
		Result result = new Result();

		if (context == null || mOutputDirPath == null) {
			Log.i("libxt", "No context or output directory provided for content extraction");
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}
		if (!validateEncryption(mEncryptionType, mEncryptionKey, mEncryptionIV)) {
			result.result = Result.ERROR_BAD_ENCRYPTION;
			return result;
		}
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null) {
			result.result = Result.ERROR;
			return result;
		}

		String outputFilePath = mOutputDirPath + "/" + mFileName;
		if (mContentType == ContentType.Settings) {
			// The settings tables are read key by key; SettingsExtractor feeds its own session.
			SettingsExtractor settings = new SettingsExtractor();
			settings.setOutputPath(outputFilePath, mEncryptionType, mEncryptionKey, mEncryptionIV,
					mCompressionType == 1);
			settings.extractContent(context, result);
			setProgressSync(1.0);
			return result;
		}
		if (mSessionObject == null) {
			mSessionObject = xtCreateSession(mXTContentType, outputFilePath, mBackupSourcePath,
					mEncryptionKey, mEncryptionIV, mCompressionType);
		}
		if (mSessionObject == null) {
			Log.i("libxt", "Failed to create libxt session");
			result.result = Result.ERROR;
			return result;
		}
		if (mBackupSourcePath != null) {
			// The session reads the backup file; the row count is what it converted.
			int rows = xtConvertBackupSource(mSessionObject, mBackupSourcePassword);
			if (rows < 0) {
				result.result = Result.ERROR;
				close();
				return result;
			}
			result.rowCount = rows;
			result.primaryRowCount = rows;
		}

		// With zero or one source the fraction stays 1.0, which avoids dividing by zero.
		double sourceFraction = mContentSources.size() > 1 ? 1.0 / mContentSources.size() : 1.0;
		// Raw contact ids selected by the first contacts source; data rows of others are skipped.
		Set<Long> rawContactIds = new HashSet<Long>();
		int sourceIndex = 0;
		for (ContentSource source : mContentSources) {
			Cursor cursor;
			try {
				cursor = contentResolver.query(source.contentURI, null, source.selection, source.selectionArgs, null);
			} catch (Exception e) {
				Log.i("libxt", "Exception for " + source.contentURI.getPath());
				cursor = null;
			}
			if (cursor == null) {
				// A provider that is absent gives no rows of this source.
				++sourceIndex;
				continue;
			}
			try {
				int count = cursor.getCount();
				String[] columnNames = cursor.getColumnNames();
				double assetFraction = count > 0 ? 1.0 / count : 1.0;
				double assetProgress = 0.0;
				byte[] buffer = source.rowName.equals("AndroidMMSPart") ? new byte[4096] : null;
				while (cursor.moveToNext()) {
					if (extractionCanceledSync()) {
						result.result = Result.CANCELED;
						break;
					}
					if (source.rowName.equals("AndroidRawContact")) {
						rawContactIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
					} else if (source.rowName.equals("AndroidContactData")) {
						int idx = cursor.getColumnIndex("raw_contact_id");
						if (idx < 0 || !rawContactIds.contains(cursor.getLong(idx))) {
							continue;
						}
					}
					xtInputBeginRow(mSessionObject, source.rowName);
					for (int i = 0; i < columnNames.length; ++i) {
						if (columnNames[i] == null) {
							continue;
						}
						if (cursor.isNull(i)) {
							xtInputNullColumn(mSessionObject, columnNames[i]);
						} else {
							switch (cursor.getType(i)) {
							case Cursor.FIELD_TYPE_BLOB:
								xtInputBlobColumn(mSessionObject, columnNames[i], cursor.getBlob(i));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								xtInputStringColumn(mSessionObject, columnNames[i], Double.toString(cursor.getDouble(i)));
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								xtInputStringColumn(mSessionObject, columnNames[i], Long.toString(cursor.getLong(i)));
								break;
							default:
								xtInputStringColumn(mSessionObject, columnNames[i], cursor.getString(i));
								break;
							}
						}
					}
					xtInputEndRow(mSessionObject);
					result.rowCount++;
					if (sourceIndex == 0 || mContentType == ContentType.Messages) {
						if (!source.rowName.equals("AndroidThread") && !source.rowName.equals("AndroidAddress")
								&& !source.rowName.equals("AndroidMMSPart")) {
							result.primaryRowCount++;
						}
					}
					if (source.rowName.equals("AndroidSMS")) {
						result.addContentInfoCount(ContentInfo.ContentInfoType.SMSMessages);
					} else if (source.rowName.equals("AndroidMMS")) {
						result.addContentInfoCount(ContentInfo.ContentInfoType.MMSMessages);
					} else if (buffer != null) {
						inputMmsPart(contentResolver, cursor, buffer);
					}
					assetProgress += assetFraction;
					setProgressSync((sourceIndex + assetProgress) * sourceFraction);
				}
			} catch (Exception e) {
				Log.i("libxt", "Exception for " + source.contentURI.getPath());
				result.result = Result.ERROR;
			} finally {
				cursor.close();
			}
			if (result.result == Result.CANCELED || result.result == Result.ERROR) {
				break;
			}
			++sourceIndex;
		}

		if (xtSessionFinish(mSessionObject) != 0) {
			Log.i("libxt", "libxt finish session failed");
			result.result = Result.ERROR;
		} else if (result.result == Result.UNKNOWN) {
			result.result = result.rowCount > 0 ? Result.SUCCESS : Result.NO_DATA;
		}
		if (result.result == Result.SUCCESS || result.result == Result.PARTIAL_SUCCESS) {
			// Index 0 is the XML file, index 1 the binary attachments file (if any was written).
			result.contentSize = xtGetValue(mSessionObject, 0, 0);
			result.addOutputFile(outputFilePath, xtGetValue(mSessionObject, 0, 2), xtGetValue(mSessionObject, 0, 1));
			if (xtGetValue(mSessionObject, 1, 0) > 0) {
				result.contentSize += xtGetValue(mSessionObject, 1, 0);
				result.addOutputFile(outputFilePath + "_attachments", xtGetValue(mSessionObject, 1, 2),
						xtGetValue(mSessionObject, 1, 1));
			}
		}
		close();
		setProgressSync(1.0);
		return result;
	}

	/**
	 * The part's data goes into the attachments file under the part's file name. Failures are
	 * only logged, so one unreadable part never aborts the extraction.
	 */
	private void inputMmsPart(ContentResolver contentResolver, Cursor cursor, byte[] buffer) {
		int idIndex = cursor.getColumnIndex("_id");
		int dataIndex = cursor.getColumnIndex("_data");
		if (idIndex < 0 || dataIndex < 0 || cursor.isNull(dataIndex)) {
			return;
		}
		String urlPath = cursor.getString(dataIndex);
		String[] urlSplit = urlPath.split("/");
		String partName = urlSplit.length > 0 ? urlSplit[urlSplit.length - 1] : urlPath;
		Uri partUri = Uri.parse("content://mms/part/" + cursor.getLong(idIndex));
		try (AssetFileDescriptor partDescriptor = contentResolver.openAssetFileDescriptor(partUri, "r")) {
			if (partDescriptor == null) {
				return;
			}
			try (InputStream is = partDescriptor.createInputStream()) {
				boolean begun = false;
				int readCount;
				while ((readCount = is.read(buffer)) > 0) {
					if (!begun) {
						if (xtInputBeginBinary(mSessionObject, partName) != 0) {
							break;
						}
						begun = true;
					}
					xtInputWriteBinaryData(mSessionObject, buffer, readCount);
				}
				if (begun) {
					xtInputEndBinary(mSessionObject);
				}
			}
		} catch (Exception e) {
			Log.i("libxt", "Exception on MMS part: " + partUri.getPath());
		}
	}

	public double getProgress() {
		return getProgressSync();
	}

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
	 * Creates a session that writes the rows it is given, as XML, to outputFilePath (compressed
	 * when compressionType is 1, AES encrypted when a key is given). With a backup source path the
	 * session converts that Android backup file instead.
	 */
	static native Object xtCreateSession(String contentType, String outputFilePath, String backupSourcePath,
			byte[] key, byte[] iv, int compressionType);
	static native void xtDestroySession(Object session);
	static native int xtConvertBackupSource(Object session, byte[] password);
	static native void xtInputBeginRow(Object session, String rowName);
	static native void xtInputEndRow(Object session);
	static native void xtInputNullColumn(Object session, String name);
	static native void xtInputStringColumn(Object session, String name, String value);
	static native void xtInputBlobColumn(Object session, String name, byte[] value);
	static native int xtInputBeginBinary(Object session, String fileName);
	static native void xtInputWriteBinaryData(Object session, byte[] data, int length);
	static native void xtInputEndBinary(Object session);
	static native int xtSessionFinish(Object session);
	/**
	 * For output file 0 (XML) or 1 (attachments): field 0 is the plain size, 1 the written size
	 * and 2 the CRC32 of the written bytes.
	 */
	static native long xtGetValue(Object session, int which, int field);
}
