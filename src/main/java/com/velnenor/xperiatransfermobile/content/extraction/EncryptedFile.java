/*
 * Holds a path, byte size, priority, optional label and the AppEncryption for one file. After
 * construction, only the encryption can be read and only the label can be changed.
 */
package com.velnenor.xperiatransfermobile.content.extraction;

import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;

public class EncryptedFile {
    private String path;
    private long size;
    private int priority;
    private String label;
    private AppEncryption encryption;

    public EncryptedFile(String path, long size, AppEncryption encryption, int priority) {
        this.path = path;
        this.size = size;
        this.encryption = encryption;
        this.priority = priority;
    }

    public AppEncryption getEncryption() {
        return encryption;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
