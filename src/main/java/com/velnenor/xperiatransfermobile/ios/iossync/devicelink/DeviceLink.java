/*
 * Runs the DeviceLink message exchange over a plist connection that is passed in and shared by
 * every method. versionExchange has to run first. It reads the device's three-element version
 * array, replies with DLVersionsOk and the received major number, then expects
 * DLMessageDeviceReady back. After that, process messages are wrapped on send as a two-element
 * array tagged DLMessageProcessMessage and unwrapped on receive. sendDLMessage and
 * receiveDLMessage pass plists through as they are.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.devicelink;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.Plist;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;

/**
 * Handles the DeviceLink message protocol (version exchange and process messages)
 * on top of a plist connection.
 */
public class DeviceLink {
    private static final boolean DEBUG = false;


    private static final String DL_MESSAGE_VERSION_EXCHANGE = "DLMessageVersionExchange";
    private static final String DL_MESSAGE_DEVICE_READY = "DLMessageDeviceReady";
    private static final String DL_MESSAGE_PROCESS_MESSAGE = "DLMessageProcessMessage";

    private static final String DL_VERSIONS_OK = "DLVersionsOk";

    /**
     * Connection used by every send and receive, set once in the constructor.
     */
    private Plist mPlist;


    public DeviceLink(Plist plist){
        this.mPlist = plist;
    }

    /**
     * Each failed path ends in the IOException at the bottom: a non-array first message, an array
     * without exactly three elements, or a second message that is not a DLMessageDeviceReady
     * array. Only the non-array first message is logged before that.
     */
    public void versionExchange() throws IOException{
        NSObject nsObject = mPlist.receivePlist();
        String dlCommand;
        if(nsObject instanceof NSArray) {
            NSArray nsArray = (NSArray) nsObject;
            // The expected first message is [command, major, minor]. The command string read next
            // is not compared with anything.
            if (nsArray.count() == 3) {
                dlCommand = getDLCommand(nsArray);
                int major = this.getInt(nsArray, 1);
                int minor = this.getInt(nsArray, 2);
                // The reply echoes the device's own major number. For example, [tag, 5, 0] gives
                // [DLMessageVersionExchange, DLVersionsOk, 5]. A non-numeric major reads as 0
                // through getInt and is echoed as 0.
                NSArray answer = new NSArray(3);
                answer.setValue(0, new NSString(DL_MESSAGE_VERSION_EXCHANGE));
                answer.setValue(1, new NSString(DL_VERSIONS_OK));
                answer.setValue(2, new NSNumber(major));
                try {

                    NSArray testInput = (NSArray)BinaryPropertyListParser.parse(BinaryPropertyListWriter.writeToArray(answer));

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPlist.sendPlist(answer);
                // The device must answer with an array whose first element is
                // DLMessageDeviceReady; any other answer falls through to the failure below.
                nsObject = mPlist.receivePlist();
                if(nsObject instanceof NSArray){
                    nsArray = (NSArray)nsObject;
                    dlCommand = this.getDLCommand(nsArray);
                    if (DL_MESSAGE_DEVICE_READY.equals(dlCommand)){
                        return; //all is ok here
                    }
                }
            }
        }else {
            String errorMessage = "Error: Expected NSArray, was: " + (nsObject != null ? nsObject.toXMLPropertyList() : null) + ", pList = " + this.mPlist;
            TransferLog.e(errorMessage);
        }
        throw new IOException("Version exchange failed");
    }

    /**
     * Returns element 0 when it is a string and null otherwise, so callers can compare it with a
     * constant's equals without a null check.
     */
    public String getDLCommand(NSArray nsArray){

        String retVal = null;
        NSObject element = nsArray.objectAtIndex(0);
        if (element instanceof NSString){
            NSString nsString = (NSString)element;
            retVal = nsString.toString();
        }
        return retVal;
    }

    /**
     * Non-array messages, including null, give null, which never matches a command constant.
     */
    public  String getDLCommand(NSObject obj){
        if(obj instanceof NSArray){
            return this.getDLCommand((NSArray)obj);
        }
        return null;
    }

    /**
     * An element of the wrong type yields 0 rather than an error, so a malformed version number
     * does not stop the exchange.
     */
    private int getInt(NSArray nsArray, int index){

        int major = 0;
        NSObject element = nsArray.objectAtIndex(index);
        if (element instanceof NSNumber){
            NSNumber nsMajor = (NSNumber)element;
            major = nsMajor.intValue();
        }
        return major;
    }

    /**
     * Used to send the DeviceLink message to the remote side.
     *
     * @param nsObject The NSObject to be sent.
     * @throws IOException
     */
    public void sendDLMessage(NSObject nsObject) throws IOException {
        mPlist.sendPlist(nsObject);
    }

    /**
     * Used to send the DeviceLink process message to the remote side.
     *
     * @param nsObject The NSObject to be sent as DLMessageProcessMessage.
     * @throws IOException
     */
    public void sendDLProcessMessage(NSObject nsObject) throws IOException {
        // Wraps the payload as [DLMessageProcessMessage, payload], the shape that
        // receiveDLProcessMessage unwraps.
        NSArray testInput = new NSArray(2);
        testInput.setValue(0, new NSString(DL_MESSAGE_PROCESS_MESSAGE));
        testInput.setValue(1, nsObject);
        mPlist.sendPlist(testInput);
    }

    /**
     * Used to receive a DeviceLink message over the plist interface. This
     * message should be a DLMessageProcessMessage message and we should extract
     * the message from it.
     *
     * @return The NSObject that arrived from the other side.
     * @throws DeviceLinkException
     */
    public NSObject receiveDLProcessMessage() throws DeviceLinkException {
        NSObject nsObject = null;
        DeviceLinkException error = null;

        // I/O failures are rethrown as DeviceLinkException, which callers can still catch as an
        // IOException.
        try {
            nsObject = mPlist.receivePlist();
        } catch (IOException e) {
            error = new DeviceLinkException("Error in receivePlist", e);
            throw error;
        }

        // The tag is checked before the type, so a non-array message fails here with "got: null"
        // rather than at the array check below.
        String commandName = getDLCommand(nsObject);
        if (!DL_MESSAGE_PROCESS_MESSAGE.equals(commandName)) {
            error = new DeviceLinkException("Not a DLMessageProcessMessage got: " + commandName);
            throw error;
        }
        if (!(nsObject instanceof NSArray)) {
            error = new DeviceLinkException("Invalid DLMessageProcessMessage not of type NSArray");
            throw error;
        }
        NSArray nsArray = (NSArray) nsObject;
        if (nsArray.count() < 2) {
            error = new DeviceLinkException("Invalid DLMessageProcessMessage count: " + nsArray.count());
            throw error;
        }
        // Only element 1 is returned; any further elements are ignored.
        nsObject = nsArray.objectAtIndex(1);
        return nsObject;
    }

    /**
     * Returns null instead of throwing for a null or non-array message, so callers must check the
     * result.
     */
    public NSArray receiveDLMessage() {
        NSObject nsObject = mPlist.receivePlist();
        if (nsObject != null && (nsObject instanceof NSArray)) {
            return (NSArray)nsObject;
        }
        return null;
    }
}
