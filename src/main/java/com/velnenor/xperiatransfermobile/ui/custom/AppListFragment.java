/*
 * Shows application entries in a checkable list and tells the user whether the selected packages
 * fit in the available storage. The host calls addContentItems to fill mAppInfoList, which the
 * adapter from onCreate wraps directly, so rows read from that list. Row clicks and
 * setSelectionStateOnAll change each item's selection and then recompute the space line through
 * updateFreeSpaceNeeded. Row clicks also notify the host activity, which onAttach requires to
 * implement OnFragmentInteractionListener. updateFreeSpaceNeeded uses the views found in
 * onCreateView, so it can only run once the view exists.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentItemInformation;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications.ApplicationHandler;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications.ApplicationInformation;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link ListFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class AppListFragment extends ListFragment implements IContentItemListFragment {
    /**
     * The adapter is built over this same list object, so items appended here are the items the
     * adapter serves.
     */
    private List<ContentItemInformation> mAppInfoList = new ArrayList<>();
    ApplicationListAdapter mAdapter;
    private boolean mIsSender;

    /**
     * Starts true and is set false by addContentItems as soon as one ApplicationInformation allows
     * its data to transfer; nothing sets it back to true. It picks the title text and whether
     * every row shows the plain size subtitle.
     */
    private boolean mIsAppDataPreventedForAll = true;

    private TextView mTitleView;
    private TextView mFreeSpaceView;
    private TextView mFreeSpaceViewHint;

    OnFragmentInteractionListener mListener;

    @Override
    public @Nullable View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_item_list, container, false);
        mTitleView = (TextView) view.findViewById(R.id.content_list_title);
        mFreeSpaceView = (TextView) view.findViewById(R.id.content_list_free_space);
        mFreeSpaceViewHint = (TextView) view.findViewById(R.id.content_list_free_space_hint);
        // The title is chosen once, when the view is created, from the flag's value at that
        // moment.
        mTitleView.setText(mIsAppDataPreventedForAll ? R.string.content_list_no_app_data : R
                .string.content_list_app_data);
        mTitleView.setVisibility(View.VISIBLE);
        // Must come after the findViewById calls, because updateFreeSpaceNeeded writes to
        // mFreeSpaceView and mFreeSpaceViewHint.
        updateFreeSpaceNeeded();
        return view;
    }


    /**
     * Use this factory method to create a new instance of
     * this class.
     *
     * @return A new instance of AppListFragment
     */
    public static AppListFragment newInstance() {
        return new AppListFragment();
    }

    /**
     * Required empty public constructor
     */
    public AppListFragment() {
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is available here because onAttach runs before onCreate.
        mAdapter = new ApplicationListAdapter(getActivity(), mAppInfoList);
        setListAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throwing here means mListener is non-null for as long as the fragment is attached;
        // onDetach clears it again.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(
                    activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setSelectionStateOnAll(boolean value) {
        // The adapter's items are the entries of mAppInfoList, so this updates the stored items;
        // notifyDataSetChanged then redraws the checkboxes before the space line is recomputed.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getItem(i).setSelectedForTransfer(value);
        }
        mAdapter.notifyDataSetChanged();
        updateFreeSpaceNeeded();
    }

    @Override
    public void addContentItems(Resources res,
            final List<ContentItemInformation> contentItems,
            final AddContentItemsListener listener) {
        ApplicationHandler handler;
        // Stops at the first application whose data can transfer, since one such item is enough to
        // clear the flag.
        for (ContentItemInformation item : contentItems) {
            if (item instanceof ApplicationInformation && ((ApplicationInformation) item)
                    .isAppDataPossibleToTransfer()) {
                mIsAppDataPreventedForAll = false;
                break;
            }
        }
        // Items are appended, so a second call adds the given items again instead of replacing the
        // first set.
        mAppInfoList.addAll(contentItems);
        // contentItemsAdded is reached only through the icon-resize callback, so when no handler
        // is returned the listener is not called.
        handler = (ApplicationHandler) ContentItemFactory.getContentHandler(getActivity(),
                Content.APPLICATION_DATA);
        if (handler != null) {
            handler.resizeApplicationIcons(res,
                    res.getDimensionPixelSize(R.dimen.content_item_list_icon_size),
                    new ApplicationHandler.ResizeIconsListener() {
                @Override
                public void onIconsResized() {
                    listener.contentItemsAdded();
                }
            });
        }

    }

    @Override public void setIsSender(boolean isSender) {
        mIsSender = isSender;
    }

    /**
     * Picks the available space by role and method: a sender using SD card transfer reads
     * StorageUtils, any other sender reads FileUtil, and a receiver uses the space the handler
     * reports for the sender. It then sums the package sizes of the selected items and shows one
     * of three states. For example, with 500 MB available and 700 MB selected, the red text shows
     * the 200 MB shortfall.
     */
    final void updateFreeSpaceNeeded() {
        long currentSpace = 0;
        long spaceNeeded = 0;

        int currentTransferMethod = XTPreferences.getTransferMethod(
                getActivity().getApplicationContext());
        ApplicationHandler handler = ApplicationHandler.getInstance(getActivity());
        if (handler.getIsSenderDevice() && currentTransferMethod == XTConstants.TRANSFER_METHOD_SD_CARD) {
            currentSpace = StorageUtils.getAvailableSpace(getActivity().getApplicationContext());
        } else if (handler.getIsSenderDevice()) {
            currentSpace = FileUtil.getAvailableStorageSize();
        } else {
            currentSpace = handler.getAvailableSpaceOnSender();
        }
        for (ContentItemInformation item : mAppInfoList) {
            if (item.isSelectedForTransfer()) {
                // Every entry is cast to ApplicationInformation, so any other item type in the
                // list throws ClassCastException.
                ApplicationInformation appInformation = (ApplicationInformation) item;
                spaceNeeded += appInformation.getPackageSize();
            }
        }

        // With nothing selected, only the free-space line is hidden; the hint and title keep
        // whatever visibility they had.
        if (spaceNeeded == 0) {
            if (mFreeSpaceView.getVisibility() == View.VISIBLE) {
                mFreeSpaceView.setVisibility(View.INVISIBLE);
            }
        } else if (spaceNeeded >= currentSpace) {
            mFreeSpaceView.setTextColor(getResources().getColor(R.color.red));
            mFreeSpaceView.setText(getString(R.string.content_list_free_space,
                    Formatter.formatFileSize(getActivity(), spaceNeeded - currentSpace)));
            toggleViews();
        } else if (mFreeSpaceView.getVisibility() != View.GONE) {
            mFreeSpaceView.setTextColor(getResources().getColor(R.color.green));
            mFreeSpaceView.setText(getString(R.string.content_list_free_space_ok));
            toggleViews();
        }
    }

    /**
     * Replaces the title with the free-space line and its hint.
     */
    private void toggleViews() {
        mFreeSpaceView.setVisibility(View.VISIBLE);
        mFreeSpaceViewHint.setVisibility(View.VISIBLE);
        mTitleView.setVisibility(View.GONE);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called after each row click changes an item's selection.
         */
        void onContentItemListChanged();
    }

    /**
     * An inner class, so getView reads the fragment's mIsSender, mIsAppDataPreventedForAll,
     * mAdapter and mListener directly.
     */
    class ApplicationListAdapter extends ArrayAdapter<ContentItemInformation> {

        ApplicationListAdapter(Context context, List<ContentItemInformation> items) {
            super(context, R.layout.app_row_item, items);
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {
            // Child views are stored as tags keyed by their own ids, so recycled rows skip
            // findViewById.
            if (itemView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.app_row_item, parent,
                        false);
                itemView.setTag(R.id.app_item_icon, itemView.findViewById(R.id.app_item_icon));
                itemView.setTag(R.id.row_title, itemView.findViewById(R.id.row_title));
                itemView.setTag(R.id.row_sub_title, itemView.findViewById(R.id.row_sub_title));
                itemView.setTag(R.id.checkbox, itemView.findViewById(R.id.checkbox));
            }

            ApplicationInformation item = (ApplicationInformation) mAdapter.getItem(position);
            ImageView imageView = (ImageView) itemView.getTag(R.id.app_item_icon);
            // Falls back to the generic apps icon when no resized icon is returned.
            Drawable icon = item.getResizedAppIcon(getResources(),
                    getResources().getDimensionPixelSize(R.dimen.content_item_list_icon_size));
            if (icon != null) {
                imageView.setImageDrawable(icon);
            } else {
                imageView.setImageResource(R.drawable.ic_apps);
            }
            ((TextView) itemView.getTag(R.id.row_title)).setText(item.getAppName());
            TextView subtitle = ((TextView) itemView.getTag(R.id.row_sub_title));
            // Shows the plain size when this app's data can transfer or when no app's data can.
            // Otherwise the HTML string for size without data is used.
            if (item.isAppDataPossibleToTransfer() || mIsAppDataPreventedForAll) {
                subtitle.setText(getString(R.string.app_size,
                        Formatter.formatFileSize(getContext(), item.getPackageSize())));
            } else {
                // When this check holds, the fromHtml overload that takes a mode flag, added in
                // API 24, is used; otherwise the single-argument form is used.
                if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.N)) {
                    subtitle.setText(Html.fromHtml(
                            getString(R.string.app_size_data_not_included,
                                    Formatter.formatFileSize(getContext(),
                                            item.getPackageSize())), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    subtitle.setText(Html.fromHtml(getString(R.string.app_size_data_not_included,
                            Formatter.formatFileSize(getContext(), item.getPackageSize()))));
                }
            }

            CheckBox checkbox = (CheckBox) itemView.getTag(R.id.checkbox);
            UIUtil.setCheckboxColor(getContext(), checkbox, mIsSender);
            // A non-clickable checkbox leaves the tap to the row, and the row's click listener
            // does the toggling.
            checkbox.setClickable(false);
            checkbox.setChecked(item.isSelectedForTransfer());

            // A new listener is set on each bind so it captures this row's position. It flips the
            // checkbox and copies the result into the item, then recomputes the space line and
            // notifies the host. mListener must be set, so the fragment has to be attached.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    CheckBox cb = (CheckBox) view.getTag(R.id.checkbox);
                    cb.toggle();
                    mAdapter.getItem(position).setSelectedForTransfer(cb.isChecked());
                    updateFreeSpaceNeeded();
                    mListener.onContentItemListChanged();
                }
            });

            return itemView;
        }

    }
}
