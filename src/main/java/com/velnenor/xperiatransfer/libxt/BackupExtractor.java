package com.velnenor.xperiatransfer.libxt;

/**
 * BackupExtractor is used to extract content from backups.
 * 
 * The use is:
 * 1. setSourceBackup (Where is the backup file? Need password?)
 * 2. setOutputPath (Where should content be saved?)
 * 3. extractContent
 * 4. close
 * 
 */

public class BackupExtractor {

	static {
		// The native methods below resolve against this library.
		System.loadLibrary("xt");
	}

	/** 
	 * Calls {@link #close}
	 */
	@Override
	protected void finalize() {
		close();
	}

	/**
	 * Need to be called to clean up.
	 */
	public void close() {
		if (mSessionObject != null) {
			xtDestroySession(mSessionObject);
			// Clearing the field makes a second close, or the one from finalize, do nothing.
			mSessionObject = null;
		}
	}

	/**
	 * This should be the first call performed.
	 * @param filePathInput The backup source file
	 * @param backupPassword The password used when backup was created
	 */
	public void setSourceBackup(String filePathInput, byte[] backupPassword) {
		mSourceBackupFilePath = filePathInput;
		mBackupPassword = backupPassword;
	}

	/**
	 * Used to set where to save the output.
	 * @param outputPath Where to save the extracted content.
	 * @param outputKeyObj The AES key used when creating the outputs.
	 * @param outputIVObj The AES initialisation vector used when creating the outputs.
	 * @param outputZipFile Whether the output should be compressed.
	 */

	public void setOutputPath(String outputPath, byte[] outputKeyObj, byte[] outputIVObj, boolean outputZipFile) {
		mOutputXMLFilePath = outputPath;
		mEncryptionKey = outputKeyObj;
		mEncryptionIV = outputIVObj;
		if (outputZipFile) {
			// Zip output is type 1 and uncompressed output is type 0.
			mCompressionType = 1;
		} else {
			mCompressionType = 0;
		}
	}

	/**
	 * Extracts the content.
	 * Will create session, call {@link #xtSessionRun} and close the session.
	 * @return True if success, else false.
	 */
	public boolean extractContent() {
		
		// Only the two paths are required. A null password, key or IV is passed to the session
		// unchanged.
		if (mSourceBackupFilePath == null || mOutputXMLFilePath == null) {
			return false;
		}

		if (mSessionObject == null) {
			mSessionObject = xtCreateSession("WifiSettings", mSourceBackupFilePath,
					mBackupPassword, mOutputXMLFilePath, this.mEncryptionKey,
					this.mEncryptionIV, mCompressionType);
		}

		if (mSessionObject == null) {
			return false;
		}

		int status = xtSessionRun(mSessionObject);
		if (status == 0) {
			// The count must be read before close destroys the session. A failed run keeps the
			// count from the previous successful run.
			mContentCount = xtSessionContentCount(mSessionObject);
		}
		// The session is destroyed after every run, even a failed one, so each call to
		// extractContent builds a new session from the current settings.
		close();

		return (0 == status);

	}

	/**
	 * @return The content count reported by the last successful extraction.
	 */
	public int getContentCount() {
		return mContentCount;
	}

	private Object mSessionObject = null;
	private String mSourceBackupFilePath = null;
	private String mOutputXMLFilePath = null;
	private String mTempPath = null;
	private byte[] mBackupPassword = null;
	private byte[] mEncryptionKey = null;
	private byte[] mEncryptionIV = null;
	private int mCompressionType = 0;
	private int mContentCount = 0;

	private static native int xtSessionRun(Object theSession);

	private static native int xtSessionContentCount(Object theSession);

	private static native void xtDestroySession(Object theSession);

	private static native Object xtCreateSession(
			String theSessionType, String theSource, byte[] theCurrentPassword,
			String theDest, byte[] theKey, byte[] theIV, int theCompressionType);

}
