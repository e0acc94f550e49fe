package com.velnenor.xperiatransfermobile.ios.iossync.backup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.devicelink.DeviceLink;
import com.velnenor.xperiatransfermobile.ios.iossync.devicelink.DeviceLinkException;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class to handle communication over the mobilebackup2 protocol.
 */
public class MobileBackup2 extends IOSService {

    public static final String MOBILE_BACKUP2_SERVICE = "com.apple.mobilebackup2";

    public static final String HELLO = "Hello";
    public static final String RESPONSE = "Response";

    public static final String MESSAGE_NAME = "MessageName";
    public static final String SOURCE_IDENTIFIER = "SourceIdentifier";
    public static final String TARGET_IDENTIFIER = "TargetIdentifier";
    public static final String OPTIONS = "Options";

    public static final String SUPPORTED_PROTOCOL_VERSIONS = "SupportedProtocolVersions";

    public static final String PROTOCOL_VERSION = "ProtocolVersion";
    public static final String ERROR_CODE = "ErrorCode";

    public static final String DL_FILE_TYPE = "DLFileType";
    public static final String DL_FILE_TYPE_DIRECTORY = "DLFileTypeDirectory";
    public static final String DL_FILE_TYPE_REGULAR = "DLFileTypeRegular";
    public static final String DL_FILE_SIZE = "DLFileSize";
    public static final String DL_FILE_MODIFICATION_DATE = "DLFileModificationDate";

    public static final String DL_FILE_ERROR_CODE = "DLFileErrorCode";
    public static final String DL_FILE_ERROR_STRING = "DLFileErrorString";

    public static final String DL_MESSAGE_DOWNLOAD_FILES = "DLMessageDownloadFiles";
    public static final String DL_MESSAGE_UPLOAD_FILES = "DLMessageUploadFiles";
    public static final String DL_MESSAGE_GET_FREE_DISK_SPACE = "DLMessageGetFreeDiskSpace";
    public static final String DL_MESSAGE_CREATE_DIRECTORY = "DLMessageCreateDirectory";
    public static final String DL_MESSAGE_MOVE_FILES = "DLMessageMoveFiles";
    public static final String DL_MESSAGE_MOVE_ITEMS = "DLMessageMoveItems";
    public static final String DL_MESSAGE_REMOVE_FILES = "DLMessageRemoveFiles";
    public static final String DL_MESSAGE_REMOVE_ITEMS = "DLMessageRemoveItems";
    public static final String DL_MESSAGE_COPY_ITEM = "DLMessageCopyItem";
    public static final String DL_MESSAGE_DISCONNECT = "DLMessageDisconnect";
    public static final String DL_MESSAGE_PROCESS_MESSAGE = "DLMessageProcessMessage";
    public static final String DL_MESSAGE_CONTENTS_OF_DIRECTORY= "DLContentsOfDirectory";
    public static final String DL_MESSAGE_STATUS_RESPONSE = "DLMessageStatusResponse";

    /**
     * Reads are capped at 65536 bytes per call and writes at 12288 bytes per call.
     */
    private static final int MAX_READ_SIZE = 1024 * 64;
    private static final int MAX_WRITE_SIZE = 1024 * 12;

    private static final boolean DEBUG = false;

    /**
     * Stands in for a missing description or parameter, so that every slot of a status response is
     * filled.
     */
    public static final String EMPTY_PARAMETER_STRING = "___EmptyParameterString___";

    private DeviceLink mDeviceLink = null;

    /**
     * Creates a new service client for the mobilebackup2 service.
     *
     * @param iosSocketManager  The socket manager used for the connection.
     * @param iosDevice         The device running the lockdown service.
     * @param serviceDescriptor The descriptor of the started service.
     * @throws IOException if unable to start the mobilebackup2 service
     */
    public MobileBackup2(IOSSocketManager iosSocketManager, IOSDevice iosDevice, ServiceDescriptor serviceDescriptor)
            throws IOException {
        super(iosSocketManager, iosDevice, serviceDescriptor);

        // Set on the shared plist connection before the DeviceLink below is built on it.
        getPlist().setMode(2);

        mDeviceLink = new DeviceLink(getPlist());
    }

    /**
     * Sends a Mobile Backup2 service message.
     *
     * @param messageName The name of the mobilebackup2 process message.
     * @param source      The source of the mobilebackup2 message.
     * @param target      The target of the mobilebackup2 message.
     * @param options     The options parameter of the mobilebackup2 message. Format is message specific.
     * @throws IOException if unable to send the message
     */
    public void sendMessage(String messageName, String source,
                            String target, NSDictionary options) throws IOException {
        // Arguments that are null are left out of the message rather than sent as empty values.
        NSDictionary dict = new NSDictionary();

        if (messageName != null) {
            dict.put(MESSAGE_NAME, messageName);
        }

        if (source != null) {
            dict.put(SOURCE_IDENTIFIER, source);
        }

        if (target != null) {
            dict.put(TARGET_IDENTIFIER, target);
        }

        if (options != null) {
            dict.put(OPTIONS, options);
        }

        mDeviceLink.sendDLProcessMessage(dict);
    }

    /**
     * Sends a Mobile Backup2 service message.
     *
     * @param messageName The name of the mobilebackup2 process message. May be null (default)
     * @param options     The options parameter of the mobilebackup2 message. Format is message specific.
     * @throws IOException if unable to send the message
     */
    public void sendMessage(String messageName, NSDictionary options) throws IOException {
        // The caller's options dictionary is modified in place and must not be null when
        // messageName is given. MessageName is removed again only if the send returns normally; if
        // it throws, the key stays in options.
        if (messageName != null) {
            options.put(MESSAGE_NAME, messageName);
        }

        mDeviceLink.sendDLProcessMessage(options);

        if (messageName != null) {
            options.remove(MESSAGE_NAME);
        }
    }

    /**
     * @return the deviceLink
     */
    public DeviceLink getDeviceLink() {
        return mDeviceLink;
    }

    /**
     * Performs the DeviceLink version exchange, then sends Hello with the offered versions and
     * expects a Response with ErrorCode 0 and a numeric ProtocolVersion. Returns the version the
     * device chose. Any other reply is an IOException.
     */
    public double versionExchange(double[] versions) throws IOException {
        NSDictionary dict;
        NSObject o;

        /* Verison exchange first */
        mDeviceLink.versionExchange();

        /* Send Hello */
        dict = new NSDictionary();
        // One NSNumber per offered version, in the caller's order; an empty array sends an empty
        // list.
        NSArray array = new NSArray(versions.length);
        for (int i = 0; i < versions.length; ++i) {
            NSNumber num = new NSNumber(versions[i]);
            array.setValue(i, num);
        }

        dict.put(SUPPORTED_PROTOCOL_VERSIONS, array);
        sendMessage(HELLO, dict);

        dict = receiveProcessMessage(RESPONSE);
        if (dict == null) {
            throw new IOException("Invalid response");
        }

        o = dict.objectForKey(ERROR_CODE);
        if (o == null) {
            throw new IOException("Error in version exchange, no error code");
        }

        if (!(o instanceof NSNumber)) {
            throw new IOException("Error in version excange, error code not NSNumber");
        }

        int errorCode = ((NSNumber) o).intValue();
        // A non-zero code means the device accepted none of the offered versions.
        if (errorCode != 0) {
            throw new IOException("Suggested versions not handled, errorCode: " + errorCode);
        }

        o = dict.objectForKey(PROTOCOL_VERSION);

        if ((o == null) || !(o instanceof NSNumber)) {
            throw new IOException("Error in version exchange, ProtocolVersion not a number");
        }

        return ((NSNumber) o).doubleValue();
    }

    /**
     * Returns the dictionary only if its MessageName equals expectedMessageName and never returns
     * null. A DeviceLinkException is rethrown as an IOException that carries the exception's
     * cause, not the exception itself.
     */
    private NSDictionary receiveProcessMessage(String expectedMessageName) throws IOException {
        NSDictionary dict;
        NSObject o;
        try {
            o = mDeviceLink.receiveDLProcessMessage();
            if (!(o instanceof NSDictionary)) {
                throw new IOException("Invalid process response: " + (o != null ? o.toXMLPropertyList() : "NULL"));
            }

            dict = (NSDictionary) o;

            o = dict.objectForKey(MESSAGE_NAME);

            if ((o == null) || !(o instanceof NSString)) {
                throw new IOException("Invalid MessageName");
            }

            String messageName = ((NSString) o).toString();
            if (!expectedMessageName.equals(messageName)) {
                throw new IOException("Invalid message name. Expected: " + expectedMessageName + " got " + messageName);
            }
        } catch (DeviceLinkException e) {
            e.printStackTrace();
            throw new IOException(e.getCause());
        }

        return dict;
    }

    /**
     * Constructs and sends a status response to the device.
     *
     * @param errorCode             The status code to respond.
     * @param errorDescription The description of the error code.
     * @param param The optional parameters.
     * @throws IOException if unable to send the message
     */
    public void sendDLStatusResponse(int errorCode, String errorDescription, NSObject param) throws IOException {
        // A status response is always four slots: message name, code, description and parameter.
        NSArray array = new NSArray(4);
        array.setValue(0, new NSString(DL_MESSAGE_STATUS_RESPONSE));
        array.setValue(1, new NSNumber(errorCode));

        if (errorDescription == null) {
            errorDescription = EMPTY_PARAMETER_STRING;
        }
        array.setValue(2, new NSString(errorDescription));

        if (param == null) {
            array.setValue(3, new NSString(EMPTY_PARAMETER_STRING));
        } else {
            array.setValue(3, param);
        }

        getPlist().sendPlist(array);
    }

    /**
     * Sends raw device data to the device.
     *
     * @param buffer Binary data sent to the device.
     * @return false if a send failed
     */
    public boolean sendData(ByteBuffer buffer) throws IOException {
        // Sends the buffer in chunks of at most MAX_WRITE_SIZE by narrowing the limit. For example
        // 30000 bytes go out as 12288, 12288 and 5424. The loop ends only because each send
        // advances the position. Position and limit are restored on success and on failure, so the
        // caller cannot tell how much was sent.
        int send;
        int origPos = buffer.position();

        int origLimit = buffer.limit();

        boolean ret = true;

        // Slice into smaller chunks if needed
        while (buffer.hasRemaining()) {
            int left = buffer.remaining();

            if (left < MAX_WRITE_SIZE) {
                send = buffer.remaining();
            } else {
                send = MAX_WRITE_SIZE;
            }

            // Narrowing the limit makes send see only the current chunk.
            buffer.limit(buffer.position() + send);

            ret = send(buffer);
            if (!ret) {
                break;
            }

            // Restoring the limit makes remaining() cover the rest of the data again.
            buffer.limit(origLimit);
        }

        // Reset the buffer to its original state
        buffer.position(origPos);
        buffer.limit(origLimit);

        return ret;
    }

    /**
     * Receives raw device data from the device.
     *
     * @return the number of bytes received, or -1 on failure
     * @throws IOException if unable to receive
     */
    public int recvData(ByteBuffer buffer) throws IOException {
        // Fills the buffer from position to limit in reads of at most MAX_READ_SIZE. For example
        // 100000 bytes are read as 65536 then 34464. Unlike sendData, the position is left
        // advanced past the received data.
        int recv = 0;
        int cnt;
        int origPos = buffer.position();
        int origLimit = buffer.limit();

        while (buffer.hasRemaining()) {
            int left = buffer.remaining();
            recv = MAX_READ_SIZE;

            if (left < MAX_READ_SIZE) {
                recv = buffer.remaining();
            }

            buffer.limit(buffer.position() + recv);
            cnt = recv(buffer);
            // The limit is restored before the checks, including on the -1 return.
            buffer.limit(origLimit);

            if (((recv <= 0) && buffer.hasRemaining()) || (cnt < 0)) {
                return -1;
            }
        }

        return buffer.position() - origPos;
    }

    /**
     * Adds a per-path error entry to dict; an existing entry for the same path is replaced.
     */
    public void addFileError(NSDictionary dict, String path, int errCode, String errString) {
        NSDictionary errorDict = new NSDictionary();
        errorDict.put(DL_FILE_ERROR_STRING, errString);
        errorDict.put(DL_FILE_ERROR_CODE, errCode);

        dict.put(path, errorDict);
    }
}
