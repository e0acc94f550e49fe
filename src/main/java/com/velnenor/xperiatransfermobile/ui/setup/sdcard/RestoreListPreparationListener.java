/*
 * Runs when home-screen preparation for the restore list ends. It filters the loaded items down to
 * the device's supported types, then shows them or a no-content dialog.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.libxtadditionals.LibPreparationListener;
import com.velnenor.xperiatransfermobile.content.ContentItem;

import java.util.List;

/**
 * The LibPreparationListener for the restore activity.
 */
class RestoreListPreparationListener implements LibPreparationListener {

    final RestoreListUiUpdater owner;

    RestoreListPreparationListener(RestoreListUiUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void onPreparationFinished() {
        // The filter removes unsupported items from owner.owner.items in place, so the shared list
        // shrinks as well.
        List<ContentItem> items = owner.owner.owner.activity.filterAvailableContent(owner.owner.items);
        if (items.isEmpty()) {
            owner.owner.owner.activity.showNoContentFound();
        } else {
            owner.owner.owner.activity.showContentItems(items);
        }
    }

}
