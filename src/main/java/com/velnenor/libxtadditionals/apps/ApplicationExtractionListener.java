package com.velnenor.libxtadditionals.apps;

import com.velnenor.libxtadditionals.LibOperationListener;

/**
 * Listener of an application extraction: the package being backed up and the progress.
 */
public interface ApplicationExtractionListener extends LibOperationListener {
    void onBackupPackage(String packageName);

    void onBackupProgressChanged(int progress, int appCount);
}
