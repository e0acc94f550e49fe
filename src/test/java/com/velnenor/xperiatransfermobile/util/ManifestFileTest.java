/*
 * Round-trips a ContentItem's manifest through ManifestFile. createManifest writes a sending
 * item's scale and cloud upload chunks to a file, and readManifest fills a fresh item from that
 * file and reports whether the read succeeded. The second test writes the JSON by hand, using the
 * key names the reader parses. It then shows that a chunk whose minimum version code (2) is above
 * the sender's version code (1) leaves the item unavailable.
 */
package com.velnenor.xperiatransfermobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.sender.cloud.ChunkStatus;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadChunk;
import com.velnenor.xperiatransfermobile.util.metadata.ManifestFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

/**
 * The per-content manifest: written by the sender, read back by the receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManifestFileTest {

    /**
     * Robolectric's application; both ManifestFile calls take it, and its cache directory holds
     * the hand-written manifest.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manifestRoundTripKeepsChunksAndMakesTheItemAvailable() throws Exception {
        ContentItem sent = new ContentItem(ContentType2.CONTACTS);
        // The delta of 0.0 in the check after the read means 0.5 must come back exactly.
        sent.setScale(0.5);
        UploadChunk chunk = new UploadChunk(ChunkStatus.OK);
        // Only the label set on the next line is compared after the read, so the test never reads
        // the file behind this FileSet.
        chunk.setChunkData(new FileSet(new File("c1")));
        chunk.getChunkData().setLabel("c1");
        sent.addCloudTask(chunk);
        File manifest = ManifestFile.createManifest(context, sent);

        ContentItem received = new ContentItem(ContentType2.CONTACTS);
        // Starting at false shows that the later true comes from readManifest and not from the
        // constructor.
        received.setAvailable(false);
        // readManifest fills received in place and returns true when the file was parsed.
        assertTrue(ManifestFile.readManifest(context, manifest, received));
        assertEquals(0.5, received.getScale(), 0.0);
        assertEquals(1, received.getCloudTasks().size());
        assertEquals("c1", received.getCloudTasks().get(0).getChunkData().getLabel());
        assertTrue(received.isAvailable());
    }

    @Test
    public void contentNewerThanTheSenderAppIsNotAvailable() throws Exception {
        // Both compression ratios are 1.0, so only the two version codes differ from a normal
        // manifest.
        JSONObject json = new JSONObject()
                .put("contentCompressionRatio", 1.0)
                .put("contentApkVersionCodeSender", 1)
                .put("contentChunks", new org.json.JSONArray().put(new JSONObject()
                        .put("chunkFileName", "c1").put("chunkCompressRatio", 1.0)
                        .put("contentMinVersionCode", 2)));
        File manifest = new File(context.getCacheDir(), "old_manifest");
        // try-with-resources closes the writer, flushing the JSON to disk before readManifest
        // opens the file.
        try (FileWriter writer = new FileWriter(manifest)) {
            writer.write(json.toString());
        }
        ContentItem received = new ContentItem(ContentType2.CONTACTS);
        assertTrue(ManifestFile.readManifest(context, manifest, received));
        // The read still succeeds, but the chunk's minimum version 2 against sender version 1
        // makes the item unavailable.
        assertFalse(received.isAvailable());
        // A null file gives false rather than an exception.
        assertFalse(ManifestFile.readManifest(context, null, received));
    }
}
