/*
 * Lets the user pick how the apps list is sorted from a single-choice list. Attaching reads the
 * current option from the arguments, requires the host to implement SortAppsDialogListener and
 * builds the option labels. onCreateDialog then shows those labels and reports the tapped index
 * back to the host before dismissing. The last-used option appears only when the application
 * handler reports usage stats as available.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications.ApplicationHandler;
import com.velnenor.xperiatransfermobile.util.DeviceManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * This dialog will ask the user to select a sorting option
 * for the apps list.
 */
public class SortItemsDialog extends DialogFragment {
    /**
     * Argument key for the currently selected option; the ids run from 0 without gaps, which lets
     * a list index stand for an id.
     */
    public static final String EXTRA_SELECTED_SORTING_OPTION = "SelectedSortingOption";
    public static final int SORT_BY_NAME_ID = 0;
    public static final int SORT_BY_SIZE_ID = 1;
    public static final int SORT_BY_LAST_USED_ID = 2;

    /**
     * Instancia de un listener de objetos que será el encargado de notificar cuando
     * el usuario selecciona alguna de las opciones disponibles.
     */
    SortAppsDialogListener mListener;

    private Map<Integer, String> mSortOptionsMap;
    private int mSelectedOption;

    /**
     * This is a listener that listens when the users select an order option
     * for the list of apps.
     */
    public interface SortAppsDialogListener {
        void onSelectSortOption(DialogFragment dialog, int which);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachFragment(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On newer targets, setup is left to onAttach(Context), so attachFragment does not run
        // twice when both attach callbacks fire.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.M)) {
           return;
        }
        attachFragment(activity);
    }

    private void attachFragment(Context context) {
        try {
            // Arguments must be set before attaching because they are read without a null check; a
            // missing key falls back to sorting by name.
            mSelectedOption = getArguments().getInt(EXTRA_SELECTED_SORTING_OPTION, SORT_BY_NAME_ID);
            mListener = (SortAppsDialogListener) context;
            // TreeMap keeps the ids in ascending order, so the label array built later has each
            // label at its id position. With usage stats available the list is name, size, last
            // used, and tapping the third row reports which = 2, SORT_BY_LAST_USED_ID.
            mSortOptionsMap = new TreeMap<>();
            mSortOptionsMap.put(SORT_BY_NAME_ID, getResources().getString(R.string.sort_apps_by_name));
            mSortOptionsMap.put(SORT_BY_SIZE_ID, getResources().getString(R.string.sort_apps_by_size));
            if (ApplicationHandler.getInstance(context).isUsageStatsManagerAvailable()) {
                mSortOptionsMap.put(SORT_BY_LAST_USED_ID, getResources().getString(R.string.sort_apps_by_last_used));
            }
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception.
            throw new ClassCastException(getActivity().getLocalClassName()
                    + " doesn't implement SortAppsDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.sort_apps_dialog_title)
                .setSingleChoiceItems(
                        mSortOptionsMap.values().toArray(new CharSequence[mSortOptionsMap.size()]),
                        mSelectedOption,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The host receives the raw row index, which matches an id
                                // constant because of the map order.
                                mListener.onSelectSortOption(SortItemsDialog.this, which);
                                dismiss();
                            }
                        }
                ).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        builder.setCancelable(true);

        return builder.create();
    }
}
