/*
 * Builds the JSON information file that describes the sending device and its extracted content,
 * and applies such a file on the receiving side. On the sender, createInformationFile collects
 * device build data, IDD data and one entry per content item with found data. Each entry holds the
 * item's counts, size and JSON data, and saves the result as a temp file in the cache directory.
 * On the receiver, updateContentInformationList matches entries to the local items by content type
 * name. It runs backup manager, SDK and version checks, then either zeroes an item or copies in
 * the sender's counts, sizes and app details. It also sets the transfer type and IDD sender info
 * from the file.
 */
package com.velnenor.xperiatransfermobile.util.headerhelpers;

import android.content.Context;
import android.os.Build;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.AppsMetaData;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications.ApplicationHandler;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.JSONUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.XTPreferences;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that creates and updates the informationFile in cloud transfer.
 */
public class CloudInformationFileUtils {

    public static final String CONTENT_COUNTS = "contentCounts";
    public static final String MMS_COUNTS = "mmsCounts";
    public static final String SMS_COUNTS = "smsCounts";
    public static final String CONTENT_TYPE = "contentType";
    public static final String CONTENT_ARRAY = "contentArray";
    public static final String DEVICE_COMMERCIAL_NAME = "deviceName";
    public static final String DEVICE_BUILD_MODEL = "deviceBuildModel";
    public static final String DEVICE_BUILD_ID = "deviceBuildId";
    public static final String DEVICE_IS_TABLET = "deviceIsTablet";
    public static final String DEVICE_SDK_VERSION = "deviceSdkVersion";
    public static final String CONTENT_SIZE = "contentSize";
    public static final String JSON_DATA = "jsonData";
    public static final String INFORMATION_FILE_NAME = "informationFile";
    /**
     * Key inside idd_data and the value that marks the sender as a Windows phone, which switches
     * the receiver to the Windows transfer type.
     */
    public static final String PREVIOUS_DEVICE = "previous_device";
    public static final String WINDOWS_PHONE = "WP";

    /**
     * Creates the information file.
     * @param app The TransferApplication
     * @return The file
     */
    public static File createInformationFile(TransferApplication app) {
        try {
            JSONObject ob = new JSONObject();

            // The receiver reads the build id and model for analytics and the SDK version for its
            // backup manager check.
            ob.put(DEVICE_BUILD_MODEL, Build.MODEL);
            ob.put(DEVICE_BUILD_ID, Build.ID);
            ob.put(DEVICE_COMMERCIAL_NAME, DeviceManager.getDeviceCommercialName());
            ob.put(DEVICE_IS_TABLET, DeviceManager.getIsTablet());
            ob.put(DEVICE_SDK_VERSION, DeviceManager.getSDKVersion());
            ob.put("idd_data", IddManager.getIddData());

            JSONArray contentArray = new JSONArray();
            List<ContentInformation> fullList =
                    app.getContentDatabase().getContent(ContentDatabase.ObserverType.EXTRACTION);
            for (ContentInformation ci : fullList) {
                // Only items with found content are written, so local items of other types receive
                // no entry and stay as they were on the receiver.
                if (ci.contentFound()) {
                    Content contentType = ci.getContentType();
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(CONTENT_TYPE, contentType.name());
                    // splitting messages into sms and mms
                    if (contentType == Content.CONVERSATIONS) {
                        // Conversations carry separate SMS and MMS counts instead of
                        // CONTENT_COUNTS; the receiver adds the two to get its file count.
                        jsonObj.put(SMS_COUNTS,
                                ((ConversationsMetaData) ci.getMetaData()).getSmsCount());
                        jsonObj.put(MMS_COUNTS,
                                ((ConversationsMetaData) ci.getMetaData()).getMmsCount());
                    } else {
                        if (contentType == Content.APPLICATION_DATA) {
                            ApplicationHandler handler =
                                    ApplicationHandler.getInstance(app.getApplicationContext());
                            // Recalculated before it is read so the count matches the current app
                            // selection.
                            handler.recalculateNumberOfSelectedAppsWithData();
                            jsonObj.put("jsonNrOfAppsWithAppDataIncluded",
                                    handler.getNumberOfSelectedAppsWithData());
                            jsonObj.put("jsonAppDataSize",
                                    handler.getSelectedAppsDataSize());

                            JSONUtil.addAppsInfoToJson(app.getApplicationContext(),
                                    handler.getApplicationPreExtractor()
                                            .getPreExtractedApplicationInfoList(), jsonObj);
                        }
                        // Written for every non-conversation type, including application data,
                        // which also gets the extra app fields above.
                        jsonObj.put(CONTENT_COUNTS, ci.getFileCount());
                    }
                    jsonObj.put(JSON_DATA, ci.getJSONData());
                    jsonObj.put(CONTENT_SIZE, ci.getTotalFileSize());
                    contentArray.put(jsonObj);
                }
            }

            ob.put(CONTENT_ARRAY, contentArray);
            return saveInformationToFile(ob, app.getApplicationContext());
        } catch (IOException e) {
            TransferLog.e("Error when writing information file", e);
        } catch (JSONException e) {
            TransferLog.e("Error when writing to information file json", e);
        }
        // Reached after either error has been logged.
        return null;
    }

    /**
     * Updates the information file related parts of the provided ContentInformation
     * with data read from the provided informationFile.
     * @param ciList The ContentInformation to update
     * @param informationFile The informationFile
     * @throws IOException
     */
    public static void updateContentInformationList(
            List<ContentChunkInformation> ciList, File informationFile,
            Context context) throws IOException {
        FileInputStream fin = null;
        JSONObject ob;
        JSONArray jsonArr;
        JSONObject jsonCont;
        String senderBuildModel;
        String senderBuildId;

        // Keyed by type name; if two items share a type, the later one replaces the earlier in the
        // map and only it gets updated.
        Map<String, ContentInformation> ciMap = new HashMap<>();
        for (ContentInformation ci : ciList) {
            ciMap.put(ci.getContentType().name(), ci);
        }

        try {
            fin = new FileInputStream(informationFile);
            FileChannel fc = fin.getChannel();
            MappedByteBuffer buff = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            // Decoded as UTF-8, whereas the manifest reader uses the platform default charset.
            ob = new JSONObject(Charset.forName("UTF-8").decode(buff).toString());
            // The build id and model are read only when analytics is on, so a file missing them
            // fails here only in that case.
            if (Analytics.isEnabled()) {
                senderBuildId = ob.getString(DEVICE_BUILD_ID);
                Analytics.getInstance().sendCustomDimension("gagtm-senderDeviceBuildId",
                        senderBuildId);
                senderBuildModel = ob.getString(DEVICE_BUILD_MODEL);
                Analytics.getInstance().sendCustomDimension("gagtm-senderDeviceBuildModel",
                        senderBuildModel);
            }
            // Falls back to this device's own SDK version when the sender's is absent, so the
            // backup manager check then judges against the local version.
            int senderSdkVersion = DeviceManager.getSDKVersion();
            if (ob.has(DEVICE_SDK_VERSION)) {
                senderSdkVersion = ob.getInt(DEVICE_SDK_VERSION);
            }

            // idd_data is required. If it is missing, getJSONObject throws, the catch below logs
            // it, and no content entry is updated and no IDD event is sent.
            JSONObject iddData = ob.getJSONObject("idd_data");
            if (iddData.has(PREVIOUS_DEVICE) && iddData.getString(PREVIOUS_DEVICE).equals(
                    WINDOWS_PHONE)) {
                XTPreferences.setTransferType(context, XTConstants.TRANSFER_TYPE_WINDOWS);
            } else {
                XTPreferences.setTransferType(context, XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD);
            }

            IddManager.addIddDataSenderInfo(iddData);

            jsonArr = ob.getJSONArray(CONTENT_ARRAY);

            for (int i = 0; i < jsonArr.length(); i++) {
                jsonCont = jsonArr.getJSONObject(i);

                // Entries whose type has no local item are skipped.
                ContentInformation tempCi = ciMap.get(jsonCont.getString(CONTENT_TYPE));
                if (tempCi != null) {
                    boolean backupManagerVersionOk = true;
                    boolean isConversations = false;
                    if (tempCi.getContentType().shouldCheckForBackupManagerCompatibility()) {
                        if (!DeviceManager.isBackupManagerVersionOk(senderSdkVersion)) {
                            backupManagerVersionOk = false;
                            tempCi.setBackupManagerVersionCompatible(false);
                        }
                    }

                    // Above O_MR1, application data is marked unsupported and deselected here. Its
                    // counts are still copied below unless another check fails.
                    if (!DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.O_MR1)
                            && tempCi.getContentType() == Content.APPLICATION_DATA) {
                        tempCi.setSupported(false);
                        tempCi.setSelectedForTransfer(false);
                    }

                    boolean versionOk = true;
                    // Uses the flag already on tempCi, which parseManifestFile sets from chunk
                    // versions, so manifests need to be parsed before this call for the check to
                    // have effect.
                    if (!tempCi.isVersionMatch()) {
                        versionOk = false;
                        tempCi.setVersionMatch(false);
                    }

                    if (tempCi.getContentType() == Content.CONVERSATIONS) {
                        isConversations = true;
                    }
                    // A failed check deselects the item and zeroes its count and size, including
                    // both message counts for conversations, so the receiver shows nothing to
                    // transfer for it.
                    if (!backupManagerVersionOk || !versionOk) {
                        tempCi.setSelectedForTransfer(false);
                        tempCi.setFileCount(0);
                        tempCi.setTotalFileSize(0);
                        if (isConversations) {
                            ((ConversationsMetaData) tempCi.getMetaData()).setSmsCount(0);
                            ((ConversationsMetaData) tempCi.getMetaData()).setMmsCount(0);
                        }
                    } else {
                        // separating sms and mms counts and adding them to
                        // fileCount
                        if (isConversations) {
                            int smsCount = jsonCont.getInt(SMS_COUNTS);
                            int mmsCount = jsonCont.getInt(MMS_COUNTS);

                            ((ConversationsMetaData) tempCi.getMetaData()).setMmsCount(mmsCount);
                            ((ConversationsMetaData) tempCi.getMetaData()).setSmsCount(smsCount);
                            // For example, 40 SMS and 3 MMS give a file count of 43.
                            tempCi.setFileCount(smsCount + mmsCount);
                            tempCi.setTotalFileSize(jsonCont.getLong(CONTENT_SIZE));
                            tempCi.setJSONData(jsonCont.getString(JSON_DATA));
                        } else {
                            // Each app key is checked with has(), so application content without
                            // these fields still gets its count, size and JSON data set below.
                            if (tempCi.getContentType().isApplicationContent()) {
                                if (jsonCont.has("jsonNrOfAppsWithAppDataIncluded")) {
                                    // The sender's number of apps with data is stored on the
                                    // handler returned by getNewInstance.
                                    ApplicationHandler.getNewInstance(context)
                                            .setNumberOfSelectedAppsWithData(
                                                    jsonCont.getInt(
                                                            "jsonNrOfAppsWithAppDataIncluded"));
                                }
                                if (jsonCont.has("jsonAppDataSize")) {
                                    // Storage needed is the content size plus the app data size;
                                    // for example, 500 and 200 give 700.
                                    long contentSizeInJson = jsonCont.getLong(CONTENT_SIZE);
                                    long appDataSizeInJson =
                                            jsonCont.getLong("jsonAppDataSize");
                                    ((AppsMetaData) tempCi.getMetaData())
                                            .setStorageNeededForInstallation(contentSizeInJson +
                                                    appDataSizeInJson);
                                }
                                if (jsonCont.has("applicationDetails")) {
                                    JSONArray jsonArray =
                                            jsonCont.getJSONArray("applicationDetails");
                                    ((AppsMetaData) tempCi.getMetaData())
                                            .setAppDetailsJsonArray(jsonArray);
                                }
                            }
                            tempCi.setFileCount(jsonCont.getInt(CONTENT_COUNTS));
                            tempCi.setTotalFileSize(jsonCont.getLong(CONTENT_SIZE));
                            tempCi.setJSONData(jsonCont.getString(JSON_DATA));
                        }

                    }
                }
            }
            // Sent only when the whole file parsed without a JSONException; after a failure,
            // updates to earlier entries remain in place.
            IddManager.sendIddEvent(IddConstants.Event.XTM_SENDER);
        } catch (JSONException e) {
            TransferLog.e("Error when parsing informationFile json", e);
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
    }

    private static File saveInformationToFile(JSONObject information,
            Context context) throws IOException {
        PrintStream output = null;
        File f = null;
        try {
            // createTempFile adds a unique part to the prefix, so each call writes a new file in
            // the cache directory instead of replacing the previous one.
            f = File.createTempFile(INFORMATION_FILE_NAME, null, context.getCacheDir());
            output = new PrintStream(new FileOutputStream(f));
            output.print(information.toString());
        } finally {
            if (output != null) {
                output.close();
            }
        }
        return f;
    }
}
