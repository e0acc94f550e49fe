package com.velnenor.libxtadditionals.connectivity;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.xperiatransfer.libxt.ContentMerger;

/**
 * Importer of Wi-Fi networks config data
 */
public class WifiImporter extends ContentMerger {
    /**
     * Supplies the merger encryption type and password for every import started by this instance.
     */
    Encryption mEncryption;

    /**
     * Creates a new {@link WifiImporter} instance - used for importing Wi-Fi networks config data.
     *
     * @param encryption The {@link Encryption} object used in the process of importing the backup
     * @see Encryption
     */
    public WifiImporter(Encryption encryption) {
        super(ContentType.WifiNetworks);
        mEncryption = encryption;
    }

    /**
     * Imports a Wi-Fi backup, located at the given URI.
     *
     * @param context Context object
     * @param content Contains URI and filepath
     * @param operationListener Listener to notify the importer of the operation progress/state.
     * @see Context
     * @see LibOperationListener
     */
    public void doImportWifiNetworks(final Context context, final OperationContent content,
            final LibOperationListener operationListener) {
        // Uncompressed source with no initialization vector.
        doImportWifiNetworks(context, content, operationListener, false, null);
    }

    /**
     * Imports a Wi-Fi backup, located at the given URI.
     *
     * @param context Context object
     * @param content Contains URI and filepath
     * @param operationListener Listener to notify the importer of the operation progress/state.
     * @param isSourceCompressed True if the compressed file needs to be decompressed before
     *            merging.
     * @param encryptionKey Initialization vector used to decrypt the backup file, or null.
     * @see Context
     * @see LibOperationListener
     */
    public void doImportWifiNetworks(final Context context, final OperationContent content,
            final LibOperationListener operationListener, final boolean isSourceCompressed,
            final byte[] encryptionKey) {
        // The merge runs on the shared thread pool and this method returns immediately. The
        // listener is called from onPostExecute on the main thread.
        new AsyncTask<Void, Void, Result>() {
            @Override
            protected ContentMerger.Result doInBackground(Void... params) {
                // Without a vector, the source path and its encryption are set separately. With a
                // vector, both calls receive it together with the same type and password.
                if (encryptionKey == null) {
                    addSourceFilePath(content.getFilePath(), ContentType.WifiNetworks);
                    setSourceEncryption(mEncryption.getMergerEncryptionType(),
                            Encryption.getEncryptionPasswordBytes(mEncryption.getEncryptionKey()));
                } else {
                    addSourceFilePath(content.getFilePath(), ContentType.WifiNetworks,
                            mEncryption.getMergerEncryptionType(),
                            Encryption.getEncryptionPasswordBytes(mEncryption.getEncryptionKey()),
                            encryptionKey);
                    setSourceEncryption(mEncryption.getMergerEncryptionType(),
                            Encryption.getEncryptionPasswordBytes(mEncryption.getEncryptionKey()),
                            encryptionKey);
                }
                setSourceCompressed(isSourceCompressed);

                setContentProviderMerge(context);
                // Intermediate merge files are written to the app's cache directory.
                setScratchPath(context.getCacheDir().getAbsolutePath());

                return mergeContent();
            }

            @Override
            protected void onPostExecute(ContentMerger.Result mergingResult) {
                // 5 signals a successful merge
                if (mergingResult.result == 5) {
                    // Every result code other than 5 is reported to the listener as a failure.
                    operationListener.onOperationDone(content);
                } else {
                    operationListener.onOperationFailed(content);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

}
