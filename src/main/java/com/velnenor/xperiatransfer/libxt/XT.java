package com.velnenor.xperiatransfer.libxt;

// This class is used to communicate between libxt and this library, i.e. it provides 
// the infrastructure for communicated with native code.
public class XT {

    /**
     * toInt gives explicit IDs (1, 6, 7), not ordinals, so reordering these constants does not
     * change what nativeCreateObject receives.
     */
    enum NativeTypeID {
        XTSession,
        XTiOSBackupInfo,
        XTProgressHandler;
        int toInt() {
        	switch (this)
        	{
        	case XTSession: return 1;
        	case XTiOSBackupInfo: return 6;
        	case XTProgressHandler: return 7;
        	default:
        		return 0;
        	}
        }
   };

    static {
        System.loadLibrary("xt");
    }
    /**
     * This is assigned in the last static block. Static blocks run in source order, so the library
     * is already loaded when the instance is created.
     */
    private static final XT mDefaultInstance;

    // Define native methods
    private final native Object nativeCreateObject(int typeID);
    private final native void nativeDestroyObject(Object ptr);
    private final native int nativeExtractBackup(String backupPath, byte[] key, String outputPath, Object progressHandler);
    private final native int nativeDecodeFile(String filePath, byte[] extractionKey, byte[] iv, boolean compressed, String outputPath);
    
    // Default constructor is private so that users must use the default instance.
    private XT() {
    }
    
    public static XT defaultInstance() {
    	return mDefaultInstance;
    }
    
    /**
     * Returns null if the native side could not create the object. The caller owns the handler and
     * should close() it.
     */
    public XTProgressHandler createProgressHandler() {
    	Object ptr = nativeCreateObject(NativeTypeID.XTProgressHandler.toInt());
    	return (ptr != null) ? new XTProgressHandler(this, ptr) : null;
    }
    
    //////// The XTProgressHandler requires the following function:
    public void destroyNativeObject(Object ptr) {
    	nativeDestroyObject(ptr);
    }
    
    /* Function to extract to a file, without progress information */
    public XTResult extractBackup(String backupPath, byte[] key, String outputPath) {
    	return extractBackup(backupPath, key, outputPath, (XTProgressHandler)null);
    }
    
    /* Function to extract to a file, with optional handler
     * @return XTResult -- the result of the extraction 
     */
    public XTResult extractBackup(String backupPath, byte[] key, String outputPath, XTProgressHandler progressHandler) {
    	// A null handler is passed to native code as a null object, so no progress is reported.
    	int result = nativeExtractBackup(backupPath, key, outputPath, (progressHandler != null ? progressHandler.getNativeObject() : null));
    	return XTResult.fromInt(result);
    }
    
    /**
     * The native int code is turned into an XTResult by XTResult.fromInt.
     */
    public XTResult decodeFile(String filePath, byte[] extractionKey, byte[] iv, boolean compressed, String outputPath) {
    	int nativeResult = nativeDecodeFile(filePath, extractionKey, iv, compressed, outputPath);
    	return XTResult.fromInt(nativeResult);
    }

	static {
		mDefaultInstance = new XT();
	}
}
