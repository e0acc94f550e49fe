/*
 * Drives one data-class sync session over the device's mobilesync service by exchanging plist
 * arrays whose first element names the message. SyncBase calls the methods in this order:
 * versionExchange, startSync, getAllRecordsFromDevice, then receiveChanges and acknowledgeChanges
 * repeatedly, then readyToReceiveChanges and finishSession. The SyncSession returned by startSync
 * carries the data class that later messages use. Unexpected replies become SyncException, an
 * IOException whose cause code separates device refusal and device cancellation from other
 * failures.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.sync;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.devicelink.DeviceLink;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * MobileSync service
 *
 *
 */
public class MobileSync extends IOSService {

    public static final String RECORD_ENTITY_NAME = "com.apple.syncservices.RecordEntityName";

    public static final String DC_CONTACTS = "com.apple.Contacts";
    public static final String DC_CALENDARS = "com.apple.Calendars";

    /**
     * Sent by SyncBase as the data class version in startSync.
     */
    public static final int DEFAULT_DATA_CLASS_VERSION = 106;
    /**
     * Values that getSyncType maps the device's SDSyncType strings to. Any unrecognised or missing
     * string becomes SYNC_TYPE_INVALID.
     */
    public static final int SYNC_TYPE_INVALID = -1;
    public static final int SYNC_TYPE_RESET = 1;
    public static final int SYNC_TYPE_SLOW = 2;
    public static final int SYNC_TYPE_FAST = 3;


    /**
     * Shares this service's plist channel. Used by versionExchange and by readyToReceiveChanges to
     * read the command from a reply.
     */
    private DeviceLink mDeviceLink;

    private static final boolean DEBUG = false;

    private static final String SD_SYNC_TYPE_SLOW = "SDSyncTypeSlow";
    private static final String SD_SYNC_TYPE_FAST = "SDSyncTypeFast";
    private static final String SD_SYNC_TYPE_RESET = "SDSyncTypeReset";


    private static final String SD_MESSAGE_SYNC_DATA_CLASS_WITH_COMPUTER = "SDMessageSyncDataClassWithComputer";
    private static final String SD_MESSAGE_REFUSE_TO_SYNC = "SDMessageRefuseToSyncDataClassWithComputer";
    private static final String SD_MESSAGE_PROCESS_CHANGES = "SDMessageProcessChanges";
    private static final String SD_MESSAGE_GET_ALL_RECORDS = "SDMessageGetAllRecordsFromDevice";
    private static final String SD_MESSAGE_ACKNOWLEDGE_CHANGES = "SDMessageAcknowledgeChangesFromDevice";

    private static final String SD_MESSAGE_DEVICE_READY_TO_RECEIVE_CHANGES = "SDMessageDeviceReadyToReceiveChanges";
    private static final String SD_MESSAGE_GET_CHANGES = "SDMessageGetChangesFromDevice";
    private static final String SD_MESSAGE_SYNC_DATA_CLASS_WITH_DEVICE = "SDMessageSyncDataClassWithDevice";
    private static final String SD_MESSAGE_FINISH_SESSION = "SDMessageFinishSessionOnDevice";
    private static final String SD_MESSAGE_SESSION_FINISHED = "SDMessageDeviceFinishedSession";
    private static final String SD_MESSAGE_CANCEL_SESSION = "SDMessageCancelSession";

    /**
     * Placed in the last slot of the start message when no host version is given, so the array
     * always has six elements.
     */
    private static final String EMPTY_PARAMETER_STRING = "___EmptyParameterString___";

    /**
     * MobileSync constructor.
     *
     * @param socketManager iOS socket manager
     * @param device iOS Device connected
     * @param service Service descriptor
     */
    public MobileSync(IOSSocketManager socketManager, IOSDevice device, ServiceDescriptor service) {
        super(socketManager, device, service, true);

        getPlist().setMode(2);

        mDeviceLink = new DeviceLink(getPlist());
    }

    /**
     * Called first in SyncBase.sync, before startSync.
     */
    public void versionExchange() throws IOException {
        mDeviceLink.versionExchange();
    }


    /**
     * An inner, non-static class, so instances can only be created through a MobileSync instance,
     * as the methods here do.
     */
    public class SyncException extends IOException {
        public static final int CAUSE_DEVICE_CANCELLED = 1;
        public static final int CAUSE_OTHER = 2;
        public static final int CAUSE_DEVICE_REFUSED = 3;
        private int mCause;
        public SyncException(int cause, String message) {
            super(message);
            mCause = cause;
        }
        public int getExceptionCause() {
            return mCause;
        }
    }


    /**
     * Filled by receiveChanges. items is the slot 2 dictionary, or null when that slot has another
     * type. actions is the slot 4 dictionary; it becomes null when slot 4 is a string and is left
     * unchanged when it is neither type.
     */
    public class Changes {
        public NSDictionary items;
        public NSDictionary actions;
    }



    /**
     * Session state returned by startSync. Later messages use only dataClass.
     */
    public class SyncSession {
        public String dataClass;
        public int dataClassVersion;
        public String deviceAnchor;
        public String computerAnchor;
        public int syncType;
    }


    /**
     * Builds the start message [SDMessageSyncDataClassWithDevice, dataClass, deviceAnchor or
     * "---", computerAnchor or a timestamp, version, {HostVersion} or the empty marker] and then
     * waits for one reply.
     */
    public SyncSession startSync( String dataClass, String deviceAnchor, String computerAnchor, int dataClassVersion, String hostversion) throws IOException {
        SyncSession session;
        session = new SyncSession();
        NSObject[] cmd = new NSObject[6];

        cmd[0] = new NSString(SD_MESSAGE_SYNC_DATA_CLASS_WITH_DEVICE);
        cmd[1] = new NSString(dataClass);

        if (deviceAnchor != null) {
            cmd[2] = new NSString(deviceAnchor);
        } else {
            cmd[2] = new NSString("---");
        }

        if (computerAnchor != null) {
            cmd[3] = new NSString(computerAnchor);
        } else {
            // A null computer anchor is replaced in the message by a local timestamp from
            // getTimeStamp. The session still records the null that was passed in.
            cmd[3] = new NSString(getTimeStamp());
        }
        cmd[4] = new NSNumber(dataClassVersion);
        if (hostversion != null) {
            NSDictionary dict = new NSDictionary();
            dict.put("HostVersion", hostversion);
            cmd[5] = dict;
        } else {
            cmd[5] = new NSString(EMPTY_PARAMETER_STRING);
        }

        NSArray outArray = new NSArray(cmd);
        getPlist().sendPlist(outArray);

        NSObject resp = getPlist().receivePlist();

        if (resp instanceof NSArray) {
            NSArray arr = (NSArray) resp;
            // The reply must be an array whose first element is an NSString. A wrong element type
            // makes the cast throw ClassCastException rather than SyncException.
            String command = ((NSString) arr.objectAtIndex(0)).toString();

            if (SD_MESSAGE_REFUSE_TO_SYNC.equals(command)) {
                // On refusal, the device's reason in slot 2 goes into the exception message with
                // CAUSE_DEVICE_REFUSED.
                String cause = ((NSString) arr.objectAtIndex(2)).toString();
                throw new SyncException(SyncException.CAUSE_DEVICE_REFUSED, "cmd: " + command + " reason: " + cause);
            } else if (SD_MESSAGE_SYNC_DATA_CLASS_WITH_COMPUTER.equals(command)) {
                // Accepted reply layout: slot 1 is the data class, slot 3 the device anchor, slot
                // 4 the sync type string and slot 5 the version number. Slots 2 and 6 are read but
                // not kept.
                session.dataClass = ((NSString) arr.objectAtIndex(1)).toString();
                ((NSString) arr.objectAtIndex(2)).toString();
                session.deviceAnchor = ((NSString) arr.objectAtIndex(3)).toString();
                // Example: SDSyncTypeSlow maps to SYNC_TYPE_SLOW (2), and an unknown string maps
                // to SYNC_TYPE_INVALID (-1).
                session.syncType = getSyncType(((NSString) arr.objectAtIndex(4)).toString());
                session.dataClassVersion = ((NSNumber) arr.objectAtIndex(5)).intValue();
                arr.objectAtIndex(6);
                session.computerAnchor = computerAnchor;

                return session;

            } else {
                // Any other command name becomes the exception message, with CAUSE_OTHER.
                throw new SyncException(SyncException.CAUSE_OTHER, command);
            }
        } else {
            TransferLog.e("Invalid response");
            throw new SyncException(SyncException.CAUSE_OTHER, "SDMessageSyncDataClassWithDevice> Invalid response");
        }
    }

    /**
     * Sends the request without reading a reply; the records are read by later receiveChanges
     * calls. The dataClass argument is sent, not session.dataClass, and the session is returned
     * unchanged.
     */
    public SyncSession getAllRecordsFromDevice(SyncSession session, String dataClass) throws IOException {
        NSArray cmd;

        cmd = new NSArray(2);
        cmd.setValue(0, new NSString(SD_MESSAGE_GET_ALL_RECORDS));
        cmd.setValue(1, new NSString(dataClass));
        getPlist().sendPlist(cmd);

        return session;
    }

    /**
     * Returns an empty holder for receiveChanges to fill. One instance can be reused across
     * batches, because every call with a non-null holder overwrites items.
     */
    public Changes allocateChanges() {
        return new Changes();
    }

    /**
     * Same request as getAllRecordsFromDevice, but uses session.dataClass and returns nothing. No
     * reply is read here.
     */
    public void getChangesFromDevice(SyncSession session) throws IOException {
        NSArray cmd;

        cmd = new NSArray(2);
        cmd.setValue(0, new NSString(SD_MESSAGE_GET_CHANGES));
        cmd.setValue(1, new NSString(session.dataClass));
        getPlist().sendPlist(cmd);

    }

    /**
     * Wait for the ready message from device
     * @param session mobilesync session
     * @throws SyncException if message is incorrect
     */
    public void readyToReceiveChanges(SyncSession session) throws SyncException {
        // Reads one reply and accepts only an array whose command is
        // SDMessageDeviceReadyToReceiveChanges. Any other reply, including none, throws with
        // CAUSE_OTHER.
        NSObject resp = getPlist().receivePlist();
        if (resp instanceof NSArray) {
            NSArray arr = (NSArray)resp;
            String command = mDeviceLink.getDLCommand(arr);
            if (!SD_MESSAGE_DEVICE_READY_TO_RECEIVE_CHANGES.equals(command)) {
                throw new SyncException(SyncException.CAUSE_OTHER, "readyToReceiveChanges> Invalid response: " + command);
            }
        } else {
            throw new SyncException(SyncException.CAUSE_OTHER, "readyToReceiveChanges> Invalid response: " + (resp == null ? null : resp.toXMLPropertyList()));
        }
    }


    /**
     * Reads one batch array laid out as [command, dataClass, items, flag, actions] and returns the
     * boolean in slot 3. SyncBase keeps looping while that value is true.
     */
    public boolean receiveChanges(SyncSession session, Changes changes) throws SyncException {
        NSObject obj;
        NSArray arr = null;
        NSDictionary dict = null;
        NSObject actionObj;
        String anchor;

        obj = getPlist().receivePlist();

        if (obj instanceof NSArray) {
            arr = (NSArray) obj;
        } else {
            throw new SyncException(SyncException.CAUSE_OTHER, "receiveChanges> Invalid response: " + (obj == null ? null : obj.toXMLPropertyList()));
        }

        NSString command = (NSString) arr.objectAtIndex(0);
        NSString dataClass = (NSString) arr.objectAtIndex(1);
        // SDMessageCancelSession is checked before the batch slots are read. It throws
        // CAUSE_DEVICE_CANCELLED with the reason taken from slot 2.
        if (command != null && SD_MESSAGE_CANCEL_SESSION.equals(command.toString())) {
            NSString cause = (NSString) arr.objectAtIndex(2);
            TransferLog.e("Device cancelled: " + cause);
            throw new SyncException(SyncException.CAUSE_DEVICE_CANCELLED, "Device cancelled: " + cause);
        }
        obj = arr.objectAtIndex(2);

        // A non-dictionary items slot sets changes.items to null, so a reused Changes never
        // carries the previous batch's items.
        if (obj instanceof NSDictionary) {
            dict = (NSDictionary) arr.objectAtIndex(2);
            if (changes != null) {
                changes.items = dict;
            }
        } else {
            if (changes != null) {
                changes.items = null;
            }
        }

        // The flag must be an NSNumber; any other type makes the cast throw ClassCastException
        // rather than SyncException.
        NSNumber isLastChange = (NSNumber) arr.objectAtIndex(3);
        boolean moreChanges = isLastChange.boolValue();

        actionObj = arr.objectAtIndex(4);
        // A string in slot 4 clears changes.actions and a dictionary replaces it. Any other type
        // leaves the previous value in place.
        if (actionObj instanceof NSString) {
            anchor = ((NSString)actionObj).toString();

            if (changes != null) {
                changes.actions = null;
            }
        } else if (actionObj instanceof NSDictionary) {
            dict = (NSDictionary)actionObj;
            if (changes != null) {
                changes.actions = dict;
            }
        }
        return moreChanges;

    }

    /**
     * Sends the acknowledgement without waiting for a reply. SyncBase sends one after each
     * received batch.
     */
    public void acknowledgeChanges(SyncSession session) throws IOException {
        NSArray cmd;

        cmd = new NSArray(2);
        cmd.setValue(0, new NSString(SD_MESSAGE_ACKNOWLEDGE_CHANGES));
        cmd.setValue(1, new NSString(session.dataClass));
        getPlist().sendPlist(cmd);
    }

    /**
     * Unlike the other send-only methods, this waits for a reply. It accepts only
     * SDMessageDeviceFinishedSession, and anything else throws with CAUSE_OTHER, naming the
     * expected message.
     */
    public void finishSession(SyncSession session) throws IOException {
        NSArray cmd;

        cmd = new NSArray(2);
        cmd.setValue(0, new NSString(SD_MESSAGE_FINISH_SESSION));
        cmd.setValue(1, new NSString(session.dataClass));
        getPlist().sendPlist(cmd);

        NSObject resp = getPlist().receivePlist();
        if (resp instanceof NSArray) {
            NSArray arr = (NSArray)resp;
            String command = ((NSString) arr.objectAtIndex(0)).toString();
            if (!SD_MESSAGE_SESSION_FINISHED.equals(command)) {
                throw new SyncException(SyncException.CAUSE_OTHER, "finishSession> invalid response: \""+command+"\" should be "+SD_MESSAGE_SESSION_FINISHED);
            }
        } else {
            throw new SyncException(SyncException.CAUSE_OTHER, "finishSession> invalid response");
        }

    }

    private int getSyncType(String syncTypeString) {
        // Matching is exact and case-sensitive. Example: "SDSyncTypeFast" gives SYNC_TYPE_FAST
        // (3), while "sdsynctypefast" or null gives SYNC_TYPE_INVALID (-1).
        if (syncTypeString == null) {
            return SYNC_TYPE_INVALID;
        } else if (syncTypeString.equals(SD_SYNC_TYPE_FAST)) {
            return SYNC_TYPE_FAST;
        } else if (syncTypeString.equals(SD_SYNC_TYPE_RESET)) {
            return SYNC_TYPE_RESET;
        } else if (syncTypeString.equals(SD_SYNC_TYPE_SLOW)) {
            return SYNC_TYPE_SLOW;
        } else {
            return SYNC_TYPE_INVALID;
        }

    }

    private String getTimeStamp() {
        // Uses the JVM default locale and time zone. The Z pattern letter appends a numeric offset
        // such as +0100.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        Date resultdate = new Date(System.currentTimeMillis());
        String ret = (sdf.format(resultdate));
        return ret;
    }

}
