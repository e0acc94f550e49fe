/*
 * Builds and reads a JSON summary of the sending device and of the content items picked for
 * transfer. createInformationFile gathers device fields and adds one entry for each selected
 * extraction item, then writeInformationFile saves the JSON as a temp file in the cache directory.
 * readInformationFile maps that file back and keys the receiver's items by content type name. It
 * sets the transfer type from the sender's device data, then disables, zeroes or fills each
 * matching item from its entry. The key names written here must match the ones the reader asks
 * for, since most reads use getters that throw on a missing key.
 */
package com.velnenor.xperiatransfermobile.util.metadata;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;
import android.os.Build;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.JsonPayload;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ManifestJsonWriter;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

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
 * Deals with key:value pair information related to content and device
 */
public class InformationFile {

    /**
     * Returns null when building or writing fails, because JSONException and IOException are both
     * logged and swallowed here, so callers must handle a null file.
     */
    public static File createInformationFile(TransferApplication application) {
        File information = null;
        try {
            JSONObject json = new JSONObject();
            json.put("deviceBuildModel", Build.MODEL);
            json.put("deviceBuildId", Build.ID);
            json.put("deviceName", DeviceManager.getDeviceCommercialName());
            json.put("deviceIsTablet", DeviceManager.getIsTablet());
            json.put("deviceSdkVersion", DeviceManager.getSDKVersion());
            // The reader fetches this object with getJSONObject, so a file without it fails to
            // parse before any item is updated.
            json.put("idd_data", IddReporter.buildPreviousDeviceInfo());

            JSONArray contentArray = new JSONArray();
            for (ContentItem contentItem : application.getContentStore().getItems(
                    ContentObservers.ContentEvent.EXTRACTION)) {
                // Only selected items get an entry; on the receiver, items with no matching entry
                // are left as they are.
                if (contentItem.isSelectedForTransfer()) {
                    ContentType2 type = contentItem.getContentType();
                    JSONObject content = new JSONObject();
                    content.put("contentType", type.name());

                    // Conversations store SMS and MMS counts instead of "contentCounts", and the
                    // reader adds them to get the progress total, e.g. 120 SMS and 5 MMS give 125.
                    // The cast expects the extra of this type to be a ConversationStats.
                    if (type == ContentType2.CONVERSATIONS) {
                        content.put("smsCounts",
                                ((ConversationStats)contentItem.getExtra()).getSmsCount());
                        content.put("mmsCounts",
                                ((ConversationStats)contentItem.getExtra()).getMmsCount());
                    } else {
                        if (type == ContentType2.APPLICATION_DATA) {
                            ApplicationSource applicationSource = ApplicationSource
                                    .getInstance(application.getApplicationContext());
                            // Recounted first so that getTransferableCount reads a fresh value
                            // rather than a stale one.
                            applicationSource.recountTransferable();

                            // On the receiver, these two keys reset the ApplicationSource
                            // transferable count and set the payload offset to contentSize plus
                            // jsonAppDataSize.
                            content.put("jsonNrOfAppsWithAppDataIncluded",
                                    applicationSource.getTransferableCount());
                            content.put("jsonAppDataSize", applicationSource.getSelectedDataSize());

                            // Application details go into this same entry; the reader stores any
                            // "applicationDetails" array it finds in the item's JsonPayload.
                            ManifestJsonWriter.putApplicationDetails(
                                    application.getApplicationContext(),
                                    applicationSource.getPreExtractor()
                                            .getPreExtractedApplicationInfoList(), content);
                        }
                        content.put("contentCounts", contentItem.getProgressCount());
                    }
                    // The title is stored under "jsonData" and restored with setTitle on the
                    // receiver.
                    content.put("jsonData", contentItem.getTitle());
                    content.put("contentSize", contentItem.getSizeTotal());
                    contentArray.put(content);
                }
            }
            json.put("contentArray", contentArray);
            information = writeInformationFile(json, application.getApplicationContext());
        } catch (IOException e) {
            TransferLogger.error("Error when writing information file", e);
        } catch (JSONException e) {
            TransferLogger.error("Error when writing to information file json", e);
        }
        return information;
    }

    /**
     * Only items whose content type name appears in contentArray are changed. A JSONException is
     * logged and the method returns normally, possibly after some items were already updated. An
     * IOException propagates, and the stream is closed in finally either way.
     */
    public static void readInformationFile(List<FileContentItem> contentItems, File information, Context context)
            throws IOException {
        // If two items share a content type, the later one replaces the earlier one in the map.
        Map<String, FileContentItem> items = new HashMap<String,FileContentItem>();
        for (FileContentItem item : contentItems) {
            items.put(item.getContentType().name(), item);
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(information);

            FileChannel fc = inputStream.getChannel();
            // The whole file is mapped read-only and decoded as UTF-8 in a single step.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            String informationFile = Charset.forName("UTF-8").decode(bb).toString();
            JSONObject json = new JSONObject(informationFile);
            if (TransferAnalytics.isAvailable()) {
                TransferAnalytics.getInstance().trackSenderInfo("gagtm-senderDeviceBuildId",
                        json.getString("deviceBuildId"));
                TransferAnalytics.getInstance().trackSenderInfo("gagtm-senderDeviceBuildModel",
                        json.getString("deviceBuildModel"));
            }
            // Files without deviceSdkVersion fall back to this device's own SDK version, so the
            // backup-manager check below then uses the local version.
            int senderSdkVersion = json.has("deviceSdkVersion") ? json.getInt("deviceSdkVersion")
                    : DeviceManager.getSDKVersion();


            JSONObject iddObject = json.getJSONObject("idd_data");
            // Check if the sender device is Windows Phone
            if (iddObject.has("previous_device")
                    && iddObject.getString("previous_device").equals("WP")) {
                AppPreferences.setTransferType(context, XTConstants.TRANSFER_TYPE_WINDOWS);
            } else {
                AppPreferences.setTransferType(context, XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD);
            }
            IddReporter.storePreviousDevice(iddObject);

            JSONArray array = json.getJSONArray("contentArray");

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ContentItem item = items.get(object.getString("contentType"));
                // Content types without a matching item are skipped
                if (item != null) {
                    boolean isValid = true;
                    // Transferable types are marked invalid when the sender's SDK fails the
                    // backup-manager version check, which leads to the zeroing below.
                    if(item.getContentType().isTransferable() && !DeviceManager.isBackupManagerVersionOk(senderSdkVersion)){
                        item.setEnabledState(false);
                        isValid = false;
                    }

                    // On targets above O_MR1, application data is disabled but isValid stays true,
                    // so its totals are still filled from the entry.
                    if (!DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.O_MR1) && item.getContentType() == ContentType2.APPLICATION_DATA) {
                        item.setEnabledState(false);
                        item.setEnabled(false);
                    }

                    // An unavailable item is made invalid, so its totals are zeroed below.
                    if (!item.isAvailable()) {
                        item.setAvailable(false);
                        isValid = false;
                    }

                    boolean hasConversations = false;
                    if (item.getContentType() == ContentType2.CONVERSATIONS) {
                        hasConversations = true;
                    }

                    // Invalid items get zero progress and zero size, and conversations also get
                    // zero SMS and MMS counts, so they add nothing to the totals.
                    if (!isValid) {
                        item.setEnabled(false);
                        item.setProgressTotal(0);
                        item.setSizeTotal(0);
                        if (hasConversations) {
                            ((ConversationStats)item.getExtra()).setMmsCount(0);
                            ((ConversationStats)item.getExtra()).setSmsCount(0);
                        }

                    } else {
                        if (hasConversations) {
                            // Both keys are read with getInt, so an entry without them throws and
                            // stops the remaining entries from being processed.
                            int smsCount = object.getInt("smsCounts");
                            int mmsCount = object.getInt("mmsCounts");
                            ((ConversationStats)item.getExtra()).setSmsCount(smsCount);
                            ((ConversationStats)item.getExtra()).setMmsCount(mmsCount);
                            item.setProgressTotal(smsCount + mmsCount);
                            item.setSizeTotal(object.getLong("contentSize"));
                            item.setTitle(object.getString("jsonData"));
                        } else {
                            if (item.getContentType().isApplicationData()) {
                                if (object.has("jsonNrOfAppsWithAppDataIncluded")) {
                                    // resetInstance replaces the ApplicationSource instance before
                                    // the sender's count is set on it.
                                    ApplicationSource.resetInstance(context)
                                            .setTransferableCount(
                                                    object.getInt("jsonNrOfAppsWithAppDataIncluded"));
                                }

                                if (object.has("jsonAppDataSize")) {
                                    // The offset is the sum of both sizes, e.g. contentSize 2000
                                    // and jsonAppDataSize 500 give an offset of 2500.
                                    long contentSize = object.getLong("contentSize");
                                    long appDataSize = object.getLong("jsonAppDataSize");
                                    ((JsonPayload)item.getExtra()).setOffset(contentSize + appDataSize);

                                }

                                if (object.has("applicationDetails")) {
                                    JSONArray applicationDetails =
                                            object.getJSONArray("applicationDetails");
                                    ((JsonPayload)item.getExtra()).setJson(applicationDetails);
                                }
                            }

                            // These keys are required for every type other than conversations; a
                            // missing one throws and skips all later entries.
                            item.setProgressTotal(object.getInt("contentCounts"));
                            item.setSizeTotal(object.getLong("contentSize"));
                            item.setTitle(object.getString("jsonData"));
                        }
                    }
                }
            }
            // The event is prepared only if every entry parsed; a JSONException jumps past it.
            IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_SENDER);

        } catch (JSONException e) {
            TransferLogger.error("Error when parsing informationFile json", e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Returns null if the print stream recorded an error; the stream is closed in finally whether
     * the write succeeds or fails.
     */
    private static File writeInformationFile(JSONObject json, Context context)
            throws IOException {
        File information = null;
        PrintStream writer = null;
        try {
            // createTempFile picks a unique name on each call, so repeated calls never overwrite
            // an earlier file.
            information = File.createTempFile("informationFile", null, context.getCacheDir());
            writer = new PrintStream(new FileOutputStream(information));
            writer.print(json.toString());
            // PrintStream hides write errors instead of throwing them, so checkError is the only
            // way to detect a failed write.
            if (writer.checkError()) {
                return null;
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return information;
    }
}
