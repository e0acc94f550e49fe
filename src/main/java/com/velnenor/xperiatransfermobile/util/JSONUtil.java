/*
 * Builds, writes and reads the JSON that a transfer exchanges: the SD card manifest, the
 * encryption metadata file beside it, the sender/receiver content-availability lists, per-app
 * details with Base64 PNG icons, and email text written into a caller's JSONStringer. On the
 * sending side, copyJsonManifest assembles device information plus one entry per selected content
 * and writes it to the SD card temp directory through writeJsonToFile.
 * createSDCardEncryptionMetaDataFile then signs the manifest it finds there, so the manifest has
 * to be written first. On the receiving side, loadEncryptionMetaData stores salt, IV and signature
 * in XTPreferences. readSdCardJsonManifest checks the manifest version, records the sender APK
 * version in DeviceManager and only then rebuilds ContentInformation objects, whose version checks
 * read that stored value.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;

import com.velnenor.libxtadditionals.apps.ApplicationPreExtractor;
import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.AppsMetaData;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile.content.cloud.EmailResources;
import com.velnenor.xperiatransfermobile.content.encryption.EncryptionTool;
import com.velnenor.xperiatransfermobile.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications.ApplicationHandler;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddManager;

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
 * Utility class for generating and saving/loading JSON data.
 *
 */
public class JSONUtil {

    /**
     * Written per application content entry by putSpecificContentInformation; when present on read
     * it restores the selected-apps-with-data count in ApplicationHandler.
     */
    public static final String JSON_NR_OF_APPS_WITH_APP_DATA_INCLUDED = "jsonNrOfAppsWithAppDataIncluded";

    public static final String JSON_APP_DATA_SIZE = "jsonAppDataSize";

    /**
     * Present only when at least one app is selected, so readers check for it with has() before
     * reading it.
     */
    public static final String JSON_APP_DETAILS = "applicationDetails";

    public static final String JSON_APP_NAME = "jsonAppName";

    public static final String JSON_APP_SIZE = "jsonAppSize";

    public static final String JSON_APP_LAST_USED = "jsonAppLastUsedTime";

    public static final String JSON_APP_DATA_INCLUDED = "jsonAppDataIncluded";

    public static final String JSON_APP_SELECTED = "jsonAppSelectedForTransfer";

    /**
     * Holds a Base64 PNG string, or an empty string when the app has no icon;
     * createPreExtractedApplicationInfo treats the empty string as "no icon".
     */
    public static final String JSON_APP_ICON_BITMAP_STRING = "jsonAppIconBitmapString";

    public static final String JSON_APP_PACKAGE_NAME = "jsonAppPackageName";

    public static final String SD_CARD_JSON_CONTENT_COUNTS = "sdCardContentCounts";

    public static final String SD_CARD_JSON_FILE = "sdCardFile";

    public static final String SD_CARD_JSON_FILE_CRC = "sdCardFileCrc";

    public static final String SD_CARD_JSON_FILE_SIZE = "sdCardFileSize";

    public static final String SD_CARD_JSON_MMS_COUNTS = "sdCardMmsCounts";

    public static final String SD_CARD_JSON_SMS_COUNTS = "sdCardSmsCounts";

    /**
     * Lookups find this file by substring match on its name rather than by exact equality.
     */
    public static final String SD_CARD_JSON_MANIFEST_FILE_NAME = "jsonManifest";

    /**
     * readSdCardJsonManifest rejects any manifest whose stored version is not exactly this value;
     * there is no range or compatibility check.
     */
    private static final int SD_CARD_MANIFEST_VERSION = 1;

    private static final String SD_CARD_JSON_MANIFEST_VERSION = "sdCardManifestVersion";

    private static final String SD_CARD_JSON_DATA = "sdCardJsonData";

    public static final String SD_CARD_JSON_CONTENT_FILE_SIZE = "sdCardContentFileSize";

    private static final String SD_CARD_JSON_CONTENT_COMPRESSION_RATIO = "sdCardContentCompressionRatio";

    private static final String SD_CARD_JSON_CONTENT_MIN_VERSION_CODE = "sdCardContentMinVersionCode";

    /**
     * The value under this key changes shape per content type. Conversations get an array of one
     * or two file names, media and document content get a folder name, application content gets an
     * array of {file, crc, size} objects, and all other content gets a single file name.
     */
    private static final String SD_CARD_JSON_CONTENT_TYPE_FILE_PATHS = "sdCardFileName";

    private static final String SD_CARD_JSON_CONTENT_TYPE = "sdCardContentType";

    /**
     * Besides recording the sender APK version, the presence of this key decides whether the
     * reader computes a version match per content at all.
     */
    private static final String SD_CARD_JSON_CONTENT_APK_VERSION_CODE_SENDER = "sdCardApkVersionCodeSender";

    private static final String SD_CARD_JSON_SD_CARD_DEVICE_SDK_SENDER = "sdCardDeviceSdkSender";

    private static final String SD_CARD_JSON_SELECTED_CONTENT = "sdCardSelectedContent";

    private static final String SD_CARD_JSON_HOME_WALLPAPER = "sdCardHomeWallpaperFile";

    /** The compression quality is set to max */
    public static final int MAX_QUALITY_COMPRESSION = 100;

    // iOS-specific
    public static final String IOS_UNSUPPORTED_ICLOUD_VERSIONS = "unsupported-icloud-versions";

    public static final String IOS_UNSUPPORTED_CABLE_VERSIONS = "unsupported-cable-versions";

    public static final String IOS_PROPS_ICLOUD_ENABLED = "icloud-enabled";

    public static final String IOS_PROPS = "ios";

    public static final String JSON_REQUIRE_DEFAULT_APP = "requireDefaultApp";

    public static final String JSON_IS_DEFAULT_APP = "isDefaultApp";

    public static final String JSON_VERSION_NOT_MATCH_CONTENT = "versionNotMatchContent";

    public static final String JSON_UNAVAILABLE_CONTENT = "unavailableContent";

    public static final String JSON_BACKUPMANAGER_NOT_COMPATIBLE = "backupManagerNotCompatible";

    private static final String JSON_AVAILABLE_CONTENT = "availableContent";

    public static final String JSON_FILE_PATH = "path";

    public static final String JSON_ENCRYPTION_KEY = "encryptionKey";

    public static final String JSON_ENCRYPTION_IV = "encryptionIV";

    public static final String JSON_BACKUP_VERSION = "backupVersion";

    public static final String JSON_INFORMATION_FILE = "informationFile";

    public static final String JSON_XML_FILE = "xmlFile";

    public static final String JSON_ATTACHMENT_FILE = "attachmentFile";

    public static final String JSON_CHUNK_FILE_NAMES = "chunkFileNames";

    public static final String JSON_TYPE = "type";

    public static final String JSON_SUPPORTED = "supported";

    public static final String JSON_SUPPORT_DETERMINED = "supportDetermined";

    public static final String JSON_HAS_READ_STORAGE_PERMISSION = "hasReadStoragePermission";

    public static final String JSON_HAS_WRITE_STORAGE_PERMISSION = "hasWriteStoragePermission";

    public static final String JSON_HAS_BACKUP_PERMISSION = "hasBackupPermission";

    public static final String JSON_HAS_RESTORE_PERMISSION = "hasRestorePermission";

    public static final String JSON_FILES_TO_DELETE = "filesToDelete";

    public static final String JSON_CONTENT_ARRAY = "content";

    public static final String JSON_XTM_APK_VERSION_NAME = "xtmApkVersionName";

    public static final String JSON_XTM_APK_VERSION_CODE = "xtmApkVersionCode";

    public static final String JSON_EMAIL_RESOURCES = "emailResources";

    public static final String JSON_EMAIL_PRIVACY = "emailPrivacyPolicy";

    public static final String JSON_EMAIL_SUBJECT = "emailSubject";

    public static final String JSON_EMAIL_FIRST_PART = "emailFirstPart";

    public static final String JSON_EMAIL_SECOND_PART = "emailSecondPart";

    public static final String JSON_EMAIL_THIRD_PART = "emailThirdPart";

    public static final String JSON_EMAIL_FOURTH_PART = "emailFourthPart";

    public static final String JSON_EMAIL_FIFTH_PART = "emailFifthPart";

    public static final String JSON_EMAIL_SIXTH_PART = "emailSixthPart";

    public static final String JSON_EMAIL_LAST_PART = "emailLastPart";

    /** Used in JSON objects. */
    public static final String JSON_MANIFEST_FILE_SUFFIX = "_manifest";

    private static final String JSON_UNAVAILABLE_CONTENT_REASON = "unavailableContentReason";

    private static final String JSON_UNAVAILABLE_UNSUPPORTED = "contentIsNotSupported";

    private static final String JSON_UNAVAILABLE_MIN_VERSION = "contentMinVersionTooLow";

    /**
     * Same string value as JSON_ENCRYPTION_IV; it is used only inside the encryption metadata
     * array.
     */
    private static final String SD_CARD_JSON_ENCRYPTION_IV = "encryptionIV";

    private static final String SD_CARD_JSON_ENCRYPTION_SALT = "encryptionSalt";

    /**
     * Matched by substring in getEncryptionMetaDataFile, like the manifest name.
     */
    private static final String SD_CARD_JSON_ENCRYPTION_META_DATA_FILE_NAME = "encryptionMetaData";

    private static final String SD_CARD_JSON_SIGNATURE = "signature";

    /**
     * Each entry produced by getAvailableSenderContentTypes is {name, minVersionCode};
     * getAvailableReceiverContentTypes reads both fields.
     */
    private static final String JSON_CONTENT_NAME = "name";

    private static final String JSON_CONTENT_MIN_VERSION_CODE = "minVersionCode";

    /**
     * Adds information about files that are to be deleted on sender side when transfer is finishing.
     *
     * @param metaDatas The content meta datas.
     * @param informationFileExistsOnSenderSide If a information file exists on sender side.
     * @param writer The jsonStringer to write to.
     * @throws JSONException If there is an error writing to the JSONStringer.
     */
    public static void addFilesToDeleteToJSON(JSONStringer writer, List<ContentChunkInformation> metaDatas,
            boolean informationFileExistsOnSenderSide) throws JSONException {
        // The writer must already have an open object, because this emits a key into it. For one
        // content named X with chunks c1 and c2, the result is
        // "filesToDelete":{"informationFile":true,"X":{"chunkFileNames":["c1","c2","X_manifest"]}}.
        writer.key(JSON_FILES_TO_DELETE);
        writer.object().key(JSON_INFORMATION_FILE).value(informationFileExistsOnSenderSide);
        for (ContentChunkInformation info : metaDatas) {
            // Each content gets its own object keyed by its content name, so two metaDatas entries
            // with the same name would produce a duplicate key in the output.
            writer.key(info.getContentName()).object().key(JSON_CHUNK_FILE_NAMES).array();
            for (String chunkFileName : info.getContentChunkNames()) {
                writer.value(chunkFileName);
            }
            // The per-content manifest name is appended after the chunk names, so it is listed for
            // deletion together with them.
            writer.value(info.getContentName() + JSON_MANIFEST_FILE_SUFFIX);
            writer.endArray().endObject();
        }
        writer.endObject();
    }

    /**
     * Add the strings required for generating emails to JSON stringer.
     *
     * @param writer The jsonStringer to write to.
     * @param context   The context.
     * @param vendorId    The vendor id.
     * @throws JSONException If there is an error writing to the JSONStringer.
     */
    public static void addStringResourcesForEmails(JSONStringer writer, Context context, String vendorId)
            throws JSONException {
        // Same precondition as above: an object must be open on the writer. One child object is
        // written per entry of XPERIA_EMAIL_RESOURCES, keyed by that entry's JSON alias.
        writer.key(JSON_EMAIL_RESOURCES).object();
        for (EmailResources emailResources : EmailResources.XPERIA_EMAIL_RESOURCES) {
            JSONUtil.emailResourceToJson(context, writer, emailResources, vendorId);
        }
        writer.endObject();
    }

    /**
     * Creates JSON data from the supplied email resources.
     *
     * @param context The context.
     * @param writer The jsonStringer to write to.
     * @param emailResources The email resources for the Xperia app.
     * @param vendorId The vendor id.
     * @throws JSONException If there is an error writing to the JSONStringer.
     */
    private static void emailResourceToJson(@NonNull Context context, @NonNull JSONStringer writer,
            @NonNull EmailResources emailResources, @NonNull String vendorId)
            throws JSONException {
        // Only the second and third parts receive vendorId. The sixth part is always written as an
        // empty string, so readers always find all eight keys.
        writer.key(emailResources.getJsonAlias()).object()
            .key(JSON_EMAIL_PRIVACY).value(context.getString(R.string.privacy_notice_title_list))
            .key(JSON_EMAIL_SUBJECT).value(emailResources.getSubject(context))
            .key(JSON_EMAIL_FIRST_PART).value(emailResources.getFirstPart(context))
            .key(JSON_EMAIL_SECOND_PART).value(emailResources.getSecondPart(context, vendorId))
            .key(JSON_EMAIL_THIRD_PART).value(emailResources.getThirdPart(context, vendorId))
            .key(JSON_EMAIL_FOURTH_PART).value(emailResources.getFourthPart(context))
            .key(JSON_EMAIL_FIFTH_PART).value(emailResources.getFifthPart(context))
            .key(JSON_EMAIL_SIXTH_PART).value("")
            .key(JSON_EMAIL_LAST_PART).value(emailResources.getLastPart(context)).endObject();
    }

    /**
     * Writes a three-element JSON array in a fixed order: salt, IV, then signature.
     * loadEncryptionMetaData reads the elements back by index 0, 1 and 2, so the order here must
     * not change.
     */
    public static void createSDCardEncryptionMetaDataFile(Context context) {
        String salt = XTPreferences.getEncryptionSalt(context);
        String iv = XTPreferences.getIV(context);
        // The signature covers the manifest file currently in the SD card temp directory, so the
        // manifest has to be written before this call.
        String signature = SignatureUtil
                .getSignature(getJsonSDCardManifestPath(context), EncryptionTool.getSDCardEncryptionKey());
        JSONArray jsonMetaData = new JSONArray();
        try {
            JSONObject jsonSalt = new JSONObject();
            jsonSalt.put(SD_CARD_JSON_ENCRYPTION_SALT, salt);
            JSONObject jsonIV = new JSONObject();
            jsonIV.put(SD_CARD_JSON_ENCRYPTION_IV, iv);
            JSONObject jsonSignature = new JSONObject();
            jsonSignature.put(SD_CARD_JSON_SIGNATURE, signature);
            jsonMetaData.put(jsonSalt);
            jsonMetaData.put(jsonIV);
            jsonMetaData.put(jsonSignature);
        } catch (JSONException e) {
            // On a JSON error nothing is written, and the checksum step inside writeJsonToFile is
            // also skipped.
            TransferLog.d("Error creating encryption metadata file: ", e.getMessage());
            return;
        }
        String path = FileUtil.getSdCardTempDir(context) + File.separator
                + SD_CARD_JSON_ENCRYPTION_META_DATA_FILE_NAME;
        writeJsonToFile(context, jsonMetaData.toString(), path);
    }

    /**
     * Throws IOException when no metadata file is found. Throws JSONException when the array has
     * fewer than three objects or an expected key is missing. In either case nothing is stored in
     * preferences.
     */
    public static void loadEncryptionMetaData(Context context) throws IOException, JSONException {
        File encryptionMetaDataFile = getEncryptionMetaDataFile(context);
        if (encryptionMetaDataFile != null) {
            JSONArray jsonMetaData = new JSONArray(FileUtil.readStringFromFile(encryptionMetaDataFile));
            // The positions are fixed by createSDCardEncryptionMetaDataFile: index 0 holds salt, 1
            // holds IV and 2 holds signature.
            String salt = jsonMetaData.getJSONObject(0).getString(SD_CARD_JSON_ENCRYPTION_SALT);
            String iv = jsonMetaData.getJSONObject(1).getString(SD_CARD_JSON_ENCRYPTION_IV);
            String signature = jsonMetaData.getJSONObject(2).getString(SD_CARD_JSON_SIGNATURE);
            // All three values are read before any is stored, so a parse failure never leaves
            // preferences partly updated.
            XTPreferences.putEncryptionSalt(context, salt);
            XTPreferences.putIV(context, iv);
            XTPreferences.putEncryptionSignature(context, signature);
        } else {
            throw new IOException("Encryption meta data file is not found");
        }
    }

    /**
     * generateJsonManifest swallows JSON errors, so a partly built manifest may still be written
     * here.
     */
    public static void copyJsonManifest(List<ContentInformation> selectedContent, Context context) {
        JSONObject manifest = generateJsonManifest(selectedContent, context);
        writeJsonManifestToFile(context, manifest);
    }

    /**
     * The steps run in a fixed order: version check, IDD sender info and event, storing the sender
     * APK version, then parsing content. The last step compares against
     * DeviceManager.getOtherDeviceApkVersion, so the version must be stored first.
     */
    public static ArrayList<ContentInformation> readSdCardJsonManifest(Context context) throws IOException,
            JSONException {
        File jsonSDCardManifest = getJsonSDCardManifestFile(context);
        if (jsonSDCardManifest != null) {
            JSONObject manifest = new JSONObject(FileUtil.readStringFromFile(jsonSDCardManifest));
            if (isJsonManifestVersionOk(manifest)) {
                IddManager.addIddDataSenderInfo(manifest);
                IddManager.sendIddEvent(IddConstants.Event.XTM_PREPARE_STARTED_ON_RECEIVER);
                // getInt throws JSONException if the sender APK version key is absent, so such a
                // manifest fails here even when its version is accepted.
                DeviceManager.setOtherDeviceApkVersion(manifest
                        .getInt(JSONUtil.SD_CARD_JSON_CONTENT_APK_VERSION_CODE_SENDER));
                return getContentInformationListFromJson(context, manifest);
            } else {
                TransferLog.e("Json manifest version is not ok");
                // A version mismatch is reported as JSONException, not IOException, so callers can
                // tell it apart from a missing file.
                throw new JSONException("Json manifest version is not ok");
            }
        } else {
            throw new IOException("Json sd card manifest file is not found");
        }
    }

    /**
     * @param context Context to be used for finding the SD card temp directory.
     * @return The path of the JSON SD card manifest file stored on the SD card temp directory.
     */
    @Nullable
    public static String getJsonSDCardManifestPath(Context context) {
        // Returns null when no manifest file exists. In that case the "does not exist" message is
        // logged twice, once here and once in getJsonSDCardManifestFile.
        File file = getJsonSDCardManifestFile(context);
        if (file != null) {
            return file.getPath();
        }
        TransferLog.e("jsonSDCardManifest does not exist");
        return null;
    }

    /**
     * @param context Context to be used for finding the SD card temp directory.
     * @return JSON SD card manifest file on the SD card temp dir.
     */
    @Nullable
    public static File getJsonSDCardManifestFile(Context context) {
        File[] files;
        File directory = FileUtil.getSdCardTempDir(context);
        // Returns the first file whose name contains the manifest name, in listFiles order, which
        // the Java API does not define. A missing temp directory also yields null.
        if (directory.exists()) {
            files = new File(directory.getPath()).listFiles();
            for (File file : files) {
                if (file.getName().contains(SD_CARD_JSON_MANIFEST_FILE_NAME)) {
                    return file;
                }
            }
        }
        TransferLog.e("jsonSDCardManifest does not exist");
        return null;
    }

    /**
     * @param context Context to be used for finding the SD card temp directory.
     * @return Encryption meta data file on the SD card temp dir.
     */
    @Nullable
    public static File getEncryptionMetaDataFile(Context context) {
        File[] files;
        File directory = FileUtil.getSdCardTempDir(context);
        // Same lookup as the manifest search, keyed on the metadata file name.
        if (directory.exists()) {
            files = new File(directory.getPath()).listFiles();
            for (File file : files) {
                if (file.getName().contains(SD_CARD_JSON_ENCRYPTION_META_DATA_FILE_NAME)) {
                    return file;
                }
            }
        }
        TransferLog.e("encryptionMetaData does not exist");
        return null;
    }

    /**
     * Gets the available content
     * names and minimum version codes as a JSON array. Will only
     * return the content that are supported on the sender side.
     *
     * @param context Context used to retrieve the content.
     * @return a JSON array with all the supported content names.
     */
    public static JSONArray getAvailableSenderContentTypes(
            Context context) {
        // Content is taken from DeviceManager.getSupportedContent with the flag true. A JSON error
        // on one item is logged, and that item is still appended, possibly missing fields.
        JSONArray supportedSenderContent = new JSONArray();
        for (Content content : DeviceManager.getSupportedContent(context, true)) {
            JSONObject jsonContent = new JSONObject();
            try {
                jsonContent.put(JSON_CONTENT_NAME, content.name());
                jsonContent.put(JSON_CONTENT_MIN_VERSION_CODE, content.getMinVersionCode());
            } catch (JSONException e) {
                TransferLog.e("Error generating available content JSON data.", e);
            }
            supportedSenderContent.put(jsonContent);
        }
        return supportedSenderContent;
    }

    /**
     * Retrieves both the available and unavailable content types based on a given JSON array of sender content.
     * Will store the available content in a JSONArray and
     * store the unavailable content in JSONArrays as well. After reading the list and creating both the available and
     * the unavailable arrays of content they will be written into one single JSONObject
     * and returned.
     *
     * @param supportedSenderContent The JSON array the sender supports.
     * @param context The context.
     * @param backupManagerVersion The backup manager version.
     * @return Returns a single JSONObject which consists of the unavailable, backup manager incompatible, available
     *         and version mismatching content arrays.
     */
    public static JSONObject getAvailableReceiverContentTypes(JSONArray supportedSenderContent, Context context,
            int backupManagerVersion) {
        // Each sender entry whose name maps to a known Content lands in exactly one of four
        // arrays, and names that do not resolve are dropped. An entry is available only if the
        // receiver supports it, the versions match and the backup manager is compatible. If only
        // support or the version fails, it goes to unavailable or versionNotMatch. A backup
        // manager failure always goes to backupManagerNotCompatible, whatever the version says.
        int minVersionCode;
        int deviceVersion;
        int senderVersion;
        Content content;
        boolean backupManagerVersionOk = false;
        boolean versionMatch = false;
        JSONObject availableUnavailableContentJSON = new JSONObject();
        JSONArray availableContent = new JSONArray();
        JSONArray unavailableContent = new JSONArray();

        JSONArray backupManagerNotCompatible = new JSONArray();
        JSONArray versionNotMatchContent = new JSONArray();
        List<Content> supportedReceiverContent = DeviceManager.getSupportedContent(context, false);

        try {

            for (int i = 0; i < supportedSenderContent.length(); i++) {
                JSONObject contentJson = supportedSenderContent.getJSONObject(i);
                content = Content.getContentFromName(contentJson.getString(JSON_CONTENT_NAME));
                if (content != null) {
                    // Reset for every entry, so content that needs no compatibility check is never
                    // held back by an earlier entry's result.
                    backupManagerVersionOk = true;
                    if (content.shouldCheckForBackupManagerCompatibility()) {
                        backupManagerVersionOk = DeviceManager.isBackupManagerVersionOk(backupManagerVersion);
                    }
                    // The effective minimum is the stricter of the two sides' minimums. For
                    // example, a sender minimum of 5 and a local minimum of 7 give 7.
                    minVersionCode = Math.max(contentJson.getInt(JSON_CONTENT_MIN_VERSION_CODE),
                            content.getMinVersionCode());
                    senderVersion = DeviceManager.getOtherDeviceApkVersion();
                    deviceVersion = DeviceManager.getAPKVersionCode(context);
                    // Both APKs must reach the minimum. With sender APK 10, receiver APK 6 and
                    // minimum 7, min(10, 6) = 6 < 7, so versionMatch is false.
                    versionMatch = Math.min(senderVersion, deviceVersion) >= minVersionCode;
                    if (supportedReceiverContent.contains(content) && versionMatch && backupManagerVersionOk) {
                        availableContent.put(content.name());
                    } else if (backupManagerVersionOk) {
                        // getJSONObject returns the array's own element, so this reason field is
                        // added to the caller's supportedSenderContent array. Only the name goes
                        // into the output arrays.
                        contentJson.put(
                               JSON_UNAVAILABLE_CONTENT_REASON,
                               versionMatch ? JSON_UNAVAILABLE_UNSUPPORTED : JSON_UNAVAILABLE_MIN_VERSION);
                        if (versionMatch) {
                            unavailableContent.put(contentJson.getString(JSON_CONTENT_NAME));
                        } else {
                            versionNotMatchContent.put(contentJson.getString(JSON_CONTENT_NAME));
                        }
                    } else {
                        backupManagerNotCompatible.put(contentJson.getString(JSON_CONTENT_NAME));
                    }
                }
            }

            // put the JSON arrays into a single JSON object
            availableUnavailableContentJSON.put(JSONUtil.JSON_UNAVAILABLE_CONTENT, unavailableContent);
            // The four arrays are attached only after the loop ends. A JSONException in the middle
            // of the loop therefore returns an empty object, not partial arrays.
            availableUnavailableContentJSON.put(JSONUtil.JSON_BACKUPMANAGER_NOT_COMPATIBLE, backupManagerNotCompatible);
            availableUnavailableContentJSON.put(JSONUtil.JSON_AVAILABLE_CONTENT, availableContent);
            availableUnavailableContentJSON.put(JSONUtil.JSON_VERSION_NOT_MATCH_CONTENT, versionNotMatchContent);
        } catch (JSONException e) {
            TransferLog.e("Exception caught when parsing received sender supported content.", e);
        }

        return availableUnavailableContentJSON;
    }

    /**
     * Inverse of getPreExtractedApplicationInfoAsJSONObject. Name, size, data-included value,
     * selected flag and icon string are required. Last-used time defaults to 0, and data size is
     * applied only if present. Any missing required key makes the method return null. The package
     * name key is not read.
     */
    @Nullable
    public static PreExtractedApplicationInfo createPreExtractedApplicationInfo(Context context,
            @NonNull Resources resources, @NonNull JSONObject preApplicationInfo) {
        PreExtractedApplicationInfo appInfo = null;

        try {
            String appName = preApplicationInfo.getString(JSONUtil.JSON_APP_NAME);
            long appSize = preApplicationInfo.getLong(JSONUtil.JSON_APP_SIZE);
            long appLastUsedTime = 0;
            if (preApplicationInfo.has(JSONUtil.JSON_APP_LAST_USED)) {
                appLastUsedTime = preApplicationInfo.getLong(JSONUtil.JSON_APP_LAST_USED);
            }
            int dataIncludedValue = preApplicationInfo.getInt(JSONUtil.JSON_APP_DATA_INCLUDED);
            boolean isAppSelectedForTransfer = preApplicationInfo.getBoolean(JSONUtil.JSON_APP_SELECTED);
            BitmapDrawable drawableIcon = null;
            // An empty icon string (the encoding of a null icon) leaves the icon null. Any other
            // string is decoded and may still fail to decode.
            if (preApplicationInfo.getString(JSONUtil.JSON_APP_ICON_BITMAP_STRING).length() > 0) {
                drawableIcon = JSONUtil
                        .stringToBitMapDrawable(resources, preApplicationInfo.getString(JSONUtil
                                .JSON_APP_ICON_BITMAP_STRING));
            }
            appInfo = new PreExtractedApplicationInfo(context, appName, appSize, dataIncludedValue,
                    isAppSelectedForTransfer, drawableIcon, appLastUsedTime);
            // Data size is set after construction because the constructor takes no data size.
            if (preApplicationInfo.has(JSON_APP_DATA_SIZE)) {
                appInfo.setDataSize(preApplicationInfo.getLong(JSON_APP_DATA_SIZE));
            }
        } catch (JSONException e) {
            TransferLog.d("JSONException " + e.getMessage());
        }
        return appInfo;
    }

    /**
     * Writes all eight app keys, including the package name. A JSON error is logged, and the
     * object is returned with whatever keys were already put.
     */
    @NonNull
    public static JSONObject getPreExtractedApplicationInfoAsJSONObject(
            @NonNull PreExtractedApplicationInfo appInfo) {
        JSONObject app = new JSONObject();
        try {
            app.put(JSONUtil.JSON_APP_NAME, appInfo.getAppName());
            app.put(JSONUtil.JSON_APP_SIZE, appInfo.getPackageSize());
            app.put(JSONUtil.JSON_APP_LAST_USED, appInfo.getLastUsedTime());
            app.put(JSONUtil.JSON_APP_DATA_SIZE, appInfo.getDataSize());
            app.put(JSONUtil.JSON_APP_DATA_INCLUDED, appInfo.getAppDataIncludedValue());
            app.put(JSONUtil.JSON_APP_SELECTED, appInfo.isSelectedForTransfer());
            app.put(JSONUtil.JSON_APP_ICON_BITMAP_STRING, createBitmapBase64String(appInfo.getAppIcon()));
            app.put(JSONUtil.JSON_APP_PACKAGE_NAME, appInfo.getApplicationInfo().packageName);

        } catch (JSONException e) {
            TransferLog.d("JSONException " + e.getMessage());
        }

        return app;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, which yields null.
     * BitmapFactory.decodeByteArray returns null for bytes that are not an image, and that case
     * still produces a drawable, one wrapping a null bitmap.
     */
    @Nullable
    public static BitmapDrawable stringToBitMapDrawable(@NonNull Resources resources, @Nullable String iconString) {
        try {
            byte[] encodeByte = Base64.decode(iconString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return new BitmapDrawable(resources, bitmap);
        } catch (IllegalArgumentException e) {
            TransferLog.d("IllegalArgumentException " + e.getMessage());
        }
        // if the string is not valid Base64 this one should be returned.
        return null;
    }

    /**
     * Returns an empty string for a null drawable. Any non-null drawable must be a BitmapDrawable,
     * or the cast throws ClassCastException.
     */
    @NonNull
    private static String createBitmapBase64String(@Nullable Drawable appIconDrawable) {
        if (appIconDrawable == null) {
            return "";
        }
        Bitmap bitmap = ((BitmapDrawable) appIconDrawable).getBitmap();
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, MAX_QUALITY_COMPRESSION, byteArrayBitmapStream);
        // Base64.DEFAULT inserts line breaks, and these count toward the length that
        // isAppIconValidForTransfer checks.
        return Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The limit applies to the length of the Base64 text, not the raw image bytes. A null icon
     * encodes to length 0, so it passes for any non-negative maxSize.
     */
    public static boolean isAppIconValidForTransfer(@Nullable Drawable appIconDrawable, int maxSize) {
        String bitmapBase64String = createBitmapBase64String(appIconDrawable);
        int lengthOfBitmapString = bitmapBase64String.length();
        return lengthOfBitmapString <= maxSize;
    }

    public static boolean isJsonFilesIntegrityOK(Context context) {
        // Short-circuits: when the manifest check fails, the metadata file is not checked.
        return isJsonManifestIntegrityOk(context) && isEncryptionMetaDataIntegrityOk(context);
    }

    public static boolean isJsonManifestIntegrityOk(Context context) {
        String path = getJsonSDCardManifestPath(context);
        // A missing manifest gives false before any integrity check runs.
        return path != null && IntegrityCheck.isFileIntegrityOK(new File(path));
    }

    public static boolean isEncryptionMetaDataIntegrityOk(Context context) {
        File encryptionMetaDataFile = getEncryptionMetaDataFile(context);
        return encryptionMetaDataFile != null && IntegrityCheck.isFileIntegrityOK(encryptionMetaDataFile);
    }

    /**
     * Only selected apps are serialized. An icon whose Base64 form exceeds 50000 characters is
     * replaced on the appInfo object itself by a version resized to 64, so the caller's list is
     * changed too. The details key is added only when at least one app was written.
     */
    public static void addAppsInfoToJson(Context context,
            List<PreExtractedApplicationInfo> listOfPreExtractedApplications, JSONObject json) throws JSONException {
        JSONArray jsonToBeExtracted = new JSONArray();
        for (PreExtractedApplicationInfo appInfo : listOfPreExtractedApplications) {
            if (appInfo.isSelectedForTransfer()) {
                Drawable appIcon = appInfo.getAppIcon();
                int valueMaxSize = 50000;
                if (!isAppIconValidForTransfer(appIcon, valueMaxSize)) {
                    // The resized icon is not measured again, so it is serialized whatever its
                    // encoded length.
                    appInfo.setAppIcon(appInfo.getResizedAppIcon(context.getResources(), 64));
                }
                JSONObject app = getPreExtractedApplicationInfoAsJSONObject(appInfo);
                jsonToBeExtracted.put(app);
            }
        }
        if (jsonToBeExtracted.length() > 0) {
            json.put(JSON_APP_DETAILS, jsonToBeExtracted);
        }
    }

    /**
     * Device information comes first, then one object per selected content, each built from the
     * general keys followed by type-specific keys. Errors stop the build but still return the
     * partly filled object.
     */
    private static JSONObject generateJsonManifest(List<ContentInformation> selectedContent, Context context) {
        JSONObject metaData = new JSONObject();
        try {
            putDeviceInformation(metaData, context);
            JSONArray availableContentJsonData = new JSONArray();
            for (ContentInformation info : selectedContent) {
                JSONObject jsonInfo = new JSONObject();
                putGeneralContentInformation(jsonInfo, info);
                putSpecificContentInformation(context, jsonInfo, info);
                availableContentJsonData.put(jsonInfo);
            }
            // The entries are stored under the selected-content key, which
            // getContentInformationListFromJson reads with getJSONArray.
            metaData.put(SD_CARD_JSON_SELECTED_CONTENT, availableContentJsonData);
        } catch (JSONException e) {
            TransferLog.e("Error generating selected SD card content JSON data.", e);
        }
        return metaData;
    }

    /**
     * The manifest version, sender SDK and sender APK version code are read back by the receiver
     * in this class. The previous_* keys are not read anywhere in this class.
     */
    private static void putDeviceInformation(JSONObject metaData, Context context) throws JSONException {
        metaData.put(SD_CARD_JSON_MANIFEST_VERSION, SD_CARD_MANIFEST_VERSION);
        metaData.put(SD_CARD_JSON_SD_CARD_DEVICE_SDK_SENDER, DeviceManager.getSDKVersion());
        metaData.put(SD_CARD_JSON_CONTENT_APK_VERSION_CODE_SENDER, DeviceManager.getAPKVersionCode(context));
        metaData.put("previous_manufacturer", DeviceManager.getManufacturer());
        metaData.put("previous_model", Build.MODEL);
        metaData.put("previous_release", Build.VERSION.RELEASE);
    }

    /**
     * The reader in this class needs every key except the data key. org.json removes a key when
     * the value put is null, so a null JSON data string leaves that key absent, and the reader
     * checks for it with has().
     */
    private static void putGeneralContentInformation(JSONObject infoUnit, ContentInformation info)
            throws JSONException {
        infoUnit.put(SD_CARD_JSON_CONTENT_TYPE, info.getContentType().getID());
        infoUnit.put(SD_CARD_JSON_CONTENT_COMPRESSION_RATIO, info.getCompressionRatio());
        infoUnit.put(SD_CARD_JSON_CONTENT_MIN_VERSION_CODE, info.getContentType().getMinVersionCode());
        infoUnit.put(JSONUtil.SD_CARD_JSON_CONTENT_COUNTS, info.getFileCount());
        infoUnit.put(SD_CARD_JSON_CONTENT_FILE_SIZE, info.getTotalFileSize());
        infoUnit.put(SD_CARD_JSON_DATA, info.getJSONData());
    }

    private static void putSpecificContentInformation(Context context, JSONObject infoUnit, ContentInformation info)
            throws JSONException {
        // The branches are checked in order: conversations first, then media or document, then
        // application content, then everything else. Only the first matching branch writes the
        // file-path key.
        Content content = info.getContentType();
        if (content.getID() == XTConstants.CONTENT_ID_CONVERSATIONS) {
            saveAttachment(info, infoUnit);
            infoUnit.put(JSONUtil.SD_CARD_JSON_SMS_COUNTS, ((ConversationsMetaData) info.getMetaData())
                    .getSmsCount());
            infoUnit.put(JSONUtil.SD_CARD_JSON_MMS_COUNTS, ((ConversationsMetaData) info.getMetaData())
                    .getMmsCount());
        } else if (content.isMediaContent() || content.isDocumentContent()) {
            // Media and document content record the folder name from FileUtil, not individual
            // files.
            infoUnit.put(SD_CARD_JSON_CONTENT_TYPE_FILE_PATHS, FileUtil.getMediaFolderName(content));
        } else if (content.isApplicationContent()) {
            // get extracted apk
            List<String> extractedAppsArray = Arrays
                    .asList(info.getExtractionInfo().getPaths());
            // Checksums are looked up by the same absolute path that the extraction reported in
            // getPaths.
            Map<String, Long> apkCrc = info.getExtractionInfo()
                    .getOutputFilesChecksum();

            JSONArray appJsonArray = new JSONArray();
            String tempDir = FileUtil.getSdCardTempDir(context).getPath();
            for (String appPath : extractedAppsArray) {
                File file = new File(appPath);
                // Removing the temp directory from the path keeps the leading separator. With
                // tempDir /sd/tmp, the path /sd/tmp/apps/a.apk becomes /apps/a.apk. The reader
                // concatenates tempDirectory with it and no separator to restore the full path.
                String appRelativePath = appPath.replace(tempDir, "");
                JSONObject appJson = new JSONObject();
                appJson.put(SD_CARD_JSON_FILE, appRelativePath);
                appJson.put(SD_CARD_JSON_FILE_CRC, apkCrc.get(appPath));
                // File.length returns 0 for a file that does not exist, and the reader's integrity
                // check then compares against that 0.
                appJson.put(SD_CARD_JSON_FILE_SIZE, file.length());
                appJsonArray.put(appJson);
            }

            infoUnit.put(SD_CARD_JSON_CONTENT_TYPE_FILE_PATHS, appJsonArray);

            ApplicationHandler applicationHandler = ApplicationHandler.getInstance(context);
            // The count is recalculated just before it is read, so it reflects the current
            // selection.
            applicationHandler.recalculateNumberOfSelectedAppsWithData();
            infoUnit.put(JSON_NR_OF_APPS_WITH_APP_DATA_INCLUDED,
                    applicationHandler.getNumberOfSelectedAppsWithData());

            // The data size stored here is added to the total APK size on the receiver to estimate
            // storage needed.
            long appDataSize = applicationHandler.getSelectedAppsDataSize();

            infoUnit.put(JSON_APP_DATA_SIZE, appDataSize);

            List<PreExtractedApplicationInfo> listOfPreExtractedApplications = ApplicationPreExtractor.getInstance()
                    .getPreExtractedApplicationInfoList();

            // addAppsInfoToJson writes only the selected apps from the pre-extractor's list and
            // may shrink their icons first.
            JSONUtil.addAppsInfoToJson(context, listOfPreExtractedApplications, infoUnit);
        } else {
            // Other content stores a single extraction file name, which the reader joins to the
            // temp directory with a separator.
            infoUnit.put(SD_CARD_JSON_CONTENT_TYPE_FILE_PATHS, info.getExtractionInfo().getFileName());
            // The wallpaper key is written only for home content that has an attachment, and the
            // reader checks for it with has().
            if (content.getID() == XTConstants.CONTENT_ID_HOME && info.hasAttachment()) {
                infoUnit.put(SD_CARD_JSON_HOME_WALLPAPER, info.getAttachmentInfo().getFileName());
            }
        }
    }

    /**
     * Produces [extractionFile] or [extractionFile, attachmentFile]. The reader takes index 0 as
     * the extraction file and index 1 as the attachment only when the length exceeds 1.
     */
    private static void saveAttachment(ContentInformation info, JSONObject infoUnit) throws JSONException {
        List<String> dataTuple = new ArrayList<>();
        dataTuple.add(info.getExtractionInfo().getFileName());
        if (info.hasAttachment()) {
            dataTuple.add(info.getAttachmentInfo().getFileName());
        }
        infoUnit.put(SD_CARD_JSON_CONTENT_TYPE_FILE_PATHS, new JSONArray(dataTuple));
    }

    private static void writeJsonManifestToFile(Context context, JSONObject jsonObject) {
        // The manifest is always written under the fixed name in the SD card temp directory, and
        // later lookups match that name by substring.
        String path = FileUtil.getSdCardTempDir(context) + File.separator + SD_CARD_JSON_MANIFEST_FILE_NAME;
        writeJsonToFile(context, jsonObject.toString(), path);
    }

    /**
     * Errors are logged, never thrown, so callers get no failure signal. The checksum step at the
     * end runs on both branches, after the stream has been closed in the finally block.
     */
    private static void writeJsonToFile(Context context, String json, String path) {
        // On SDKs above O_MR1 the file is created through DocumentFile and written through the
        // ContentResolver. Older SDKs use a plain FileWriter on the path.
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile file = FileUtil.createDocumentFile(context, path, null);
            // If the DocumentFile cannot be created, nothing is written, but the checksum step
            // still runs.
            if (file != null) {
                FileOutputStream os = null;
                try {
                    ContentResolver resolver = context.getContentResolver();
                    os = (FileOutputStream) resolver.openOutputStream(file.getUri());
                    if (os != null) {
                        // String.getBytes here and FileWriter on the other branch both use the
                        // platform default charset.
                        os.write(json.getBytes());
                        os.flush();
                        TransferLog.secureLog("Successfully copied JSON object:\n " + json);
                    }
                } catch (IOException e) {
                    TransferLog.e("Error writing JSON file: ", e.getMessage());
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        TransferLog.e("Error writing JSON file: ", e.getMessage());
                    }
                }
            }
        } else {
            FileWriter fileWriter = null;
            try {
                File file = new File(path);
                fileWriter = new FileWriter(file);
                fileWriter.write(json);
                fileWriter.flush();
                TransferLog.secureLog("Successfully copied JSON object:\n " + json);
            } catch (IOException e) {
                TransferLog.e("Error writing JSON file: ", e.getMessage());
            } finally {
                try {
                    if (fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (IOException e) {
                    TransferLog.e("Error writing JSON file: ", e.getMessage());
                }
            }
        }
        // Runs only after the writer or stream has been closed, so the checksum covers the flushed
        // content.
        IntegrityCheck.addChecksumToFileName(context, path);
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and follows symlinks, and
     * accepts the target only if it equals the directory or lies under it. For example, base
     * /sd/tmp accepts /sd/tmp/a/../b.txt (which resolves to /sd/tmp/b.txt) and rejects
     * /sd/tmp/../x and /sd/tmp2/x. The original, non-canonical File is returned.
     */
    private static File getFileInsideDirectory(String directory, String path) throws JSONException {
        File file = new File(path);
        String base;
        String target;
        try {
            base = new File(directory).getCanonicalPath();
            target = file.getCanonicalPath();
        } catch (IOException e) {
            // IOException is turned into JSONException so that the manifest parser has only one
            // exception type to propagate.
            throw new JSONException("Unable to resolve file path: " + path);
        }
        // A trailing separator is appended so that a sibling directory whose name merely starts
        // with the base name does not pass the prefix test.
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(basePrefix)) {
            throw new JSONException("File path is outside of the temp directory: " + path);
        }
        return file;
    }

    private static boolean isJsonManifestVersionOk(JSONObject manifest) throws JSONException {
        // getInt throws JSONException when the version key is missing, so such a manifest fails
        // rather than returning false.
        return manifest.getInt(SD_CARD_JSON_MANIFEST_VERSION) == SD_CARD_MANIFEST_VERSION;
    }

    /**
     * Rebuilds one ContentInformation per manifest entry. Any missing required key, unresolvable
     * path or path outside the temp directory throws and aborts the whole list.
     */
    private static ArrayList<ContentInformation> getContentInformationListFromJson(Context context, JSONObject json)
            throws JSONException {
        ArrayList<ContentInformation> selectedContent = new ArrayList<>();
        JSONArray contentArray = json.getJSONArray(SD_CARD_JSON_SELECTED_CONTENT);
        String tempDirectory = FileUtil.getSdCardTempDir(context).getPath();
        // The sender's SDK version is what isBackupManagerVersionOk receives in this method.
        int senderSdkVersion = json.getInt(SD_CARD_JSON_SD_CARD_DEVICE_SDK_SENDER);

        for (int i = 0; i < contentArray.length(); i++) {
            JSONObject infoUnit = contentArray.getJSONObject(i);
            int type = infoUnit.getInt(SD_CARD_JSON_CONTENT_TYPE);
            // Content is looked up by its numeric ID, the value putGeneralContentInformation
            // wrote.
            ContentInformation info = new ContentInformation(Content.valueOf(type));
            if (info.getContentType() == Content.CONVERSATIONS) {
                ConversationsMetaData metaData = (ConversationsMetaData) info.getMetaData();
                metaData.setSmsCount(infoUnit.getLong(JSONUtil.SD_CARD_JSON_SMS_COUNTS));
                metaData.setMmsCount(infoUnit.getLong(JSONUtil.SD_CARD_JSON_MMS_COUNTS));
            }
            // This flag also decides selection at the end: a backup manager mismatch, or a failed
            // APK integrity check, keeps the content from being selected.
            boolean backupManagerVersionOk = true;
            if (info.getContentType().shouldCheckForBackupManagerCompatibility()) {
                backupManagerVersionOk = DeviceManager.isBackupManagerVersionOk(senderSdkVersion);
                if (!backupManagerVersionOk) {
                    info.setBackupManagerVersionCompatible(false);
                }
            }
            // Application data is marked unsupported whenever the target SDK is above O_MR1,
            // whatever the sender sent.
            if (!DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.O_MR1)
                    && info.getContentType() == Content.APPLICATION_DATA) {
                info.setSupported(false);
            }
            if (infoUnit.has(SD_CARD_JSON_DATA)) {
                info.setJSONData(infoUnit.getString(SD_CARD_JSON_DATA));
            }
            info.setFileCount(infoUnit.getInt(JSONUtil.SD_CARD_JSON_CONTENT_COUNTS));
            // The size read here is reused later: for media content as the extraction file size,
            // and for apps as the base of the storage estimate.
            long sizeInBytes = infoUnit.getLong(SD_CARD_JSON_CONTENT_FILE_SIZE);
            info.setCompressionRatio(infoUnit.getDouble(SD_CARD_JSON_CONTENT_COMPRESSION_RATIO));
            info.setTotalFileSize(sizeInBytes);
            if (type == XTConstants.CONTENT_ID_CONVERSATIONS) {
                // Conversations: index 0 is the extraction file, and index 1, when present, is the
                // attachment, which shares the extraction IV.
                JSONArray attachmentArray = infoUnit.getJSONArray(SD_CARD_JSON_CONTENT_TYPE_FILE_PATHS);
                String path = tempDirectory + File.separator + attachmentArray.getString(0);
                File file = getFileInsideDirectory(tempDirectory, path);
                ExtractionInformation extractionInfo = new ExtractionInformation(file);
                extractionInfo.setIV(EncryptionTool.getIV(context));
                info.setExtractionInfo(extractionInfo);
                if (attachmentArray.length() > 1) {
                    FileInformation attachmentFileInfo = new FileInformation(getFileInsideDirectory(tempDirectory,
                            tempDirectory + File.separator + attachmentArray.getString(1)));
                    attachmentFileInfo.setIV(info.getExtractionInfo().getIV());
                    info.updateExtractionAttachment(attachmentFileInfo, false);
                }
            } else if (type == XTConstants.CONTENT_ID_APPLICATION_DATA) {
                // Every APK entry is checked against its stored size and CRC. A failure is logged
                // and marks the content, but the file is still added to the list.
                JSONArray appArray = infoUnit.getJSONArray(SD_CARD_JSON_CONTENT_TYPE_FILE_PATHS);
                List<File> updateFiles = new ArrayList<>();
                for (int j = 0; j < appArray.length(); j++) {
                    JSONObject appJsonObject = appArray.getJSONObject(j);
                    long crc = appJsonObject.getLong(SD_CARD_JSON_FILE_CRC);
                    long size = appJsonObject.getLong(SD_CARD_JSON_FILE_SIZE);
                    // No separator is added, because the stored relative path already begins with
                    // one.
                    File apkFile = getFileInsideDirectory(tempDirectory,
                            tempDirectory + appJsonObject.getString(SD_CARD_JSON_FILE));
                    if (!IntegrityCheck.isFileIntegrityOK(apkFile, size, crc)) {
                        TransferLog.e("File integrity failed for " + apkFile.getAbsolutePath());
                        info.setFileIntegrityOk(false);
                        backupManagerVersionOk = false;
                    }
                    updateFiles.add(apkFile);
                }

                // Storage needed is total APK size plus app data size. For example, 30,000,000 +
                // 12,000,000 gives 42,000,000 bytes.
                if (infoUnit.has(JSON_APP_DATA_SIZE)) {
                    long appDataSize = infoUnit.getLong(JSON_APP_DATA_SIZE);
                    AppsMetaData appsMetaData = (AppsMetaData)info.getMetaData();
                    appsMetaData.setStorageNeededForInstallation(sizeInBytes + appDataSize);
                }

                if (infoUnit.has(JSON_APP_DETAILS)) {
                    JSONArray appDetailsArray = infoUnit.getJSONArray(JSON_APP_DETAILS);
                    AppsMetaData appsMetaData = (AppsMetaData)info.getMetaData();
                    appsMetaData.setAppDetailsJsonArray(appDetailsArray);
                }

                // store apk files in the extraction information
                File[] filesTobeUpdate = updateFiles.toArray(new File[updateFiles.size()]);

                // All APK files share a single ExtractionInformation with the local IV.
                ExtractionInformation extractionInfo = new ExtractionInformation(filesTobeUpdate);
                extractionInfo.setIV(EncryptionTool.getIV(context));
                info.setExtractionInfo(extractionInfo);
                // Restores the count written by putSpecificContentInformation into the
                // ApplicationHandler singleton, which is state shared outside this list.
                if (infoUnit.has(JSON_NR_OF_APPS_WITH_APP_DATA_INCLUDED)) {
                    int numberOfAppsWithAppDataIncluded = infoUnit.getInt(JSON_NR_OF_APPS_WITH_APP_DATA_INCLUDED);

                    ApplicationHandler.getInstance(context)
                            .setNumberOfSelectedAppsWithData(numberOfAppsWithAppDataIncluded);
                }
            } else {
                // Fallback for every other type: one file name joined with a separator, then
                // checked against the temp directory.
                String path = tempDirectory + File.separator
                        + infoUnit.getString(SD_CARD_JSON_CONTENT_TYPE_FILE_PATHS);
                File file = getFileInsideDirectory(tempDirectory, path);
                ExtractionInformation extractionInfo = new ExtractionInformation(file);
                extractionInfo.setIV(EncryptionTool.getIV(context));
                info.setExtractionInfo(extractionInfo);
                // The home wallpaper attachment, when present, is resolved the same way and reuses
                // the extraction IV.
                if ((type == XTConstants.CONTENT_ID_HOME) && infoUnit.has(SD_CARD_JSON_HOME_WALLPAPER)) {
                    FileInformation attachmentFileInfo = new FileInformation(
                            getFileInsideDirectory(tempDirectory, tempDirectory + File.separator
                                    + infoUnit.getString(SD_CARD_JSON_HOME_WALLPAPER)));
                    attachmentFileInfo.setIV(info.getExtractionInfo().getIV());
                    info.updateExtractionAttachment(attachmentFileInfo, false);
                }
            }
            // Media entries take the manifest's total size as their extraction file size.
            if (info.getContentType().isMediaContent()) {
                info.getExtractionInfo().setFileSize(sizeInBytes);
            }
            // The effective minimum is the larger of the stored and local values, and both APKs
            // must reach it. For example, max(8, 6) = 8, sender 9 and receiver 7 give no match.
            // Without the sender APK key, setVersionMatch is never called.
            if (infoUnit.has(SD_CARD_JSON_CONTENT_MIN_VERSION_CODE)) {
                long minVersionCode = Math.max(infoUnit.getLong(SD_CARD_JSON_CONTENT_MIN_VERSION_CODE),
                        info.getContentType().getMinVersionCode());
                if (json.has(SD_CARD_JSON_CONTENT_APK_VERSION_CODE_SENDER)) {
                    info.setVersionMatch((DeviceManager.getOtherDeviceApkVersion() >= minVersionCode)
                            && (DeviceManager.getAPKVersionCode(context) >= minVersionCode));
                }
            }
            // Home content is never selected automatically, even when compatible.
            if (backupManagerVersionOk && type != XTConstants.CONTENT_ID_HOME) {
                info.setSelectedForTransfer(true);
            }
            selectedContent.add(info);
        }
        return selectedContent;
    }
}
