/*
 * Wraps a native progress object created by XT and forwards get, reset and cancel calls to it;
 * once the object is gone, getProgress returns 0.0 and the others do nothing.
 */
package com.velnenor.xperiatransfer.libxt;

public class XTProgressHandler {
	static { System.loadLibrary("xt"); }

	private Object mNativeObject;
	private XT mXT;
	
	private final native double nativeGetProgress(Object ptr);
	private final native void nativeResetProgress(Object ptr);
	private final native void nativeCancelNow(Object ptr);

	public XTProgressHandler(XT xt, Object nativeObject) {
		mNativeObject = nativeObject;
		mXT = xt;
	}
	
	public Object getNativeObject() { return mNativeObject; }

	@Override
	protected void finalize() { close(); }
	
	/**
	 * Both fields are cleared after the destroy, so a repeated close or a later finalize does not
	 * destroy the same native object again.
	 */
	public void close() {
		if (mXT != null && mNativeObject != null) mXT.destroyNativeObject(mNativeObject);
		mNativeObject = null;
		mXT = null;
	}
	
	public double getProgress() { 
		return (mNativeObject != null) ? nativeGetProgress(mNativeObject) : 0.0;
	}
	
	public void resetProgress() {
		if (mNativeObject != null) nativeResetProgress(mNativeObject);
	}
	
	public void cancelNow() {
		if (mNativeObject != null) nativeCancelNow(mNativeObject);
	}
}
