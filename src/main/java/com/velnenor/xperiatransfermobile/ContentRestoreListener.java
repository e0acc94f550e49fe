/*
 * Reports the end of one content type's import to the agent. Done, failed and cancelled each log
 * the stored content type and count down the agent's restoreLatch once.
 */
package com.velnenor.xperiatransfermobile;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.restore.ImportListener;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class ContentRestoreListener implements ImportListener {
    ContentRestoreListener(XperiaBackupAgent agent, ContentType2 contentType) {
        this.agent = agent;
        this.contentType = contentType;
    }

    /**
     * Left empty because ImportManager also calls this on every progress update; counting down
     * here would release the latch before the import has ended.
     */
    @Override
    public void onImportStarted(ContentItem item) {
    }

    @Override
    public void onImportDone(ContentItem item) {
        TransferLogger.debug("XperiaBackupAgent.restoreContent.onContentProviderImportDone " +
                contentType);
        agent.restoreLatch.countDown();
    }

    @Override
    public void onImportFailed(ContentItem item) {
        TransferLogger.debug("XperiaBackupAgent.restoreContent.onContentProviderImportFailed" + " " +
                contentType);
        agent.restoreLatch.countDown();
    }

    @Override
    public void onImportCancelled(ContentItem item) {
        TransferLogger.debug("XperiaBackupAgent.restoreContent.onContentProviderImportCancelled " +
                contentType);
        agent.restoreLatch.countDown();
    }

    final XperiaBackupAgent agent;
    final ContentType2 contentType;
}
