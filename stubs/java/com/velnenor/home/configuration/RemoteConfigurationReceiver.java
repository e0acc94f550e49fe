/*
 * Stand-in for the maker's home launcher app, the part that answers the layout broadcasts:
 * on "com.velnenor.home.action.GET_CONFIGURATION" it sends its current layout (a JSON object with
 * the desktop grid dimensions and its items) back through the "callback" PendingIntent, as
 * extras "success" and "configuration". The layout is a small fixed home screen.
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

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_GET_CONFIGURATION.equals(intent.getAction())) {
            return;
        }
        PendingIntent callback = intent.getParcelableExtra("callback");
        if (callback == null) {
            return;
        }
        Intent reply = new Intent();
        try {
            reply.putExtra("success", true);
            reply.putExtra("configuration", currentLayout().toString());
        } catch (JSONException e) {
            reply.putExtra("success", false);
        }
        try {
            callback.send(context, 0, reply);
        } catch (PendingIntent.CanceledException e) {
            Log.e("home", "Layout reply not delivered", e);
        }
    }

    /** A 4x5 desktop with one shortcut on its first page. */
    static JSONObject currentLayout() throws JSONException {
        JSONObject dimensions = new JSONObject().put("width", 4).put("height", 5);
        JSONObject shortcut = new JSONObject()
                .put("item_type", "ShortcutItem")
                .put("package_name", "com.android.settings")
                .put("page_index", 0).put("x", 1).put("y", 2).put("spanx", 1).put("spany", 1);
        JSONObject desktop = new JSONObject()
                .put("dimensions", dimensions)
                .put("numberOfPanels", 1)
                .put("icons", new JSONArray().put(shortcut));
        return new JSONObject().put("version", 1).put("desktop", desktop);
    }
}
