/*
 * Collects reporting values in a process-wide JSON store, turns them into typed event payloads and
 * hands them over a background thread to a platform API reached through reflection. Callers first
 * add values with the add* methods, then call sendIddEvent. That call fills in receiver info and a
 * session id, copies only the keys the event requires, and then sends, fills gaps with a
 * placeholder, or drops the event, depending on the event's flag. A second static map tracks
 * "critical time" flags, so an interruption can be reported as an error event. clearIddData resets
 * both pieces of state between transfers, optionally keeping the session id.
 */
package com.velnenor.xperiatransfermobile.util.idd;

import android.os.Build;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfer.libsics.SiCSCloudBackup;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile.ios.iossync.device.DeviceInfo;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferAdapter;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants.AppStartEvent;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants.Company;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants.CriticalTimeActivities;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants.ErrorTypes;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants.TransferMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IDD Manager.
 *
 * Contains helpers for connecting a session with collected IDD data, for
 * storing collected data and for sending collected data to the Idd backend
 * via the Idd API.
 */
public class IddManager {

    public static final String IDD_DATA = "idd_data";

    /**
     * The API is looked up by name at run time, so this code also loads on devices without it;
     * isIddSupported checks for it before each send.
     */
    private static final String IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd";
    private static final String IDD_METHOD_NAME = "addAppDataJSON";
    /**
     * Added as json_version, together with the event type, to every payload that is actually sent.
     */
    private static final String JSON_VERSION_VALUE = "5";
    private static final String JSON_VERSION = "json_version";
    private static final String TYPE = "type";

    /**
     * Shared across all calls and kept until clearIddData. Events copy values out of it and never
     * remove from it, so a value set once is reused by every later event that requires that key.
     */
    private static JSONObject sCollectedData = new JSONObject();
    /**
     * A key that is absent counts as inactive; clearIddData replaces the whole map.
     */
    private static Map<IddConstants.CriticalTimeActivities, Boolean> sCriticalTimeActivities
            = new HashMap<>();

    /**
     * Initiates the IDD sending process.
     * @param eventType The type of event for the IDD data packet.
     * @param data      The actual IDD data that needs to be send.
     * @throws JSONException when building data packet for sending fails.
     */
    private static void sendDataToIdd(@NonNull String eventType, @NonNull JSONObject data)
            throws JSONException {
        // Returns before touching data, so on unsupported devices the payload never receives type
        // or version fields.
        if (!isIddSupported()) {
            return;
        }
        // Added after sendIddEvent has filtered to the required keys, so these two fields are
        // always present whatever the event's key list is.
        data.put(TYPE, eventType);
        data.put(JSON_VERSION, JSON_VERSION_VALUE);
        // The caller returns at once; any failure in the worker is only logged, never reported
        // back.
        new Thread(new IddSender(data)).start();
    }

    /**
     * Check if the Idd API is supported in this device.
     */
    private static boolean isIddSupported() {
        boolean supported = true;
        try {
            // Requires both the class and the exact (String, String, int, JSONObject) signature;
            // the lookup is repeated on every send, not cached.
            Class c = Class.forName(IDD_CLASS_NAME);
            c.getMethod(IDD_METHOD_NAME, String.class, String.class, int.class, JSONObject.class);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError cnfe) {
            TransferLog.d("Idd.addAppDataJSON is not supported");
            supported = false;
        }
        return supported;
    }

    /**
     * Performs the actual data sending in background.
     */
    private static class IddSender implements Runnable {

        private JSONObject mJsonObject;

        private IddSender(JSONObject jsonObject) {
            mJsonObject = jsonObject;
        }

        @Override
        public void run() {
            // Catching Throwable keeps any reflection, invocation or JSON error from ending the
            // worker thread with an uncaught exception.
            try {
                addAppDataJSON(mJsonObject);
            } catch (Throwable t) {
                TransferLog.e("Error when sending data to IDD", t);
            }
        }

        /**
         * Send data to Idd using reflection.
         * @param message   The actual data to send.
         * @throws ClassNotFoundException   When getting the Idd class fails.
         * @throws NoSuchMethodException    When getting the correct Idd method fails.
         * @throws IllegalAccessException   When invoking Idd method fails.
         * @throws InvocationTargetException    When invoking Idd method fails.
         * @throws JSONException    When building data packet fails.
         */
        private void addAppDataJSON(JSONObject message) throws ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException,
                JSONException {
            Class clazz = Class.forName(IDD_CLASS_NAME);
            Method method = clazz.getMethod(
                    IDD_METHOD_NAME, String.class, String.class, int.class, JSONObject.class);
            if (method != null) {
                // Invoked as a static method (null receiver), with fixed package, string and
                // integer arguments followed by the payload.
                method.invoke(null, "com.velnenor.xperiatransfermobile", "2.3.A.0.34", 4587554,
                        message);
            }
            // Logged only after a successful invoke; toString(4) pretty-prints with four-space
            // indentation and can itself throw JSONException.
            TransferLog.d("JSON: " + message.toString(4));
            TransferLog.d("Idd has been called.");
        }
    }

    /**
     * Marks a critical time activity as active or inactive.
     * @param activity  The activity to mark.
     * @param active    Whether the activity is currently in its critical time.
     */
    public static void setCriticalTimeActive(CriticalTimeActivities activity, boolean active) {
        TransferLog.d("Critical time type: " + activity + ", active: " + active);
        // Overwrites any earlier state for the same activity.
        sCriticalTimeActivities.put(activity, active);
    }

    public static void deactivateAllCriticalTimes() {
        // Updating values of keys already in the map does not change its key set, so iterating
        // while calling setCriticalTimeActive is fine; entries stay in the map with the value
        // false rather than being removed.
        for (CriticalTimeActivities critActivity : sCriticalTimeActivities.keySet()) {
            setCriticalTimeActive(critActivity, false);
        }
    }

    /**
     * Sends an event if the given activity is currently in its critical time.
     * @param event Event to be send if interrupted.
     * @param type  The activity to check.
     */
    public static void sendIfCritical(IddConstants.Event event,
            IddConstants.CriticalTimeActivities type) {
        // The containsKey check prevents unboxing a null; stored values are never null because
        // setCriticalTimeActive takes a primitive boolean.
        if (sCriticalTimeActivities.containsKey(type) && sCriticalTimeActivities.get(type)) {
            // The reason stays in the shared store, so later events that require error_reason
            // reuse it until it is overwritten or cleared.
            addIddData(IddConstants.KEY_ERROR_REASON, type.getName());
            sendIddEvent(event);
            TransferLog.d("Idd: Activity interrupted. Type: " + type);
        } else {
            TransferLog.d("Idd: Activity OK. Type: " + type);
        }
    }

    public static void sendErrorEvent(String errorString) {
        // Stored before sending because XTM_ERROR copies error_reason from the shared store rather
        // than taking it as an argument.
        addIddData(IddConstants.KEY_ERROR_REASON, errorString);
        sendIddEvent(IddConstants.Event.XTM_ERROR);
    }

    /**
     * Builds an error message from the error type and the values obtained from
     * Content.toString.
     * @param content   An object to be passed to content.toString
     * @param errorType Type of error
     * @return Error string
     */
    public static String createErrorMessageWithContentInfo(Content content, ErrorTypes errorType) {
        // Relies on string concatenation calling content.toString(); for example, the receiver
        // type plus a content whose text is "Contacts" gives "Exception in SecretKeySpec on
        // receiver:Contacts", and a null content gives the text "null".
        return errorType.getName() + content;
    }

    /**
     * Builds a new object from the running device's Build fields, separate from the shared store,
     * with exactly the five keys of the sender event.
     */
    public static JSONObject getIddData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put(IddConstants.KEY_PREVIOUS_DEVICE, Build.DEVICE);
        data.put(IddConstants.KEY_PREVIOUS_MANUFACTURER, Build.MANUFACTURER);
        data.put(IddConstants.KEY_PREVIOUS_MODEL, Build.MODEL);
        data.put(IddConstants.KEY_PREVIOUS_PRODUCT, Build.PRODUCT);
        data.put(IddConstants.KEY_PREVIOUS_RELEASE, Build.VERSION.RELEASE);
        return data;
    }

    public static void clearIddData(boolean keepSessionId) {
        // Keeping only session_id lets later events in the same session share that id; otherwise a
        // fresh object is created, and the next send generates a new id.
        if (keepSessionId) {
            Iterator<String> keys = sCollectedData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals(IddConstants.KEY_SESSION_ID)) {
                    continue;
                }
                keys.remove();
            }
        } else {
            sCollectedData = new JSONObject();
        }
        // Critical-time flags are reset in both branches.
        sCriticalTimeActivities = new HashMap<>();
    }

    private static void addSessionId() {
        try {
            // The id is generated only when absent, so it stays fixed until clearIddData drops it.
            if (!sCollectedData.has(IddConstants.KEY_SESSION_ID)) {
                Random rand = new Random();
                int min = 1073741823;
                // nextInt(min) returns 0 to 1073741822, so the id lies between 1073741823 and
                // 2147483645, which stays positive and below Integer.MAX_VALUE.
                int sessionId = min + rand.nextInt(min);
                sCollectedData.put(IddConstants.KEY_SESSION_ID, sessionId);
            }
        } catch (JSONException jsonExc) {
            TransferLog.e("Storing session id JSON exception", jsonExc);
        }
    }

    public static void addIddTransferMethod(TransferMethod method) {
        try {
            sCollectedData.put(IddConstants.KEY_TRANSFER_METHOD, method.getName());
        } catch (JSONException jsonExc) {
            TransferLog.e("Storing Idd data JSON exception", jsonExc);
        }
    }

    public static void addIddTransferMethod() {
        // Defaults the transfer method to PIN.
        addIddTransferMethod(TransferMethod.PIN);
    }

    public static void addIddPreviousManufacturer(Company company) {
        try {
            sCollectedData.put(IddConstants.KEY_PREVIOUS_MANUFACTURER, company.getName());
        } catch (JSONException jsonExc) {
            TransferLog.e("Storing Idd data JSON exception", jsonExc);
        }
    }

    /**
     * Like the other add methods, a JSONException is only logged, so a failed put leaves the key
     * missing, and a later non-partial event may then be dropped.
     */
    private static void addIddData(String key, String value) {
        try {
            sCollectedData.put(key, value);
        } catch (JSONException jsonExc) {
            TransferLog.e("Storing Idd data JSON exception", jsonExc);
        }
    }

    public static void addIddDataAppStartEvent(AppStartEvent event) {
        addIddData(IddConstants.KEY_APP_START_EVENT, event.getValue());
    }

    public static void addIddDataAppStartEntryPoint(int entryPoint) {
        String entryPointString = "Unknown";
        // Maps the transfer type to a label. Both the Android and the Xperia types give "Android",
        // 0 gives the welcome-screen text, and any unlisted value keeps "Unknown".
        switch (entryPoint) {
            case XTConstants.TRANSFER_TYPE_ANDROID:
                entryPointString = "Android";
                break;
            case XTConstants.TRANSFER_TYPE_IOS:
                entryPointString = "iOS";
                break;
            case XTConstants.TRANSFER_TYPE_WINDOWS:
                entryPointString = "Windows";
                break;
            case XTConstants.TRANSFER_TYPE_ICLOUD:
                entryPointString = "iCloud";
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD:
                entryPointString = "XTCloud Upload";
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD:
                entryPointString = "XTCloud Download";
                break;
            case XTConstants.TRANSFER_TYPE_XPERIA:
                entryPointString = "Android";
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD:
                entryPointString = "Sd card";
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP:
                entryPointString = "Sd card backup";
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE:
                entryPointString = "Sd card restore";
                break;
            case 0:
                entryPointString = IddConstants.ENTRY_POINT_WELCOME_SCREEN;
                break;
            default: // Do nothing
        }
        addIddData(IddConstants.KEY_APP_START_ENTRY_POINT, entryPointString);
    }

    public static void addIddDataAppStartEntryPoint(String entryPoint) {
        // Stores the given text as is, with no mapping; the constants such as
        // ENTRY_POINT_WELCOME_SCREEN are typical values.
        addIddData(IddConstants.KEY_APP_START_ENTRY_POINT, entryPoint);
    }

    public static void addIddDataTransferCanceled() {
        // A stored "Canceled" is kept by setTransferStatus when a later content result is
        // unsuccessful, but a fully successful result replaces it.
        addIddData(IddConstants.KEY_STATUS, IddConstants.Status.CANCELED.getName());
    }

    public static void addIddDataSenderInfo(JSONObject deviceInfo) {
        try {
            // Copies only keys present in deviceInfo, so existing values for absent keys stay
            // unchanged; values are copied as they are, not converted to strings.
            if (deviceInfo.has(IddConstants.KEY_PREVIOUS_MANUFACTURER)) {
                sCollectedData.put(IddConstants.KEY_PREVIOUS_MANUFACTURER,
                        deviceInfo.get(IddConstants.KEY_PREVIOUS_MANUFACTURER));
            }
            if (deviceInfo.has(IddConstants.KEY_PREVIOUS_MODEL)) {
                sCollectedData.put(IddConstants.KEY_PREVIOUS_MODEL,
                        deviceInfo.get(IddConstants.KEY_PREVIOUS_MODEL));
            }
            if (deviceInfo.has(IddConstants.KEY_PREVIOUS_RELEASE)) {
                sCollectedData.put(IddConstants.KEY_PREVIOUS_RELEASE,
                        deviceInfo.get(IddConstants.KEY_PREVIOUS_RELEASE));
            }
            if (deviceInfo.has(IddConstants.KEY_PREVIOUS_DEVICE)) {
                sCollectedData.put(IddConstants.KEY_PREVIOUS_DEVICE,
                        deviceInfo.get(IddConstants.KEY_PREVIOUS_DEVICE));
            }
            if (deviceInfo.has(IddConstants.KEY_PREVIOUS_PRODUCT)) {
                sCollectedData.put(IddConstants.KEY_PREVIOUS_PRODUCT,
                        deviceInfo.get(IddConstants.KEY_PREVIOUS_PRODUCT));
            }
        } catch (JSONException jsonExc) {
            TransferLog.e("Storing Idd data JSON exception", jsonExc);
        }
    }

    public static void addIddDataSenderInfo(SiCSCloudBackup backup) {
        // The manufacturer is always the fixed Company value here, whatever the backup contains;
        // the model and release come from the backup's device and os fields.
        addIddData(IddConstants.KEY_PREVIOUS_MODEL, backup.device);
        addIddData(IddConstants.KEY_PREVIOUS_MANUFACTURER,
                IddConstants.Company.APPLE.getName());
        addIddData(IddConstants.KEY_PREVIOUS_RELEASE, backup.os);
    }

    public static void addIddDataSenderInfo(DeviceInfo properties) {
        // As with the backup overload, the model comes from the device class and the release from
        // the product version.
        addIddData(IddConstants.KEY_PREVIOUS_MODEL, properties.getDeviceClass());
        addIddData(IddConstants.KEY_PREVIOUS_MANUFACTURER, IddConstants.Company.APPLE.getName());
        addIddData(IddConstants.KEY_PREVIOUS_RELEASE, properties.getProductVersion());
    }

    /**
     * Fills receiver keys only when absent, so a value stored earlier is never replaced by this
     * device's Build values.
     */
    private static void loadIddDataReceiverInfo() {
        try {
            if (!sCollectedData.has(IddConstants.KEY_RECEIVER_MODEL)) {
                sCollectedData.put(IddConstants.KEY_RECEIVER_MODEL, Build.MODEL);
            }
            if (!sCollectedData.has(IddConstants.KEY_RECEIVER_RELEASE)) {
                sCollectedData.put(IddConstants.KEY_RECEIVER_RELEASE, Build.VERSION.RELEASE);
            }
        } catch (JSONException jsonExc) {
            TransferLog.e("Storing Idd data JSON exception", jsonExc);
        }
    }

    public static void addIddDataContentTransferResult(List<ContentInformation> contentInfos) {
        JSONObject restoreResults = new JSONObject();
        try {
            boolean allContentTransferred = true;
            for (ContentInformation contentInfo : contentInfos) {
                // Unselected content is left out of both the per-type map and the overall result.
                if (!contentInfo.isSelectedForTransfer()) {
                    continue;
                }
                // A type counts as transferred only when both checks hold. For example, CONTACTS
                // done and finished with PHOTOS done but unfinished gives
                // {"CONTACTS":true,"PHOTOS":false} and a failed overall result. An empty list, or
                // one with nothing selected, stays all-successful and stores an empty map with a
                // SUCCESS status.
                if (!contentInfo.isTransferDone() || !contentInfo.isContentFinished()) {
                    allContentTransferred = false;
                }
                // Keys are the content type's enum names; a repeated type overwrites the earlier
                // entry, but the overall flag still reflects any failure seen.
                restoreResults.put(contentInfo.getContentType().name(),
                        contentInfo.isTransferDone() && contentInfo.isContentFinished());
            }
            sCollectedData.put(IddConstants.KEY_CONTENT_TYPES_TRANSFER_RESULT, restoreResults);
            setTransferStatus(allContentTransferred);
        } catch (JSONException jsonExc) {
            TransferLog.e("Storing Idd data JSON exception", jsonExc);
        }
    }

    public static void addIddDataContentTransferResult(TransferAdapter adapter) {
        JSONObject restoreResults = new JSONObject();
        try {
            boolean allContentTransferred = true;
            for (int i = 0; i < adapter.getCount(); i++) {
                IOSContentInformation contentInfo = adapter.getItem(i);
                // Null adapter items are skipped like unselected ones.
                if (contentInfo == null || !contentInfo.isSelectedForTransfer()) {
                    continue;
                }
                // Here success means exactly BackupResult.SUCCESS; any other restore result marks
                // that type false and the whole transfer as unsuccessful.
                if (contentInfo.getRestoreResult() != BackupResult.SUCCESS) {
                    allContentTransferred = false;
                }
                restoreResults.put(contentInfo.getContentType().name(),
                        contentInfo.getRestoreResult() == BackupResult.SUCCESS);
            }
            sCollectedData.put(IddConstants.KEY_CONTENT_TYPES_TRANSFER_RESULT, restoreResults);
            setTransferStatus(allContentTransferred);
        } catch (JSONException jsonExc) {
            TransferLog.e("Storing Idd data JSON exception", jsonExc);
        }
    }

    public static void addIddDataHelpTopic(IddConstants.HelpTopics topic) {
        addIddData(IddConstants.KEY_HELP_TOPIC, topic.getName());
    }

    public static void addIddDataAppInstallError(int errorCode) {
        // Stored as text, for example -3 becomes "-3".
        addIddData(IddConstants.KEY_APP_INSTALL_ERROR_CODE, Integer.toString(errorCode));
    }

    /**
     * If data transfer was not successful, only override the previous status if it was
     * not previously cancelled (any remaining data transfer does not matter then)
     */
    private static void setTransferStatus(boolean success) throws JSONException {
        // Traces: success always writes "Success", even over "Canceled"; failure with no status
        // writes "Failed"; failure with "Canceled" keeps it silently; failure with any other
        // stored status keeps that status and only logs an error.
        if (success) {
            sCollectedData.put(IddConstants.KEY_STATUS, IddConstants.Status.SUCCESS.getName());
        } else if (!sCollectedData.has(IddConstants.KEY_STATUS)) {
            sCollectedData.put(IddConstants.KEY_STATUS, IddConstants.Status.FAILED.getName());
        } else if (!sCollectedData.getString(IddConstants.KEY_STATUS)
                .equals(IddConstants.Status.CANCELED.getName())) {
            TransferLog.e("Idd result status value not removed from previous transfer");
        }
    }

    public static void sendIddEvent(@NonNull IddConstants.Event event) {
        // Make sure we've got the receiver data
        loadIddDataReceiverInfo();

        // Ensure that the session ID is present
        addSessionId();

        // Construct event message
        JSONObject collectedData = new JSONObject();
        try {
            boolean shouldSend = true;
            // Copies only the listed keys, so other values in the shared store are not sent with
            // this event.
            for (String key : event.getRequiredKeys()) {
                if (sCollectedData.has(key)) {
                    collectedData.put(key, sCollectedData.get(key));
                } else if (event.isPartlyPopulatedAccepted()) {
                    collectedData.put(key, IddConstants.KEY_VALUE_NOT_AVAILABLE);
                } else {
                    TransferLog.d("IDD: Missing data for key: " + key);
                    // The loop goes on after a miss so that every missing key is logged, not just
                    // the first.
                    shouldSend = false;
                }
            }

            if (shouldSend) {
                // The payload is a new object each time, so sendDataToIdd's extra fields never
                // enter the shared store.
                sendDataToIdd(event.getName(), collectedData);
            } else {
                TransferLog.d("IDD: Missing keys. No event will be sent for " + event);
            }

        } catch (JSONException jsonExc) {
            TransferLog.e("Preparing Idd event JSON exception", jsonExc);
        }
    }
}
