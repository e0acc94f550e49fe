/*
 * Holds a local file together with a remote name and a MIME type, all set once in the constructor
 * and read only through getters.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import java.io.File;

/**
 * Stores information about a file
 */
public class FileDescriptor2 {
    private File file;
    private String remoteName;
    private String mimeType;

    public FileDescriptor2(File file, String remoteName, String mimeType) {
        this.file = file;
        this.remoteName = remoteName;
        this.mimeType = mimeType;
    }

    public File getFile() {
        return file;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getMimeType() {
        return mimeType;
    }
}
