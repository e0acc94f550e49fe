/*
 * Base activity for screens that list TransferItems from TransferItemRegistry, sharing how
 * settings checks and permission results are handled. checkSelectedItems and onPermissionsResult
 * both first ask PermissionUtil whether the selected items still need a settings change, and show
 * the don't-change-settings dialog if so. Otherwise they enable every selected item, then either
 * refresh listAdapter or show the permission-needed dialog. Subclasses supply proceedWithSettings
 * and onItemsLoaded, which applySettings calls in that order.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItemRegistry;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferListAdapter;

import java.util.List;

public abstract class IOSContentBaseActivity extends ContentBaseActivity {

    public TransferItemRegistry itemManager = TransferItemRegistry.getInstance();

    /**
     * Subclasses must assign listAdapter before checkSelectedItems or onContinue run, because both use
     * it without a null check.
     */
    public TransferListAdapter listAdapter;
    public boolean pending = false;

    @Override
    protected void checkSelectedItems() {
        List<TransferItem> selectedItems = itemManager.getSelectedItems();
        if (PermissionUtil.needsSettingsChange(selectedItems, getApplicationContext())) {
            showDontChangeSettingsDialog(new boolean[]{true});
        } else {
            for (TransferItem transferItem : selectedItems) {
                transferItem.setEnabled(true);
            }
            // Enabling items changes their state but not the list size, so notifyDataSetChanged is
            // what makes the rows redraw with it.
            listAdapter.notifyDataSetChanged();
        }
    }

    protected abstract void proceedWithSettings();

    @Override
    protected void applySettings(boolean... transfer) {
        // The transfer flags are ignored; onItemsLoaded(true) runs only after proceedWithSettings
        // returns.
        proceedWithSettings();
        onItemsLoaded(true);
    }

    @Override
    protected void onPermissionsResult(String[] permissions, int[] grantResults) {
        List<TransferItem> selectedItems = itemManager.getSelectedItems();
        if (PermissionUtil.needsSettingsChange(selectedItems, getApplicationContext())) {
            showDontChangeSettingsDialog(new boolean[]{true});
        } else {
            for (TransferItem transferItem : selectedItems) {
                transferItem.setEnabled(true);
            }
            showPermissionNeededDialog();
        }
    }

    @Override
    protected void onContinue() {
        listAdapter.notifyDataSetChanged();
    }

    protected abstract void onItemsLoaded(boolean checkForEmpty);

}
