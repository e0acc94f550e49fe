/*
 * Runnable posted by TransferProgressTracker that, unless the restore was cancelled, advances the
 * tracker's UI percentage and then tells the tracker's progress listener, if one is set, that
 * restore progress changed.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Updates the UI
 */
class ProgressRunnable implements Runnable {

    final TransferProgressTracker tracker;

    ProgressRunnable(final TransferProgressTracker progressTracker) {
        tracker = progressTracker;
    }

    @Override
    public void run() {
        if (tracker.mUIProgressState == RestoreState.RESTORE_CANCELLED) {
            return;
        }

        TransferLogger.debug("callback increment percent " + tracker.mUiPercent);

        tracker.updateUiProgress();
        if (tracker.mProgressListener != null) {
            tracker.mProgressListener.onRestoreProgressChanged();
        }
    }
}
