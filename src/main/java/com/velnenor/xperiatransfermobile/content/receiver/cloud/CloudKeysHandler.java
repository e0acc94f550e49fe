/*
 * Continues the download once the cloud keys arrive. The encryption key is shared by a new
 * importer and a new chunk downloader, both reporting to the manager's callback and to the manager
 * itself, and the first queued item is then downloaded; a null map instead reports a failure.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import com.velnenor.xperiatransfermobile.content.TransferView;
import com.velnenor.xperiatransfermobile.content.cloud.CloudKeysListener;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentImportManager;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.cloud.CloudChunkDownloader;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.nio.charset.Charset;
import java.util.Map;

class CloudKeysHandler implements CloudKeysListener {

    final CloudDownloadManager owner;

    CloudKeysHandler(CloudDownloadManager owner) {
        this.owner = owner;
    }

    @Override
    public void onKeys(Map<String, String> result) {
        if (result != null) {
            AppEncryption appEnc = new AppEncryption(
                    result.get("encryptionKey").getBytes(
                            Charset.forName("UTF-8")));
            // The importer must exist before the first download, since onItemAdded() hands
            // non-media items to it.
            owner.importer = new ContentImportManager(owner.context, appEnc);
            owner.importer.addListener(owner.callback);
            owner.importer.addListener(owner);
            TransferView[] items = new TransferView[owner.contentQueue.size()];
            // Every queued item is marked pending in the importer before the first one is popped.
            owner.importer.markPendingContents(owner.contentQueue.toArray(items));
            owner.importTask = new CloudChunkDownloader(owner.context, owner.callback,
                    owner.newListener(), owner, result.get("signingKey"));
            owner.importTask.setCipher(appEnc);
            // An empty queue, as when no listed item was selected, cancels the transfer instead of
            // starting anything.
            if (owner.contentQueue.isEmpty()) {
                TransferLogger
                        .error("Content info queue is empty, will not download content");
                owner.callback.cancel();
            } else {
                owner.startDownload(owner.contentQueue.pop());
            }
        } else {
            // With no keys, nothing starts and the failure is reported to the listener.
            TransferLogger
                    .error("Cloud keys were null, will not download content");
            owner.callback.onItemFailed(null);
        }
    }
}
