/*
 * Carries a device-link message exchange over a PlistTransport. Each message is an array whose
 * first element is a string naming it. performVersionExchange handles the opening handshake: it
 * reads a version message, replies DLVersionsOk, and then requires DLMessageDeviceReady.
 * sendProcessMessage and receiveProcessMessage wrap and unwrap payloads as two-element
 * DLMessageProcessMessage arrays. The single connection field is the only state, and every send
 * and receive goes through it in call order.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.DeviceLink;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.device.PlistTransport;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;

public class PlistSession {
    private PlistTransport connection;

    public PlistSession(PlistTransport transport) {
        this.connection = transport;
    }

    /**
     * Expects a three-element array. Its name and element 2 are read but not checked, and only
     * element 1 is used. For example, receiving [name, 300, 0] sends ["DLMessageVersionExchange",
     * "DLVersionsOk", 300]. A non-array, a count other than 3, or a second reply that is not
     * DLMessageDeviceReady all reach the IOException at the end, and only the non-array case is
     * logged.
     */
    public void performVersionExchange() throws IOException {
        NSObject message = connection.receivePlist();
        if (message instanceof NSArray) {
            NSArray versionMessage = (NSArray) message;
            if (versionMessage.count() == 3) {
                getMessageName(versionMessage);
                // A non-number at index 1 gives 0, so the reply then carries version 0.
                int version = getIntAt(versionMessage, 1);
                getIntAt(versionMessage, 2);
                NSArray reply = new NSArray(3);
                reply.setValue(0, new NSString("DLMessageVersionExchange"));
                reply.setValue(1, new NSString("DLVersionsOk"));
                reply.setValue(2, new NSNumber(version));
                // Round trip through the binary plist format; the parsed copy is not used
                try {
                    NSArray roundTrip = (NSArray) BinaryPropertyListParser.parse(BinaryPropertyListWriter.writeToArray(reply));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                connection.sendPlist(reply);
                // The reply must be sent before this receive, because the device answers it with
                // the ready message.
                message = connection.receivePlist();
                if (message instanceof NSArray && "DLMessageDeviceReady".equals(getMessageName((NSArray) message))) {
                    return;
                }
            }
        } else {
            TransferLogger.error("Error: Expected NSArray, was: " + (message != null ? message.toXMLPropertyList() : null) + ", pList = " + this.connection);
        }
        throw new IOException("Version exchange failed");
    }

    /**
     * Returns element 0 as a string, or null when it is not an NSString.
     */
    public String getMessageName(NSArray message) {
        String name = null;
        Object first = message.objectAtIndex(0);
        if (first instanceof NSString) {
            name = ((NSString) first).toString();
        }
        return name;
    }

    /**
     * Null and non-array messages give null, so name comparisons against them simply fail.
     */
    public String getMessageName(NSObject message) {
        String name = null;
        if (message instanceof NSArray) {
            name = getMessageName((NSArray) message);
        }
        return name;
    }

    /**
     * Returns 0 for a non-number, so a missing value cannot be told apart from a real 0.
     */
    private int getIntAt(NSArray array, int i) {
        NSObject element = array.objectAtIndex(i);
        if (element instanceof NSNumber) {
            return ((NSNumber) element).intValue();
        }
        return 0;
    }

    /**
     * Builds ["DLMessageProcessMessage", payload], the shape receiveProcessMessage unwraps.
     */
    public void sendProcessMessage(NSObject payload) throws IOException {
        NSArray message = new NSArray(2);
        message.setValue(0, new NSString("DLMessageProcessMessage"));
        message.setValue(1, payload);
        this.connection.sendPlist(message);
    }

    /**
     * The name is checked first, and getMessageName gives null for non-arrays, so such replies
     * fail as "got: null". A one-element array ["DLMessageProcessMessage"] fails with count 1, and
     * elements after index 1 are ignored.
     */
    public NSObject receiveProcessMessage() throws ProtocolException {
        NSObject reply;
        try {
            // receivePlist declares no checked exception; this keeps the IOException handler valid
            if (false) {
                throw (IOException) null;
            }
            reply = this.connection.receivePlist();
        } catch (IOException e) {
            throw new ProtocolException("Error in receivePlist", e);
        }
        String messageName = getMessageName(reply);
        if ("DLMessageProcessMessage".equals(messageName)) {
            if (reply instanceof NSArray) {
                NSArray array = (NSArray) reply;
                if (array.count() >= 2) {
                    return array.objectAtIndex(1);
                }
                throw new ProtocolException("Invalid DLMessageProcessMessage count: " + array.count());
            }
            throw new ProtocolException("Invalid DLMessageProcessMessage not of type NSArray");
        }
        throw new ProtocolException("Not a DLMessageProcessMessage got: " + messageName);
    }

    /**
     * Returns null instead of throwing for a null or non-array reply, so callers must check for
     * null.
     */
    public NSArray receiveArray() {
        NSObject reply = this.connection.receivePlist();
        if (reply == null || !(reply instanceof NSArray)) {
            return null;
        }
        return (NSArray) reply;
    }
}
