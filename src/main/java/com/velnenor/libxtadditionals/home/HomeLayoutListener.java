package com.velnenor.libxtadditionals.home;

import org.json.JSONObject;

/**
 * Receives the home layout that the launcher sent, or null.
 */
public interface HomeLayoutListener {
    void onHomeReceived(JSONObject homeLayout);
}
