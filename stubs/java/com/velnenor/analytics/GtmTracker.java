/*
 * Stand-in for the maker's analytics library com.velnenor.analytics.GtmTracker (not published).
 * Screens, values and events are accepted and dropped; nothing is recorded or sent.
 */
package com.velnenor.analytics;

import java.util.Map;

public class GtmTracker {
    private static GtmTracker instance;

    public static synchronized GtmTracker getInstance() {
        if (instance == null) {
            instance = new GtmTracker();
        }
        return instance;
    }

    public void trackScreen(String screenName) {
    }

    public void push(Map<String, Object> values) {
    }

    public void trackEvent(String category, String action, String label, long value) {
    }
}
