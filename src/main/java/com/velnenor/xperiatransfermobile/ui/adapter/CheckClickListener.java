/*
 * Handles a tap on one row of CheckableListAdapter. It flips the ItemState shared with the
 * adapter, updates the view and saves the new value to one AppPreferences override chosen by row.
 * Because the state object is the adapter's cached one, the new value survives view recycling.
 */
package com.velnenor.xperiatransfermobile.ui.adapter;

import android.view.View;
import android.widget.CheckedTextView;

import com.velnenor.xperiatransfermobile.util.AppPreferences;

class CheckClickListener
        implements android.view.View.OnClickListener {

    final CheckableListAdapter adapter;
    final CheckableListAdapter.ItemState state;
    final CheckedTextView    checkedView;
    final int                position;

    CheckClickListener(CheckableListAdapter adapter, CheckableListAdapter.ItemState state, CheckedTextView checkedView, int position) {
        super();
        this.adapter = adapter;
        this.state = state;
        this.checkedView = checkedView;
        this.position = position;
    }

    @Override
    public void onClick(View unused) {
        // The state changes first, so both the view and the saved preference get the new value.
        state.checked = !state.checked;
        checkedView.setChecked(state.checked);
        // Rows 0 to 3 each map to one override; any other row only toggles on screen and nothing
        // is saved.
        switch (position) {
            case 0:
                AppPreferences.setOverrideForceXtCloudProduction(adapter.getContext(), state.checked);
                break;

            case 1:
                AppPreferences.setOverrideLogToFile(adapter.getContext(), state.checked);
                break;

            case 2:
                AppPreferences.setOverrideSaveAndroidBackup(adapter.getContext(), state.checked);
                break;

            case 3:
                AppPreferences.setOverrideSaveIosBackup(adapter.getContext(), state.checked);
                break;
        }
    }
}
