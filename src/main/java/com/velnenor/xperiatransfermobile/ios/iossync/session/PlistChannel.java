/*
 * Wraps a secure device connection in a plist message session. Named messages go out as
 * dictionaries through PlistSession, while status responses go straight to the plist transport.
 * negotiateVersion runs the session's version exchange, then a Hello/Response round trip that
 * yields the agreed protocol version. Raw byte transfers are split into bounded chunks on top of
 * the inherited writeBuffer and read methods.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.session;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.DeviceLink.PlistSession;
import com.velnenor.xperiatransfermobile.ios.iossync.DeviceLink.ProtocolException;
import com.velnenor.xperiatransfermobile.ios.iossync.device.SecureConnection;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Session communication protocol
 */
public class PlistChannel extends SecureConnection {
    private PlistSession sender;

    public PlistChannel(TcpMuxManager muxManager, MuxDevice device, ServiceInfo serviceInfo) throws IOException {
        super(muxManager, device, serviceInfo);
        // The mode is set on the plist transport before PlistSession wraps it.
        getPlistTransport().setFormat(2);
        sender = new PlistSession(getPlistTransport());
    }

    /**
     * Builds a fresh dictionary holding only the non-null arguments; for example, a null
     * sourceIdentifier leaves the SourceIdentifier key out entirely.
     */
    public void sendMessage(String messageName, String sourceIdentifier, String targetIdentifier, NSDictionary options) throws IOException {
        NSDictionary payload = new NSDictionary();
        if (messageName != null) {
            payload.put("MessageName", messageName);
        }
        if (sourceIdentifier != null) {
            payload.put("SourceIdentifier", sourceIdentifier);
        }
        if (targetIdentifier != null) {
            payload.put("TargetIdentifier", targetIdentifier);
        }
        if (options != null) {
            payload.put("Options", options);
        }
        sender.sendProcessMessage(payload);
    }

    /**
     * Puts MessageName into the caller's own dictionary for the send and removes it afterwards.
     * With a non-null messageName, the dictionary ends without that key even if it had one before.
     */
    public void sendDictionary(String messageName, NSDictionary dict) throws IOException {
        if (messageName != null) {
            dict.put("MessageName", messageName);
        }
        sender.sendProcessMessage(dict);
        if (messageName != null) {
            dict.remove("MessageName");
        }
    }

    public PlistSession getSender() {
        return sender;
    }

    public double negotiateVersion(double[] versions) throws IOException {
        // The session's own version exchange must finish before the Hello message is sent.
        sender.performVersionExchange();
        NSDictionary message = new NSDictionary();
        // For versions {2.0, 2.1}, SupportedProtocolVersions becomes a two-element array of
        // NSNumber values.
        NSArray versionArray = new NSArray(versions.length);
        for (int i = 0; i < versions.length; i++) {
            versionArray.setValue(i, new NSNumber(versions[i]));
        }
        message.put("SupportedProtocolVersions", versionArray);
        sendDictionary("Hello", message);
        message = this.receiveResponse("Response");
        if (message == null) {
            throw new IOException("Invalid response");
        }
        // The reply must carry ErrorCode 0 and a numeric ProtocolVersion; any other shape ends in
        // IOException, and a non-zero code is included in its message.
        NSObject errorCode = message.objectForKey("ErrorCode");
        if (errorCode == null) {
            throw new IOException("Error in version exchange, no error code");
        } else if (!(errorCode instanceof NSNumber)) {
            throw new IOException("Error in version excange, error code not NSNumber");
        } else {
            int intValue = ((NSNumber) errorCode).intValue();
            if (intValue != 0) {
                throw new IOException("Suggested versions not handled, errorCode: " + intValue);
            } else {
                NSObject protocolVersion = message.objectForKey("ProtocolVersion");
                if (protocolVersion == null || !(protocolVersion instanceof NSNumber)) {
                    throw new IOException("Error in version exchange, ProtocolVersion not a number");
                } else {
                    return ((NSNumber) protocolVersion).doubleValue();
                }
            }
        }
    }

    /**
     * Reads one process message and accepts it only when it is a dictionary whose MessageName
     * string equals expectedName. A ProtocolException is rethrown as IOException with the same
     * cause.
     */
    private NSDictionary receiveResponse(String expectedName) throws IOException {
        NSObject response;
        NSObject nameObject;
        NSDictionary dictionary;
        try {
            response = this.sender.receiveProcessMessage();
            if (!(response instanceof NSDictionary)) {
                throw new IOException("Invalid process response: " + ((response != null) ? response.toXMLPropertyList() : "NULL"));
            }
            dictionary = (NSDictionary) response;
            nameObject = dictionary.objectForKey("MessageName");
            if (nameObject == null || !(nameObject instanceof NSString)) {
                throw new IOException("Invalid MessageName");
            } else {
                String name = ((NSString) nameObject).toString();
                if (expectedName.equals(name)) {
                    return dictionary;
                }
                throw new IOException("Invalid message name. Expected: " + expectedName + " got " + name);
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
            throw new IOException(e.getCause());
        }
    }

    /**
     * Sends a four-element array, not a dictionary, directly through the transport. A null message
     * or payload becomes ___EmptyParameterString___, so sendStatusResponse(0, null, null) sends
     * DLMessageStatusResponse, 0 and the placeholder twice.
     */
    public void sendStatusResponse(int statusCode, String statusMessage, NSObject payload) throws IOException {
        NSArray response = new NSArray(4);
        response.setValue(0, new NSString("DLMessageStatusResponse"));
        response.setValue(1, new NSNumber(statusCode));
        statusMessage = (statusMessage == null) ? "___EmptyParameterString___" : statusMessage;
        response.setValue(2, new NSString(statusMessage));
        if (payload == null) {
            response.setValue(3, new NSString("___EmptyParameterString___"));
        } else {
            response.setValue(3, payload);
        }
        getPlistTransport().sendPlist(response);
    }

    /**
     * Writes the buffer in chunks of at most 12288 bytes.
     */
    public boolean writeBufferInChunks(ByteBuffer buffer) throws IOException {
        // Position and limit are saved and restored at the end, so the caller sees the buffer
        // unchanged whether all bytes were written or a write failed.
        int position = buffer.position();
        int toEnd = buffer.limit();
        boolean result = true;
        while (buffer.hasRemaining()) {
            int remaining = buffer.remaining();
            int limit = 12288;
            if (remaining < 12288) {
                limit = buffer.remaining();
            }
            // Narrows the limit to one chunk; for example, 30000 remaining bytes go out as 12288,
            // 12288 and 5424.
            buffer.limit(buffer.position() + limit);
            result = writeBuffer(buffer);
            if (!result) {
                break;
            }
            // The full limit comes back before the next hasRemaining check; after a failed write
            // the break skips this, and the restore after the loop covers it.
            buffer.limit(toEnd);
        }
        buffer.position(position);
        buffer.limit(toEnd);
        return result;
    }

    /**
     * Reads into the buffer in chunks of at most 65536 bytes.
     *
     * @return number of bytes read, or -1 on failure
     */
    public int transferBuffer(ByteBuffer buffer) throws IOException {
        // Unlike writeBufferInChunks, the position is left after the data read; only the limit is
        // restored. For 100000 remaining bytes, the reads are capped at 65536, then at 34464.
        int position = buffer.position();
        int totalLimit = buffer.limit();
        while (buffer.hasRemaining()) {
            int remaining = buffer.remaining();
            int defaultLimit = 65536;
            if (remaining < 65536) {
                defaultLimit = buffer.remaining();
            }
            buffer.limit(buffer.position() + defaultLimit);
            int result = read(buffer);
            // The limit is restored before the check so that hasRemaining refers to the whole
            // buffer again.
            buffer.limit(totalLimit);
            // A negative read result returns -1, and bytes already read stay in the buffer.
            if ((defaultLimit <= 0) && buffer.hasRemaining() || (result < 0)) {
                return -1;
            }
        }
        // Returns the number of bytes read since the call began.
        return buffer.position() - position;
    }

    /**
     * Stores the code and text under the file name in errors; a second error for the same file
     * name replaces the first.
     */
    public void putFileError(NSDictionary errors, String fileName, int errorCode, String errorString) {
        NSDictionary data = new NSDictionary();
        data.put("DLFileErrorString", errorString);
        data.put("DLFileErrorCode", Integer.valueOf(errorCode));
        errors.put(fileName, data);
    }
}
