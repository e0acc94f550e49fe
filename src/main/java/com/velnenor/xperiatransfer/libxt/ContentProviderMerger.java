/*
 * Collects backup source files and iOS backup inputs, feeds them to a native "xt" merge session,
 * and records how many entries were added and filtered. mergeContent picks the path from the first
 * queued file's content type. Settings and Wi-Fi runs pass only the queued files. The default path
 * first dumps the device's current Chrome bookmarks into the scratch path and adds that dump ahead
 * of all other inputs. Each run creates a session, adds inputs, runs the merge, reads the counts
 * and closes the session. The static outputBookmark and outputSetting write single entries through
 * the context kept by the most recent constructor.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class ContentProviderMerger
{
	static { 
		 // Loads the native library that implements every xt* method declared below; none of them
		 // can be called before this has run.
		 System.loadLibrary("xt"); 
	}

	public enum ContentType
	{
		BookmarksChrome,
		Settings,
		WifiNetworks,
		UnknownContent
	}

	public enum EncryptionType
	{
		NoEncryption,
		AESEncryption
	}

	/**
	 * Static, so all instances share it and each new ContentProviderMerger replaces it; the static
	 * output methods read it without needing an instance.
	 */
	private static Context mContext = null;
	/**
	 * Native session for the merge in progress; it is non-null only between xtCreateSession and
	 * close().
	 */
	private Object mSessionObject = null;
	
	/**
	 * One queued source file; compressed is sent to native code as 1 or 0, and a null key or IV is
	 * passed through unchanged.
	 */
	private class InputFile
	{
		public String filePath = "empty.xml";
		public ContentType contentType = ContentType.UnknownContent;
		public byte[] encryptionKey = null;
		public byte[] encryptionIV = null;
		public boolean compressed = false;
	}
	/**
	 * Inputs reach the session in insertion order, and the contentType of element 0 alone chooses
	 * the merge path in mergeContent.
	 */
	private ArrayList<InputFile> mInputXMLPaths = new ArrayList<InputFile>();
	private EncryptionType mCompatibilityEncryptionType;
	private byte[] mCompatibilityEncryptionKey;
	private byte[] mCompatibilityEncryptionIV;
	/**
	 * Set by either setLegacySourceEncryption overload and never cleared, so the key and IV apply
	 * to every later bookmarks merge on this instance.
	 */
	private boolean mHasCompatibilityEncryption;

	private class IOSInputPath
	{
		public String backupPath = "";
		public ContentType contentType = ContentType.UnknownContent;
		public IPhoneBackupInfo iosBackupInfo = null;
	}

	private ArrayList<IOSInputPath> mIOSInputPaths = new ArrayList<IOSInputPath>();
	/**
	 * Directory for the Chrome bookmarks dump; mergeContent appends "/bookmarks.xml", so "/tmp/x"
	 * gives "/tmp/x/bookmarks.xml" and "" gives "/bookmarks.xml".
	 */
	private String mTempPath = "";
	/**
	 * Both counts are overwritten only after a completed run; an early return leaves the previous
	 * values in place.
	 */
	public int addedContentCount;
	public int filteredContentCount;
	private static native Object xtCreateSession(String contentType);
	private static native void xtAddInput(Object session, String filePath, byte[] key,byte[] iv, int compressed);
	private static native void xtAddIOSInput(Object session, String backupPath, Object iosBackupInfo);
	private static native void xtSetLegacyEncryption(Object session, byte[] key, byte[] iv);
	private static native void xtSetTableHandler(Object session, Object handler);
	private static native void xtRunMerge(Object session);
	private static native void xtDestroySession(Object session);
	/**
	 * which selects the counter: 0 is read into addedContentCount and 1 into filteredContentCount.
	 */
	private static native int xtGetCount(Object session, int which);
	/**
	 * Stores the context in the shared static field and resets counts and legacy encryption state;
	 * the queued input lists start empty.
	 */
	public ContentProviderMerger(Context context)
	{
		mContext = context;
		addedContentCount = 0;
		filteredContentCount = 0;
		mCompatibilityEncryptionType = EncryptionType.NoEncryption;
		mCompatibilityEncryptionKey = null;
		mCompatibilityEncryptionIV = null;
		mHasCompatibilityEncryption = false;
	}

	@Override
	protected void finalize()
	{
		close();
	}

	/**
	 * Destroys the native session if one exists and clears the field, so a second call, including
	 * the one from finalize, does nothing.
	 */
	public void close()
	{
		if (mSessionObject!=null)
			xtDestroySession(mSessionObject);
		mSessionObject = null;
	}
	
	/**
	 * Only queues the file; nothing is read until mergeContent, and the path and key/IV arrays are
	 * stored as given.
	 */
	public void addSourceFilePath(String filePath, ContentType contentType, byte[] key, byte[] iv, boolean isCompressed)
	{
		InputFile inputFile = new InputFile();
		inputFile.filePath = filePath;
		inputFile.contentType = contentType;
		inputFile.encryptionKey = key;
		inputFile.encryptionIV = iv;
		inputFile.compressed = isCompressed;
		mInputXMLPaths.add(inputFile);
	}
	/**
	 * iOS sources are consumed only by the bookmarks path of mergeContent; the settings and Wi-Fi
	 * merges ignore them.
	 */
	public void addIOSSource(String backupPath, ContentType contentType, IPhoneBackupInfo iosBackupInfo)
	{
		IOSInputPath iosInput = new IOSInputPath();
		iosInput.backupPath = backupPath;
		iosInput.contentType = contentType;
		iosInput.iosBackupInfo = iosBackupInfo;
		mIOSInputPaths.add(iosInput);
	}
	public void setScratchPath(String path)
	{
		mTempPath = path;
	}
	/**
	 * Resets the IV to null, so calling this after the three-argument overload drops a previously
	 * set IV.
	 */
	public void setLegacySourceEncryption(EncryptionType encryptionType, byte[] key)
	{
		mCompatibilityEncryptionType = encryptionType;
		mCompatibilityEncryptionKey = key;
		mCompatibilityEncryptionIV = null;
		mHasCompatibilityEncryption = true;
	}
	/**
	 * Delegates first so that the IV assigned next is not wiped by the null reset in the other
	 * overload.
	 */
	public void setLegacySourceEncryption(EncryptionType encryptionType, byte[] key, byte[] iv)
	{
		setLegacySourceEncryption(encryptionType, key);
		mCompatibilityEncryptionIV = iv;
	}
	
	/**
	 * Adds each queued file in order, runs the merge, reads the counts and closes the session; iOS
	 * inputs and legacy encryption are not used here.
	 */
	private void mergeSettings()
	{
		mSessionObject = xtCreateSession("Settings");
		// On failure the counts keep their previous values and no session stays open.
		if (mSessionObject == null)
		{
			Log.i("libxt", "FAILED to create settings content provider merger session");
			return;
		}
		Iterator<InputFile> inputFileIterator = mInputXMLPaths.iterator();
		while (inputFileIterator.hasNext())
		{
			InputFile inputFile = inputFileIterator.next();
			int compressed = 0;
			if (inputFile.compressed)
				compressed = 1;
			xtAddInput(mSessionObject, inputFile.filePath, inputFile.encryptionKey, inputFile.encryptionIV, compressed);
		}
		
		// and then run the merge
		xtRunMerge(mSessionObject);
		
		// get its statistics 
		addedContentCount = xtGetCount(mSessionObject, 0);
		filteredContentCount = xtGetCount(mSessionObject, 1);
		close();
	}

	/**
	 * Same flow as mergeSettings, except that an XTWifiMerger is registered as the table handler
	 * before the run.
	 */
	private void mergeWifi()
	{
		mSessionObject = xtCreateSession("Wifi");
		if (mSessionObject == null)
		{
			Log.i("libxt", "FAILED to create Wifi content provider merger session");
			return;
		}
		Iterator<InputFile> inputFileIterator = mInputXMLPaths.iterator();
		while (inputFileIterator.hasNext())
		{
			InputFile inputFile = inputFileIterator.next();
			int compressed = 0;
			if (inputFile.compressed)
				compressed = 1;
			xtAddInput(mSessionObject, inputFile.filePath, inputFile.encryptionKey, inputFile.encryptionIV, compressed);
		}
		// the Wifi merger receives the merged entries from libxt
		XTWifiMerger outputHandler = new XTWifiMerger(mContext);
		// The handler has to be in place before xtRunMerge, because the run is what delivers
		// merged entries to it.
		xtSetTableHandler(mSessionObject, outputHandler);
		
		// and then run the merge
		xtRunMerge(mSessionObject);
		
		// get its statistics 
		addedContentCount = xtGetCount(mSessionObject, 0);
		filteredContentCount = xtGetCount(mSessionObject, 1);
		close();
	}
	// merge the collected sources into the device content, with the current Chrome bookmarks as the first input
	public void mergeContent()
	{
		// Returns silently when there is no context or nothing is queued; the counts stay as they
		// were.
		if (mContext == null)
			return;
		if (mInputXMLPaths.isEmpty() && mIOSInputPaths.isEmpty())
			return;

		// Only element 0 is checked, so a list that starts with a Settings file runs the settings
		// merge even if later files have other types.
		if (!mInputXMLPaths.isEmpty() && mInputXMLPaths.get(0).contentType == ContentType.Settings)
		{
			mergeSettings();
			return;
		}

		if (!mInputXMLPaths.isEmpty() && mInputXMLPaths.get(0).contentType == ContentType.WifiNetworks)
		{
			mergeWifi();
			return;
		}
		
		// we want to extract the chrome bookmarks as a source
		// since the path we provide to our dump bookmarks function is just the root path
		// we have to append the filename here as convention
		String bookmarksPath = mTempPath + '/' + "bookmarks.xml";

		// get the ContentExtractor to output the Chrome Bookmarks for as 
		// the first node, then append all the incoming content
		ContentExtractor extractor = new ContentExtractor(ContentExtractor.ContentType.BookmarksChrome);
		// The dump is written unencrypted into mTempPath, which is why bookmarksPath is added
		// below with a null key and IV and compression 0.
		extractor.setOutputPath(mTempPath, ContentExtractor.EncryptionType.NoEncryption, null, null);
		ContentExtractor.Result result = extractor.extractContent(mContext);
		
		// Only SUCCESS, PARTIAL_SUCCESS and NO_DATA count as a usable dump. Any other value leaves
		// no session and keeps the previous counts.
		if (result.result!=ContentExtractor.Result.SUCCESS &&
			result.result!=ContentExtractor.Result.PARTIAL_SUCCESS &&
			result.result!=ContentExtractor.Result.NO_DATA)
		{
			// we didn't get good results for the dump
			Log.i("libxt", "Extract FAILED");
			extractor.close();
		}
		else
		{
			extractor.close();
			mSessionObject = xtCreateSession("ChromeBookmarks");
			if (mSessionObject == null)
			{
				Log.i("libxt", "FAILED to create content provider merger session");
				return;
			}
			// The bookmarks dump goes in first, then the queued files in order, then every iOS
			// backup; legacy encryption is applied after all inputs and before the run.
			xtAddInput(mSessionObject, bookmarksPath, null, null, 0);
			Iterator<InputFile> inputFileIterator = mInputXMLPaths.iterator();
			while (inputFileIterator.hasNext())
			{
				InputFile inputFile = inputFileIterator.next();
				int compressed = 0;
				if (inputFile.compressed)
					compressed = 1;
				xtAddInput(mSessionObject, inputFile.filePath, inputFile.encryptionKey, inputFile.encryptionIV, compressed);
			}
			Iterator<IOSInputPath> iosInputFileIterator = mIOSInputPaths.iterator();
			while (iosInputFileIterator.hasNext())
			{
				IOSInputPath iosInput = iosInputFileIterator.next();
				xtAddIOSInput(mSessionObject, iosInput.backupPath, iosInput.iosBackupInfo);
			}
			if (mHasCompatibilityEncryption)
			{
				xtSetLegacyEncryption(mSessionObject, mCompatibilityEncryptionKey, mCompatibilityEncryptionIV);
			}
			xtRunMerge(mSessionObject);
			addedContentCount = xtGetCount(mSessionObject, 0);
			filteredContentCount = xtGetCount(mSessionObject, 1);
			close();
		}
	}

	/**
	 * Inserts a Chrome bookmark through the content resolver and falls back to updating the row
	 * with the same url when insert returns null. It uses the static context from the last
	 * constructor, logs and swallows any exception, and always returns 0.
	 */
	public static int outputBookmark(String title, String url)
	{
		ContentResolver resolver = mContext.getContentResolver();

		if (resolver != null)
		{
			Uri bookmarksUri = Uri.parse(
				"content://com.android.chrome.browser/bookmarks");

			try {
				{
					// try to create a new entry, otherwise update the existing one
					ContentValues values = new ContentValues();

					values.put("title", title);
					values.put("url", url);
					values.put("bookmark", 1);
					values.put("date", System.currentTimeMillis());
					if ((resolver.insert(bookmarksUri, values)) == null)
					{
						Cursor cursor = resolver.query(bookmarksUri, null, "url = ?", new String[] { url }, null);
						if (cursor != null)
						{
							if ((cursor.getCount() > 0) && (cursor.moveToFirst()))
							{
								int idIndex = cursor.getColumnIndex("_id");
								if (idIndex >= 0)
								{
									long id = cursor.getLong(idIndex);
									// Rows with an _id of 0 or below are left without an update.
									if (id > 0)
									{
										Uri updateUri = Uri.parse("content://com.android.chrome.browser/bookmarks/" + id);
										ContentValues updateValues = new ContentValues();

										updateValues.put("title", title);
										updateValues.put("url", url);
										updateValues.put("bookmark", 1);
										updateValues.put("date", System.currentTimeMillis());
										resolver.update(updateUri, // URI
											              updateValues, // Values
											              null , // WHERE clause
											              null); // WHERE clause arguments
									}
								}
								else
								{
									Log.i("libxt", "idIndex = " + idIndex);
								}
							}
							cursor.close();
						}
						else
							Log.i("libxt", "null cursor from url");
					}
				}
				} catch (Exception e) {
				Log.i("libxt", "exception updating bookmark");
			} 
		} else
			Log.e("libxt", "FAILED to get content resolver for bookmark insertion");

		return 0;
	}
	
	/**
	 * Delegates to SettingsMerger with the shared static context and returns its result unchanged.
	 */
	public static int outputSetting(String settingsArea, String key, String value)
    {
        return SettingsMerger.outputSetting(mContext, settingsArea, key, value);
    }
}
