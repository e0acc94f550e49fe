/*
 * Holds a process-wide store of document files grouped per app by Playlist id, with a running file
 * count and total byte size. addDocument drops a file equal to one already stored under any app.
 * DocumentFile equality means the same name and size, so adding "a.pdf" of 10 bytes to app X and
 * again to app Y keeps one entry and a count of 1. clear resets all three together.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.housearrest;

import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DocumentCache {
    private static DocumentCache instance;
    private HashMap<String, Playlist> documentsByApp = new HashMap<>();
    private int documentCount;
    private long totalSize;

    public static DocumentCache getInstance() {
        if (instance == null) {
            instance = new DocumentCache();
        }
        return instance;
    }

    public void addDocument(Playlist playlist, DocumentFile documentFile) {
        if (!containsDocument(documentFile)) {
            // The first playlist seen for an id is stored itself and its item list is mutated.
            // Later playlists with that id contribute only the file.
            Playlist target = playlist;
            if (this.documentsByApp.containsKey(target.getId())) {
                target = this.documentsByApp.get(target.getId());
            }
            target.getItems().add(documentFile);
            this.documentsByApp.put(target.getId(), target);
            this.totalSize += documentFile.getSize();
            this.documentCount++;
        }
    }

    public void clear() {
        this.documentCount = 0;
        this.totalSize = 0;
        this.documentsByApp.clear();
    }

    /**
     * Scans every stored app, so the cost grows with the total number of cached files.
     */
    public boolean containsDocument(DocumentFile file) {
        for (Playlist app : getApps()) {
            if (app.getItems().contains(file)) {
                return true;
            }
        }
        return false;
    }

    public int getDocumentCount() {
        TransferLogger.debug("mDocsCount = " + this.documentCount);
        return this.documentCount;
    }

    public long getTotalSize() {
        TransferLogger.debug("mDocsSize = " + this.totalSize);
        return this.totalSize;
    }

    public List<Playlist> getApps() {
        // Returns a new list on each call, but the playlists in it are the stored ones.
        return new ArrayList<>(this.documentsByApp.values());
    }
}
