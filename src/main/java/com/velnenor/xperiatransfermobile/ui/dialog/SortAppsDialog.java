package com.velnenor.xperiatransfermobile.ui.dialog;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource;

import java.util.Map;
import java.util.TreeMap;

/**
 * A dialog for choosing the order of the list of apps.
 */
public class SortAppsDialog extends DialogFragment {
    /**
     * The host context cast to the callback interface; SortOptionClickListener reports the chosen
     * position through it.
     */
    SortAppsDialogListener listener;
    /**
     * Keyed by list position; a TreeMap keeps the labels in key order 0, 1, 2 when they become the
     * list.
     */
    private Map<Integer, String> sortOptions;
    private int selectedOption;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        loadOptions(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When isTargetSdkOrHigher(M) is true this overload returns early, leaving option loading
        // to onAttach(Context).
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.M)) {
            return;
        }
        loadOptions(activity);
    }

    private void loadOptions(Context context) {
        try {
            // getArguments() must be non-null, so the fragment needs an arguments bundle; a
            // missing key selects position 0.
            selectedOption = getArguments().getInt("SelectedSortingOption", 0);
            listener = (SortAppsDialogListener) context;
            sortOptions = new TreeMap<>();
            sortOptions.put(0, getResources().
                    getString(R.string.sort_apps_by_name));
            sortOptions.put(1, getResources().
                    getString(R.string.sort_apps_by_size));
            // Example: with the default source selected the list holds name, size and last used at
            // positions 0 to 2; otherwise only the first two.
            if (ApplicationSource.getInstance(context).isDefaultSelected()) {
                sortOptions.put(2,  getResources().
                                    getString(R.string.sort_apps_by_last_used));
            }
        } catch (ClassCastException e) {
            // The rethrown exception names the host activity's class, so a host lacking the
            // interface is easy to find.
            throw new ClassCastException(getActivity().getLocalClassName()
                    + " doesn't implement SortAppsDialogListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Because the keys run from 0 without gaps, each list position equals its map key.
        builder.setTitle(R.string.sort_apps_dialog_title)
                .setSingleChoiceItems(
                        sortOptions.values().toArray(new CharSequence[sortOptions.size()]),
                        selectedOption, new SortOptionClickListener(this)
                )
                .setNegativeButton(R.string.cancel_button, new DismissSortDialogListener(this))
                .setCancelable(true);
        return builder.create();
    }

    public interface SortAppsDialogListener {
        void onSortOptionSelected(DialogFragment dialog, int position);
    }

}
