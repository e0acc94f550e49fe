package com.velnenor.xperiatransfer.libxt.v2;

import android.util.Log;

/**
 * Contains the main public glue for library calls, to be used with ContentSource and ContentSink objects. Content source
 * and sink objects are created using separate API entry points, see XT2.
 *
 */
public class XTSession {
	// Native session handle
	private Object mSession;
	// Handle as created, kept after run clears mSession so it can be destroyed
	private Object mNativeSession;
	private ContentSource mContentSource;
	private ContentSink mContentSink;

    static { System.loadLibrary("xt"); }

	/**
	 * Construct a new session
	 */
	public XTSession() {
		// If this yields null, every method below logs and returns false or does nothing.
		mSession = xtjniXTCreateSession();
		mNativeSession = mSession;
		mContentSource = null;
		mContentSink = null;
	}

	/**
	 * Release references held by this session
	 */
	@Override
	protected void finalize() {
        if (mSession != null) mSession = null;
        if (mNativeSession != null) xtjniXTSessionDestroy(mNativeSession);
        mNativeSession = null;
		mContentSource = null;
		mContentSink = null;
	}

	/**
	 * Supply a ContentSource to be used with this Session
	 *
	 * @param contentSource - ContentSource to use with Session, cannot be null
	 * @param contentType - Type of content (calendar, contacts, callog etc...)
	 * @return <code>true</code> if ContentSource was added, <code>false</code> otherwise
	 */
	public	boolean	setInput(ContentSource contentSource, ContentType contentType)
	{
		boolean success = false;
		if (mSession != null) {
			if (mContentSource == null) {
				// Only the first successful input is kept; a later call returns false. The native
				// call returns 0 on success, and a null contentSource throws on the field access.
				if (xtjniXTSessionAddInput(mSession, contentSource.internalMergeInput, ContentType.toInt(contentType)) == 0) {
					mContentSource = contentSource;
					success = true;
				}
			}
			else {
				Log.i("libxt", "XTSession setInput called on session that already has an input");
			}
		}
		else {
			Log.i("libxt", "XTSession setInput no active session, aborting");
		}
		return success;
	}

	/**
	 * Supply a ContentSink to be used with this Session
	 *
	 * @param contentSink - ContentSink to use with Session, cannot be null
	 * @param contentType - Type of content (calendar, contacts, callog etc...)
	 * @return <code>true</code> if the ContentSink was added, <code>false</code> otherwise
	 */
	public boolean setOutput(ContentSink contentSink, ContentType contentType)
	{
		boolean success = false;
		if (mSession != null) {
			if (mContentSink == null) {
				// Same rule as setInput: one output per session, and 0 from the native call means
				// success.
				if (xtjniXTSessionAddOutput(mSession, contentSink.internalMergeOutput, ContentType.toInt(contentType)) == 0) {
					mContentSink = contentSink;
					success = true;
				}
			}
			else {
				Log.i("libxt", "XTSession setOutput called on session that already has an output");
			}
		}
		else {
			Log.i("libxt", "XTSession setOutput no active session, aborting");
		}
		return success;
	}

	/**
	 * Blocks until a Session has been executed, i.e. the supplied ContentSource and ContentSink objects
	 * have been processed and data has been transferred from source to a destination.
	 *
	 * @return true if Session was run successfully an no output errors occurred, <code>false</code> otherwise
	 *
	 */
	public	boolean	run()
	{
		boolean success = false;
		if (mSession != null) {
			if (mContentSource != null) {
				if (mContentSink != null) {
					// This call blocks; cancel on another thread reads the handle through the
					// synchronized getter while it runs.
					success = (xtjniXTSessionRun(mSession) == 0) ? true : false;
					// The handle is cleared whatever the result, so a session runs once: later
					// setInput, setOutput, run and cancel all find no session.
					setSessionSync(null);
				}
				else {
					Log.i("libxt", "XTSession run no content sink, aborting");
				}
			}
			else {
				Log.i("libxt", "XTSession run no content source, aborting");
			}
		}
		else {
			Log.i("libxt", "XTSession run no active session, aborting");
		}

		return success;
	}

	/** Cancel a running session which returns failure to run() */
	public void cancel() {
		Object sessionHandle = getSessionSync();
		if (sessionHandle != null) {
			xtjniXTSessionCancel(sessionHandle);
		}
		else {
			Log.i("libxt", "XTSession cancel no active session, ignoring");
		}
	}

	/**
	 * Setter and getter are synchronized so cancel on another thread sees the handle cleared by
	 * run.
	 */
	private synchronized void setSessionSync(Object session) {
		mSession = session;
	}

	private synchronized Object getSessionSync() {
		return mSession;
	}

	// Native calls
	private static native Object xtjniXTCreateSession();
	private static native int xtjniXTSessionAddInput(Object session, Object mergeInput, int contentType);
	private static native int xtjniXTSessionAddOutput(Object session, Object mergeOutput, int contentType);
	private static native int xtjniXTSessionRun(Object session);
	private static native void xtjniXTSessionCancel(Object session);
	private static native void xtjniXTSessionDestroy(Object session);
};
