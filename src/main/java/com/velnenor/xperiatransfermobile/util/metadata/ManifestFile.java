/*
 * Writes and reads a JSON manifest for one content item, holding its compression scale, the
 * sender's APK version code and its uploaded chunks. createManifest lists each cloud task that has
 * chunk data with its label, progress and the type's minimum version code, then writeManifestFile
 * saves it as "<contentType>_manifest" in the cache directory. readManifest parses such a file
 * back into an item. It sets the scale, records the sender's APK version and rebuilds one
 * UploadChunk per entry. It may also change the item's availability by comparing both sides'
 * version codes with each chunk's minimum.
 */
package com.velnenor.xperiatransfermobile.util.metadata;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.sender.cloud.ChunkStatus;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadChunk;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals with writing and parsing key:value pairs of a manifest file
 */
public class ManifestFile {

    /**
     * Returns null if building or writing fails; both kinds of error are only logged.
     */
    public static File createManifest(Context context, ContentItem contentItem) {
        File manifest = null;
        try {
            JSONObject json = new JSONObject();
            json.put("contentType", contentItem.getContentType().name());
            json.put("contentCompressionRatio", contentItem.getScale());
            json.put("contentApkVersionCodeSender", DeviceManager.getAPKVersionCode(context));
            JSONArray contentChunks = new JSONArray();
            for (UploadChunk chunk : contentItem.getCloudTasks()) {
                // Tasks without chunk data are skipped, so the manifest may list fewer chunks than
                // there are cloud tasks.
                if (chunk.getChunkData() != null) {
                    JSONObject chunkJson = new JSONObject();
                    chunkJson.put("chunkFileName", chunk.getChunkData().getLabel());
                    // Chunk progress is saved under this key and restored with setProgress when
                    // read.
                    chunkJson.put("chunkCompressRatio", chunk.getProgress());
                    chunkJson.put("contentMinVersionCode", contentItem.getContentType().getMinVersionCode());
                    contentChunks.put(chunkJson);
                }
            }
            json.put("contentChunks", contentChunks);
            // The file name depends only on the content type, so a second manifest for the same
            // type overwrites the first.
            manifest = writeManifestFile(json, context);
        } catch (JSONException e) {
            TransferLogger.error("Error when writing manifest json", e);
        } catch (IOException e) {
            TransferLogger.error("Error when writing manifest file", e);
        }
        return manifest;
    }

    /**
     * Returns false without reading when input or contentItem is null; JSON and I/O errors
     * propagate, and the stream is closed in finally.
     */
    public static boolean readManifest(Context context, File input, ContentItem contentItem)
            throws IOException, JSONException {
        boolean isSuccessful = false;
        if (input != null && contentItem != null) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(input);

                FileChannel fc = inputStream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                // Uses the platform default charset, which is also what PrintStream uses when
                // writing, so a file written and read on the same platform decodes consistently.
                String manifestFile = Charset.defaultCharset().decode(bb).toString();
                JSONObject json = new JSONObject(manifestFile);
                double compressionRatio = Double.valueOf(json.getDouble("contentCompressionRatio"));
                contentItem.setScale(compressionRatio);
                JSONArray chunks = json.getJSONArray("contentChunks");
                // The sender version is stored before the loop, so getOtherDeviceApkVersion inside
                // the loop returns the value from this file.
                if (json.has("contentApkVersionCodeSender")) {
                    DeviceManager.setOtherDeviceApkVersion(json.getInt("contentApkVersionCodeSender"));
                }
                for (int i = 0; i < chunks.length(); i++) {
                    JSONObject chunkJson = chunks.getJSONObject(i);
                    UploadChunk chunk = new UploadChunk(ChunkStatus.OK);
                    chunk.setProgress(chunkJson.getDouble("chunkCompressRatio"));
                    String fileName = chunkJson.getString("chunkFileName");
                    // Each chunk is rebuilt from its file name alone, with its status set to OK.
                    chunk.setChunkData(new FileSet(new File(fileName)));
                    chunk.getChunkData().setLabel(fileName);

                    if (chunkJson.has("contentMinVersionCode")) {
                        // Takes the larger of the manifest's and the local type's minimum, e.g. 30
                        // and 25 give 30, and stores it as the chunk offset.
                        long minVersionCode =
                                Math.max(chunkJson.getLong("contentMinVersionCode"),
                                        contentItem.getContentType().getMinVersionCode());
                        chunk.setOffset(minVersionCode);
                        if (json.has("contentApkVersionCodeSender")) {
                            // Available only if both the sender and this device reach the minimum,
                            // e.g. sender 40, local 28 and minimum 30 give false. Each chunk
                            // overwrites the flag, so the last chunk with a minimum decides.
                            boolean isActivatable =
                                    DeviceManager.getOtherDeviceApkVersion() >= minVersionCode
                                            && DeviceManager.getAPKVersionCode(context) >=
                                            minVersionCode;
                            contentItem.setAvailable(isActivatable);
                        }
                    }
                    contentItem.addCloudTask(chunk);
                }
                isSuccessful = true;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        return isSuccessful;
    }

    /**
     * The file is named from the "contentType" key and is created in the cache directory. Like the
     * write in InformationFile, it returns null if the stream reports an error.
     */
    private static File writeManifestFile(JSONObject json, Context context)
            throws FileNotFoundException, JSONException {
        File manifest = null;
        PrintStream writer = null;
        try {
            manifest = new File(context.getCacheDir(), json.getString("contentType") + "_manifest");
            writer = new PrintStream(new FileOutputStream(manifest));
            writer.print(json.toString());
            if (writer.checkError()) {
                return null;
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return manifest;
    }
}
