package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter file-folders that contains app_data
 */
class AppDataFileFilter implements FileFilter {

    final ContentImportManager manager;

    AppDataFileFilter(ContentImportManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Accepts files whose name contains app_data
     *
     * @param pathname The name of the path to test
     * @return <code>true</code> if the name contains app_data; <code>false</code> otherwise
     */
    @Override
    public boolean accept(File pathname) {
        // The match is case-sensitive and may occur anywhere in the name; plain files are accepted
        // as well as folders.
        return pathname.getName().contains("app_data");
    }
}
