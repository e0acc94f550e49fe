/*
 * Background task that starts the tracker's speed test and reads the SD card manifest into content
 * items off the UI thread. Back on the UI thread, it registers a speed test listener, so the list
 * is shown only once the speed test reports it is done.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.ManifestJsonWriter;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

class LoadRestoreListTask extends AsyncTask<Void, Void, ArrayList<ContentItem>> {
    final SdCardRestoreListActivity activity;

    LoadRestoreListTask(SdCardRestoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ArrayList<ContentItem> doInBackground(Void... voids) {
        return loadContentList(voids);
    }

    @Override
    protected void onPostExecute(ArrayList<ContentItem> items) {
        showContentList(items);
    }

    /**
     * A JSON or IO failure is only logged, and the empty list made here is returned instead of an
     * exception.
     */
    protected ArrayList<ContentItem> loadContentList(Void... voids) {
        ArrayList<ContentItem> items = new ArrayList<>();
        try {
            TransferProgressTracker.getInstance().startSpeedTest(activity.getApplicationContext());
            items = ManifestJsonWriter.readSdCardManifest(activity.getApplicationContext());
        } catch (JSONException e) {
            TransferLogger.debug("Error parsing JSON");
        } catch (IOException e) {
            TransferLogger.debug("Removing header unsuccessful");
        }
        return items;
    }

    protected void showContentList(ArrayList<ContentItem> items) {
        // The same list goes in as both items and copy; nothing is shown here, only when the
        // listener fires.
        TransferProgressTracker.getInstance().setSpeedTestListener(new RestoreListUiCallback(this, items, items));
    }
}
