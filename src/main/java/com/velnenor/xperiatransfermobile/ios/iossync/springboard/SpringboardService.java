/*
 * Queries the device's springboard service for the home-screen icon layout and for app icon
 * images, and flattens the layout into a list of App records. getAllApps requests the layout in
 * format "2". It then walks the nested arrays and container dictionaries recursively and builds an
 * App from each leaf dictionary. The icon methods request the PNG bytes for one bundle ID and can
 * decode them into an Android Bitmap. Each request sends one dictionary and then waits for one
 * reply on the inherited plist channel. None of the methods is synchronized.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.springboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.backup.app.App;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that accesses the springboard interface.
 * Used to get information about installed applications.
 */
public class SpringboardService extends IOSService {
    private static final boolean DEBUG = false;

    /**
     * Create an instance of this class.
     *
     * @param manager The Socket Manager
     * @param device The device
     * @param service The service
     * @throws java.io.IOException
     */
    public SpringboardService(IOSSocketManager manager, IOSDevice device, ServiceDescriptor service) throws IOException {
        super(manager, device, service);
        // Switches the inherited plist channel to mode 2 before any request is sent, as MobileSync
        // also does.
        getPlist().setMode(2);
    }

    /**
     * Sends {command: getIconState}, adding formatVersion only when it is non-null. Returns the
     * reply only if it is an array; a dictionary or a missing reply gives null.
     */
    public NSArray getIconState(String formatVersion) throws IOException {
        NSDictionary dict;
        dict = new NSDictionary();
        dict.put("command", "getIconState");

        if (formatVersion != null) {
            dict.put("formatVersion", formatVersion);
        }
        getPlist().sendPlist(dict);

        NSObject resp = getPlist().receivePlist();
        if (resp == null || !(resp instanceof NSArray)) {
            return null;
        }
        return (NSArray) resp;
    }

    /**
     * Returns the raw bytes under pngData in the reply dictionary. Gives null when the reply is
     * not a dictionary, or when that key is absent or not an NSData.
     */
    public byte[] getIconPNGData(String bundleId) throws IOException {
        NSDictionary dict;
        dict = new NSDictionary();
        dict.put("command", "getIconPNGData");
        dict.put("bundleId", bundleId);

        getPlist().sendPlist(dict);

        NSObject resp = getPlist().receivePlist();
        if (resp == null || !(resp instanceof NSDictionary)) {
            return null;
        }

        NSDictionary rd = (NSDictionary) resp;

        NSObject pngData = rd.objectForKey("pngData");
        if (pngData == null || !(pngData instanceof NSData)) {
            return null;
        }
        return ((NSData)pngData).bytes();
    }

    /**
     * A null bundleId returns before any message is sent. Null also comes back when no PNG data
     * was received, and BitmapFactory.decodeByteArray itself returns null when the bytes cannot be
     * decoded.
     */
    public Bitmap getIconAsBitmap(String bundleId) throws IOException {
        if (bundleId == null) {
            return null;
        }

        byte[] data = getIconPNGData(bundleId);
        if (data == null) {
            return null;
        }

        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns null rather than an empty list when the layout reply is not an array, so callers can
     * tell an unreadable layout from a device with no apps.
     */
    public List<App> getAllApps() throws IOException {
        List<App> apps = new ArrayList<App>();

        NSArray iconState = getIconState("2");
        if (iconState == null) return null;

        TransferLog.i("Got iconState");

        getAppsRecursive(iconState, apps);

        return apps;
    }


    /**
     * Depth-first walk that appends apps in layout order. Nested arrays are descended into,
     * dictionaries with a listType key are treated as containers whose iconLists array is walked,
     * and other non-dictionaries are skipped. Every remaining dictionary becomes one App.
     */
    private void getAppsRecursive(NSArray iconState, List<App> apps) {

        NSObject[] arrayObjects = iconState.getArray();
        int i;
        for (i = 0; i<arrayObjects.length; i++) {
            NSObject obj = arrayObjects[i];

            if (obj != null && obj instanceof NSArray) {
                getAppsRecursive((NSArray)obj, apps);
                continue;
            }
            if (obj == null || !(obj instanceof NSDictionary)) {
                continue;
            }
            NSDictionary dict = (NSDictionary)obj;
            NSObject listTypeObj = dict.objectForKey("listType");
            // Only the presence of listType matters, not its value. Example: {listType: x,
            // iconLists: [[{bundleIdentifier: a}]]} recurses twice and adds one App for a. A
            // container whose iconLists is not an array adds nothing.
            if (listTypeObj != null) {
                NSObject iconListsObj = dict.objectForKey("iconLists");
                if (iconListsObj != null && iconListsObj instanceof NSArray) {
                    getAppsRecursive((NSArray)iconListsObj, apps);
                }
                continue;
            }
            // A missing key leaves the matching App argument null. Values are taken with
            // toString(), so a non-string value is added in its string form rather than rejected.
            String bundleID = null;
            String displayIdentifier = null;
            String displayName = dict.objectForKey("displayName") != null ? dict.objectForKey("displayName").toString() : null;


            NSObject bidObj = dict.objectForKey("bundleIdentifier");
            NSObject disObj = dict.objectForKey("displayIdentifier");

            if (bidObj != null) {
                bundleID = bidObj.toString();
            }
            if (disObj != null) {
                displayIdentifier = disObj.toString();
            }

            App app = new App(bundleID, displayName, displayIdentifier);
            TransferLog.i("Found app: "+app.toString());
            // No duplicate check is made, so an app that appears twice in the layout is added
            // twice.
            apps.add(app);
        }

    }
}
