package com.velnenor.xperiatransfer.libxt.v2;

/**
 * A native merge input (an iOS backup or a legacy XML file) to be used with an XTSession. The
 * backup handle is null for inputs that are not backups.
 */
public class ContentSource {
	static { System.loadLibrary("xt"); }

	Object internalMergeInput;
	Object internalBackupHandle;

	public ContentSource(Object mergeInput, Object backupHandle) {
		internalMergeInput = mergeInput;
		internalBackupHandle = backupHandle;
	}

	/**
	 * The number of items of the type in the input, or 0 when unknown.
	 */
	public int getContentCount(ContentType contentType) {
		if (internalMergeInput == null) return 0;
		return xtjniXTSourceGetContentCount(internalMergeInput, ContentType.toInt(contentType));
	}

	private static native int xtjniXTSourceGetContentCount(Object mergeInput, int contentType);
}
