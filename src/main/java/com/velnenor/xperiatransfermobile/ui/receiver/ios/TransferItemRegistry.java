/*
 * Keeps one process-wide list of TransferItem objects, one per content type the device supports,
 * and answers lookups and selection questions over it. loadItems must run before the lookup
 * methods, since it builds the list; each call clears the previous items in place, so a list taken
 * earlier from getItems shows the new contents.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;

import java.util.ArrayList;
import java.util.List;

public class TransferItemRegistry {

    private static TransferItemRegistry instance;
    private List<TransferItem> items = new ArrayList<>();

    private TransferItemRegistry() {
    }

    public static TransferItemRegistry getInstance() {
        // Created on first use and reused by every later call.
        if (instance == null) {
            instance = new TransferItemRegistry();
        }
        return instance;
    }

    public void loadItems(Context context) {
        List<ContentType2> itemsToLoad = DeviceManager.getSupportedContentTypes(context, false);
        items.clear();
        for (ContentType2 category: itemsToLoad) {
            addItem(category);
            // Music items get an update interval of 4000 instead of the default 1000.
            if (category == ContentType2.MUSIC) {
                findItem(category).setUpdateInterval(4000L);
            }
        }
    }

    private void addItem(ContentType2 category) {
        TransferItem item = new TransferItem();
        item.setCategory(category);
        items.add(item);
    }

    public TransferItem findItem(ContentType2 category) {
        for (TransferItem item : items) {
            // Compares by identity and returns the first match, or null when the type was not
            // loaded.
            if (category == item.getContentType()) {
                return item;
            }
        }
        return null;
    }

    public List<TransferItem> getItems() {
        return items;
    }

    public List<TransferItem> getSelectedItems() {
        List<TransferItem> selected = new ArrayList<>();
        for (TransferItem item : items) {
            if (item.isRestorable()) {
                selected.add(item);
            }
        }
        return selected;
    }

    public void setItemProgress(ContentType2 category, int progress) {
        // Assumes the category was loaded, since findItem returns null otherwise.
        findItem(category).setProgress(progress);
    }

    public void updateItemState(ContentType2 category, TransferResult state) {
        // Any state other than NOT_STARTED sets progress to 100, before the state itself is
        // stored.
        setItemProgress(category, state == TransferResult.NOT_STARTED ? 0 : 100);
        findItem(category).setTransferState(state);
    }

    public boolean isAllDone() {
        boolean allDone = true;
        for (TransferItem item : items) {
            if (item.isRestorable() && item.isSupported()) {
                // True when every restorable item has started; with no restorable items it stays
                // true.
                allDone &= item.isStarted();
            }
        }
        return allDone;
    }

    public boolean hasSelected() {
        for (TransferItem item : items) {
            if (item.isRestorable()) {
                return true;
            }
        }
        return false;
    }

}
