/*
 * Collects transfer-session facts into one static JSON object and turns them into Idd events.
 * Setters write values under fixed keys. prepareEvent first adds the receiver model, the release
 * and a random session id when they are absent, then copies only the keys that the chosen IddEvent
 * lists. sendEvent hands the result to a new thread, which calls the Idd API through reflection
 * when that API exists. A separate map marks active critical times, and reportActivityState turns
 * an active one into an error event; resetSession clears both.
 */
package com.velnenor.xperiatransfermobile.util.idd;

import static com.velnenor.xperiatransfermobile.util.TransferLogger.debug;
import static com.velnenor.xperiatransfermobile.util.TransferLogger.error;
import static com.velnenor.xperiatransfermobile.util.TransferLogger.warn;

import android.os.Build;

import com.velnenor.xperiatransfer.libsics.SiCSCloudBackup;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.device.DeviceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferListAdapter;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.AppStartSource;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.HelpTopic;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.IddEvent;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.InterruptType;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.Manufacturer;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.SecretKeyError;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.TransferMethod;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.TransferStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IddReporter {
    /**
     * Shared accumulator for every event; values persist until resetSession, so a key set for one
     * event is reused by later ones.
     */
    private static JSONObject sessionData = new JSONObject();
    /**
     * Maps each interrupt type to an active flag; types never set are absent, and
     * reportActivityState treats them as inactive.
     */
    private static Map<InterruptType, Boolean> criticalTimeStates = new HashMap<>();

    /**
     * Adds type and json_version to the caller's object, mutating it, then sends from a fresh
     * thread so the reflective call does not run on the caller's thread.
     */
    private static void sendEvent(String name, JSONObject parameters) throws JSONException {
        // Checked on every send; when the API is absent, the event is dropped and nothing is
        // queued.
        if (!isIddAvailable()) {
            return;
        }
        parameters.put("type", name);
        parameters.put("json_version", "5");
        new Thread(new IddSender(parameters)).start();
    }

    /**
     * Probes by reflection for addAppDataJSON(String, String, int, JSONObject). LinkageError is
     * also caught, so a class that fails to load or link counts as unavailable instead of
     * propagating.
     */
    private static boolean isIddAvailable() {
        boolean result = true;
        try {
            Class.forName("com.sonyericsson.idd.api.Idd")
                           .getMethod("addAppDataJSON", String.class, String.class, int.class, JSONObject.class);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            debug("Idd.addAppDataJSON is not supported");
            result = false;
        }
        return result;
    }

    public static void setCriticalTime(InterruptType type, boolean state) {
        debug("Critical time type: " + type + ", active: " + state);
        criticalTimeStates.put(type, state);
    }

    /**
     * put on keys already in the map only replaces values, with no structural change, so updating
     * while iterating the key set does not throw ConcurrentModificationException. Every known type
     * ends up false but stays in the map.
     */
    public static void resetCriticalTimes() {
        Set<InterruptType> times = criticalTimeStates.keySet();
        for (InterruptType time : times) {
            setCriticalTime(time, false);
        }
    }

    public static void reportActivityState(IddEvent event, InterruptType interruptType) {
        // containsKey is checked first because get on an absent key returns null, and unboxing
        // that null would throw.
        if (criticalTimeStates.containsKey(interruptType) && criticalTimeStates.get(interruptType)) {
            putData("error_reason", interruptType.getMessage());
            prepareEvent(event);
            debug("Idd: Activity interrupted. Type: " + interruptType);
        } else {
            debug("Idd: Activity OK. Type: " + interruptType);
        }
    }

    /**
     * Overwrites any earlier error_reason. XTM_ERROR is optional, so it is still sent when
     * transfer or previous-device keys are unset, with placeholders in their place.
     */
    public static void reportError(String errorMessage) {
        putData("error_reason", errorMessage);
        prepareEvent(IddEvent.XTM_ERROR);
    }

    /**
     * Example: SENDER_SECRETKEYSPEC_ERROR gives "Exception in SecretKeySpec on sender:" followed
     * by the content type's string form.
     */
    public static String formatSecretKeyError(ContentType2 contentType, SecretKeyError keyError) {
        return keyError.getMessage() + contentType;
    }

    /**
     * Reads this device's Build fields under previous_* names, giving exactly the keys that
     * storePreviousDevice accepts and that XTM_SENDER requires.
     */
    public static JSONObject buildPreviousDeviceInfo() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("previous_device", Build.DEVICE);
        device.put("previous_manufacturer", Build.MANUFACTURER);
        device.put("previous_model", Build.MODEL);
        device.put("previous_product", Build.PRODUCT);
        device.put("previous_release", Build.VERSION.RELEASE);
        return device;
    }

    /**
     * With keepSessionId true, every key except session_id is removed in place, so the same id
     * carries into later events. Otherwise a new object drops the id, and ensureSessionId draws a
     * fresh one. Critical times are cleared in both cases.
     */
    public static void resetSession(boolean keepSessionId) {
        if (keepSessionId) {
            Iterator<String> iterator = sessionData.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!key.equals("session_id")) {
                    iterator.remove();
                }
            }
        } else {
            sessionData = new JSONObject();
        }
        criticalTimeStates = new HashMap<InterruptType, Boolean>();
    }

    /**
     * Draws an id only when none is stored, so one id spans all events until a reset that does not
     * keep it.
     */
    private static void ensureSessionId() {
        try {
            if (!sessionData.has("session_id")) {
                Random random = new Random();
                // nextInt gives 0 to 1073741822, so the id ranges from 1073741823 to 2147483645,
                // which stays positive and below Integer.MAX_VALUE.
                int id = 1073741823 + random.nextInt(1073741823);
                sessionData.put("session_id", id);
            }
        } catch (JSONException e) {
            error("Storing session id JSON exception", e);
        }
    }

    public static void setTransferMethod(TransferMethod transferMethod) {
        try {
            sessionData.put("transfer_method", transferMethod.getMessage());
        } catch (JSONException e) {
            error("Storing Idd data JSON exception", e);
        }
    }

    public static void setPinTransferMethod() {
        setTransferMethod(TransferMethod.PIN);
    }

    public static void setPreviousManufacturer(Manufacturer manufacturer) {
        try {
            sessionData.put("previous_manufacturer", manufacturer.getMessage());
        } catch (JSONException e) {
            error("Storing Idd data JSON exception", e);
        }
    }

    /**
     * JSONException is logged rather than thrown, so setters built on this never pass it to their
     * callers.
     */
    private static void putData(String key, String value) {
        try {
            sessionData.put(key, value);
        } catch (JSONException e) {
            error("Storing Idd data JSON exception", e);
        }
    }

    public static void setAppStartEvent(AppStartSource startSource) {
        putData("app_start_event", startSource.getMessage());
    }

    /**
     * 0 becomes "Welcome screen", both TRANSFER_TYPE_ANDROID and TRANSFER_TYPE_XPERIA become
     * "Android", and any unmatched value becomes "Unknown".
     */
    public static void setEntryPoint(int entryPoint) {
        String entryPointName;
        switch (entryPoint) {
            case 0:
                entryPointName = "Welcome screen";
                break;

            case XTConstants.TRANSFER_TYPE_ANDROID:
                entryPointName = "Android";
                break;

            case XTConstants.TRANSFER_TYPE_IOS:
                entryPointName = "iOS";
                break;

            case XTConstants.TRANSFER_TYPE_WINDOWS:
                entryPointName = "Windows";
                break;

            case XTConstants.TRANSFER_TYPE_ICLOUD:
                entryPointName = "iCloud";
                break;

            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD:
                entryPointName = "XTCloud Upload";
                break;

            case XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD:
                entryPointName = "XTCloud Download";
                break;

            case XTConstants.TRANSFER_TYPE_XPERIA:
                entryPointName = "Android";
                break;

            case XTConstants.TRANSFER_TYPE_SD_CARD:
                entryPointName = "Sd card";
                break;

            case XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP:
                entryPointName = "Sd card backup";
                break;

            case XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE:
                entryPointName = "Sd card restore";
                break;

            default:
                entryPointName = "Unknown";
                break;
        }
        putData("app_start_entry_point", entryPointName);
    }

    public static void setEntryPointName(String entryPointName) {
        putData("app_start_entry_point", entryPointName);
    }

    /**
     * A later failed result keeps this Canceled value, but a successful result overwrites it.
     */
    public static void setCancelledStatus() {
        putData("status", TransferStatus.CANCELED.getMessage());
    }

    /**
     * Copies only the five previous_* keys present in pairing; absent keys leave any stored value
     * unchanged, and each value keeps the JSON type it has in pairing.
     */
    public static void storePreviousDevice(JSONObject pairing) {
        try {
            if (pairing.has("previous_manufacturer")) {
                sessionData.put("previous_manufacturer", pairing.get("previous_manufacturer"));
            }
            if (pairing.has("previous_model")) {
                sessionData.put("previous_model", pairing.get("previous_model"));
            }
            if (pairing.has("previous_release")) {
                sessionData.put("previous_release", pairing.get("previous_release"));
            }
            if (pairing.has("previous_device")) {
                sessionData.put("previous_device", pairing.get("previous_device"));
            }
            if (pairing.has("previous_product")) {
                sessionData.put("previous_product", pairing.get("previous_product"));
            }
        } catch (JSONException e) {
            error("Storing Idd data JSON exception", e);
        }
    }

    /**
     * The manufacturer is always recorded as Apple here, whatever the backup holds.
     */
    public static void setBackupDevice(SiCSCloudBackup info) {
        putData("previous_model", info.device);
        putData("previous_manufacturer", Manufacturer.APPLE.getMessage());
        putData("previous_release", info.os);
    }

    public static void setIosDevice(DeviceInfo info) {
        putData("previous_model", info.getDeviceClass());
        putData("previous_manufacturer", Manufacturer.APPLE.getMessage());
        putData("previous_release", info.getProductVersion());
    }

    /**
     * Fills only missing keys, so receiver values stored earlier are not replaced by this device's
     * Build fields.
     */
    private static void ensureReceiverInfo() {
        try {
            if (!sessionData.has("receiver_model")) {
                sessionData.put("receiver_model", Build.MODEL);
            }
            if (!sessionData.has("receiver_release")) {
                sessionData.put("receiver_release", Build.VERSION.RELEASE);
            }
        } catch (JSONException e) {
            error("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Only items selected for transfer count. Each writes a boolean under its content type's name,
     * true when it is both done and finished, and success is the AND of all of them. Example: A
     * done and finished, B unfinished gives {A:true, B:false} and a failed status. With no
     * selected items, success stays true and Success is stored.
     */
    public static void setContentTypesResult(List<ContentItem> content) {
        JSONObject contentTypesTransferResult = new JSONObject();
        try {
            boolean success = true;
            for (final ContentItem item : content) {
                if (item.isSelectedForTransfer()) {
                    success &= item.isTransferDone() && item.isFinished();
                    contentTypesTransferResult.put(item.getContentType().name(),
                            item.isTransferDone() && item.isFinished());
                }
            }
            sessionData.put("content_types_transfer_result", contentTypesTransferResult);
            setTransferStatus(success);
        } catch (JSONException e) {
            error("Storing Idd data JSON exception", e);
        }
    }

    /**
     * Same pattern over the adapter's items: null or non-restorable entries are skipped, and an
     * entry counts only when its state equals TransferResult.SUCCESS.
     */
    public static void setIosContentTypesResult(TransferListAdapter content) {
        JSONObject contentTypesTransferResult = new JSONObject();
        try {
            boolean success = true;
            for (int i = 0; i < content.getCount(); i++) {
                TransferItem item = content.getItem(i);
                if (item != null && item.isRestorable()) {
                    success &= (item.getTransferState() == TransferResult.SUCCESS);
                    contentTypesTransferResult.put(item.getContentType().name(),
                            (item.getTransferState() == TransferResult.SUCCESS));
                }
            }
            sessionData.put("content_types_transfer_result", contentTypesTransferResult);
            setTransferStatus(success);
        } catch (JSONException e) {
            error("Storing Idd data JSON exception", e);
        }
    }

    public static void setHelpTopic(HelpTopic helpTopic) {
        putData("help_topic", helpTopic.getMessage());
    }

    public static void setInstallErrorCode(int errorCode) {
        // Stored as decimal text, so the event carries a string rather than a number.
        putData("app_install_error_code", Integer.toString(errorCode));
    }

    /**
     * Success always overwrites. On failure, Failed is written only when no status exists; a
     * stored Canceled is kept silently, and any other stored value is kept with a warning, so a
     * Success left from an earlier transfer stays.
     */
    private static void setTransferStatus(boolean success) throws JSONException {
        if (success) {
            sessionData.put("status", TransferStatus.SUCCESS.getMessage());
        } else {
            if (!sessionData.has("status")) {
                sessionData.put("status", TransferStatus.FAILED.getMessage());
            } else if (!sessionData.getString("status").equals(TransferStatus.CANCELED.getMessage())) {
                warn("Idd result status value not removed from previous transfer");
            }
        }
    }

    public static void prepareEvent(IddEvent event) {
        // Run before the key check so that session_id and the receiver keys are present for every
        // event that lists them.
        ensureReceiverInfo();
        ensureSessionId();

        JSONObject parameters = new JSONObject();
        try {
            String[] keys = event.getKeys();
            boolean keysOK = true;
            // A missing key gets "Not available" for optional events; for other events, each
            // missing key is logged and the event is not sent.
            for (String key : keys) {
                if (sessionData.has(key)) {
                    parameters.put(key, sessionData.get(key));
                } else {
                    if (event.isOptional()) {
                        parameters.put(key, "Not available");
                    } else {
                        debug("IDD: Missing data for key: " + key);
                        keysOK = false;
                    }
                }
            }
            if (keysOK) {
                sendEvent(event.getEventName(), parameters);
            } else {
                debug("IDD: Missing keys. No event will be sent for " + event);
            }
        } catch (JSONException e) {
            error("Preparing Idd event JSON exception", e);
        }
    }

    /**
     * Carries one payload to the Idd API on its own background thread.
     */
    private static class IddSender implements Runnable {
        private JSONObject payload;

        private IddSender(JSONObject sendObj) {
            payload = sendObj;
        }

        @Override
        public void run() {
            try {
                sendToIdd(payload);
            } catch (Throwable throwable) {
                error("Error when sending data to IDD", throwable);
            }
        }

        private void sendToIdd(JSONObject sendObj)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
                       InvocationTargetException, JSONException {
            Class<?> idd = Class.forName("com.sonyericsson.idd.api.Idd");

            Method m = idd.getMethod("addAppDataJSON",
                    String.class,
                    String.class,
                    int.class,
                    JSONObject.class);
            if (m != null) {
                // The target is static, so the receiver is null; the payload follows the package
                // name, a version string and an integer argument.
                m.invoke(null, "com.velnenor.xperiatransfermobile",
                        "2.3.A.0.44",
                        4587564, sendObj);
            }
            // toString(4) pretty-prints with four-space indentation; this runs only after the
            // invoke has returned without throwing.
            debug("JSON: " + sendObj.toString(4));
            debug("Idd has been called.");
        }
    }
}
