/*
 * Stand-in for the maker's analytics helper library com.velnenor.gagtmhelper.GaGtmUtils (not
 * published). init reports the container as not loaded; pushes are dropped and nothing is sent.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

import com.google.android.gms.tagmanager.ContainerHolder;

import java.util.Map;

public class GaGtmUtils {
    private static GaGtmUtils instance;

    public interface OnContainerLoadedListener {
        void onContainerLoaded(boolean success);
    }

    public static synchronized GaGtmUtils getInstance() {
        if (instance == null) {
            instance = new GaGtmUtils();
        }
        return instance;
    }

    public void init(Context context, String containerId, int defaultContainerRes, boolean refresh,
            int timeoutSeconds, OnContainerLoadedListener listener) {
        if (listener != null) {
            listener.onContainerLoaded(false);
        }
    }

    public ContainerHolder getContainerHolder() {
        return null;
    }

    public void pushAppView(String screenName) {
    }

    public void pushToDataLayer(Map<String, Object> values) {
    }

    public void pushEvent(String category, String action, String label, long value) {
    }
}
