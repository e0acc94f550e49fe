/*
 * Copies the given songs to the destination on a worker thread and reports the TransferResult
 * through notifyFinished. Any exception from copyMusicTracks is reported as ERROR_NETWORK.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.session;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.util.List;

/**
 * Copies the content to the target.
 */
class MusicTransferTask implements Runnable {
    final SyncSession controller;
    final List songs;
    final File destination;

    MusicTransferTask(SyncSession controller, List songs, File destination) {
        this.controller = controller;
        this.songs = songs;
        this.destination = destination;
    }

    @Override
    public void run() {
        TransferResult result;
        try {
            result = controller.copyMusicTracks(songs, destination);
        } catch (Exception e) {
            TransferLogger.error("transferMusicProcess failed", e);
            result = TransferResult.ERROR_NETWORK;
        } finally {
            controller.channel.getDevice().isClosed();
        }
        controller.notifyFinished(result);
        // copying is cleared only after notifyFinished returns.
        controller.copying = false;
    }
}
