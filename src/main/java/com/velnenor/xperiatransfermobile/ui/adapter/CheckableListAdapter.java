/*
 * List adapter that shows each string as a check row and keeps a per-position ItemState in a
 * SparseArray. The first getView for a position takes the check mark from TransferApplication
 * flags and the enabled flag from isItemEnabled. Later calls reuse that state, which
 * CheckClickListener changes on each tap.
 */
package com.velnenor.xperiatransfermobile.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.velnenor.xperiatransfermobile.TransferApplication;

import java.util.List;

public class CheckableListAdapter
        extends ArrayAdapter {
    /**
     * Mutable per-row state; the same instance is held by the adapter's cache, the view tag and
     * the row's click listener.
     */
    public static class ItemState {
        boolean checked;
        String text;
        boolean enabled;
    }

    private final SparseArray<ItemState> itemStates = new SparseArray<>();

    public CheckableListAdapter(Context context, int textViewResourceId, List list) {
        super(context, textViewResourceId, list);
    }

    private boolean isItemChecked(int position) {
        switch (position) {
            case 0:
                return TransferApplication.isDeviceSupported;

            case 2:
                return TransferApplication.isIosBackupEnabled;

            case 3:
                return TransferApplication.isMediaSyncEnabled;

            case 1:
                // The two literals differ, so the comparison is false and row 1 follows
                // isSmsRoleAvailable alone; positions above 3 start unchecked.
                return "thour".equals("release")|| TransferApplication.isSmsRoleAvailable;
        }
        return false;
    }

    private boolean isItemEnabled(int position) {
        switch (position) {
            case 1:
                // The same fixed comparison is false, so row 1 is enabled; the default case
                // enables every other row.
                return !"thour".equals("release");

            default:
                return true;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemState itemState;
        CheckedTextView checkedView;
        // State is built once per position and kept across recycled views; the click listener
        // is bound to the current position on every call.
        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        itemState = itemStates.get(position);
        // Once cached, a position's text, check mark and enabled flag come from here, not from
        // getItem or the flags, so later changes to either are not shown for that position.
        if (itemState == null) {
            itemState = new ItemState();
            itemState.checked = isItemChecked(position);
            itemState.enabled = isItemEnabled(position);
            itemState.text = (String) getItem(position);
            itemStates.put(position, itemState);
        }
        view.setTag(itemState);
        checkedView = (CheckedTextView) view;
        view.setOnClickListener(new CheckClickListener(this, itemState, checkedView, position));
        checkedView.setChecked(itemState.checked);
        checkedView.setEnabled(itemState.enabled);
        // This comes after setOnClickListener, which itself turns clickable on, so a disabled row
        // ends up not clickable.
        checkedView.setClickable(itemState.enabled);
        checkedView.setText(itemState.text);
        return view;
    }
}
