/*
 * Builds, writes and reads the JSON manifest and encryption metadata files that describe content
 * copied to an SD card, and builds the content-type support lists two devices compare. On the
 * sending side, writeSdCardManifest assembles a header plus one object per ContentItem, and
 * writeJsonToFile saves it in the app temp directory with a size/CRC suffix.
 * writeEncryptionMetaData then signs the manifest it finds there, so the manifest must be written
 * first. On the receiving side, files are located by name fragment, readEncryptionMetaData
 * restores salt, IV and signature into AppPreferences, and readSdCardManifest checks the version
 * and rebuilds ContentItems whose archive paths must lie inside the temp directory.
 */
package com.velnenor.xperiatransfermobile.util;

import android.support.v4.provider.DocumentFile;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;

import com.velnenor.libxtadditionals.apps.ApplicationPreExtractor;
import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.JsonPayload;
import com.velnenor.xperiatransfermobile.content.cloud.CloudEmailType;
import com.velnenor.xperiatransfermobile.content.crypto.KeyManager2;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Manifest JSON file writer.
 */
public class ManifestJsonWriter {

    /**
     * Header keys for the sender's manufacturer, model and OS release, written by
     * putManifestHeader; on read, the whole parsed root that carries them is passed to
     * IddReporter.storePreviousDevice.
     */
    private static final String PREVIOUS_MANUFACTURER = "previous_manufacturer";

    private static final String PREVIOUS_MODEL = "previous_model";

    private static final String PREVIOUS_RELEASE = "previous_release";

    /**
     * Prefix for the debug log line written when decodeIconBitmap catches an
     * IllegalArgumentException.
     */
    private static final String ICON_DECODE_ERROR_MESSAGE = "IllegalArgumentException ";

    /**
     * Keys for writing and reading json manifest file.
     */
    public static final String APP_DATA_INCLUDED_KEY = "jsonAppDataIncluded";

    /**
     * Holds the icon as a Base64 PNG string, or an empty string when the app has no icon;
     * createAppInfo skips decoding when the string is empty.
     */
    public static final String APP_ICON_BITMAP_KEY = "jsonAppIconBitmapString";

    /**
     * Optional on read: createAppInfo uses 0 when the key is absent.
     */
    public static final String APP_LAST_USED_TIME_KEY = "jsonAppLastUsedTime";

    public static final String APP_NAME_KEY = "jsonAppName";

    /**
     * Written by appInfoToJson but not read back by createAppInfo.
     */
    public static final String APP_PACKAGE_NAME_JSON_KEY = "jsonAppPackageName";

    public static final String APP_PACKAGE_SIZE_KEY = "jsonAppSize";

    public static final String APP_SELECTED_FOR_TRANSFER_KEY = "jsonAppSelectedForTransfer";

    /**
     * Item-level count of apps whose data is included; the sender reads it from ApplicationSource
     * and the receiver stores it back into ApplicationSource.
     */
    public static final String APPS_WITH_APP_DATA_INCLUDED_JSON_KEY = "jsonNrOfAppsWithAppDataIncluded";

    /**
     * Used both per app and per application-data item; at item level the receiver adds it to the
     * archive total to set the payload offset.
     */
    public static final String APP_DATA_SIZE_JSON_KEY = "jsonAppDataSize";

    /**
     * Writes the names of the temporary files that need to be deleted to the
     * given json writer.
     */
    public static void writeFilesToDelete(JSONStringer writer, List<FileContentItem> list,
            boolean informationFile) throws JSONException {

        // Produces filesToDelete: {informationFile: flag, typeName: {chunkFileNames: [...]}} for
        // each item. A key is emitted first, so the caller must already have an object open on the
        // writer.
        writer.key("filesToDelete");
        writer.object()
                .key("informationFile").value(informationFile);

        for (FileContentItem item : list) {
            writer.key(item.getTypeName());
            writer.object();

            writer.key("chunkFileNames");
            writer.array();
            for (String file : item.getFiles()) {
                writer.value(file);
            }

            // Each type's manifest name is appended after its chunk names so it is deleted along
            // with them; for example type contacts with chunks a and b gives [a, b,
            // contacts_manifest].
            writer.value(item.getTypeName() + "_manifest");

            writer.endArray();
            writer.endObject();
        }
        writer.endObject();
    }

    /**
     * Add email resources to given json writer.
     */
    public static void writeEmailResources(JSONStringer writer, Context context,
            String accountName) throws JSONException {
        // Writes one nested object per CloudEmailType, keyed by its type name; as with
        // writeFilesToDelete, an object must already be open on the writer.
        writer.key("emailResources");
        writer.object();

        for (final CloudEmailType type : CloudEmailType.types) {
            writeEmailResource(context, writer, type, accountName);
        }

        writer.endObject();
    }

    private static void writeEmailResource(Context context, JSONStringer writer,
            CloudEmailType emailType, String accountName) throws JSONException {
        writer.key(emailType.getTypeName());
        // Key numbering does not follow the getter names: emailFifthPart carries the action text,
        // emailLastPart carries getFifthPart, and emailSixthPart is written empty. Only the second
        // and third parts use the account name.
        writer.object()
                .key("emailPrivacyPolicy")
                .value(context.getString(R.string.privacy_notice_title_list))
                .key("emailSubject")
                .value(emailType.getSubject(context))
                .key("emailFirstPart")
                .value(emailType.getFirstPart(context))
                .key("emailSecondPart")
                .value(emailType.getBody(context, accountName))
                .key("emailThirdPart")
                .value(emailType.getThirdPart(context, accountName))
                .key("emailFourthPart")
                .value(emailType.getFourthPart(context))
                .key("emailFifthPart")
                .value(emailType.getActionText(context))
                .key("emailSixthPart")
                .value("")
                .key("emailLastPart")
                .value(
                        emailType.getFifthPart(context)).endObject();
    }

    /**
     * Writes the salt, iv and hash value to a file.
     *
     * @param context The context.
     */
    public static void writeEncryptionMetaData(Context context) {
        // Salt and IV come from preferences as stored strings. The signature is computed over the
        // manifest file found in the temp directory, so writeSdCardManifest has to run before
        // this.
        String salt = AppPreferences.getSdCardEncryptionSalt(context);
        String iv = AppPreferences.getSdCardEncryptionIv(context);
        String hash = SignatureUtil
                .getSignature(getSdCardManifestPath(context), KeyManager2.getKey());
        // Array order is the contract: readEncryptionMetaData reads salt at index 0, IV at 1 and
        // signature at 2 by position, not by key.
        JSONArray array = new JSONArray();
        try {
            JSONObject saltObject = new JSONObject();
            saltObject.put("encryptionSalt", salt);
            JSONObject ivObject = new JSONObject();
            ivObject.put("encryptionIV", iv);
            JSONObject hashObject = new JSONObject();
            hashObject.put("signature", hash);

            array.put(saltObject);
            array.put(ivObject);
            array.put(hashObject);
        } catch (JSONException e) {
            TransferLogger.debug("Error creating encryption metadata file: ",
                    e.getMessage());
            // On failure this call writes no metadata file at all.
            return;
        }
        String path = StorageFileUtils.getAppTempDirectory(context) + File.separator
                + "encryptionMetaData";
        // Uses the same writer as the manifest, so this file also gets the size/CRC suffix that
        // isEncryptionMetaDataValid checks.
        writeJsonToFile(context, array.toString(), path);
    }

    /**
     * Reads the encryption meta data file and stores the salt, iv and hash value
     * in app preferences.
     *
     * @param context The context.
     * @throws IOException If the metadata file can't be found.
     * @throws JSONException If the metadata file is corrupt.
     */
    public static void readEncryptionMetaData(Context context) throws IOException,
            JSONException {
        // Lookup is by name fragment because writeJsonToFile appends a size/CRC suffix to the file
        // name.
        File file = findEncryptionMetaDataFile(context);
        if (file == null) {
            throw new IOException("Encryption meta data file is not found");
        }
        // Positions must match writeEncryptionMetaData. A short array or a missing key throws
        // JSONException before any preference is set, so the three values are stored together or
        // not at all.
        JSONArray array = new JSONArray(StorageFileUtils.readTextFile(file));
        String salt = array.getJSONObject(0).getString("encryptionSalt");
        String iv =  array.getJSONObject(1).getString("encryptionIV");
        String hash = array.getJSONObject(2).getString("signature");

        AppPreferences.setSdCardEncryptionSalt(context, salt);
        AppPreferences.setSdCardEncryptionIv(context, iv);
        AppPreferences.setSdCardEncryptionSignature(context, hash);
    }

    /**
     * Write all selected content to JSON file.
     */
    public static void writeSdCardManifest(List<ContentItem> contentItems,
            Context context) {
        // Building does not throw: a JSONException during the build is logged and the partly
        // filled root is still written.
        JSONObject root = buildSdCardManifestJson(contentItems, context);
        writeManifestFile(context, root);
    }

    /**
     * Reads the JSON manifest file into a container
     * in the SD card scenario.
     *
     * @param context The context.
     * @throws IOException If the manifest can't be found.
     * @throws JSONException If the manifest is corrupt.
     */
    public static ArrayList<ContentItem> readSdCardManifest(Context context)
            throws IOException, JSONException {
        File file = findManifestFile(context);
        if (file == null) {
            throw new IOException("Json sd card manifest file is not found");
        }
        JSONObject json = new JSONObject(StorageFileUtils.readTextFile(file));
        // Only version 1 is accepted; isManifestVersionOk throws JSONException when the key is
        // missing.
        if (!isManifestVersionOk(json)) {
            TransferLogger.error("Json manifest version is not ok");
            throw new JSONException("Json manifest version is not ok");
        }
        // Device reporting runs before content is parsed, so it still happens when
        // parseSdCardContent later throws.
        IddReporter.storePreviousDevice(json);
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_PREPARE_STARTED_ON_RECEIVER);

        // Must be set before parsing, because parseSdCardContent compares each item's minimum
        // version against the other device's APK version.
        DeviceManager.setOtherDeviceApkVersion(
                json.getInt("sdCardApkVersionCodeSender"));

        return parseSdCardContent(context, json);
    }

    /**
     * Get the absolute path and name of SD card manifest file.
     */
    public static String getSdCardManifestPath(Context context) {
        // Returns null instead of throwing when the file is absent; isManifestFileValid checks for
        // that null.
        File manifestFile = findManifestFile(context);
        if (manifestFile != null) {
            return manifestFile.getPath();
        } else {
            TransferLogger.error("jsonSDCardManifest does not exist");
            return null;
        }
    }

    /**
     * Find the manifest file.
     *
     * @param context The {@link Context}.
     * @return {@code File} pointing to the manifest file.
     */
    public static File findManifestFile(Context context) {
        // Returns the first entry whose name contains jsonManifest, in listFiles order, which has
        // no defined sort. A temp folder that does not exist gives null.
        File rootFolder = StorageFileUtils.getAppTempDirectory(context);
        if (rootFolder.exists()) {
            for (File file : rootFolder.listFiles()) {
                // Substring matching finds the file after writeJsonToFile has appended the
                // size/CRC suffix to its name.
                if (file.getName().contains("jsonManifest")) {
                    return file;
                }
            }
        }

        TransferLogger.error("jsonSDCardManifest does not exist");
        return null;
    }

    /**
     * Finds the encryption meta data file.
     *
     * @param context The context.
     * @return The file or {@code null} if it can't be found.
     */
    public static File findEncryptionMetaDataFile(Context context) {
        File rootFolder = StorageFileUtils.getAppTempDirectory(context);
        if (rootFolder.exists()) {
            // Same substring lookup as findManifestFile, keyed on encryptionMetaData.
            for (File file : rootFolder.listFiles()) {
                if (file.getName().contains("encryptionMetaData")) {
                    return file;
                }
            }
        }

        TransferLogger.error("encryptionMetaData does not exist");
        return null;
    }

    /**
     * Builds the information about content (content types and min supported version codes)
     * of the sender in the form of JSON array.
     *
     * @param context the Context.
     */
    public static JSONArray getAvailableContentJson(Context context) {
        // Sender side: one {name, minVersionCode} entry per supported type, the shape
        // buildSenderSupportedContent reads.
        JSONArray array = new JSONArray();
        List<ContentType2> contentTypes = DeviceManager.getSupportedContentTypes(context, true);
        for (ContentType2 contentType : contentTypes) {
            JSONObject contentTypeJson = new JSONObject();
            try {
                contentTypeJson.put("name", contentType.name());
                contentTypeJson.put("minVersionCode", contentType.getMinVersionCode());
            } catch (JSONException ex) {
                // A failed put still appends the possibly partial object, so the array keeps one
                // entry per content type.
                TransferLogger.error("Error generating available content JSON data.", ex);
            }
            array.put(contentTypeJson);
        }

        return array;
    }

    /**
     * Builds a JSON object listing which of the sender's content types are available
     * and which are unavailable.
     *
     * @param senderSupportedContent the JsonArray sent from sender.
     * @param context the Context.
     * @param senderSdk the sender sdk.
     */
    public static JSONObject buildSenderSupportedContent(JSONArray senderSupportedContent,
            Context context, int senderSdk) {
        JSONObject result = new JSONObject();
        JSONArray availableContent = new JSONArray();
        JSONArray unavailableContent = new JSONArray();
        JSONArray backupManagerIncompatibleContent = new JSONArray();
        JSONArray versionMismatchContent = new JSONArray();
        // This device's own supported types, queried with false, while getAvailableContentJson
        // queries with true.
        List<ContentType2> receiverSupportedContent = DeviceManager.getSupportedContentTypes(context, false);

        try {
            for (int i = 0; i < senderSupportedContent.length(); i++) {
                JSONObject contentTypeJson = senderSupportedContent.getJSONObject(i);
                ContentType2 contentType = ContentType2.fromName(contentTypeJson.getString("name"));
                // Names this device does not know are skipped and appear in none of the four
                // result lists.
                if (contentType != null) {
                    boolean isAllowedBySdk = true;
                    // Transferable types are blocked when the sender's SDK fails the backup
                    // manager check, whatever the version codes are.
                    if (contentType.isTransferable() && !DeviceManager.isBackupManagerVersionOk(senderSdk)) {
                        isAllowedBySdk = false;
                    }
                    // The effective minimum is the stricter of the sender's and this device's
                    // requirement, and both installed APKs must reach it. For example minimums 5
                    // and 7 give 7; APK versions 8 and 6 give min 6, which is below 7, so the type
                    // is not allowed.
                    int minVersionCode = Math.max(contentTypeJson.getInt("minVersionCode"),
                            contentType.getMinVersionCode());
                    boolean isInstalledVersionAllowed
                            = Math.min(DeviceManager.getOtherDeviceApkVersion(),
                            DeviceManager.getAPKVersionCode(context)) >= minVersionCode;
                    if (receiverSupportedContent.contains(contentType) && isInstalledVersionAllowed
                            && isAllowedBySdk) {
                        // Allowed and supported goes to availableContent. Allowed by SDK but
                        // unsupported goes to unavailableContent, or to versionNotMatchContent
                        // when too old. Blocked by SDK goes to backupManagerNotCompatible before
                        // the version is considered.
                        availableContent.put(contentType.name());
                    } else if (isAllowedBySdk){
                        // The reason is put into the sender's element object in place, changing
                        // the caller's array, but only the name is copied into the result.
                        contentTypeJson.put("unavailableContentReason",
                                isInstalledVersionAllowed ? "contentIsNotSupported"
                                                          : "contentMinVersionTooLow");
                        if (isInstalledVersionAllowed) {
                            unavailableContent.put(contentTypeJson.getString("name"));
                        } else {
                            versionMismatchContent.put(contentTypeJson.getString("name"));
                        }
                    } else {
                        backupManagerIncompatibleContent.put(contentTypeJson.getString("name"));
                    }
                }
            }
            // Result keys are put only after the loop, so a JSONException on any element leaves
            // the result empty instead of partial.
            result.put("unavailableContent", unavailableContent);
            result.put("backupManagerNotCompatible", backupManagerIncompatibleContent);
            result.put("availableContent", availableContent);
            result.put("versionNotMatchContent", versionMismatchContent);
        } catch (JSONException ex) {
            TransferLogger.error(
                    "Exception caught when parsing received sender supported content.", ex);
        }

        return result;
    }

    /**
     * Create a {@link PreExtractedApplicationInfo} from a JSON object.
     *
     * @param context the {@link Context}.
     * @param res the {@link Resources}.
     * @param json the {@link JSONObject}.
     * @return a {@link PreExtractedApplicationInfo}.
     */
    public static PreExtractedApplicationInfo createAppInfo(Context context, Resources res,
            JSONObject json) {
        // A missing required key (name, size, data-included value, selected flag or icon string)
        // makes this return null after logging; last-used time and data size are optional.
        PreExtractedApplicationInfo appInfo = null;
        try {
            String appName = json.getString(ManifestJsonWriter.APP_NAME_KEY);
            long packageSize = json.getLong(ManifestJsonWriter.APP_PACKAGE_SIZE_KEY);
            long lastUsedTime = 0;
            if (json.has(ManifestJsonWriter.APP_LAST_USED_TIME_KEY)) {
                lastUsedTime = json.getLong(ManifestJsonWriter.APP_LAST_USED_TIME_KEY);
            }
            int appDataIncludedValue = json.getInt(ManifestJsonWriter.APP_DATA_INCLUDED_KEY);
            boolean selectedForTransfer =
                    json.getBoolean(ManifestJsonWriter.APP_SELECTED_FOR_TRANSFER_KEY);

            BitmapDrawable appIcon = null;
            String iconBitmapString = json.getString(ManifestJsonWriter.APP_ICON_BITMAP_KEY);
            // An empty icon string, as encodeIconBitmap writes for a null drawable, leaves the
            // icon null.
            if (iconBitmapString.length() > 0) {
                appIcon = ManifestJsonWriter.decodeIconBitmap(res, iconBitmapString);
            }

            appInfo = new PreExtractedApplicationInfo(context, appName, packageSize,
                    appDataIncludedValue, selectedForTransfer, appIcon,
                    lastUsedTime);
            // Data size is set after construction because the constructor takes no such argument.
            if (json.has(ManifestJsonWriter.APP_DATA_SIZE_JSON_KEY)) {
                long dataSize = json.getLong(ManifestJsonWriter.APP_DATA_SIZE_JSON_KEY);
                appInfo.setDataSize(dataSize);
            }
        } catch (JSONException e) {
            TransferLogger.debug("JSONException " + e.getMessage());
        }
        return appInfo;
    }

    /**
     * Build JSON from the application app info.
     * @return the JSON representation of the {@link PreExtractedApplicationInfo}.
     */
    public static JSONObject appInfoToJson(PreExtractedApplicationInfo info) {
        // On a JSONException the partly filled object is logged and returned. The package name is
        // written last and createAppInfo does not read it back.
        JSONObject res = new JSONObject();
        try {
            res.put(ManifestJsonWriter.APP_NAME_KEY, info.getAppName());
            res.put(ManifestJsonWriter.APP_PACKAGE_SIZE_KEY, info.getPackageSize());
            res.put(ManifestJsonWriter.APP_LAST_USED_TIME_KEY, info.getLastUsedTime());
            res.put(ManifestJsonWriter.APP_DATA_SIZE_JSON_KEY, info.getDataSize());
            res.put(ManifestJsonWriter.APP_DATA_INCLUDED_KEY, info.getAppDataIncludedValue());
            res.put(ManifestJsonWriter.APP_SELECTED_FOR_TRANSFER_KEY,
                    info.isSelectedForTransfer());
            // The icon is encoded as PNG on each call; putApplicationDetails may already have
            // replaced it with a resized one.
            res.put(ManifestJsonWriter.APP_ICON_BITMAP_KEY, encodeIconBitmap(info.getAppIcon()));
            res.put(ManifestJsonWriter.APP_PACKAGE_NAME_JSON_KEY,
                    info.getApplicationInfo().packageName);

        } catch (JSONException e) {
            TransferLogger.debug("JSONException " + e.getMessage());
        }

        return res;
    }

    /**
     * Decode a {@link Base64} encoded String to a {@link BitmapDrawable}.
     * @param res the {@link Resources}
     * @param iconBitmapString the {@link Base64} encoded String
     * @return the {@link BitmapDrawable}
     */
    public static BitmapDrawable decodeIconBitmap(Resources res, String iconBitmapString) {
        BitmapDrawable iconDrawable = null;
        try {
            // Malformed input throws IllegalArgumentException, which is logged and turns into a
            // null result.
            byte[] decodedAppIcon = Base64.decode(iconBitmapString, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image; the drawable is then
            // built around a null bitmap, so the method returns a non-null drawable in that case.
            Bitmap icon = BitmapFactory.decodeByteArray(decodedAppIcon, 0, decodedAppIcon.length);
            iconDrawable = new BitmapDrawable(res, icon);
        } catch (IllegalArgumentException e) {
            TransferLogger.debug(ICON_DECODE_ERROR_MESSAGE + e.getMessage());
        }
        return iconDrawable;
    }

    /**
     * Casts to BitmapDrawable, so any other drawable type throws ClassCastException. PNG is
     * lossless, so the quality value 100 has no effect, and Base64.DEFAULT inserts line breaks,
     * which Base64.decode accepts.
     */
    private static String encodeIconBitmap(Drawable drawable) {
        if (drawable == null) {
            return "";
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Check if the encoded bitmap is not longer than the specified maxSize.
     *
     * @param drawable the {@link Drawable}.
     * @param maxSize maximum number of characters allowed.
     * @return true if size is within maxSize, false otherwise.
     */
    public static boolean isIconWithinSize(Drawable drawable, int maxSize) {
        // Encodes the full icon to measure it. The limit counts Base64 characters, about four
        // thirds of the PNG byte count plus line breaks.
        String encodedIcon = encodeIconBitmap(drawable);
        return encodedIcon.length() <= maxSize;
    }

    /**
     * Check if backup data is valid.
     *
     * @param context The current context.
     * @return true if backup is valid.
     */
    public static boolean isBackupDataValid(Context context) {
        // Both files must exist and pass their size/CRC check; the manifest is checked first and a
        // failure there skips the metadata check.
        return isManifestFileValid(context) && isEncryptionMetaDataValid(context);
    }

    /**
     * Check if manifest file is valid.
     *
     * @param context The current context.
     * @return true if manifest file is valid.
     */
    public static boolean isManifestFileValid(Context context) {
        String manifestFilePath = ManifestJsonWriter.getSdCardManifestPath(context);
        // The path comes from getSdCardManifestPath, so the same first-match name lookup applies.
        return manifestFilePath != null && FileSizeCrc.isValidSizeCrcFile(new File(manifestFilePath));
    }

    /**
     * Check if encryption meta data file is valid.
     *
     * @param context The current context.
     * @return true if encryption meta data file is valid.
     */
    public static boolean isEncryptionMetaDataValid(Context context) {
        File encryptionMetaDataFile = ManifestJsonWriter.findEncryptionMetaDataFile(context);
        return encryptionMetaDataFile != null && FileSizeCrc.isValidSizeCrcFile(encryptionMetaDataFile);
    }

    /**
     * Put application details in JSON format.
     * @param context context
     * @param appInfos list of app infos
     * @param writer JSON writer to write details to
     * @throws JSONException e
     */
    public static void putApplicationDetails(Context context,
            List<PreExtractedApplicationInfo> appInfos, JSONObject writer) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (PreExtractedApplicationInfo appInfo : appInfos) {
            // Only apps selected for transfer are written.
            if (appInfo.isSelectedForTransfer()) {
                // Icons whose Base64 form is longer than 50000 characters are replaced on the app
                // info itself with getResizedAppIcon(res, 64), so the change outlives this call.
                if (!isIconWithinSize(appInfo.getAppIcon(), 50000)) {
                    // Icon is way to big. Create a small replacement icon instead.
                    appInfo.setAppIcon(appInfo.getResizedAppIcon(context.getResources(),
                            64));
                }
                jsonArray.put(appInfoToJson(appInfo));
            }
        }
        // The key is left out entirely when no app is selected; parseSdCardContent checks for it
        // with has.
        if (jsonArray.length() > 0) {
            writer.put("applicationDetails", jsonArray);
        }
    }

    /**
     * Build the JSON object to write to disk when copying to SD card.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject buildSdCardManifestJson(List<ContentItem> contentItems,
            Context context) {
        // A JSONException stops the loop, so root keeps its header but can lack
        // sdCardSelectedContent, which parseSdCardContent requires.
        JSONObject root = new JSONObject();
        try {
            putManifestHeader(root, context);

            JSONArray jsonItems = new JSONArray();
            for (ContentItem item : contentItems) {
                JSONObject json = new JSONObject();
                putContentHeader(json, item);
                putContentFiles(context, json, item);
                jsonItems.put(json);
            }
            root.put("sdCardSelectedContent", jsonItems);
        } catch (JSONException ex) {
            TransferLogger.error("Error generating selected SD card content JSON data.", ex);
        }
        return root;
    }

    /**
     * Writes manifest version 1, which isManifestVersionOk requires, plus the sender's SDK and APK
     * version codes that the reader uses.
     */
    private static void putManifestHeader(JSONObject json, Context context) throws JSONException {
        // Global info.
        json.put("sdCardManifestVersion", 1);
        json.put("sdCardDeviceSdkSender", DeviceManager.getSDKVersion());
        json.put("sdCardApkVersionCodeSender", DeviceManager.getAPKVersionCode(context));
        json.put(PREVIOUS_MANUFACTURER, DeviceManager.getManufacturer());
        json.put(PREVIOUS_MODEL, Build.MODEL);
        json.put(PREVIOUS_RELEASE, Build.VERSION.RELEASE);
    }

    /**
     * Writes common header fields to given JSONObject.
     */
    private static void putContentHeader(JSONObject json, ContentItem item) throws JSONException {
        // The type id selects the parsing branch on read; sdCardJsonData carries the item title.
        json.put("sdCardContentType", item.getContentType().getTypeId());
        json.put("sdCardContentCompressionRatio", item.getScale());
        json.put("sdCardContentMinVersionCode", item.getContentType().getMinVersionCode());
        // Progress count is restored as progressTotal and total size as sizeTotal.
        json.put("sdCardContentCounts", item.getProgressCount());
        json.put("sdCardContentFileSize", item.getSizeTotal());
        json.put("sdCardJsonData", item.getTitle());
    }

    /**
     * Writes any content file fields to given JSONObject.
     */
    private static void putContentFiles(Context context, JSONObject json, ContentItem item)
            throws JSONException {
        ContentType2 type = item.getContentType();
        // sdCardFileName has three shapes: a name array for conversations, an array of file
        // objects for application data, and a single name string for every other type.
        // parseSdCardContent branches the same way.
        if (type.getTypeId() == XTConstants.CONTENT_ID_CONVERSATIONS) {
            putContentFileName(item, json);

            // Conversations carry ConversationStats as their extra; the reader restores both
            // counts into it.
            json.put("sdCardSmsCounts", ((ConversationStats) item.getExtra()).getSmsCount());
            json.put("sdCardMmsCounts", ((ConversationStats) item.getExtra()).getMmsCount());

        } else {
            if (type.isMedia() || type.isDocuments()) {
                // Media and documents store only their category name.
                json.put("sdCardFileName", StorageFileUtils.getCategoryName(type));
            } else if (type.isApplicationData()) {
                // Each archive path is stored relative to the temp directory by removing the base
                // path text; for example base /t and path /t/app1 gives /app1, which the reader
                // appends straight to the base.
                List<String> fileNames = Arrays.asList(item.getStats().getPaths());
                Map<String, Long> filePropertyMap = item.getStats().getSizes();

                JSONArray result = new JSONArray();
                String basePath = StorageFileUtils.getAppTempDirectory(context).getPath();
                for (String filePath : fileNames) {
                    File file = new File(filePath);
                    String path = filePath.replace(basePath, "");
                    JSONObject jsonFileProperties = new JSONObject();
                    jsonFileProperties.put("sdCardFile", path);
                    jsonFileProperties.put("sdCardFileCrc",
                            filePropertyMap.get(filePath));
                    jsonFileProperties.put("sdCardFileSize", file.length());
                    result.put(jsonFileProperties);
                }
                json.put("sdCardFileName", result);

                // Recount selected values.
                ApplicationSource appSource = ApplicationSource.getInstance(context);
                // Recounts before the count is read, so it reflects the current selection.
                appSource.recountTransferable();
                json.put(APPS_WITH_APP_DATA_INCLUDED_JSON_KEY,
                        appSource.getTransferableCount());
                json.put(APP_DATA_SIZE_JSON_KEY, appSource.getSelectedDataSize());
                // Application details come from the pre-extractor singleton's list, not from this
                // item.
                List<PreExtractedApplicationInfo> appInfoList = ApplicationPreExtractor
                        .getInstance().getPreExtractedApplicationInfoList();
                putApplicationDetails(context, appInfoList, json);
            } else {
                // Other types store the stats label as their single archive name.
                json.put("sdCardFileName", item.getStats().getLabel());
                if (type.getTypeId() == XTConstants.CONTENT_ID_HOME
                        && item.hasSource()) {
                    // Home items that have a source also record the wallpaper archive label.
                    json.put("sdCardHomeWallpaperFile", item.getSourceType().getLabel());
                }
            }
        }
    }

    /**
     * Label first, optional source label second; the reader treats index 0 as the SMS database and
     * index 1, when present, as the MMS archive.
     */
    private static void putContentFileName(ContentItem item, JSONObject json)
            throws JSONException {
        List<String> array = new ArrayList<String>();
        array.add(item.getStats().getLabel());
        if (item.hasSource()) {
            array.add(item.getSourceType().getLabel());
        }
        json.put("sdCardFileName", new JSONArray(array));
    }

    private static void writeManifestFile(Context context, JSONObject root) {
        // Fixed name jsonManifest in the temp directory; writeJsonToFile appends the size/CRC
        // suffix afterwards.
        String filepath = StorageFileUtils.getAppTempDirectory(context) + File.separator
                + "jsonManifest";
        writeJsonToFile(context, root.toString(), filepath);
    }

    /**
     * Write JSON object to given file path. Add a CRC suffix and a size suffix.
     */
    private static void writeJsonToFile(Context context, String json, String filepath) {
        FileOutputStream outStream = null;
        // Above O_MR1 the file is written through a DocumentFile and ContentResolver stream,
        // otherwise through a FileWriter. If resolveDocumentFile returns null, no content is
        // written.
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile file =
                    StorageFileUtils.resolveDocumentFile(context, filepath, null);
            if (file != null) {
                try {
                    outStream = (FileOutputStream) context.getContentResolver()
                            .openOutputStream(file.getUri());
                    if (outStream != null) {
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        outStream.write(json.getBytes());
                        outStream.flush();
                        TransferLogger.debugLocally("Successfully copied JSON object:\n " + json);
                    }
                } catch (IOException ex) {
                    TransferLogger.error("Error writing JSON file: ",
                            ex.getMessage());
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException ex) {
                            TransferLogger.error("Error writing JSON file: ", ex.getMessage());
                        }
                    }
                }
            }
        } else {
            FileWriter writer = null;
            try {
                File file = new File(filepath);
                writer = new FileWriter(file);
                writer.write(json);
                writer.flush();
                TransferLogger.debugLocally("Successfully copied JSON object:\n " + json);
            } catch (IOException ex) {
                TransferLogger.error("Error writing JSON file: ", ex.getMessage());
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException ex) {
                    TransferLogger.error("Error writing JSON file: ", ex.getMessage());
                }
            }
        }
        // Runs even when writing failed, because write errors are only logged and never rethrown.
        FileSizeCrc.addSizeCrcSuffix(context, filepath);
    }

    private static boolean isManifestVersionOk(JSONObject root) throws JSONException {
        // A missing version key throws JSONException, which readSdCardManifest passes on instead
        // of logging the version error.
        return root.getInt("sdCardManifestVersion") == 1;
    }

    /**
     * Returns the file for the given path, which must lie inside the base folder.
     */
    private static File fileInBase(String basePath, String path) throws JSONException {
        // Canonicalising both sides resolves .. segments and symbolic links, so base /t with path
        // /t/../x becomes /x and is rejected. A separator is appended to the base so /tmpx does
        // not pass as inside /tmp.
        File file = new File(path);
        try {
            String base = new File(basePath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new JSONException("Json manifest file name is not valid: " + path);
            }
        } catch (IOException ex) {
            // A failed canonicalisation is reported as the same JSONException, so callers see one
            // error type for any name that is not accepted.
            throw new JSONException("Json manifest file name is not valid: " + path);
        }
        // Returns the path as given, not its canonical form.
        return file;
    }

    /**
     * Parses the selected content of the SD card manifest into content items.
     * This is used when copying from SD card.
     *
     * @return the parsed content items.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<ContentItem> parseSdCardContent(final Context context,
            final JSONObject root) throws JSONException {
        final ArrayList<ContentItem> contentItems = new ArrayList<ContentItem>();

        JSONArray array = root.getJSONArray("sdCardSelectedContent");
        String basePath = StorageFileUtils.getAppTempDirectory(context).getPath();
        // The sender's SDK is read once and used for every item's backup manager check.
        int senderSdkVersion = root.getInt("sdCardDeviceSdkSender");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);

            int type = json.getInt("sdCardContentType");
            ContentItem item = new ContentItem(ContentType2.fromId(type));

            // Conversations keep ConversationStats as their extra, which receives the counts
            // putContentFiles wrote.
            if (item.getContentType() == ContentType2.CONVERSATIONS) {
                ConversationStats stats = ((ConversationStats) item.getExtra());
                stats.setSmsCount(json.getLong("sdCardSmsCounts"));
                stats.setMmsCount(json.getLong("sdCardMmsCounts"));
            }

            // Starts true and is cleared by the SDK check, the application-data target check or a
            // failed integrity check. The item is enabled at the end only if it stays true and the
            // type is not home.
            boolean allFilesOk = true;
            if (item.getContentType().isTransferable()
                    && !DeviceManager.isBackupManagerVersionOk(senderSdkVersion)) {
                item.setEnabledState(false);
                allFilesOk = false;
            }

            // Application data is disabled unless isTargetSdkOrLower(O_MR1) holds, but it is still
            // parsed and listed.
            if (!DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.O_MR1)
                    && item.getContentType() == ContentType2.APPLICATION_DATA) {
                item.setEnabled(false);
                allFilesOk = false;
            }

            // The title is optional; when absent the ContentItem keeps its default.
            if (json.has("sdCardJsonData")) {
                String title = json.getString("sdCardJsonData");
                item.setTitle(title);
            }

            // These reads are required keys; each missing one aborts the whole parse with
            // JSONException.
            item.setProgressTotal(json.getInt("sdCardContentCounts"));
            long sizeTotal = json.getLong("sdCardContentFileSize");
            item.setScale(json.getDouble("sdCardContentCompressionRatio"));
            item.setSizeTotal(sizeTotal);

            // Paths are decoded in the same shapes putContentFiles writes, each joined to the temp
            // directory and passed through fileInBase.
            if (type == XTConstants.CONTENT_ID_CONVERSATIONS) {
                JSONArray list = json.getJSONArray("sdCardFileName");
                String smsPath = basePath + File.separator + list.getString(0);
                File dbPath = fileInBase(basePath, smsPath);
                CountedFileSet countedFileSet = new CountedFileSet(dbPath);
                // Every archive of an item uses the salt from KeyManager2; a source copies the
                // stats key instead of fetching it again.
                countedFileSet.setKey(KeyManager2.getOrCreateSalt(context));
                item.setStats(countedFileSet);

                // A second entry, when present, is the MMS archive attached as the item's source.
                if (list.length() > 1) {
                    String mmsPath = basePath + File.separator + list.getString(1);
                    File archivePath = fileInBase(basePath, mmsPath);
                    FileSet source = new FileSet(archivePath);
                    source.setKey(item.getStats().getKey());
                    item.setSource(source, false);
                }
            } else if (type == XTConstants.CONTENT_ID_APPLICATION_DATA) {
                JSONArray fileEntries = json.getJSONArray("sdCardFileName");
                List<File> fileList = new ArrayList<File>();
                for (int j = 0; j < fileEntries.length(); j++) {
                    JSONObject jsonFileProperties = fileEntries.getJSONObject(j);
                    long crc = jsonFileProperties.getLong("sdCardFileCrc");
                    long fileSize = jsonFileProperties.getLong("sdCardFileSize");
                    // Stored paths keep the leading separator left when the base was stripped, so
                    // base and path are joined without adding one.
                    String path = basePath
                            + jsonFileProperties.getString("sdCardFile");
                    File archivePath = fileInBase(basePath, path);
                    // A size or CRC mismatch keeps the file in the list but prevents enabling and
                    // clears the notes flag.
                    if (!FileSizeCrc.matchesSizeAndCrc(archivePath, fileSize, crc)) {
                        TransferLogger.error(
                                "File integrity failed for " + archivePath.getAbsolutePath());
                        allFilesOk = false;
                        item.setNotesFlag(false);
                    }
                    fileList.add(archivePath);
                }
                if (json.has(APP_DATA_SIZE_JSON_KEY)) {
                    long dataSize = json.getLong(APP_DATA_SIZE_JSON_KEY);
                    JsonPayload payload = (JsonPayload) item.getExtra();
                    // The offset is the archive total plus the app data size; for example 1000
                    // bytes of archives and 250 of data give 1250.
                    payload.setOffset(sizeTotal + dataSize);
                }

                if (json.has("applicationDetails")) {
                    JSONArray jsonArray = json.getJSONArray("applicationDetails");
                    JsonPayload payload = (JsonPayload) item.getExtra();
                    payload.setJson(jsonArray);
                }

                // Files are collected in manifest order into a single counted set.
                File[] files = new File[fileList.size()];
                files = fileList.toArray(files);
                CountedFileSet countedFileSet = new CountedFileSet(files);
                countedFileSet.setKey(KeyManager2.getOrCreateSalt(context));
                item.setStats(countedFileSet);
                // Stores the count back into the ApplicationSource singleton, the sender's source
                // for this value.
                if (json.has(APPS_WITH_APP_DATA_INCLUDED_JSON_KEY)) {
                    int appsWithAppDataIncluded = json
                            .getInt(ManifestJsonWriter.APPS_WITH_APP_DATA_INCLUDED_JSON_KEY);
                    ApplicationSource appSource = ApplicationSource.getInstance(context);
                    appSource.setTransferableCount(appsWithAppDataIncluded);
                }
            } else {
                // A single archive name, which also covers the category names used for media and
                // documents.
                String archivePath = basePath + File.separator
                        + json.getString("sdCardFileName");
                File archive = fileInBase(basePath, archivePath);
                CountedFileSet fileset = new CountedFileSet(archive);
                fileset.setKey(KeyManager2.getOrCreateSalt(context));
                item.setStats(fileset);

                // The wallpaper archive becomes the home item's source and shares its key.
                if (type == XTConstants.CONTENT_ID_HOME
                        && json.has("sdCardHomeWallpaperFile")) {
                    String wallpaperPath = basePath + File.separator
                            + json.getString("sdCardHomeWallpaperFile");
                    File wallpaperArchive = fileInBase(basePath, wallpaperPath);
                    FileSet source = new FileSet(wallpaperArchive);
                    source.setKey(item.getStats().getKey());
                    item.setSource(source, false);
                }
            }

            // Media stats take the manifest's total size instead of one measured on disk.
            if (item.getContentType().isMedia()) {
                item.getStats().setTotalSize(sizeTotal);
            }

            // Manifests without the per-item minimum leave availability unchanged. Otherwise the
            // stricter of the written and local minimum applies and both APK versions must reach
            // it; for example written 4 and local 6 give 6, and with sender 7 and receiver 5 the
            // result is false because 5 is below 6.
            if (json.has("sdCardContentMinVersionCode")) {
                long minVersionCode = json.getLong("sdCardContentMinVersionCode");
                minVersionCode = Math.max(minVersionCode, item.getContentType().getMinVersionCode());
                // The sender's version was stored by readSdCardManifest before parsing; this only
                // checks that the manifest carried it.
                if (root.has("sdCardApkVersionCodeSender")) {
                    boolean isVersionSupported =
                            DeviceManager.getOtherDeviceApkVersion() >= minVersionCode &&
                            DeviceManager.getAPKVersionCode(context) >= minVersionCode;
                    item.setAvailable(isVersionSupported);
                }
            }

            // Home items are not enabled here even when every check passes; items that failed keep
            // the state set by the earlier disable steps.
            if (allFilesOk && type != XTConstants.CONTENT_ID_HOME) {
                item.setEnabled(true);
            }

            // Items are added even when disabled, so the caller gets every entry in manifest
            // order.
            contentItems.add(item);
        }

        return contentItems;
    }
}
