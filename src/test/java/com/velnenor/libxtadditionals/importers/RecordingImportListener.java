/*
 * Keeps every progress value an importer reports, in order, and the success flag of the last
 * finish report. finished stays null until a finish is reported, so null tells "no report" apart
 * from a failed one.
 */
package com.velnenor.libxtadditionals.importers;

import java.util.ArrayList;
import java.util.List;

/** Records the progress an importer reports. */
class RecordingImportListener implements ProviderImportListener {
    final List<Float> progress = new ArrayList<Float>();
    Boolean finished;

    @Override
    public void onImportStarted(Integer contentId) {
    }

    @Override
    public void onImportFinished(Integer contentId, boolean success) {
        finished = success;
    }

    @Override
    public void onImportCancelled(Integer contentId) {
    }

    @Override
    public void updateProgress(Integer contentId, float value) {
        progress.add(value);
    }
}
