package com.velnenor.libxtadditionals.home;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibPreparationListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Helper class to communicate with Home application to get current layout of the home screen.
 */
public class HomeTransferManager {

    private static boolean sIsHomeTransferAllowed = false;
    private static String sHomeLayoutPackageName;
    private static final String SONY_HOME_PACKAGE_NAME = "com.velnenor.home";
    private static final String SONY_ERICSSON_HOME_PACKAGE_NAME = "com.sonyericsson.home";

    /**
     * Get package name of used home application either from sonyericsson or sonymobile.
     *
     * @param context A Context
     * @return The sonyericsson or sonymobile home application package name
     */
    public static String getHomeLayoutPackageName(Context context) {
        // The package name is worked out once per process and cached. If the sonymobile Home is
        // not installed, the sonyericsson name is used even when that one is not installed either.
        if (sHomeLayoutPackageName == null) {
            sHomeLayoutPackageName = (isAppInstalled(context, SONY_HOME_PACKAGE_NAME)) ?
                    SONY_HOME_PACKAGE_NAME : SONY_ERICSSON_HOME_PACKAGE_NAME;
        }
        return sHomeLayoutPackageName;
    }

    /**
     * Is transfer of home layout allowed after prepare has called doPrepareHomeTransfer.
     *
     * @return True if prepare of home transfer was successful
     */
    public static boolean isHomeTransferAllowed() {
        return sIsHomeTransferAllowed;
    }

    /**
     * Check if Home is available, for sending side with Kitkat only
     * check if Home is available and installed.
     *
     * @param context A Context
     * @return True if home transfer is ready
     */
    public static boolean doPrepareHomeTransfer(Context context) {
        LibLog.d("Prepare transfer of Home layout without checking dimensions");
        sIsHomeTransferAllowed = isHomeTransferAvailable(context, true);
        return sIsHomeTransferAllowed;
    }

    /**
     * Check if transfer is possible while doing prepare phase.
     * This method will handle all phases and will fire callback when done.
     * A check will be made to see if we need to request Home layout or not.
     *
     * @param context           A Context
     * @param senderDimensions  JSON string of dimensions of sender Home screen
     * @param listener          Listener for callback
     * @param isSender          True if current device is sender of if receiver not important
     * @param resourcesAuthority Authority of remote config provider
     * @param isCloud           From which remote service the original dimension's have come from
     */
    public static void doPrepareHomeTransfer(final Context context, final String senderDimensions,
            final LibPreparationListener listener, final boolean isSender,
            final String resourcesAuthority, final boolean isCloud) {
        LibLog.d("Prepare Transfer of Home layout");
        // The flag is cleared before any check, so every early return below leaves transfer
        // disallowed.
        sIsHomeTransferAllowed = false;
        boolean homeAvailable = isHomeTransferAvailable(context, isSender);
        // An empty or null sender dimension string cannot be compared, so the callback fires with
        // the flag still false.
        if (!homeAvailable || TextUtils.isEmpty(senderDimensions)) {
            LibLog.d("Prepare home transfer failed, Home available? " + homeAvailable);
            listener.onPreparationFinished();
            return;
        }
        // Homes that answer the configuration intent report their grid through a broadcast reply.
        // Otherwise the grid is read from Home's own resources.
        if (isHomeIntentAvailable(context)) {
            requestCurrentLayout(context, new HomeLayoutListener() {
                @Override
                public void onHomeReceived(JSONObject homeLayout) {
                    LibLog.d("Home layout received for preparation, got layout? "
                            + (homeLayout != null));
                    JSONObject senderObject = null;
                    try {
                        senderObject = doParseDimensions(homeLayout);
                    } catch (JSONException e) {
                        LibLog.e("Error parsing dimensions ", e);
                    }
                    // Both the layout and its dimensions must exist before comparing. In every
                    // other case the listener is still called exactly once, with the flag false.
                    if (senderObject != null && homeLayout != null) {
                        doCompareGrids(senderObject, senderDimensions, listener, isCloud);
                    } else {
                        listener.onPreparationFinished();
                    }
                }
            }, resourcesAuthority);
        } else {
            JSONObject resourceObject = getDimensionsFromResources(context);
            if (resourceObject != null) {
                doCompareGrids(resourceObject, senderDimensions, listener, isCloud);
            } else {
                listener.onPreparationFinished();
            }
        }
    }

    /**
     * Get dimensions of home screen of current device.
     *
     * @param context                A Context
     * @param listener               Listener to get the dimensions, or null if Home isn't available
     * @param isSender               False if device is receiver side, true if not important
     * @param resourcesAuthorityName Authority of the provider that serves icons to Home
     */
    public static void getHomeDimensions(final Context context, final HomeLayoutListener listener,
            final boolean isSender, final String resourcesAuthorityName) {
        LibLog.d("Get grid dimensions from Home");
        if (!isHomeTransferAvailable(context, isSender)) {
            LibLog.d("Home transfer isn't possible");
            // The listener gets null right away when Home transfer is not possible, so callers
            // must handle a null result.
            listener.onHomeReceived(null);
            return;
        }
        if (isHomeIntentAvailable(context)) {
            LibLog.d("Get dimensions from intent");
            requestCurrentLayout(context, new HomeLayoutListener() {

                @Override
                public void onHomeReceived(JSONObject homeLayout) {
                    if (homeLayout != null) {
                        try {
                            listener.onHomeReceived(doParseDimensions(homeLayout));
                            return;
                        } catch (JSONException e) {
                            LibLog.e("Error parsing dimensions", e);
                        }
                    }
                    listener.onHomeReceived(null);
                }
            }, resourcesAuthorityName);
        } else {
            LibLog.d("Read dimensions from resources");
            listener.onHomeReceived(getDimensionsFromResources(context));
        }
    }

    /**
     * Get Home layout regardless of version that is installed on the device.
     *
     * @param context               A Context
     * @param listener              The listener for callback
     * @param remoteResourcesAuthority String with a authority of a provider
     *            that serves sonyericsson icons
     */
    public static void requestCurrentLayout(Context context, final HomeLayoutListener listener,
            String remoteResourcesAuthority) {
        LibLog.d("Request current Home layout");
        HomeIntentReceiver homeIntentReceiver = new HomeIntentReceiver(listener);
        // The permission name is built from the calling app's package, for example "a.b" gives
        // "a.b.home.permission.RECEIVE_DATA". Only broadcasters holding it can deliver the reply.
        String permission = context.getPackageName() + ".home.permission.RECEIVE_DATA";
        IntentFilter homeFilter = new IntentFilter(
                "com.velnenor.libxtadditionals.home.action.GET_HOME");
        // A new receiver is registered for every request. Each one unregisters itself in onReceive
        // once it has handled its reply.
        context.registerReceiver(homeIntentReceiver, homeFilter, permission, null);
        broadcastIntent(context, remoteResourcesAuthority);
    }

    /**
     * Broadcast the right intent based on which home application that is installed.
     *
     * @param context               A Context
     * @param remoteResourcesAuthority String with a authority of a provider
     *            that serves sonyericsson icons
     */
    static private void broadcastIntent(Context context, String remoteResourcesAuthority) {
        Intent intent = new Intent("com.velnenor.home.action.GET_CONFIGURATION");
        // On versions after N_MR1 the broadcast names Home's receiver class explicitly. From
        // Android O, manifest-declared receivers no longer get implicit broadcasts.
        if (DeviceUtil.isLaterAndroidVersion(Build.VERSION_CODES.N_MR1)) {
            String packageName = HomeTransferManager.getHomeLayoutPackageName(context);
            intent.setClassName(packageName,
                    "com.velnenor.home.configuration.RemoteConfigurationReceiver");
        }
        intent.putExtra("resourceProvider", "content://" + remoteResourcesAuthority + "/icons");
        Intent getHomeData = new Intent("com.velnenor.libxtadditionals.home.action.GET_HOME");
        getHomeData.setPackage(context.getPackageName());
        // The reply comes back through this PendingIntent, whose action matches the filter
        // registered in requestCurrentLayout. Request code 1 with the same action identifies the
        // same PendingIntent on every call.
        PendingIntent piIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 1, getHomeData, PendingIntent.FLAG_MUTABLE);
        intent.putExtra("callback", piIntent);
        context.sendBroadcast(intent);
        LibLog.d("Sent intent requesting Home layout");
    }

    /**
     * Check if a version of home application that supports intents is installed.
     * For K intents are not used, instead resources are accessed directly.
     *
     * @param context A Context
     * @return True if Home app that supports intents is installed
     */
    public static boolean isHomeIntentAvailable(Context context) {
        Intent intent = new Intent("com.velnenor.home.action.GET_CONFIGURATION");
        List<ResolveInfo> packageNames = context.getPackageManager()
                .queryBroadcastReceivers(intent, 0);
        return !packageNames.isEmpty();
    }

    /**
     * Compare sender and receiver grid dimensions, results from prepare is committed in
     * sIsHomeTransferAllowed.
     *
     * @param receiverObject   Receiver device dimensions
     * @param senderDimensions Sender device dimensions
     * @param listener         Listener to callback the result
     * @param isCloud          From which remote service the original dimension's have come from
     */
    static void doCompareGrids(JSONObject receiverObject, String senderDimensions,
            LibPreparationListener listener, boolean isCloud) {
        LibLog.d("Compare grids");
        try {
            JSONObject senderObject = new JSONObject(senderDimensions);
            // Values are read with getString and then parsed, so numeric JSON values also work.
            // The int 5 put by getDimensionsFromResources is read as "5".
            int receiverX = Integer.parseInt(receiverObject.getString("width"));
            int receiverY = Integer.parseInt(receiverObject.getString("height"));
            int senderX = Integer.parseInt(senderObject.getString("width"));
            int senderY = Integer.parseInt(senderObject.getString("height"));
            LibLog.d("Receiver X/Y: " + receiverY + "/" + receiverX);
            LibLog.d("Sender X/Y: " + senderY + "/" + senderX);
            // A cloud layout must fit inside this device's grid. A device layout must have this
            // device's grid fit inside the sender's. With sender 5x4 and receiver 4x4, cloud gives
            // false and device gives true.
            if (isCloud) {
                LibLog.d("Compared grid with layout from cloud.");
                sIsHomeTransferAllowed = senderX <= receiverX && senderY <= receiverY;
            } else {
                LibLog.d("Compared grid with layout from Device.");
                sIsHomeTransferAllowed = receiverX <= senderX && receiverY <= senderY;
            }
        } catch (JSONException e) {
            LibLog.e("Error parsing grid sizes", e);
        }
        LibLog.d("Compare finished, is transfer allowed? " + sIsHomeTransferAllowed);
        // The listener is called exactly once, whatever the outcome.
        listener.onPreparationFinished();
    }

    /**
     * Parse dimension out of layout configuration.
     *
     * @param homeLayout Full layout configuration
     * @return A json object with dimensions, or null if not possible to parse
     * @throws JSONException If unable to parse
     */
    static JSONObject doParseDimensions(JSONObject homeLayout) throws JSONException {
        JSONObject dimensionsObject = null;
        // Returns null when "desktop" or its "dimensions" key is missing. It throws only when one
        // of those values is not a JSON object.
        if (homeLayout != null && homeLayout.has("desktop")
                && homeLayout.getJSONObject("desktop").has("dimensions")) {
            JSONObject desktopObject = homeLayout.getJSONObject("desktop");
            dimensionsObject = desktopObject.getJSONObject("dimensions");
        }
        return dimensionsObject;
    }

    /**
     * Check if home transfer is available.
     *
     * @param context A Context
     * @param isSender If true and KitKat checking for home is skipped
     * @return True if current android and home version can send/receive home layout
     */
    private static boolean isHomeTransferAvailable(Context context, boolean isSender) {
        // Transfer needs KitKat or later and a usable Home on top of that.
        return DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.KITKAT)
                && isHomeAvailable(context, isSender);
    }

    /**
     * Check if home application is available on current device.
     *
     * @param context A Context
     * @param isSender True if this device is a sender of Home
     * @return True if home available
     */
    private static boolean isHomeAvailable(Context context, boolean isSender) {
        PackageManager pm = context.getPackageManager();
        LibLog.d("Check if Home is available");
        try {
            ApplicationInfo homeInfo = pm.getApplicationInfo(
                    getHomeLayoutPackageName(context), 0);
            // A disabled Home counts as unavailable even though it is installed.
            if (homeInfo == null || !homeInfo.enabled) {
                LibLog.d("Home is not available");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LibLog.e("Home app not available ", e);
            return false;
        }
        // A KitKat sender skips the intent and permission checks. On KitKat the grid comes from
        // Home's resources, not from a broadcast reply.
        if (isSender && DeviceUtil.isAndroidVersion(Build.VERSION_CODES.KITKAT)) {
            LibLog.d("Home is available, device is sender and has Kitkat");
            return true;
        } else if (isHomeIntentAvailable(context)) {
            // A Home that supports intents is usable only when this app holds the remote
            // configuration permission.
            int permResult = context.checkCallingOrSelfPermission(
                    "com.velnenor.home.permission.REMOTE_CONFIGURATION");
            LibLog.d("Correct Home version is installed, do we have permission? "
                    + (permResult == PackageManager.PERMISSION_GRANTED));
            return permResult == PackageManager.PERMISSION_GRANTED;
        } else {
            LibLog.d("Home isn't available, no receivers");
            return false;
        }
    }

    /**
     * @param context A Context
     * @param appName App package name
     * @return Is application installed.
     */
    private static boolean isAppInstalled(Context context, String appName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Get dimensions configuration saved in XML resources.
     * Used for KitKat version of Home.
     *
     * @param context A Context
     * @return The dimensions stored in resources in a json object
     */
    private static JSONObject getDimensionsFromResources(Context context) {
        JSONObject referenceObject = null;
        Resources resources;
        try {
            resources = context.getPackageManager().getResourcesForApplication(
                    getHomeLayoutPackageName(context));
        } catch (PackageManager.NameNotFoundException e) {
            LibLog.e("Home application not found", e);
            return null;
        }
        // getIdentifier returns 0 (Resources.ID_NULL) when a name is not found, so both ids are
        // checked before reading.
        int rowIntegerId = resources.getIdentifier("desktop_grid_rows", "integer",
                getHomeLayoutPackageName(context));
        int columnIntegerId = resources.getIdentifier("desktop_grid_columns", "integer",
                getHomeLayoutPackageName(context));
        if (rowIntegerId != Resources.ID_NULL && columnIntegerId != Resources.ID_NULL) {
            int rows;
            int columns;
            try {
                rows = resources.getInteger(rowIntegerId);
                columns = resources.getInteger(columnIntegerId);
            } catch (Resources.NotFoundException e) {
                LibLog.e("Unable to find integers in Home", e);
                return null;
            }
            JSONObject referenceDimensionsObject = new JSONObject();
            try {
                // Columns map to width and rows to height, matching the keys read in
                // doCompareGrids.
                referenceDimensionsObject.put("width", columns);
                referenceDimensionsObject.put("height", rows);
                referenceObject = referenceDimensionsObject;
            } catch (JSONException e) {
                LibLog.e("Error parsing dimensions", e);
            }
        } else {
            // A null return makes the callers report the device as having no usable dimensions.
            LibLog.e("Grid size resources not found in Home");
        }
        return referenceObject;
    }

    /**
     * Receiver for retrieving broadcast with Home configuration
     */
    private static class HomeIntentReceiver extends BroadcastReceiver {
        private HomeLayoutListener mListener;

        public HomeIntentReceiver(HomeLayoutListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LibLog.d("Received intent");
            JSONObject json = null;
            try {
                // A reply counts only when it has the expected action and "success" is true.
                // Otherwise json stays null.
                if (intent != null
                        && intent.getBooleanExtra("success", false)
                        && "com.velnenor.libxtadditionals.home.action.GET_HOME"
                                .equals(intent.getAction())) {
                    String configuration = intent
                            .getStringExtra("configuration");
                    json = new JSONObject(configuration);
                }
            } catch (JSONException e) {
                LibLog.e("Failed to parse Home", e);
            }
            try {
                // IllegalArgumentException is thrown when the receiver is no longer registered.
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                LibLog.e("Failed to unregister Home intent receiver", e);
            }
            // The listener is always called, with null on any failure or unsuccessful reply.
            mListener.onHomeReceived(json);
        }
    }
}
