/*
 * Shows application items with checkboxes and a free-space message that turns red when the
 * selected packages need more room than is available. The host activity must implement
 * OnFragmentInteractionListener. onCreate binds a ContentItemAdapter to the fragment's own items
 * list, and loadItems appends to that list and starts icon resizing that reports to the
 * ItemsLoadedListener through ExtractionCallbackAdapter. Row clicks go to CheckBoxClickListener,
 * and selection changes recompute the free-space message.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.SelectableItem;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationItem;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.util.ArrayList;
import java.util.List;

public class ContentListFragment extends ListFragment implements ContentListCallbacks {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    OnFragmentInteractionListener listener;
    ContentItemAdapter adapter;
    /**
     * Backing list shared with the adapter; loadItems appends to it without clearing it, so
     * repeated loads add the items again.
     */
    private List<SelectableItem> items = new ArrayList<>();

    private TextView titleView;
    private TextView freeSpaceView;
    private TextView freeSpaceHintView;
    /**
     * Read on each row bind to tint checkboxes; changing it does not redraw rows already shown.
     */
    private boolean checkboxesEnabled;
    /**
     * Starts true and is set false by loadItems once an ApplicationItem has transferable data; it
     * picks the title and the subtitle format.
     */
    private boolean noAppData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_item_list, container, false);
        titleView = (TextView)view.findViewById(R.id.content_list_title);
        freeSpaceView = (TextView)view.findViewById(R.id.content_list_free_space);
        freeSpaceHintView = (TextView)view.findViewById(R.id.content_list_free_space_hint);
        // The title is chosen from noAppData only here, so it reflects items loaded before the
        // view was created.
        titleView.setText(noAppData ? R.string.content_list_no_app_data : R.string.content_list_app_data);
        titleView.setVisibility(View.VISIBLE);
        updateFreeSpaceText();
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    public static ContentListFragment newInstance() {
        return new ContentListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ArrayAdapter keeps the given list itself, so items later added to it by loadItems show
        // through the adapter.
        adapter = new ContentItemAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface fails attachment with a
        // RuntimeException.
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void selectAll(boolean select) {
        // Changes each item's selection in place, then redraws rows and recomputes the free-space
        // message for the new total.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).setSelected(select);
        }
        adapter.notifyDataSetChanged();
        updateFreeSpaceText();
    }

    @Override
    public void loadItems(android.content.res.Resources res, List<SelectableItem> items, final ContentListCallbacks.ItemsLoadedListener itemsLoadedListener) {
        // Stops at the first ApplicationItem with transferable data; noAppData is never set back
        // to true here.
        for (SelectableItem item : items) {
            if (item instanceof ApplicationItem && ((ApplicationItem) item).isDataTransferable()) {
                noAppData = false;
                break;
            }
        }

        this.items.addAll(items);
        // When the factory yields no source, icons are not resized and the ItemsLoadedListener is
        // not notified.
        ApplicationSource source = (ApplicationSource) ContentHandlerFactory.createContentHandler(getActivity(), ContentType2.APPLICATION_DATA);
        if (source != null) {
            source.resizeIcons(res, res.getDimensionPixelSize(R.dimen.content_item_list_icon_size),
                    new ExtractionCallbackAdapter(this, itemsLoadedListener));
        }
    }

    @Override
    public void setCheckboxesEnabled(boolean enabled)
    {
        checkboxesEnabled = enabled;
    }

    /**
     * Sets the free space text to green/red depending on how
     * much space is required/left.
     */
    final void updateFreeSpaceText() {
        // With select-all, free space comes from the SD card helper for the SD card transfer
        // method and from external storage otherwise; without select-all, the source's data size
        // is used.
        int transferMethod = AppPreferences.getTransferMethod(getActivity().getApplicationContext());

        ApplicationSource source = ApplicationSource.getInstance(getActivity());
        long availableSpace;
        if (source.isSelectAll() && transferMethod == XTConstants.TRANSFER_METHOD_SD_CARD) {
            availableSpace = StorageUtils.getAvailableSpace(getActivity().getApplicationContext());
        } else if (source.isSelectAll()) {
            availableSpace = StorageFileUtils.getExternalFreeSpace();
        } else {
            availableSpace = source.getDataSize();
        }


        // Every selected item must be an ApplicationItem, or the cast throws ClassCastException.
        long total = 0;
        for (SelectableItem item : items) {
            if (item.isSelected()) {
                ApplicationItem ai = (ApplicationItem)item;
                total += ai.getPackageSize();
            }
        }

        // With nothing selected, the message is hidden only if it is currently visible, and the
        // comparisons below are skipped.
        if (total == 0) {
            if (freeSpaceView.getVisibility() == View.VISIBLE) {
                freeSpaceView.setVisibility(View.INVISIBLE);
            }
            return;
        }
        // Equal sizes count as not fitting; for example 500 MB selected against 300 MB available
        // shows red text with the 200 MB shortfall.
        if (total >= availableSpace) {
            freeSpaceView.setTextColor(getResources().getColor(R.color.red));
            freeSpaceView.setText(getString(R.string.content_list_free_space,
                    Formatter.formatFileSize(getActivity(), total - availableSpace)));
            showFreeSpaceViews();
        } else if (freeSpaceView.getVisibility() != View.GONE) {
            freeSpaceView.setTextColor(getResources().getColor(R.color.green));
            freeSpaceView.setText(getString(R.string.content_list_free_space_ok));
            showFreeSpaceViews();
        }
    }

    /**
     * The title stays hidden even after an empty selection later hides freeSpaceView, until the
     * view is recreated.
     */
    private void showFreeSpaceViews() {
        freeSpaceView.setVisibility(View.VISIBLE);
        freeSpaceHintView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
    }

    class ContentItemAdapter extends ArrayAdapter<SelectableItem> {
        final ContentListFragment fragment = ContentListFragment.this;

        ContentItemAdapter(Context context, List<SelectableItem> items) {
            super(context, R.layout.app_row_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is given and stores each child as a tag under
            // its own id, so reused rows skip findViewById.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.app_row_item, parent, false);
                convertView.setTag(R.id.app_item_icon, convertView.findViewById(R.id.app_item_icon));
                convertView.setTag(R.id.row_title, convertView.findViewById(R.id.row_title));
                convertView.setTag(R.id.row_sub_title, convertView.findViewById(R.id.row_sub_title));
                convertView.setTag(R.id.checkbox, convertView.findViewById(R.id.checkbox));
            }

            // Every item must be an ApplicationItem for this cast to succeed.
            ApplicationItem item = (ApplicationItem)adapter.getItem(position);

            ImageView icon = (ImageView)convertView.getTag(R.id.app_item_icon);
            Drawable iconDrawable = item.getIcon(getResources(), getResources().getDimensionPixelSize(R.dimen.content_item_list_icon_size));
            // Falls back to the generic apps icon when the item has no icon at this size.
            if (iconDrawable != null) {
                icon.setImageDrawable(iconDrawable);
            } else {
                icon.setImageResource(R.drawable.ic_apps);
            }

            ((TextView)convertView.getTag(R.id.row_title)).setText(item.getAppName());
            TextView subtitle = (TextView)convertView.getTag(R.id.row_sub_title);
            // The plain size is shown when the app's data transfers or no listed app has
            // transferable data; otherwise the HTML text marking data as excluded is used, with
            // the flags overload of Html.fromHtml on N and later.
            if (item.isDataTransferable() || noAppData) {
                subtitle.setText(getString(R.string.app_size, Formatter.formatFileSize(getContext(), item.getPackageSize())));
            } else {
                if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.N)) {
                    subtitle.setText(Html.fromHtml(getString(R.string.app_size_data_not_included,
                            Formatter.formatFileSize(getContext(), item.getPackageSize())), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    subtitle.setText(Html.fromHtml(getString(R.string.app_size_data_not_included,
                            Formatter.formatFileSize(getContext(), item.getPackageSize()))));
                }
            }

            CheckBox checkBox = (CheckBox)convertView.getTag(R.id.checkbox);
            CheckBoxColors.tintCheckBox(getContext(), checkBox, checkboxesEnabled);
            // The checkbox ignores direct taps; the row's click listener toggles the item, and the
            // checkbox mirrors isSelected on every bind.
            checkBox.setClickable(false);
            checkBox.setChecked(item.isSelected());

            // A new listener per bind captures the current position, so recycled rows act on the
            // item they now show.
            convertView.setOnClickListener(new CheckBoxClickListener(this, position));

            return convertView;
        }
    }
}
