/*
 * Runs on a worker thread: it asks the manager to open a backup engine and has the engine copy the
 * given music tracks to the output file.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;

import java.io.File;
import java.util.List;

// $COVERAGE-OFF$

class MusicTransferRunnable implements Runnable {

    final IosSyncManager manager;
    final List songs;
    final File outputFile;

    MusicTransferRunnable(IosSyncManager manager, List songs, File musicPath) {
        this.manager = manager;
        this.songs = songs;
        this.outputFile = musicPath;
    }

    @Override public void run() {
        manager.backupEngine = manager.startBackupEngine();
        // When no engine could be opened, listeners receive a sync result of ERROR_NETWORK
        // instead.
        if (manager.backupEngine == null)
            manager.onSyncResult(TransferResult.ERROR_NETWORK);
        else
            manager.backupEngine.startCopyingMusic(songs, outputFile);
    }

}
// $COVERAGE-ON$
