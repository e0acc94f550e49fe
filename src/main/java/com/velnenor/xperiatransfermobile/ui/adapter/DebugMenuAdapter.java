/*
 * Shows a debug menu as a checkable list whose row positions map to override flags stored in
 * XTPreferences: forcing cloud production, logging to file, and saving Android or iOS backups.
 * Each row's checked and enabled state is read from preferences whenever it is bound. A click
 * flips the row and writes the new value straight back. The mapping goes only by position, so the
 * list of labels passed in must follow the order of the position constants.
 */
package com.velnenor.xperiatransfermobile.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.velnenor.xperiatransfermobile.BuildConfig;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.List;

public class DebugMenuAdapter extends ArrayAdapter {

    /**
     * Row positions in the list, not ids. The label at index 0 of objects is shown for the
     * cloud-production toggle, and so on.
     */
    private static final int ITEM_FORCE_XT_CLOUD_PRODUCTION = 0;
    private static final int ITEM_LOG_TO_FILE = 1;
    private static final int ITEM_SAVE_ANDROID = 2;
    private static final int ITEM_SAVE_IOS = 3;

    /**
     * Define a view holder to store the state of a debug menu item.
     */
    public static class ContentHolder {
        /**
         * Mirrors the state of the position last bound to this row, and is overwritten on every
         * getView.
         */
        boolean isChecked;
        boolean isEnabled;
        String text;
    }

    public DebugMenuAdapter(final Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ContentHolder holder;
        // A row is inflated only once, but its state and click handler are set for the current
        // position every time, since a reused view may be shown for a different position.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            // Initialize the view holder
            holder = new ContentHolder();
            view.setTag(holder);
        } else {
            holder = (ContentHolder) view.getTag();
        }
            // Initial state is read from XTPreferences, where clicks write it.
            holder.isChecked = getCheckedStatusFromPosition(position);
            holder.isEnabled = getEnabledStatusFromPosition(position);
            holder.text = (String) getItem(position);
            final CheckedTextView clickedView = (CheckedTextView) view;
            // A new listener on every bind captures the current position and holder. clickedView
            // is this same row, so a click updates the checkmark without waiting for a rebind.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The toggle starts from the holder's value, which was read from preferences
                    // at bind time.
                    holder.isChecked = !holder.isChecked;
                    clickedView.setChecked(holder.isChecked);
                    switch (position) {
                        case ITEM_SAVE_IOS:
                            XTPreferences.setOverrideSaveIosBackup(getContext(), holder.isChecked);
                            break;
                        case ITEM_SAVE_ANDROID:
                            XTPreferences.setOverrideSaveAndroidBackup(getContext(), holder.isChecked);
                            break;
                        case ITEM_FORCE_XT_CLOUD_PRODUCTION:
                            XTPreferences.setOverrideForceXtCloudProduction(getContext(), holder.isChecked);
                            break;
                        case ITEM_LOG_TO_FILE:
                            XTPreferences.setOverrideLogToFile(getContext(), holder.isChecked);
                            break;
                        // A position beyond the four constants only flips the on-screen check.
                        // Nothing is stored, and the next bind reads false again.
                        default:
                            break;
                    }
                }
            });

        CheckedTextView checkedView = (CheckedTextView) view;

        checkedView.setChecked(holder.isChecked);
        checkedView.setEnabled(holder.isEnabled);
        // Disabled rows also lose clickability, so tapping them does not run the toggle.
        checkedView.setClickable(holder.isEnabled);
        checkedView.setText(holder.text);
        return view;
    }

    private boolean getCheckedStatusFromPosition(final int position) {
        switch (position) {
            case ITEM_SAVE_IOS:
                return XTPreferences.getOverrideSaveIosBackup(getContext());
            case ITEM_SAVE_ANDROID:
                return XTPreferences.getOverrideSaveAndroidBackup(getContext());
            case ITEM_FORCE_XT_CLOUD_PRODUCTION:
                return XTPreferences.getOverrideForceXtCloudProduction(getContext());
            case ITEM_LOG_TO_FILE:
                // Always checked in "thour" builds
                return BuildConfig.BUILD_TYPE.equals("thour") || XTPreferences.getOverrideLogToFile(getContext());
            default:
                // Positions without a stored flag start unchecked.
                return false;
        }
    }

    private boolean getEnabledStatusFromPosition(final int position) {
        switch (position) {
            case ITEM_LOG_TO_FILE:
                // Not editable in "thour" builds
                return !BuildConfig.BUILD_TYPE.equals("thour");
            default:
                return true;
        }
    }

}
