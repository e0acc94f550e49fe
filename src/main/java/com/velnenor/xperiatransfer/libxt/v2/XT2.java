package com.velnenor.xperiatransfer.libxt.v2;

/**
 * Provides wrapper around static calls for loading external backups and creating content sources
 * from them, as well as for initializing legacy xml output
 *
 */
public class XT2 {
	static { System.loadLibrary("xt"); }

	/**
	 * Load a single backup with an optional pass phrase (may be null if no passphrase was supplied)
	 *
	 * @param backupFilePath
	 * @param passPhrase
	 * @return ContentSource
	 */
	private static final	ContentSource	LoadiOSBackup(String backupFilePath, byte passPhrase[])
	{
		// The backup handle is kept in the ContentSource beside the merge input; if the merge
		// input cannot be created, the handle is not returned.
		Object backupHandle = xtjniXTLoadiOSBackup(backupFilePath, passPhrase);
		if (backupHandle != null) {
			Object mergeInput = xtjniXTiOSBackupCreateMergeInput(backupHandle);
			if (mergeInput != null) return new ContentSource(mergeInput, backupHandle);
		}
		return null;
	}

	/**
	 * Load a single backup with no passphrase (if no password was supplied)
	 *
	 * @param backupFilePath
	 * @return ContentSource
	 */
	public static final ContentSource LoadiOSBackup(String backupFilePath)
	{
		return LoadiOSBackup(backupFilePath, null);
	}

	/** Creates a legacy XML output for ContentSink, returns null if creation fails */
	public static final	ContentSink	CreateLegacyXMLOutput(String uri, String optionalTransOption)
	{
		ContentSink contentSink = null;
		Object ndefXMLOutput = xtjniXTCreateLegacyXMLOutput(uri, optionalTransOption);
		if (ndefXMLOutput != null) {
			contentSink = new ContentSink(ndefXMLOutput);
		}
		return contentSink;
	}

	/** Creates a legacy XML output for ContentSink without a trans option */
	public static final ContentSink CreateLegacyXMLOutput(String uri)
	{
		return CreateLegacyXMLOutput(uri, null);
	}

	public static final	ContentSource	CreateLegacyXMLInput(String uriInput, byte aesKey[], byte aesIV[], boolean useReversedXOR)
	{
		// AES keys must be 16, 24 or 32 bytes (AES-128/192/256) and the IV one 16-byte block; a
		// null key or IV skips its check and is passed on as null.
		if (aesKey != null && aesKey.length != 16 && aesKey.length != 24 && aesKey.length != 32) return null;
		if (aesIV != null && aesIV.length != 16) return null;
		Object ndefXMLInput = xtjniXTCreateLegacyXMLInput(uriInput, aesKey, aesIV, useReversedXOR ? 1 : 0);
		// A legacy XML input has no backup handle, so the second ContentSource argument is null.
		if (ndefXMLInput != null) return new ContentSource(ndefXMLInput, null);
		return null;
	}

	/**
	 * Creates a content sink whose output is piped back to the application through a JNI callback.
	 * Returns null if ContentSink construction fails inside the library
	 *
	 * @param contactCallback
	 * @return Valid ContentSink output that will dump the content for consumption by caller, or <code>null</code> if
	 * object creation failed
	 */
	public static final ContentSink CreateContactCallbackOutput(ContactCallback contactCallback)
	{
		ContentSink contentSink = null;
		// Each call hands the native side its own new StructuredContactData, so two callback sinks
		// never share one.
		Object contactCallbackHandle = xtjniXTCreateContactCallbackOutput(contactCallback, new StructuredContactData());
		if (contactCallbackHandle != null) {
			contentSink = new ContentSink(contactCallbackHandle);
		}

		return contentSink;
	}

	// Native calls
	static native Object xtjniXTLoadiOSBackup(String backupFilePath, byte passPhrase[]);
	static native Object xtjniXTiOSBackupCreateMergeInput(Object backupHandle);
	static native Object xtjniXTCreateContactCallbackOutput(ContactCallback contactCallback, StructuredContactData contactData);
	static native Object xtjniXTCreateLegacyXMLOutput(String uri, String optionalTransOption);
	static native Object xtjniXTCreateLegacyXMLInput(String uriInput, byte aesKey[], byte aesIV[], int useReversedXOR);
}
