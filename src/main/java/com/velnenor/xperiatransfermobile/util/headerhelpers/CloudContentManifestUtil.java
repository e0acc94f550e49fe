/*
 * Serializes one content item's chunk list into a JSON manifest in the app cache directory, and
 * reads such a manifest back into a ContentInformation. On writing, the content type name, its
 * compression ratio and the sender's APK version code are stored. Each chunk's file name, compress
 * ratio and the type's minimum version code are stored as well. On reading, the chunks are rebuilt
 * as results and the sender's version is stored through DeviceManager. Each chunk's minimum
 * version is then checked against both APK versions to set the item's version match flag. The JSON
 * keys are shared constants, so both sides must use the same names.
 */
package com.velnenor.xperiatransfermobile.util.headerhelpers;

import android.content.Context;

import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.content.sender.cloud.ChunkMakerResult;
import com.velnenor.xperiatransfermobile.content.sender.cloud.ChunkMakerResultStatus;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudContentManifestUtil {

    /**
     * Appended to the content type name to form the manifest file name, so each content type has
     * one fixed path in the cache directory and a later save for the same type replaces the
     * earlier file.
     */
    public static final String MANIFEST_NAME_ENDING = "_manifest";
    public static final String CONTENT_COMPRESSION_RATIO = "contentCompressionRatio";
    public static final String CONTENT_CHUNKS = "contentChunks";
    public static final String CHUNK_FILE_NAME = "chunkFileName";
    public static final String CHUNK_COMPRESS_RATIO = "chunkCompressRatio";
    public static final String CONTENT_TYPE = "contentType";
    public static final String CONTENT_MIN_VERSION_CODE = "contentMinVersionCode";
    public static final String CONTENT_APK_VERSION_CODE_SENDER = "contentApkVersionCodeSender";

    /**
     * Creates a manifest file for a ContentInformation object.
     * @param context The context
     * @param ci The ContentInformation
     * @return The manifest file
     */
    public static File createManifestFile(Context context,
            ContentInformation ci) {
        JSONObject manifestJson;
        try {
            manifestJson = new JSONObject();
            manifestJson.put(CONTENT_TYPE, ci.getContentType().name());
            manifestJson.put(CONTENT_COMPRESSION_RATIO, ci.getCompressionRatio());
            manifestJson.put(CONTENT_APK_VERSION_CODE_SENDER, DeviceManager.getAPKVersionCode(
                    context));

            JSONArray arr = new JSONArray();
            List<ChunkMakerResult> chunkResults = ci.getChunkResults();
            // Results without a chunk are left out, so the array can hold fewer entries than
            // getChunkResults. Every entry repeats the type's current minimum version code so the
            // receiver can compare it with both APK versions.
            for (ChunkMakerResult cmr : chunkResults) {
                if (cmr.getChunk() != null) {
                    JSONObject chunkJson = new JSONObject();
                    chunkJson.put(CHUNK_FILE_NAME, cmr.getChunk().getFileName());
                    chunkJson.put(CHUNK_COMPRESS_RATIO, cmr.getCompressRatio());
                    chunkJson.put(
                            CONTENT_MIN_VERSION_CODE,
                            ci.getContentType().getMinVersionCode());
                    arr.put(chunkJson);
                }
            }

            manifestJson.put(CONTENT_CHUNKS, arr);
            return saveManifestToFile(manifestJson, context);
        } catch (JSONException e) {
            TransferLog.e("Error when writing manifest json", e);
        } catch (IOException e) {
            TransferLog.e("Error when writing manifest file", e);
        }
        // Reached after a logged JSON or I/O failure; callers also get null from
        // saveManifestToFile when the stream reports a write error.
        return null;
    }

    /**
     * Parses the contents of a manifest file.
     * @param context The context
     * @param manifestFile The manifest file
     * @param ci The content information object to fill with manifest data
     * @return True if parsing was successful
     * @throws IOException
     * @throws JSONException
     */
    public static boolean parseManifestFile(Context context, File manifestFile,
            ContentInformation ci) throws IOException, JSONException {
        FileInputStream fin = null;
        JSONObject ob;
        JSONArray jsonArr;
        JSONObject jsonChunk;

        // With a null file or null ci nothing is read and false is returned. JSON and I/O failures
        // inside are not caught here; they propagate after the finally block closes the stream.
        if (manifestFile != null && ci != null) {
            try {
                fin = new FileInputStream(manifestFile);
                FileChannel fc = fin.getChannel();
                // The whole file is mapped read-only and decoded with the platform default
                // charset, the same charset a PrintStream without an explicit charset writes with.
                MappedByteBuffer buff = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                ob = new JSONObject(Charset.defaultCharset().decode(buff).toString());
                ci.setCompressionRatio(ob.getDouble(CONTENT_COMPRESSION_RATIO));
                jsonArr = ob.getJSONArray(CONTENT_CHUNKS);
                // The sender version key is optional. When present it is stored through
                // DeviceManager before the chunk loop, which reads it back with
                // getOtherDeviceApkVersion.
                if (ob.has(CONTENT_APK_VERSION_CODE_SENDER)) {
                    int apkVersionCode = ob.getInt(CONTENT_APK_VERSION_CODE_SENDER);
                    DeviceManager.setOtherDeviceApkVersion(apkVersionCode);
                }

                for (int i = 0; i < jsonArr.length(); i++) {
                    jsonChunk = jsonArr.getJSONObject(i);

                    // Each chunk is rebuilt as an OK result whose FileInformation is built from
                    // the file name exactly as stored in the manifest.
                    ChunkMakerResult cmr = new ChunkMakerResult(ChunkMakerResultStatus.OK);
                    cmr.setCompressRatio(jsonChunk.getDouble(CHUNK_COMPRESS_RATIO));
                    String chunkFileName = jsonChunk.getString(CHUNK_FILE_NAME);
                    FileInformation fi = new FileInformation(new File(chunkFileName));
                    cmr.setChunk(fi);
                    cmr.getChunk().setFileName(chunkFileName);
                    if (jsonChunk.has(CONTENT_MIN_VERSION_CODE)) {
                        // The stricter of the sender's stored minimum and this device's own
                        // minimum for the type is used. For example, 120 stored and 100 local give
                        // 120; a sender at 130 and a receiver at 115 then give versionMatch false.
                        long contentMinVersionCode =
                                Math.max(jsonChunk.getLong(CONTENT_MIN_VERSION_CODE),
                                        ci.getContentType().getMinVersionCode());
                        cmr.setContentMinVersionCode(contentMinVersionCode);
                        if (ob.has(CONTENT_APK_VERSION_CODE_SENDER)) {
                            long senderApkVersionCode = DeviceManager.getOtherDeviceApkVersion();
                            long receiverApkVersionCode = DeviceManager.getAPKVersionCode(context);
                            boolean versionMatch = senderApkVersionCode >= contentMinVersionCode
                                    && receiverApkVersionCode >= contentMinVersionCode;
                            // Set once for each chunk that carries a minimum version, so the flag
                            // left on ci comes from the last such chunk in the array.
                            ci.setVersionMatch(versionMatch);
                        }
                    }

                    ci.addChunkResult(cmr);
                }
                return true;
            } finally {
                if (fin != null) {
                    fin.close();
                }
            }
        }
        return false;
    }

    /**
     * Saves the manifest json to a file.
     * @param manifest The json to save
     * @param context The context
     * @return The manifest file
     * @throws FileNotFoundException
     * @throws JSONException
     */
    private static File saveManifestToFile(JSONObject manifest,
            Context context) throws FileNotFoundException, JSONException {
        PrintStream output = null;
        File f;
        try {
            // The name comes from the CONTENT_TYPE value that createManifestFile puts into the
            // JSON before calling here.
            f = new File(context.getCacheDir(),
                    manifest.getString(CONTENT_TYPE) + MANIFEST_NAME_ENDING);
            output = new PrintStream(new FileOutputStream(f));
            output.print(manifest.toString());
            // Closing before checkError makes the check cover the final flush and close too.
            // PrintStream does not throw on write failures, so this flag is the only sign of one,
            // and it leads to a null return.
            output.close();
            if (output.checkError()) {
                return null;
            }
            return f;
        } finally {
            // Closes the stream when an exception skipped the explicit close; on the normal path
            // it repeats a close that already happened.
            if (output != null) {
                output.close();
            }
        }
    }
}
