package com.velnenor.xperiatransfermobile.ios.iossync.housearrest;

import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.ios.backup.app.App;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The purpose of this class is to be a depository and creator for documents. Any document which is
 * found on the iOS device during collection of files should be added to the mAppsWithDocuments hash
 * map. When all documents are collected the transfer of the files can start and this manager can
 * be used to get all the information needed to transfer the files(name, size, etc.)
 */
public class IOSDocumentManager {

    private static final boolean DEBUG = false;

    private HashMap<String, App> mAppsWithDocuments = new HashMap<>();
    private static IOSDocumentManager sInstance;
    private int mDocsCount;
    private long mDocsSize;

    /**
     * One lazily created instance holds the documents of all apps until clearDocuments is called.
     */
    public static IOSDocumentManager getInstance() {
        if (sInstance == null) {
            sInstance = new IOSDocumentManager();
        }
        return sInstance;
    }

    /**
     * Adds the given document to the map with apps and documents.
     *
     * @param app The app which contains this file.
     * @param iosDocument The documents which should be added.
     */
    public void addDocument(App app, IOSDocumentFile iosDocument) {
        // Avoid duplications inside application ;)
        if (isDocumentDuplicate(iosDocument)) {
            return;
        }
        // Use the given app unless an instance for it is already stored.
        App tempApp = app;

        // Check to see if we have an instance for this app
        if (mAppsWithDocuments.containsKey(app.getBundleIdentifier())) {
            tempApp = mAppsWithDocuments.get(app.getBundleIdentifier());
        }
        // Add to the list of app's documents.
        tempApp.getDocumentsList().add(iosDocument);

        // Update the map with the permanent update.
        mAppsWithDocuments.put(app.getBundleIdentifier(), tempApp);

        // Update meta data
        mDocsSize += iosDocument.getFileSize();
        mDocsCount++;
    }

    /**
     * Only the map and totals are reset. The document lists inside the App objects are left as
     * they are.
     */
    public void clearDocuments() {
        mDocsCount = 0;
        mDocsSize = 0;
        mAppsWithDocuments.clear();
    }

    /** Method for validating the document against the documents of all applications.
     *
     * @param iosDocument Document object to check.
     *
     * @return Flag to express if document is a duplicate.
     */
    public boolean isDocumentDuplicate(@NonNull final IOSDocumentFile iosDocument) {
        // Linear scan over every document of every app, so each add costs time proportional to the
        // total count.
        for (App app: getAppsWithDocuments()) {
            if (app.getDocumentsList().contains(iosDocument)) {
                return true;
            }
        }
        return false;
    }

    public int getDocumentsCount() {
        TransferLog.d("mDocsCount = " + mDocsCount);
        return mDocsCount;
    }

    public long getDocumentsSize() {
        TransferLog.d("mDocsSize = " + mDocsSize);
        return mDocsSize;
    }

    /**
     * Returns a new list, but the App objects in it are the stored ones.
     */
    public List<App> getAppsWithDocuments() {
        return new ArrayList<>(mAppsWithDocuments.values());
    }

}
