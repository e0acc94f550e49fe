/*
 * Restore variant of the SD card content selection screen. onCreate starts
 * SdCardRestoreContentListService and registers a RestoreCleanupCallback that TempDirCleaner runs
 * once cleanup is done, and initContentList shows the preparing notification and starts
 * LoadRestoreListTask. When home-screen preparation ends, RestoreListPreparationListener passes
 * the loaded items through filterAvailableContent and calls showContentItems or
 * showNoContentFound. The list service is stopped on back and before continuing to the transfer.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.libxtadditionals.LibPreparationListener;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.receiver.sdcard.SdCardRestoreContentListService;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The restore version of the SdCardSelectContentActivity.
 */
public class SdCardRestoreListActivity extends SdCardSelectContentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stopped again through stopService when the user leaves the list or continues.
        startService(new Intent(this, SdCardRestoreContentListService.class));

        TransferLogger.verbose("Waiting for cleanup");
        // The callback only runs after TempDirCleaner reports that cleanup is done.
        TempDirCleaner.getInstance().runWhenCleanedUp(new RestoreCleanupCallback(this));
    }

    @Override
    public void onResume() {
        // Overlays are hidden on every resume here, not only when the superclass's target-SDK
        // check passes.
        AppHelper.hideNonSystemOverlays(getWindow());
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving the list also drops the SD card transfer notification and the list service, so
        // neither outlives the screen.
        mNotificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_TRANSFER);
        stopService(new Intent(this, SdCardRestoreContentListService.class));
    }

    @Override
    protected void onContinueTransfer() {
        // The list service is stopped before the superclass starts the transfer screen or the
        // default SMS app request.
        stopService(new Intent(this, SdCardRestoreContentListService.class));
        super.onContinueTransfer();
    }

    final void initContentList() {
        mNotificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_PREPARING, isSender);
        LoadRestoreListTask loadTask = new LoadRestoreListTask(this);
        loadTask.execute();
    }

    /**
     * Removes, in place, each item whose content type id is not among the supported ids, and
     * returns that same list. With supported ids 1 and 2, items of types 1 and 3 leave only the
     * type-1 item. An empty input comes back empty.
     */
    List<ContentItem> filterAvailableContent(ArrayList<ContentItem> content) {
        List<Integer> sdCardContent = getSupportedContentTypeIds();
        Iterator<ContentItem> it = content.iterator();

        while (it.hasNext()) {
            ContentType2 contentType = it.next().getContentType();
            boolean available = sdCardContent.contains(contentType.getTypeId());
            if (!available) {
                it.remove();
            }
        }
        return content;
    }

    @Override
    public void onItemSelected(ContentItem item) {
        super.onItemSelected(item);
        // Only the receiver gets the OK/Cancel dialog, and only when a home screen layout item is
        // now selected and matching. super has already refreshed the footer by this point.
        if (!isSender
                && item.getContentType() == ContentType2.HOME_SCREEN_LAYOUT
                && item.isSelectedAndMatching()) {
            showDialogFragmentOkCancel(item);
        }
    }

    /**
     * Prepares the home screen layout transfer. Without a home screen item the listener is told at once.
     */
    void prepareHomeTransfer(List<ContentItem> content, LibPreparationListener listener) {
        ContentItem homeItem = findHomeScreenItem(content);
        if (homeItem == null) {
            listener.onPreparationFinished();
            return;
        }
        // The title of the first home screen layout item found is the name passed to
        // HomeTransferManager, along with the listener.
        HomeTransferManager.doPrepareHomeTransfer(this, homeItem.getTitle(), listener, false,
                "com.velnenor.xperiatransfermobile.ShortcutIconProvider", true);
    }

    private List<Integer> getSupportedContentTypeIds() {
        List<Integer> types = new ArrayList<>();
        // Types come from DeviceManager with false as the second argument. They are reduced to ids
        // for the contains checks in filterAvailableContent.
        List<ContentType2> result = DeviceManager.getSupportedContentTypes(this, false);
        for (ContentType2 type : result) {
            types.add(type.getTypeId());
        }
        return types;
    }

    private ContentItem findHomeScreenItem(List<ContentItem> content) {
        for (ContentItem item : content) {
            if (item.getContentType() == ContentType2.HOME_SCREEN_LAYOUT) {
                return item;
            }
        }
        return null;
    }

    final void showNoContentFound() {
        // The list is hidden before the dialog appears, and OK finishes the activity through
        // FinishActivityClickListener.
        setRootVisibility(View.GONE);
        new AlertDialog.Builder(SdCardRestoreListActivity.this)
                .setTitle(R.string.no_content_found_title)
                .setPositiveButton(android.R.string.ok, new FinishActivityClickListener(this))
                .show();
    }

}
