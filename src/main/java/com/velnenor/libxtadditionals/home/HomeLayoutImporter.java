/*
 * Restores a saved home-screen layout on the receiving device by merging it with the launcher's
 * current layout and sending the result back to the home application. doImportHomeLayout registers
 * a callback receiver and asks HomeTransferManager for the current layout. When that layout
 * arrives, buildAndUpdateHome reads the saved JSON (decrypting it if needed), drops icons, folders
 * and widgets whose packages are not installed, and broadcasts the merged configuration. Before
 * sending, inline icon images move into a local SQLite table and are replaced by content Uris
 * under the given authority. The listener hears the outcome through doCleanup, either from an
 * early failure path or from CallbackReceiver when the home app replies. The content, receiver and
 * panel count live in fields that the asynchronous steps share.
 */
package com.velnenor.libxtadditionals.home;

import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.PackageUtils;
import com.velnenor.xperiatransfer.libxt.ContentMerger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selective restore policy class for Home Layout.
 */
public class HomeLayoutImporter {

    /**
     * Legacy app-tray action. An icon whose intent text contains it is kept without any package
     * check.
     */
    private static final String ACTION_APPTRAY_ICON_OLD = "com.sonyericsson.home.INTERNAL_FUNCTION";

    /**
     * Current app-tray action, treated the same way as the legacy one.
     */
    private static final String ACTION_APPTRAY_ICON = "com.velnenor.home.INTERNAL_FUNCTION";

    /**
     * processIcons keeps any icon whose intent contains one of these actions. The match is by
     * substring, so the action can appear anywhere in the serialized intent.
     */
    private static final String[] WHITELISTED_ACTIONS = {
            ACTION_APPTRAY_ICON, ACTION_APPTRAY_ICON_OLD
    };

    /**
     * Top-level keys read from a layout that has no "version" key. Each one present replaces the
     * same key under the current layout's "desktop".
     */
    private static final String[] DESKTOP_ITEMS = {
            "icons", "widgets", "advanced-widgets", "folders"
    };

    /**
     * Keys copied from the imported "stage" object into the current layout's "stage" for the
     * unversioned format.
     */
    private static final String[] STAGE_ITEMS = {
            "icons", "folders"
    };

    /**
     * Marker searched for in an icon's intent string. The text after it, up to the first slash, is
     * taken as the package name.
     */
    private static final String COMPONENT = "component=";

    /**
     * Key stripped from widget entries before the layout is sent.
     */
    private static final String ITEM_ID = "item_id";

    /**
     * May be null, and then the saved file is read as plain text.
     */
    private Encryption mEncryption;

    private LibOperationListener mImportListener;

    /**
     * Set when an import starts and handed back to the listener on success or failure.
     */
    private OperationContent mImportContent;

    /**
     * Highest "panel" index seen among processed items. It starts at zero, and the panel count
     * sent is this value plus one.
     */
    private int mNumberOfPanels;

    /**
     * Kept so buildAndUpdateHome can unregister the receiver when the saved file cannot be read.
     */
    private CallbackReceiver mCallbackReceiver;

    /**
     * Constructor
     *
     * @param encryption optional parameter for encryption data
     * @param listener   import result callback listener
     */
    public HomeLayoutImporter(Encryption encryption, LibOperationListener listener) {
        mEncryption = encryption;
        mImportListener = listener;
    }

    /**
     * The Home Layout selective restore entry point. This method will handle a couple of
     * asynchronous calls with the Home application.
     * The procedure should be the following:
     * 1. Retrieve data about current Home layout from the (destination /receiving) device.
     * 2. Remove all icons from that layout which cannot be found in application list
     * (those applications are not installed on the device).
     * 3. Create an intent and send the modified Home layout data to the (destination /receiving) device
     * 4. The receiving broadcast receiver will be called when the Home application is finished
     * updating the Home layout.
     *
     * @param targetContext Context from caller.
     * @param importContent Data about imported content.
     * @param authority Authority for the package providing content of restored icons.
     * @param wallpaperPath path to wallpaper file
     */
    public void doImportHomeLayout(final Context targetContext, final OperationContent importContent, final String authority,
            final String wallpaperPath) {
        // Stored before any asynchronous step, because doCleanup and readHomeLayoutJSON read it
        // later.
        mImportContent = importContent;

        // wallpaperPath must not be null, or the File constructor throws. A missing file is
        // tolerated, because its length is zero and the wallpaper step is then skipped.
        final File wallpaperFile = new File(wallpaperPath);

        final CallbackReceiver receiver = new CallbackReceiver();
        mCallbackReceiver = receiver;
        // Registered before the layout request so the home app's reply cannot arrive before a
        // receiver exists. The permission argument limits delivery to senders holding this
        // package's RECEIVE_DATA permission.
        targetContext.registerReceiver(receiver, new IntentFilter(
                        "com.velnenor.libxtadditionals.home.action.SET_HOME"),
                        targetContext.getPackageName() + ".home.permission.RECEIVE_DATA",
                        null);

        // The current layout arrives asynchronously. Each failure path here unregisters the
        // receiver itself, since no reply from the home app will follow.
        HomeTransferManager.requestCurrentLayout(targetContext, new HomeLayoutListener() {
            @Override
            public void onHomeReceived(JSONObject homeScreen) {
                if (homeScreen == null) {
                    LibLog.e("Received Home layout is null");
                    targetContext.unregisterReceiver(receiver);
                    doCleanup(false);
                    return;
                }
                // A JSONException from malformed saved data or a missing key ends the import as
                // failed.
                try {
                    buildAndUpdateHome(targetContext, homeScreen, authority, wallpaperFile);
                } catch (JSONException e) {
                    LibLog.e("Error updating Home with a new layout", e);
                    targetContext.unregisterReceiver(receiver);
                    doCleanup(false);
                }
            }
        }, authority);
    }

    /**
     * Only reports to the listener. Unregistering the receiver is left to the caller.
     */
    final void doCleanup(boolean success) {
        if (success)
            mImportListener.onOperationDone(mImportContent);
        else
            mImportListener.onOperationFailed(mImportContent);
    }

    /**
     * Handles two saved formats. A layout with "version" is filtered and sent whole; an older one
     * has its arrays filtered and written into currentHome.
     */
    final void buildAndUpdateHome(Context targetContext, JSONObject currentHome,
            String authority, File wallpaperFile) throws JSONException {
        // Null means reading or decryption failed. No broadcast will be sent, so the receiver is
        // unregistered here.
        String json = readHomeLayoutJSON(mImportContent);

        if (json == null) {
            targetContext.unregisterReceiver(mCallbackReceiver);
            doCleanup(false);
            return;
        }

        JSONObject homeToImport = new JSONObject(json);

        // Runs in the background and does not hold up the layout update; its outcome does not
        // affect success.
        if (wallpaperFile != null && wallpaperFile.length() > 0) {
            restoreWallpaper(targetContext.getApplicationContext(), wallpaperFile);
        }

        // Versioned branch: the filtered saved layout replaces the whole configuration, and
        // currentHome is not used.
        if (homeToImport.has("version")) {
            homeToImport = clearUnavailableIcons(targetContext, homeToImport);
            homeToImport = clearUnavailableWidgets(targetContext, homeToImport);

            // Only "widgets" lose their item_id here; "advanced-widgets" keep it, as in the
            // unversioned branch.
            JSONArray widgets = homeToImport.getJSONObject("desktop").getJSONArray("widgets");
            removeWidgetItemIDs(widgets);

            LibLog.d("Received Home is built by Home, send back as is");

            broadcastUpdatedHomeLayout(targetContext, homeToImport, authority);
        } else {
            // Unversioned branch: each filtered array overwrites the matching desktop array of the
            // current layout, so the device's own items under that key are replaced, not merged.
            // Keys missing from the saved file stay as they were.
            for (String name : DESKTOP_ITEMS) {
                if (homeToImport.has(name)) {
                    JSONArray updated;

                    if (name.equals("widgets") || name.equals("advanced-widgets")) {
                        updated =
                            updateWidgets(targetContext, homeToImport.getJSONArray(name));

                        // Only plain widgets get their optional item_id removed.
                        if (name.equals("widgets")) {
                            removeWidgetItemIDs(updated);
                        }
                    } else {
                        updated =
                            updateIconsForTarget(targetContext, homeToImport, name);
                        // Icons and folders raise mNumberOfPanels here; widgets raise it inside
                        // updateWidgets.
                        updateNumberOfPanels(updated);
                    }
                    currentHome.getJSONObject("desktop").put(name, updated);
                }
            }

            for (String name : STAGE_ITEMS) {
                // Stage items are filtered the same way but do not affect the panel count.
                if (homeToImport.has("stage") && homeToImport.getJSONObject("stage").has(name)) {
                    JSONArray items =
                            updateIconsForTarget(targetContext, homeToImport.getJSONObject("stage"), name);
                    currentHome.getJSONObject("stage").put(name, items);
                }
            }

            // Example: if items sit on panels 0, 1 and 3, mNumberOfPanels ends at 3 and
            // numberOfPanels is written as 4.
            currentHome.getJSONObject("desktop").put("numberOfPanels", mNumberOfPanels + 1);

            broadcastUpdatedHomeLayout(targetContext, currentHome, authority);
        }
    }

    /**
     * Clears the current wallpaper, then sets the decoded file, on the thread pool. An IOException
     * is only logged.
     */
    private void restoreWallpaper(final Context context, final File wallpaperFile) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    WallpaperManager wm = WallpaperManager.getInstance(context);
                    wm.clear();
                    wm.setBitmap(BitmapFactory.decodeFile(wallpaperFile.getPath()));
                } catch (IOException e) {
                    LibLog.e("Error: " + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Edits the array's objects in place. An element that is not a JSON object is logged and
     * skipped, and the loop continues.
     */
    private void removeWidgetItemIDs(JSONArray widgets) {
        for (int i = 0; i < widgets.length(); i++) {
            try {
                JSONObject widgetObject = widgets.getJSONObject(i);
                if (widgetObject.has(ITEM_ID)) {
                    widgetObject.remove(ITEM_ID);
                }
            } catch (JSONException e) {
                LibLog.e("Exception caught when removing item_id from widget data");
            }
        }
    }

    /**
     * Passing "desktop" or "stage" as the target key makes updateIconsForTarget read that
     * section's "icons". For stage folders the stage object itself is passed, so unless it has its
     * own "version" key, the unversioned branch filters its "folders" array. The first
     * JSONException skips the remaining steps, but the partly filtered layout is still returned.
     */
    private JSONObject clearUnavailableIcons(Context targetContext, JSONObject homeJson) {
        try {
            homeJson.getJSONObject("desktop").put("icons",
                    updateIconsForTarget(targetContext, homeJson, "desktop"));

            homeJson.getJSONObject("desktop").put("folders",
                    updateIconsForTarget(targetContext, homeJson, "folders"));

            homeJson.getJSONObject("stage").put("icons",
                    updateIconsForTarget(targetContext, homeJson, "stage"));

            homeJson.getJSONObject("stage").put("folders",
                    updateIconsForTarget(targetContext, homeJson.getJSONObject("stage"), "folders"));
        } catch (JSONException e) {
            LibLog.e("Unable to remove unavailable icons from home layout.", e);
        }
        return homeJson;
    }

    /**
     * Both widget arrays must exist. If either is missing, the error is logged and neither array
     * is replaced.
     */
    private JSONObject clearUnavailableWidgets(Context targetContext, JSONObject homeJson) {
        try {
            JSONObject desktop = homeJson.getJSONObject("desktop");
            JSONArray widgets = updateWidgets(targetContext, desktop.getJSONArray("widgets"));
            JSONArray advancedWidgets =
                    updateWidgets(targetContext, desktop.getJSONArray("advanced-widgets"));

            homeJson.getJSONObject("desktop")
                    .put("widgets", widgets)
                    .put("advanced-widgets", advancedWidgets);
        } catch (JSONException e) {
            LibLog.e("Unable to remove unavailable widgets from home layout.", e);
        }
        return homeJson;
    }

    /**
     * Keeps a widget when the part of "component" before the first slash is an installed package.
     * For example, "com.example.clock/.Clock" survives only if com.example.clock is installed. The
     * panel maximum is raised before filtering, so dropped widgets still count.
     */
    private JSONArray updateWidgets(Context targetContext, JSONArray widgets) throws JSONException {
        LibLog.d("Removing unavailable widgets");

        // The installed package list is fetched again on each call.
        List<String> allInstalledPkgNames = PackageUtils.getInstalledPackages(targetContext);
        JSONArray result = new JSONArray();

        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widgetObj = widgets.getJSONObject(i);

            int panel = widgetObj.getInt("panel");
            if (panel > mNumberOfPanels) {
                mNumberOfPanels = panel;
            }

            String componentName = widgetObj.getString("component");
            String packageName = componentName.split("/")[0];

            if (allInstalledPkgNames.contains(packageName)) {
                result.put(widgetObj);
            }
        }
        return result;
    }

    private JSONArray updateIconsForTarget(Context targetContext, JSONObject homeJson, String targetKey)
            throws JSONException {
        LibLog.d("Removing unavailable icons from " + targetKey);
        List<String> allInstalledPkgNames = PackageUtils.getInstalledPackages(targetContext);

        // "folders" selects folder filtering. Otherwise a versioned layout filters the "icons" of
        // the section named by targetKey, while an unversioned one filters its top-level "icons"
        // and uses targetKey only in the log.
        if (targetKey.equals("folders")) {
            if (homeJson.has("version")) {
                return updateIconsForDesktopFolders(allInstalledPkgNames, homeJson);
            } else {
                return updateIconsForDesktopFoldersOldHome(allInstalledPkgNames, homeJson.getJSONArray("folders"));
            }
        }

        if (homeJson.has("version")) {
            return processIcons(allInstalledPkgNames, homeJson.getJSONObject(targetKey).getJSONArray("icons"));
        } else {
            return processIcons(allInstalledPkgNames, homeJson.getJSONArray("icons"));
        }
    }

    /**
     * Always reads desktop.folders. It filters each folder's icons and drops folders left empty.
     * With no "folders" key the result is empty, which clears desktop folders.
     */
    private JSONArray updateIconsForDesktopFolders(List<String> allInstalledPkgNames, JSONObject homeJson)
            throws JSONException {
        JSONArray result = new JSONArray();
        JSONObject desktopJSON = homeJson.getJSONObject("desktop");

        if (desktopJSON.has("folders")) {
            JSONArray folders = desktopJSON.getJSONArray("folders");

            for (int i = 0; i < folders.length(); i++) {
                JSONObject folderObj = folders.getJSONObject(i);
                JSONArray filtered = processIcons(allInstalledPkgNames, folderObj.getJSONArray("icons"));

                if (filtered.length() > 0) {
                    folderObj.put("icons", filtered);
                    result.put(folderObj);
                }
            }
        }
        return result;
    }

    /**
     * Same filtering applied directly to a folders array: folder objects are edited in place, and
     * empty ones are left out.
     */
    private JSONArray updateIconsForDesktopFoldersOldHome(List<String> allInstalledPkgNames, JSONArray homeJson)
            throws JSONException {
        JSONArray result = new JSONArray();

        for (int i = 0; i < homeJson.length(); i++) {
            JSONObject folderObj = homeJson.getJSONObject(i);
            JSONArray filtered = processIcons(allInstalledPkgNames, folderObj.getJSONArray("icons"));
            if (filtered.length() > 0) {
                folderObj.put("icons", filtered);
                result.put(folderObj);
            }
        }
        return result;
    }

    /**
     * Checks in order. A whitelisted action keeps the icon as is. An icon with a component package
     * goes to HomeIconsMatcher, whose returned object replaces it; null drops it. An icon with
     * neither is kept only if it has a non-empty "name", since optString gives "" for a missing
     * key.
     */
    private JSONArray processIcons(List<String> allInstalledPkgNames, JSONArray iconArray)
            throws JSONException {
        JSONArray result = new JSONArray();

        for (int i = 0; i < iconArray.length(); i++) {
            JSONObject iconObj = iconArray.getJSONObject(i);
            String intentKey = iconObj.getString("intent");
            String pkgName = getPackageNameFromIcon(intentKey);
            if (isIconWhitelisted(intentKey)) {
                result.put(iconObj);
            } else if (pkgName != null) {
                iconObj = HomeIconsMatcher.findAvailableApplication(
                        iconObj, pkgName, intentKey, allInstalledPkgNames);
                if (iconObj != null) {
                    result.put(iconObj);
                }
            } else if (!iconObj.optString("name").isEmpty()) {
                result.put(iconObj);
            }
        }
        return result;
    }

    /**
     * Substring match against each whitelisted action. It returns on the first hit.
     */
    private boolean isIconWhitelisted(String intentKey) {
        for (String action : WHITELISTED_ACTIONS) {
            if (intentKey.contains(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "#Intent;component=com.example.mail/.Inbox;end" gives "com.example.mail/.Inbox;end"
     * after the marker, which is cut at the first slash to "com.example.mail". Without the marker
     * it returns null.
     */
    private String getPackageNameFromIcon(String intentKey) {
        String result = null;
        if (intentKey.contains(COMPONENT)) {
            String packageAndActivity =
                    intentKey.substring(intentKey.indexOf(COMPONENT) + COMPONENT.length());
            result = packageAndActivity.substring(0, packageAndActivity.indexOf("/"));
        }
        return result;
    }

    /**
     * Each element is reparsed from its string form, so every entry must be a JSON object with an
     * integer "panel".
     */
    private void updateNumberOfPanels(JSONArray icons) throws JSONException {
        for (int i = 0; i < icons.length(); i++) {
            JSONObject iconObj = new JSONObject(icons.get(i).toString());
            int panel = iconObj.getInt("panel");
            if (panel > mNumberOfPanels) {
                mNumberOfPanels = panel;
            }
        }
    }

    /**
     * Sends the configuration to the home app together with a PendingIntent that it fires back to
     * report the result.
     */
    private void broadcastUpdatedHomeLayout(Context targetContext, JSONObject homeJson, String authority) {
        Intent intent = new Intent("com.velnenor.home.action.SET_CONFIGURATION");

        // Targets the receiver class explicitly when DeviceUtil reports a version later than
        // N_MR1; otherwise the broadcast is matched by action only.
        if (DeviceUtil.isLaterAndroidVersion(Build.VERSION_CODES.N_MR1)) {
            intent.setClassName(HomeTransferManager.getHomeLayoutPackageName(targetContext),
                    "com.velnenor.home.configuration.RemoteConfigurationReceiver");
        }

        homeJson = prepareHomeScreenJSON(homeJson);

        // Stays null below KitKat, so the "configuration" extra is null there.
        String formattedOutput = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Icon images are moved into the database before serialization, so the sent text
            // carries content Uris instead of inline images.
            homeJson = formatJsonObject(homeJson, targetContext, authority);
            formattedOutput = homeJson.toString();
        }

        LibLog.longDebug("Set following configuration: " + formattedOutput);

        intent.putExtra("configuration", formattedOutput);
        Intent home = new Intent("com.velnenor.libxtadditionals.home.action.SET_HOME");
        // Limiting the callback to this package sends it to the SET_HOME filter registered
        // earlier. FLAG_MUTABLE lets the home app fill in extras such as "success" when it sends
        // the callback.
        home.setPackage(targetContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(targetContext, 1, home, PendingIntent.FLAG_MUTABLE);
        intent.putExtra("callback", pi);
        targetContext.sendBroadcast(intent);
    }

    /**
     * Returns the whole file as one string, or null on any read or decryption failure.
     */
    private String readHomeLayoutJSON(OperationContent content) {
        InputStream in = null;
        BufferedReader buffReader = null;
        try {
            in = new BufferedInputStream(new FileInputStream(new File(content.getFilePath())));
            // Decrypts only when an Encryption object is present and its merger type is not
            // NoEncryption.
            if (mEncryption != null && mEncryption.getMergerEncryptionType()
                    != ContentMerger.EncryptionType.NoEncryption)
                in = mEncryption.cipherInputStream(in);
            buffReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so the lines are joined with no separator.
            while ((line = buffReader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            LibLog.e("Failed to read the JSON file", e);
        } catch (GeneralSecurityException e) {
            LibLog.e("Failed to decrypt the JSON file", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close input stream", e);
                }
            }
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close buffered reader", e);
                }
            }
        }
        return null;
    }

    /**
     * Copies the "desktop" section into "desktop_automatic" when the layout contains one.
     *
     * @param jsonObject IN:parsed JSONObject for selectiveBackup
     * @return the same JSONObject, updated in place
     */
    private JSONObject prepareHomeScreenJSON(JSONObject jsonObject) {
        // Only an existing "desktop_automatic" key is overwritten. Afterwards both keys hold the
        // same desktop object.
        if (jsonObject.has("desktop_automatic")) {
            try {
                LibLog.d("Preparing Home Screen JSON.");
                jsonObject.put("desktop_automatic", jsonObject.getJSONObject("desktop"));
            } catch (JSONException e) {
                LibLog.e("Failed to prepareHomeScreenJSON", e);
            }
        }
        return jsonObject;
    }

    /**
     * Calls dropIconsTable and onCreate before any insert, so each run starts from a freshly
     * created table and earlier rows are discarded. On a JSONException, icons already processed
     * keep their Uris, and the helper is still closed.
     */
    private JSONObject formatJsonObject(JSONObject jsonObject, Context targetContext, String authority) {

        ShortcutIconDbOpenHelper iconDbHelper = new ShortcutIconDbOpenHelper(targetContext);
        SQLiteDatabase iconDb = iconDbHelper.getWritableDatabase();
        iconDbHelper.dropIconsTable(iconDb);
        iconDbHelper.onCreate(iconDb);

        JSONObject desktopObject;
        JSONObject stageObject;
        try {
            desktopObject = jsonObject.getJSONObject("desktop");
            searchForIcons(desktopObject, iconDb, authority);
            stageObject = jsonObject.getJSONObject("stage");
            searchForIcons(stageObject, iconDb, authority);
        } catch (JSONException e) {
            LibLog.e("Failed to formatJsonObject", e);
        }

        iconDbHelper.close();
        return jsonObject;
    }

    /**
     * Recurses into folders, so each folder must have its own "icons" array. Icon objects are
     * edited in place, so the returned value is not needed.
     */
    private void searchForIcons(JSONObject jsonObject, SQLiteDatabase iconDb, String authority) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("icons");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject iconObj = jsonArray.getJSONObject(i);
            iconObj = insertToDatabaseAndReplace(iconObj, iconDb, authority);
        }

        JSONArray folderArray = jsonObject.optJSONArray("folders");
        if (folderArray != null && folderArray.length() != 0) {
            for (int i = 0; i < folderArray.length(); i++) {
                JSONObject folder = folderArray.getJSONObject(i);
                searchForIcons(folder, iconDb, authority);
            }
        }
    }

    // Stores the inline icon image in the database and replaces it with a content Uri.
    private JSONObject insertToDatabaseAndReplace(JSONObject iconObj, SQLiteDatabase iconDb, String authority)
            throws JSONException {
        byte[] blob = null;
        if (iconObj.opt("image") != null) {
            String image = (String) iconObj.opt("image");
            blob = Base64.decode(image.substring(1), Base64.DEFAULT);
            ContentValues cv = new ContentValues();
            cv.put("icon", blob);
            long id = iconDb.insert("icons", null, cv);
            if (id != -1) {
                iconObj.put("image", new Uri.Builder().scheme("content").authority(authority).path("icons/" + id).build());
            }
        }

        return iconObj;
    }

    /**
     * Handles a single reply: it reports through doCleanup, then unregisters itself.
     */
    private class CallbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Success needs a non-null intent with the SET_HOME action and a "success" extra of
            // true; a missing extra counts as false.
            boolean success = (intent != null
                    && "com.velnenor.libxtadditionals.home.action.SET_HOME".equals(intent.getAction()))
                    && intent.getBooleanExtra("success", false);
            doCleanup(success);
            context.unregisterReceiver(this);
        }
    }
}
