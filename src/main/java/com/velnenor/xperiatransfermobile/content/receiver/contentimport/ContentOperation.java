/*
 * Shared base for the import-side backup and restore operations. A subclass stores its operation
 * kind, context and encryption password here and runs its work in mTask. It reports the outcome to
 * the single registered listener, passing back the operation kind and the content information.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import android.content.Context;
import android.os.AsyncTask;

abstract public class ContentOperation {
    protected Operation mOperation;
    protected Context mContext;
    protected OperationListener mListener;
    protected String mEncryptionPassword;
    protected AsyncTask<String, Void, Boolean> mTask;
    public ContentOperation(Operation operation, Context context, String encryptionPassword) {
        this.mOperation = operation;
        this.mContext = context;
        this.mEncryptionPassword = encryptionPassword;
    }

    public static enum Operation {
        BACKUP, RESTORE, MERGE
    }

    /**
     * Replaces any earlier listener, because only one listener is held at a time.
     */
    public void addOperationListener(OperationListener listener) {
        mListener = listener;
    }

    public interface OperationListener {
        public void onOperationDone(Operation op, ImportContentInformation info);
        public void onOperationFailed(Operation op, ImportContentInformation info);
        public void onOperationCanceled(Operation op);
    }
}
