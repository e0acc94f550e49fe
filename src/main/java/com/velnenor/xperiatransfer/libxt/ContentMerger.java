/*
 * Merges backed-up content such as contacts, call logs, messages, bookmarks, notes, calendar or
 * wifi networks into an output backup file through a native library. Some types, when a context is
 * supplied, go instead to ContentProviderMerger. Callers fill in paths, source files, keys and
 * flags through the setters, then call mergeContent. That call checks the keys, may export the
 * device's contacts through ContentExtractor, creates a native session, applies the keys, runs the
 * merge, reads counts and sample records back, and destroys the session. The session handle is
 * shared with getProgress, cancel and close, whose synchronized helpers let another thread poll or
 * stop a running merge.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.Context;

import java.util.ArrayList;

public class ContentMerger {
	/**
	 * Native session handle: null until mergeContent creates it, and null again once closeSync
	 * destroys it.
	 */
	private Object mSessionObject = null;
	/**
	 * Last known progress. It is refreshed from the native session while one exists and set to 1.0
	 * when a merge ends, so polling after close still reads a final value.
	 */
	private double mProgress;
	/**
	 * Volatile because cancel may set it from another thread while mergeContent is blocked in
	 * runMerge and reads it afterwards.
	 */
	private volatile boolean mCanceled;
	private String mOutputFilePath = null;
	private String mInputBackupPath = null;
	/**
	 * Sources in the order added. Index 0 is the primary file and index 1 is passed as the second
	 * file path. Each list index is also the idx given to xtSetPerFileEncryption.
	 */
	private ArrayList<InputFile> mInputFiles = new ArrayList<InputFile>();
	private String mTempPath = null;
	private ContentType mContentType;
	/**
	 * Default key settings, used for any source added without its own key.
	 */
	private EncryptionType mEncryptionType = EncryptionType.NoEncryption;
	private byte[] mEncryptionKey = null;
	private byte[] mEncryptionIV = null;
	/**
	 * Applied only when mHasCompatibilityEncryption is set by setLegacySourceEncryption.
	 */
	private EncryptionType mCompatibilityEncryptionType = EncryptionType.NoEncryption;
	private byte[] mCompatibilityEncryptionKey = null;
	private byte[] mCompatibilityEncryptionIV = null;
	private boolean mHasCompatibilityEncryption = false;
	private byte[] mPassword;
	/**
	 * Defaults to 5000 in the constructor and is handed to the session before every merge.
	 */
	private int mAndroidVersion;
	private boolean mContentProviderMerge;
	private Context mContext;
	/**
	 * Either 0 or 1, set by setSourceCompressed. It goes to the native side as an int and to the
	 * provider path as a boolean.
	 */
	private int mCompressionType = 0;

	/**
	 * One source file. hasEncryption marks a per-file key that overrides the default key for this
	 * file only.
	 */
	private class InputFile {
		/**
		 * Both addSourceFilePath overloads overwrite these initial values.
		 */
		public String filePath = ".xml";
		ContentType contentType = ContentType.Contacts;
		public EncryptionType encryptionType = EncryptionType.NoEncryption;
		public byte[] encryptionKey = null;
		public byte[] encryptionIV = null;
		public boolean hasEncryption = false;
	}

	/**
	 * Returns null when nothing exists at the given which, index and field. The readers below rely
	 * on that null to stop or skip.
	 */
	private native static String xtGetString(Object mSessionObject, int which, int index, int field);
	private native static int    xtGetAddedCount(Object mSessionObject, String kind);
	private native static int    xtGetSkippedCount(Object mSessionObject, String kind);
	private native static byte[] xtGetBytes(Object mSessionObject, int which, int index);
	/**
	 * A null return means no session, which mergeContent reports as ERROR.
	 */
	private native static Object xtCreateMerge(String kind, String outputFilePath, String inputBackupPath, String scratchPath, String filePath, String secondFilePath, byte[] key, byte[] IV, int compressionType, int backupType, byte[] password);
	private native static void   xtSetAndroidVersion(Object mSessionObject, int androidVersion);
	private native static void   xtSetExistingContactsPath(Object mSessionObject, String path);
	private native static void   xtSetLegacyEncryption(Object mSessionObject, byte[] key, byte[] IV);
	private native static void   xtSetPerFileEncryption(Object mSessionObject, int idx, byte[] key, byte[] IV);
	private native static void   xtMerge(Object mSessionObject);
	private native static double xtGetProgress(Object mSessionObject);
	private native static void   xtCancel(Object mSessionObject);
	private native static void   xtDestroyMerge(Object mSessionObject);

	public enum ContentType {
		Contacts,
		CallLog,
		BookmarksBrowser,
		BookmarksChrome,
		Messages,
		Attachments,
		Calendar,
		NotesVersionOlder,
		NotesVersionNewer,
		Bookmarks,
		Notes,
		Settings,
		BackupContainer,
		WifiNetworks,
		NotesGoogleKeep,
	}

	public enum EncryptionType {
		NoEncryption,
		AESEncryption,
	};

	/**
	 * Maps a content type to a package name. Settings and BackupContainer reach the default branch
	 * and get null.
	 */
	public static String getBackupPackage(ContentType type) {
		switch (type) {
		case Contacts:
		case CallLog:
			return "com.sonyericsson.android.socialphonebook";
		case BookmarksBrowser:
			return "com.android.browser";
		case BookmarksChrome:
		case Bookmarks:
			return "com.android.chrome";
		case Messages:
		case Attachments:
			return "com.android.providers.telephony";
		case Calendar:
			return "com.android.providers.calendar";
		case NotesVersionOlder:
			return "com.sonyericsson.notes";
		case NotesVersionNewer:
		case Notes:
			return "com.velnenor.notes";
		case NotesGoogleKeep:
			return "com.google.android.keep";
		case WifiNetworks:
			return "com.android.providers.settings";
		default:
			break;
		}
		return null;
	}

	/**
	 * Releases the native session if the caller never called close. A second close does nothing
	 * because closeSync clears the handle.
	 */
	@Override
	protected void finalize()
	{
		close();
	}

	public void close()
	{
		closeSync();
	}

	/**
	 * The type given here decides whether a content-provider merge is allowed. It is also the
	 * merge type when the primary source is a BackupContainer.
	 */
	public ContentMerger(ContentType contentType) {
		mContentType = contentType;
		mProgress = 0;
		mCanceled = false;
		mPassword = null;
		mContext = null;
		mContentProviderMerge = false;
		mAndroidVersion = 5000;
	}

	public void setOutputBackupDataFilePath(String outputFilePath) {
		mOutputFilePath = outputFilePath;
	}

	public void setInputBackupDataFilePath(String backupFilePath) {
		mInputBackupPath = backupFilePath;
	}

	public void addSourceFilePath(String filePath, ContentType contentType) {
		InputFile newFile = new InputFile();
		newFile.filePath = filePath;
		newFile.contentType = contentType;
		newFile.encryptionType = EncryptionType.NoEncryption;
		newFile.encryptionKey = null;
		newFile.encryptionIV = null;
		newFile.hasEncryption = false;
		mInputFiles.add(newFile);
	}

	/**
	 * Key and IV are cloned, so later changes to the caller's arrays do not reach this file.
	 * hasEncryption is set even for NoEncryption, in which case testEncryption demands a null key
	 * and IV.
	 */
	public void addSourceFilePath(String filePath, ContentType contentType,
		EncryptionType encryptionType, byte[] encryptionKey, byte[] encryptionIV) {
		InputFile newFile = new InputFile();
		newFile.filePath = filePath;
		newFile.contentType = contentType;
		newFile.encryptionType = encryptionType;
		newFile.encryptionKey = null;
		if (null != encryptionKey) {
			newFile.encryptionKey = encryptionKey.clone();
		}
		newFile.encryptionIV = null;
		if (null != encryptionIV) {
			newFile.encryptionIV = encryptionIV.clone();
		}
		newFile.hasEncryption = true;
		mInputFiles.add(newFile);
	}

	public void setScratchPath(String tempPath) {
		mTempPath = tempPath;
	}

	/**
	 * Keeps the caller's array without copying. Clearing the IV here is why the three-argument
	 * overload calls this first and sets the IV after.
	 */
	public void setSourceEncryption(EncryptionType encryptionType, byte[] encryptionKey) {
		mEncryptionType = encryptionType;
		mEncryptionKey = encryptionKey;
		mEncryptionIV = null;
	}

	public void setSourceEncryption(EncryptionType encryptionType, byte[] encryptionKey, byte[] encryptionIV) {
		setSourceEncryption(encryptionType, encryptionKey);
		mEncryptionIV = encryptionIV;
	}

	// Extra key for reading files with legacy encryption
	public void setLegacySourceEncryption(EncryptionType encryptionType, byte[] encryptionKey) {
		// The flag is set even for NoEncryption, and mergeContent then rejects a non-null key as
		// incomplete setup.
		mCompatibilityEncryptionType = encryptionType;
		mCompatibilityEncryptionKey = encryptionKey;
		mCompatibilityEncryptionIV = null;
		mHasCompatibilityEncryption = true;
	}

	public void setLegacySourceEncryption(EncryptionType encryptionType, byte[] encryptionKey, byte[] encryptionIV) {
		setLegacySourceEncryption(encryptionType, encryptionKey);
		mCompatibilityEncryptionIV = encryptionIV;
	}

	public void setSourceCompressed(boolean compressed) {
		if (compressed) {
			mCompressionType = 1;
		} else {
			mCompressionType = 0;
		}
	}

	public void setPassword(byte[] password) {
		mPassword = password;
	}

	/**
	 * With this set, mergeContent takes the provider path unless the first source is Contacts.
	 */
	public void setContentProviderMerge(Context context) {
		mContext = context;
		mContentProviderMerge = true;
	}

	/**
	 * A context alone, without setContentProviderMerge, only enables the export of device contacts
	 * in mergeContent.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	public void setAndroidVersion(int code) {
		mAndroidVersion = code;
	}

	/**
	 * Only the first source file is used. It needs a context, a scratch path, at least one file
	 * and one of four types, otherwise ERROR_SETUP_INCOMPLETE. Once the provider's merge returns,
	 * the result is SUCCESS and carries the provider's counts.
	 */
	private Result mergeContentProvider() {
		Result result = new Result();
		if (mContext == null || mTempPath == null || mInputFiles.isEmpty() ||
			(mContentType != ContentType.Bookmarks && mContentType != ContentType.BookmarksChrome &&
			 mContentType != ContentType.Settings && mContentType != ContentType.WifiNetworks)) {
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}
		ContentProviderMerger provider = new ContentProviderMerger(mContext);
		provider.setScratchPath(mTempPath);
		boolean isCompressed = (mCompressionType != 0);
		// This default covers both Bookmarks and BookmarksChrome. Settings and WifiNetworks are
		// switched below.
		ContentProviderMerger.ContentType type = ContentProviderMerger.ContentType.BookmarksChrome;
		if (mContentType == ContentType.Settings) {
			type = ContentProviderMerger.ContentType.Settings;
		} else if (mContentType == ContentType.WifiNetworks) {
			type = ContentProviderMerger.ContentType.WifiNetworks;
		}
		// Use default file encryption settings unless file-specific exist
		byte[] key = mEncryptionKey;
		byte[] IV = mEncryptionIV;
		// A per-file key on the first file replaces the default key and IV, even when both are
		// null.
		InputFile inputFile = mInputFiles.get(0);
		if (inputFile.hasEncryption) {
			key = inputFile.encryptionKey;
			IV = inputFile.encryptionIV;
		}
		provider.addSourceFilePath(inputFile.filePath, type, key, IV, isCompressed);
		// Pass on the extra legacy key if one is set
		if (mHasCompatibilityEncryption && mCompatibilityEncryptionType != EncryptionType.NoEncryption) {
			// Any legacy type other than NoEncryption is passed on as AES.
			ContentProviderMerger.EncryptionType cpMergerEncryptionType = ContentProviderMerger.EncryptionType.AESEncryption;
			provider.setLegacySourceEncryption(cpMergerEncryptionType, mCompatibilityEncryptionKey, mCompatibilityEncryptionIV);
		}
		provider.mergeContent();
		result.addedContentCount = provider.addedContentCount;
		result.filteredContentCount = provider.filteredContentCount;
		result.result = Result.SUCCESS;

		return result;
	}

	/**
	 * Examples: AES with a 32-byte key and a null IV passes, a 20-byte key fails, and NoEncryption
	 * with any key or IV fails.
	 */
	private boolean testEncryption(EncryptionType encryptionType, byte[] encryptionKey, byte[] encryptionIV) {
		// The key length may be 128/192/256 bits, the IV must be 128 bits.
		if (encryptionType != EncryptionType.NoEncryption) {	
			if (encryptionKey == null ||
				(encryptionKey.length != 16 &&encryptionKey.length != 24 && encryptionKey.length != 32)) {
				return false;
			}
			if (encryptionIV != null && encryptionIV.length != 16) {
				return false;
			}
		} else if (encryptionKey != null || encryptionIV != null) {
			return false;
		}
		return true;
	}

	public Result mergeContent() {
		Result result = new Result();
		if (!testEncryption(mEncryptionType, mEncryptionKey, mEncryptionIV)) {
			result.result = Result.ERROR_BAD_ENCRYPTION;
			return result;
		}
		for (InputFile file : mInputFiles) {
			// Only files added with the five-argument overload are checked. The others inherit the
			// default key already checked above.
			if (file.hasEncryption && !testEncryption(file.encryptionType, file.encryptionKey, file.encryptionIV)) {
				result.result = Result.ERROR_BAD_ENCRYPTION;
				return result;
			}
		}
		// A bad legacy setup gives ERROR_SETUP_INCOMPLETE rather than ERROR_BAD_ENCRYPTION. The
		// key length is not checked here, and an empty IV array counts as no IV.
		if (mHasCompatibilityEncryption) {
			if (mCompatibilityEncryptionType != EncryptionType.NoEncryption) {
				if (mCompatibilityEncryptionKey == null) {
					result.result = Result.ERROR_SETUP_INCOMPLETE;
					return result;
				}
				if (mCompatibilityEncryptionIV != null && mCompatibilityEncryptionIV.length != 0) {
					if (mCompatibilityEncryptionIV.length != 16) {
						result.result = Result.ERROR_SETUP_INCOMPLETE;
						return result;
					}
				}
			} else if (mCompatibilityEncryptionKey != null) {
				result.result = Result.ERROR_SETUP_INCOMPLETE;
				return result;
			}
		}
		// Taken when no files were added or the first is not Contacts. Progress is set to 1.0
		// whatever the provider result is.
		if (mContentProviderMerge && (mInputFiles.isEmpty() || mInputFiles.get(0).contentType != ContentType.Contacts)) {
			Result providerResult = mergeContentProvider();
			setProgressSync(1.0);
			return providerResult;
		}
		// The native path needs an output path, an input backup, at least one source and a scratch
		// path.
		if (mOutputFilePath == null || mInputBackupPath == null || mInputFiles.isEmpty() || mTempPath == null) {
			result.result = Result.ERROR_SETUP_INCOMPLETE;
			return result;
		}
		// Export the contacts already on the device so the merge can compare against them
		String existingContactsPath = null;
		// Export happens only when Contacts is the only source, or the second of exactly two. The
		// extractor writes into the scratch directory, and contacts.xml there is then passed to
		// the session. Any other outcome leaves the path null and the merge goes on without
		// existing contacts.
		if (mContext != null && ((mInputFiles.size() == 1 && mInputFiles.get(0).contentType == ContentType.Contacts) ||
								 (mInputFiles.size() == 2 && mInputFiles.get(1).contentType == ContentType.Contacts))) {
			ContentExtractor extractor = new ContentExtractor(ContentExtractor.ContentType.Contacts);
			extractor.setOutputPath(mTempPath, ContentExtractor.EncryptionType.NoEncryption, null, null);
			ContentExtractor.Result extractorResult = extractor.extractContent(mContext);
			extractor.close();
			// For NO_DATA no path is passed on, so the merge runs without existing contacts.
			if (extractorResult.result == ContentExtractor.Result.SUCCESS || extractorResult.result == ContentExtractor.Result.PARTIAL_SUCCESS ||
				extractorResult.result == ContentExtractor.Result.NO_DATA) {
				if (extractorResult.result != ContentExtractor.Result.NO_DATA) {
					existingContactsPath = mTempPath + "/contacts.xml";
				}
			}
		}
		String mergeType = null;
		// mergeType is assigned only when a new session is made here. The count-reading block
		// further down depends on it.
		if (mSessionObject == null) {
			String filePath = mInputFiles.get(0).filePath;
			String secondaryFilePath = null;
			if (mInputFiles.size() > 1) {
				secondaryFilePath = mInputFiles.get(1).filePath;
			}
			ContentType contentType = mInputFiles.get(0).contentType;
			int isBackupContainerMerge = 0;
			// With a container source, the merge type comes from the constructor's type and the
			// native side is told so through backupType 1.
			if (contentType == ContentType.BackupContainer) {
				isBackupContainerMerge = 1;
				contentType = mContentType;
			}
			// Types with no case here, such as Settings or a container whose constructor type is
			// BackupContainer, leave mergeType null, so no session is created and the result is
			// ERROR.
			switch (contentType) {
			case Contacts:
				mergeType = "Contacts";
				break;
			case CallLog:
				mergeType = "CallLog";
				break;
			case BookmarksBrowser:
				mergeType = "BookmarksBrowser";
				break;
			case BookmarksChrome:
			case Bookmarks:
				mergeType = "BookmarksChrome";
				break;
			case Messages:
				mergeType = "Messages";
				break;
			case Attachments:
				mergeType = "Attachments";
				break;
			case Calendar:
				mergeType = "Calendar";
				break;
			case NotesVersionOlder:
				mergeType = "NotesOlder";
				break;
			case NotesVersionNewer:
			case Notes:
				mergeType = "NotesNewer";
				break;
			case NotesGoogleKeep:
				mergeType = "NotesGoogleKeep";
				break;
			case WifiNetworks:
				mergeType = "Wifi";
				break;
			}
			if (mergeType != null) {
				mSessionObject = xtCreateMerge(
					mergeType, mOutputFilePath, mInputBackupPath, mTempPath,
					filePath, secondaryFilePath, mEncryptionKey, mEncryptionIV, mCompressionType, isBackupContainerMerge, mPassword);
			}
		}
		if (mSessionObject == null) {
			result.result = Result.ERROR;
			return result;
		}
		// The version, the existing-contacts path and all keys must be set on the session before
		// runMerge.
		xtSetAndroidVersion(mSessionObject, mAndroidVersion);
		if (existingContactsPath != null) {
			xtSetExistingContactsPath(mSessionObject, existingContactsPath);
		}
		// Apply extra legacy encryption key if set
		if (mHasCompatibilityEncryption && mCompatibilityEncryptionType != EncryptionType.NoEncryption) {
			xtSetLegacyEncryption(mSessionObject, mCompatibilityEncryptionKey, mCompatibilityEncryptionIV);		// May be NULL
		}
		for (int i=0; i<mInputFiles.size(); i++) {
			InputFile inputFile = mInputFiles.get(i);
			if (inputFile.hasEncryption) {
				// i matches the file's list position and the secondFilePath order given to
				// xtCreateMerge.
				xtSetPerFileEncryption(mSessionObject, i, inputFile.encryptionKey, inputFile.encryptionIV);
			}
		}
		// Blocks until the native merge finishes or is stopped by cancel.
		runMerge();
		// A cancelled merge destroys the session and returns without counts and without setting
		// progress to 1.0.
		if (mCanceled) {
			close();
			result.result = Result.CANCELED;
			return result;
		}
		result.result = Result.SUCCESS;
		// Primary counts are read under the merge type name, and secondary counts under the paired
		// kind for Contacts, CallLog, Messages, Attachments and bookmarks.
		if (mergeType != null) {
			result.addedContentCount = xtGetAddedCount(mSessionObject, mergeType);	
			result.filteredContentCount = xtGetSkippedCount(mSessionObject, mergeType);	
			if (mergeType.equals("Contacts")) {
				result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "CallLog");	
				result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "CallLog");
			} else if (mergeType.equals("CallLog")) {
				result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "Contacts");	
				result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "Contacts");
			} else if (mergeType.equals("Messages") || mergeType.equals("Attachments")) {
				result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "MessagesMessages"); 
				result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "MessagesMessages");
				// Tack on messages and recipients
				result.mMergedMessages = new ArrayList<MergedMessage>();
				// Reads at most five messages and stops at the first null text. A message is kept
				// only if at least one of its five recipient slots is set. A non-null field 1
				// marks it as sent by the user.
				for (int i=0; i<5; i++) {
					String text = xtGetString(mSessionObject, 0, i, 0);
					if (text == null) {
						break;
					}
					MergedMessage msgResult = new MergedMessage();
					msgResult.messageText = new String(text);
					boolean atLeastOneRecipient = false;
					// Null recipients are skipped rather than ending the loop, so gaps between
					// recipients are allowed.
					for (int j=0; j < 5; j++) {
						String recipient = xtGetString(mSessionObject, 1, i, j);
						if (recipient != null) {
							msgResult.recipients.add(new String(recipient));
							atLeastOneRecipient = true;
						}
					}
					if (xtGetString(mSessionObject, 0, i, 1) != null) {
						msgResult.isFromMe = true;
					}
					if (atLeastOneRecipient) {
						result.mMergedMessages.add(msgResult);
					}
				}
			} else if (mergeType.equals("BookmarksChrome") || mergeType.equals("BookmarksBrowser")) {
				result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "BookmarkFolders");	
				result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "BookmarkFolders");
			}
			if (mergeType.equals("Contacts") || mergeType.equals("CallLog")) {
				// Get merged Contacts data; name parts sit at multiples of 256, the j-th phone number
				// and email at j*256 + 1 and j*256 + 2, with their labels 65536 higher
				ArrayList<MergedContact> contacts = new ArrayList<MergedContact>();
				// Up to five contacts are read. For contact i, the second phone number is at field
				// 1*256+1 = 257 and its label at 65536+257 = 65793.
				for (int i=0; i<5; i++) {
					MergedContact contact = new MergedContact();
					String value = xtGetString(mSessionObject, 3, i, 0);
					if (value != null) {
						contact.name.last = new String(value);
					}
					value = xtGetString(mSessionObject, 3, i, 256);
					if (value != null) {
						contact.name.first = new String(value);
					}
					value = xtGetString(mSessionObject, 3, i, 512);
					if (value != null) {
						contact.name.middle = new String(value);
					}
					value = xtGetString(mSessionObject, 3, i, 768);
					if (value != null) {
						contact.name.prefix = new String(value);
					}
					value = xtGetString(mSessionObject, 3, i, 1024);
					if (value != null) {
						contact.name.suffix = new String(value);
					}
					for (int j=0; j<5; j++) {
						MergedContact.PhoneNumber phoneNumber = new MergedContact.PhoneNumber();
						value = xtGetString(mSessionObject, 3, i, j*256 + 1);
						if (value != null) {
							phoneNumber.phoneNumber = new String(value);
						}
						value = xtGetString(mSessionObject, 3, i, j*256 + 65536 + 1);
						if (value != null) {
							phoneNumber.label = new String(value);
						}
						// Reading stops at the first empty number, so at most five numbers are
						// kept and none after a gap.
						if (phoneNumber.phoneNumber.length() <= 0) {
							break;
						}
						contact.phoneNumbers.add(phoneNumber);
					}
					for (int j=0; j<5; j++) {
						MergedContact.Email emailAddress = new MergedContact.Email();
						value = xtGetString(mSessionObject, 3, i, j*256 + 2);
						if (value != null) {
							emailAddress.address = new String(value);
						}
						value = xtGetString(mSessionObject, 3, i, j*256 + 65536 + 2);
						if (value != null) {
							emailAddress.label = new String(value);
						}
						// Same rule as for numbers: the first empty address ends the list.
						if (emailAddress.address.length() <= 0) {
							break;
						}
						contact.emails.add(emailAddress);
					}
					// The photo is copied only when present and non-empty.
					byte[] photoData = xtGetBytes(mSessionObject, 3, i);
					if (photoData != null && photoData.length > 0) {
						contact.photoData = photoData.clone();
					}
					// A contact with neither last nor first name is dropped, but it still uses one
					// of the five slots.
					if (contact.name.last.length() <= 0 && contact.name.first.length() <= 0) {
						continue;
					}
					contacts.add(contact);
				}
				result.mMergedContacts = contacts;
			}
		}
		// Closing first means a later getProgress finds no session and returns the stored 1.0
		// instead of asking the native side.
		close();
		setProgressSync(1.0);
		return result;
	}

	public double getProgress() {
		return getProgressSync();
	}

	public void cancel() {
		cancelSync();
	}

	/**
	 * result holds one of the constants below. The counts stay 0 unless a merge path fills them.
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

	/**
	 * Synchronized with the progress and cancel helpers, so they never pass a handle after it has
	 * been destroyed and nulled here.
	 */
	private synchronized void closeSync() {
		if (mSessionObject != null) {
			xtDestroyMerge(mSessionObject);
			mSessionObject = null;
		}		
	}

	/**
	 * While a session exists it reads the native progress. Otherwise it returns the value stored
	 * last.
	 */
	private synchronized double getProgressSync() {
		if (mSessionObject != null) {
			mProgress = xtGetProgress(mSessionObject);
		}
		return mProgress;
	}

	private synchronized void setProgressSync(double progress) {
		mProgress = progress;
	}

	/**
	 * The flag is set even when no session exists, so mergeContent still reports CANCELED after
	 * runMerge.
	 */
	private synchronized void cancelSync() {
		mCanceled = true;
		if (mSessionObject != null) {
			xtCancel(mSessionObject);
		}
	}

	/**
	 * Not synchronized, so getProgressSync and cancelSync can take the lock while xtMerge is
	 * running.
	 */
	private void runMerge() {
		if (mSessionObject != null) {
			xtMerge(mSessionObject);
		}		
	}

	static {
		// Loads the native library when the class is initialised. Every native method above
		// depends on it.
		System.loadLibrary("xt");
	}
}
