package com.velnenor.libxtadditionals.importers;

/**
 * Listener of a provider import, keyed by the content id of the importer.
 */
public interface ProviderImportListener {
    void onImportStarted(Integer contentId);

    void onImportFinished(Integer contentId, boolean success);

    void onImportCancelled(Integer contentId);

    void updateProgress(Integer contentId, float progress);
}
