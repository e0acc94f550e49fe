package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import android.support.v4.app.ActivityCompat;

import com.velnenor.xperiatransfermobile.content.TransferView;
import com.velnenor.xperiatransfermobile.ui.dialog.DontChangeSettingsDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.PermissionNeededDialog;

import java.util.List;

/**
 * This is a base class for different activities
 * used under Content Transfer.
 */

public abstract class ContentBaseActivity extends TransitionActivity {

    /**
     * The apply flags are handed to the listener of the dialog's OK button.
     */
    public void showDontChangeSettingsDialog(boolean... apply) {
        DontChangeSettingsDialog dialog = new DontChangeSettingsDialog();
        showDialogFragment(dialog.configure(this, new CheckedItemsDialogListener(this, apply)));
    }

    /**
     * Must be set before a permission result with empty arrays arrives, since that case rereads
     * its selected items.
     */
    public ContentCategoryItemList categoryList;

    /**
     * This is a callback method, which is called while user
     * applies different permissions.
     * @param permissions : List of permissions asked
     * @param grantResults : List of permissions granted/denied
     */
    protected abstract void onPermissionsResult(String[] permissions,
            final int[] grantResults);

    /**
     * This method gets all the necessary permissions for the selected content.
     * @param items list of items which requires permission
     */
    public void requestPermissionsFor(List<? extends TransferView> items) {
        // Only permissions not yet granted are requested. If none are missing,
        // onAllPermissionsGranted runs at once without a system prompt.
        String[] allTransferables = PermissionUtil.getRequiredPermissionForContentList(items);
        String[] transferablesNoAllPermission = PermissionUtil.getNotGrantedPermissions(
                getApplicationContext(), allTransferables);
        if (transferablesNoAllPermission.length != 0) {
            // The same request code is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, transferablesNoAllPermission,
                    PermissionUtil.DOWNLOAD_CONTENT_PERMISSION_REQUEST_CODE);
        } else {
            onAllPermissionsGranted();
        }
    }

    /**
     * This is a callback method, which is called while user applies permissions.
     * @param requestCode : RequestCode what identifies the permission type given
     * @param permissions : List of permissions asked
     * @param grantResults : List of permissions granted/denied
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if(requestCode == PermissionUtil.DOWNLOAD_CONTENT_PERMISSION_REQUEST_CODE) {
            // Empty result arrays mean the request was interrupted. The request is then restarted
            // for the current selection, and the superclass is not called.
            if (permissions.length == 0 || grantResults.length == 0) {
                requestPermissionsFor(categoryList.getSelectedItems());
                return;
            } else {
                onPermissionsResult(permissions, grantResults);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void requestPendingPermissions() {
        // When another access is pending, the tasks are finished instead of asking again. The flag
        // is cleared so the next call falls through to the superclass.
        if(pendingOtherAccess) {
            checkSelectedItems();
            pendingOtherAccess = false;
        } else {
            super.requestPendingPermissions();
        }
    }

    protected abstract void applySettings(boolean... apply);

    /**
     * Runs when every permission the selected items need is already held.
     */
    protected abstract void onAllPermissionsGranted();

    protected void showPermissionNeededDialog() {
        // Shown with an empty permission list and not cancelable. The user must choose between the
        // start and refresh listeners.
        PermissionNeededDialog permissionDialog = new PermissionNeededDialog().configure(
                this, new String[]{},
                new ContentBaseStartListener(this),
                new ContentBaseRefreshListener(this));
        permissionDialog.setCancelable(false);
        showDialogFragment(permissionDialog);
    }

    protected abstract void checkSelectedItems();

    /**
     * This is a method, which is called while user continues to next screen appropriate to the content selected.
     */
    protected abstract void onContinue();
}
