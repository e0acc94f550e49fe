/*
 * Asks the device for its home-screen icon layout and flattens it into a list of app entries. The
 * constructor sets the plist transport's format to 2. requestIconState then sends one getIconState
 * command and returns the reply only if it is an array. getIconStates walks that array depth-first
 * through collectApps, which recurses into nested arrays and into the iconLists of any dictionary
 * carrying listType. Every other dictionary becomes one Playlist, in document order.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.iconstate;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.device.SecureConnection;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IconStateService extends SecureConnection {

    /**
     * Switches the plist transport's message format once, before any request is sent on this
     * connection.
     */
    public IconStateService(TcpMuxManager tcpMuxManager, MuxDevice muxDevice, ServiceInfo info) throws IOException {
        super(tcpMuxManager, muxDevice, info);
        getPlistTransport().setFormat(2);
    }

    /**
     * formatVersion is added only for a non-null format. A null reply or one that is not an array
     * yields null rather than throwing.
     */
    public NSArray requestIconState(String format) throws IOException {
        NSDictionary dict = new NSDictionary();
        dict.put("command", "getIconState");
        if (format != null) {
            dict.put("formatVersion", format);
        }
        getPlistTransport().sendPlist(dict);
        NSObject msg = getPlistTransport().receivePlist();
        NSArray root = null;
        if (msg != null && msg instanceof NSArray) {
            root = (NSArray) msg;
        }
        return root;
    }

    /**
     * Returns null when the reply was not an array. It returns an empty list when the array held
     * no app dictionaries, so callers can tell the two apart.
     */
    public List<Playlist> getIconStates() throws IOException {
        List<Playlist> apps = new ArrayList<Playlist>();

        NSArray root = requestIconState("2");
        if (root == null) {
            return null;
        }
        TransferLogger.info("Got iconState");
        collectApps(root, apps);
        return apps;
    }

    /**
     * Elements that are neither arrays nor dictionaries, such as strings, are skipped. A
     * dictionary with listType but no iconLists array adds nothing.
     */
    private void collectApps(NSArray nodes, List<Playlist> apps) {
        for (NSObject node : nodes.getArray()) {
            if (node != null && node instanceof NSArray) {
                collectApps((NSArray) node, apps);
                continue;
            }
            if (node != null && node instanceof NSDictionary) {
                NSDictionary app = (NSDictionary) node;
                if (app.objectForKey("listType") != null) {
                    NSObject list = app.objectForKey("iconLists");
                    if (list != null && list instanceof NSArray) {
                        collectApps((NSArray) list, apps);
                    }
                } else {
                    // A missing displayName, bundleIdentifier or displayIdentifier gives a null
                    // name, id or filename.
                    NSObject value = app.objectForKey("displayName");
                    String name = (value != null) ? value.toString() : null;
                    value = app.objectForKey("bundleIdentifier");
                    String id = (value != null) ? value.toString() : null;
                    value = app.objectForKey("displayIdentifier");
                    String filename = (value != null) ? value.toString() : null;
                    // Arguments map as id from bundleIdentifier, name from displayName, filename
                    // from displayIdentifier.
                    Playlist entry = new Playlist(id, name, filename);
                    TransferLogger.info("Found app: " + entry.toString());
                    apps.add(entry);
                }
            }
        }
    }
}
