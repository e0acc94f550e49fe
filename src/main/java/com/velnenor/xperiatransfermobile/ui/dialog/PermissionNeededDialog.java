/*
 * Builds a non-cancelable dialog listing the runtime permissions an operation needs, with
 * caller-supplied listeners on its change-permission and cancel buttons. configure must run before
 * the fragment is shown: it builds the whole view, and onCreateDialog only wraps that view in an
 * AlertDialog. Each requested permission becomes one row with an icon, title and description, and
 * unrecognised permissions are logged and skipped.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * A dialog for notifying that a permission is needed to proceed with an operation.
 * If no permissions are given, a default subtitle is set instead of adding permission rows.
 */
public class PermissionNeededDialog extends DialogFragment {
    /**
     * Built by configure and held only in memory, so it is null in a fragment the system
     * recreates.
     */
    private View dialogView;

    public PermissionNeededDialog configure(Activity activity, String[] permissions,
            View.OnClickListener changePermListener,
            View.OnClickListener cancelListener) {

        // The buttons get the caller's listeners directly, so closing the dialog is left to those
        // listeners; nothing here dismisses it.
        dialogView = createView(activity, permissions, changePermListener, cancelListener);
        setCancelable(false);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view and its listeners are not saved, so a recreated dialog is not shown.
        if (dialogView == null) {
            // With showsDialog off, the fragment builds no dialog around the null view before
            // dismiss removes it.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the custom view is used; the AlertDialog adds no title or buttons.
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    private View createView(Activity activity, String[] permissions,
                            View.OnClickListener changePermListener,
                            View.OnClickListener cancelListener) {

        View view = activity.getLayoutInflater().inflate(R.layout.permission_needed_dialog, null);
        Button changePermBtn = (Button)view.findViewById(R.id.change_perm_btn);
        Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);

        changePermBtn.setOnClickListener(changePermListener);
        cancelBtn.setOnClickListener(cancelListener);

        // Example: null or an empty array leaves the row container as the layout has it and sets
        // the download-content subtitle; one or more entries fill rows instead.
        if (permissions != null && permissions.length > 0) {
            addPermissionRows(view, permissions, activity);
        } else {
            TextView subtitle = view.findViewById(R.id.permission_needed_dialog_subtitle);
            subtitle.setText(R.string.permission_xperia_transfer_mobile_subtitle_download_content);
        }

        return view;
    }

    private void addPermissionRows(View view, String[] permissions, Activity activity) {
        LinearLayout permissionContainer = (LinearLayout)view.findViewById(R.id.permission_content);
        // Made visible even if every entry turns out to be unsupported and no row gets added.
        permissionContainer.setVisibility(View.VISIBLE);

        for (String permission : permissions) {
            // Inflated against the container for its layout params but not attached, so a skipped
            // permission leaves no empty row.
            View row = LayoutInflater.from(permissionContainer.getContext())
                    .inflate(R.layout.permission_needed_dialog_item, permissionContainer, false);

            ImageView icon = row.findViewById(R.id.permission_icon);
            TextView title = row.findViewById(R.id.permission_title);
            TextView details = row.findViewById(R.id.permission_details);

            // These stay 0 only on the default branch, which continues before they are read.
            int permissionIcon = 0;
            int permissionTitle = 0;
            int permissionDetails = 0;

            // Each case maps a permission to its group icon and a title and description string; a
            // permission listed twice yields two rows.
            switch(permission) {
                case Manifest.permission.READ_PHONE_STATE :
                    permissionIcon = PermissionUtil.getIconIdForPermission(permissionContainer.
                            getContext(), "android.permission-group.PHONE");
                    permissionTitle = R.string.permission_make_and_manage_phone_calls;
                    permissionDetails = R.string.permission_make_and_manage_phone_calls_description;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    permissionIcon = PermissionUtil.getIconIdForPermission(permissionContainer.
                            getContext(), "android.permission-group.LOCATION");
                    permissionTitle = R.string.permission_access_coarse_location;
                    permissionDetails = R.string.permission_access_coarse_location_description;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permissionIcon = PermissionUtil.getIconIdForPermission(permissionContainer.
                            getContext(), "android.permission-group.STORAGE");
                    permissionTitle = R.string.permission_storage_for_direct_transfer;
                    permissionDetails = R.string.permission_storage_description_for_direct_transfer;
                    break;
                default:
                    TransferLogger.error("Not supported permission in permission needed dialog");
                    // Skips just this entry, so the remaining permissions still get rows.
                    continue;
            }
            icon.setImageResource(permissionIcon);
            title.setText(activity.getResources().getString(permissionTitle));
            details.setText(activity.getResources().getString(permissionDetails));
            permissionContainer.addView(row);
        }
    }

}
