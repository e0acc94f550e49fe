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

/**
 * Frames DeviceLink messages over a PlistTransport. Every message is an NSArray whose element 0 is
 * the message name string.
 */
public class PlistSession {
    private PlistTransport connection;

    public PlistSession(PlistTransport pListTransport) {
        this.connection = pListTransport;
    }

    /**
     * Expects a 3-element array from the device and replies DLVersionsOk, echoing element 1 back.
     * The device must then answer DLMessageDeviceReady. Any other shape ends in IOException
     * "Version exchange failed".
     */
    public void performVersionExchange() throws IOException {
        NSObject nsObject = connection.receivePlist();
        if (nsObject instanceof NSArray) {
            NSArray nsArray = (NSArray) nsObject;
            if (nsArray.count() == 3) {
                getMessageName(nsArray);
                // Only element 1 is echoed back; element 2 is read and ignored. A non-number at
                // index 1 is echoed as 0.
                int intAt = getIntAt(nsArray, 1);
                getIntAt(nsArray, 2);
                NSArray nsArray2 = new NSArray(3);
                nsArray2.setValue(0, new NSString("DLMessageVersionExchange"));
                nsArray2.setValue(1, new NSString("DLVersionsOk"));
                nsArray2.setValue(2, new NSNumber(intAt));
                // Round trip through the binary plist format; the parsed copy is not used
                try {
                    NSArray nsArray3 = (NSArray) BinaryPropertyListParser.parse(BinaryPropertyListWriter.writeToArray(nsArray2));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // The reply is sent even when the round trip above failed, because its exceptions
                // are caught and only printed.
                connection.sendPlist(nsArray2);
                nsObject = connection.receivePlist();
                if (nsObject instanceof NSArray && "DLMessageDeviceReady".equals(getMessageName((NSArray) nsObject))) {
                    return;
                }
            }
        } else {
            TransferLogger.error("Error: Expected NSArray, was: " + (nsObject != null ? nsObject.toXMLPropertyList() : null) + ", pList = " + this.connection);
        }
        throw new IOException("Version exchange failed");
    }

    /**
     * Returns null when element 0 is not an NSString, so callers compare with the constant on the
     * left.
     */
    public String getMessageName(NSArray nsArray) {
        String str = null;
        Object objectAtIndex = nsArray.objectAtIndex(0);
        if (objectAtIndex instanceof NSString) {
            str = ((NSString) objectAtIndex).toString();
        }
        return str;
    }

    /**
     * Returns null for anything that is not an NSArray, including null.
     */
    public String getMessageName(NSObject nsObject) {
        String str = null;
        if (nsObject instanceof NSArray) {
            str = getMessageName((NSArray) nsObject);
        }
        return str;
    }

    /**
     * A missing or non-numeric element yields 0, which cannot be told apart from a real 0.
     */
    private int getIntAt(NSArray nsArray, int i) {
        NSObject objectAtIndex = nsArray.objectAtIndex(i);
        if (objectAtIndex instanceof NSNumber) {
            return ((NSNumber) objectAtIndex).intValue();
        }
        return 0;
    }

    /**
     * Wraps the payload as ["DLMessageProcessMessage", payload].
     */
    public void sendProcessMessage(NSObject nsObject) throws IOException {
        NSArray nsArray = new NSArray(2);
        nsArray.setValue(0, new NSString("DLMessageProcessMessage"));
        nsArray.setValue(1, nsObject);
        this.connection.sendPlist(nsArray);
    }

    /**
     * Returns element 1 of a DLMessageProcessMessage and ignores any further elements. Every other
     * shape throws ProtocolException. The message name in that error is null when the reply is not
     * an array or has no string name.
     */
    public NSObject receiveProcessMessage() throws ProtocolException {
        NSObject nsObject;
        try {
            // receivePlist declares no checked exception; this keeps the IOException handler valid
            if (false) {
                throw (IOException) null;
            }
            nsObject = this.connection.receivePlist();
        } catch (IOException e) {
            throw new ProtocolException("Error in receivePlist", e);
        }
        String messageName = getMessageName(nsObject);
        if ("DLMessageProcessMessage".equals(messageName)) {
            if (nsObject instanceof NSArray) {
                NSArray nsArray = (NSArray) nsObject;
                if (nsArray.count() >= 2) {
                    return nsArray.objectAtIndex(1);
                }
                throw new ProtocolException("Invalid DLMessageProcessMessage count: " + nsArray.count());
            }
            throw new ProtocolException("Invalid DLMessageProcessMessage not of type NSArray");
        }
        throw new ProtocolException("Not a DLMessageProcessMessage got: " + messageName);
    }

    /**
     * Returns null for null or non-array replies, so callers must check before use.
     */
    public NSArray receiveArray() {
        NSObject receivePlist = this.connection.receivePlist();
        if (receivePlist == null || !(receivePlist instanceof NSArray)) {
            return null;
        }
        return (NSArray) receivePlist;
    }
}
