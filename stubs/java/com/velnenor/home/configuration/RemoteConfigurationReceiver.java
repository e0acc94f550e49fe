/*
 * Stand-in for the maker's home launcher app, the part that answers the layout broadcasts. Like a
 * launcher it keeps one home layout (a JSON object: "version", a "desktop" with its grid
 * dimensions, numberOfPanels, icons, folders, widgets and advanced-widgets, and a "stage" with its
 * icons and folders); a fresh launcher has an empty 4x5 desktop.
 * - "com.velnenor.home.action.GET_CONFIGURATION": sends the layout back through the "callback"
 *   PendingIntent, as extras "success" and "configuration".
 * - "com.velnenor.home.action.SET_CONFIGURATION": keeps the layout given in "configuration" and
 *   answers through "callback" with "success".
 */
package com.velnenor.home.configuration;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigurationReceiver extends BroadcastReceiver {

    public static final String ACTION_GET_CONFIGURATION = "com.velnenor.home.action.GET_CONFIGURATION";

    public static final String ACTION_SET_CONFIGURATION = "com.velnenor.home.action.SET_CONFIGURATION";

    /** The launcher's home layout, one per process as a launcher keeps one. */
    private static String layout;

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent callback = intent.getParcelableExtra("callback");
        Intent reply = new Intent();
        try {
            if (ACTION_GET_CONFIGURATION.equals(intent.getAction())) {
                reply.putExtra("configuration", currentLayout().toString());
            } else if (ACTION_SET_CONFIGURATION.equals(intent.getAction())) {
                // Kept only when it is a layout.
                layout = new JSONObject(intent.getStringExtra("configuration")).toString();
            } else {
                return;
            }
            reply.putExtra("success", true);
        } catch (JSONException | NullPointerException e) {
            reply.putExtra("success", false);
        }
        try {
            if (callback != null) {
                callback.send(context, 0, reply);
            }
        } catch (PendingIntent.CanceledException e) {
            Log.e("home", "Layout reply not delivered", e);
        }
    }

    static synchronized JSONObject currentLayout() throws JSONException {
        if (layout == null) {
            JSONObject desktop = new JSONObject()
                    .put("dimensions", new JSONObject().put("width", 4).put("height", 5))
                    .put("numberOfPanels", 1)
                    .put("icons", new JSONArray()).put("folders", new JSONArray())
                    .put("widgets", new JSONArray()).put("advanced-widgets", new JSONArray());
            JSONObject stage = new JSONObject().put("icons", new JSONArray()).put("folders", new JSONArray());
            layout = new JSONObject().put("version", 1).put("desktop", desktop).put("stage", stage).toString();
        }
        return new JSONObject(layout);
    }
}
