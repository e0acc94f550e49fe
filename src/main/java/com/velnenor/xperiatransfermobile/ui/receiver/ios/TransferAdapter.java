/*
 * Renders one list row per iOS content type on the receiving side, and switches each row between
 * selection, live progress and final result according to the current Mode. getView reuses rows
 * through ContentHolder, fills them in setContent, and adds an expandable skipped-items panel for
 * media and documents that did not fully restore. Progress arrives through onContentProgress and
 * is kept in a per-position percentage array that getView reads. That array is only built by
 * addAll while the mode is TRANSFER_IN_PROGRESS, so setMode must come before addAll, and addAll
 * before any progress callback or in-progress redraw.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile.ui.custom.ContentInfoClickListener;
import com.velnenor.xperiatransfermobile.ui.custom.UIUtil;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for list view showing the different content types in transfer
 */
public class TransferAdapter extends ArrayAdapter<IOSContentInformation> implements IOSContentProgressListener {

    /**
     * Enum for helping knowing how the list items should be displayed.
     */
    public enum Mode {
        /**
         * Selection phase: checkboxes are shown and rows are not clickable.
         */
        TRANSFER,
        /**
         * Restore running: progress bars replace checkboxes and counts.
         */
        TRANSFER_IN_PROGRESS,
        /**
         * Restore finished: a tick, warning or cross icon shows each row's result.
         */
        TRANSFER_COMPLETED
    }

    /**
     * Helper class for improving performance by reusing the View
     */
    public static class ContentHolder {
        /**
         * Every field is filled once by bindViews when the row is inflated, then reused for
         * whatever position the recycled row shows next.
         */
        public RelativeLayout layout;
        public TextView title;
        public View smsMmsContainer;
        public TextView smsCount;
        public TextView mmsCount;
        public TextView contentItemCount;
        /**
         * Holds the original count text colours so setContent can restore them after a too-big row
         * has turned the text red.
         */
        public ColorStateList contentItemCountColors;
        public View countSizeDivider;
        public TextView contentSize;
        public ImageView image;
        public CheckBox checkBox;
        public ImageView checkmark;
        public ImageView contentInfoIcon;
        public ProgressBar contentProgressBar;

        public TextView newItems;
        public TextView merged;
        public TextView duplicates;
        /**
         * Collapsible panel holding the skipped-items text; setupSkippedTransferContent shows it
         * only for the pressed position.
         */
        public RelativeLayout extraInformation;
        public TextView skippedItems;
        public TextView skippedReason;
        public TextView contentTypeInfo;
    }

    // The alpha values that is used to disable or enable a content item
    private static final int IMAGE_ALPHA_DISABLED = 77;
    /**
     * On the 0 to 255 drawable alpha scale, 77 leaves the icon at about 30 percent opacity for
     * disabled content.
     */
    private static final int IMAGE_ALPHA_ENABLED = 255;

    private Mode mMode = Mode.TRANSFER;

    /**
     * Position whose skipped-items panel is expanded, or -1 when none is, so at most one row is
     * open at a time.
     */
    int mPressedItem = -1;

    /**
     * Read once in the constructor, so a later change to the stored preference is not seen by this
     * adapter.
     */
    private int mTransferType;

    /**
     * Progress bar values
     */
    private double[] mProgressBarValues;

    /**
     * Constructor
     *
     * @param context
     *            The context used for inflating and resources
     */
    public TransferAdapter(Context context) {
        // Starts with an empty list; rows are supplied later through addAll.
        super(context, R.layout.list_item, new ArrayList<>());
        mTransferType = XTPreferences.getTransferType(context);
    }

    /**
     * Used to set the current transfer {@link Mode}
     *
     * @param mode
     *            The new mode
     */
    public void setMode(Mode mode) {
        // Does not redraw by itself; callers need notifyDataSetChanged for visible rows to pick up
        // the new mode.
        mMode = mode;
    }

    /**
     * Zeroes every stored percentage, but only while a transfer is in progress and the array
     * exists; in any other state it returns without doing anything.
     */
    public void forceResetProgress() {
        if (mProgressBarValues == null || mMode != Mode.TRANSFER_IN_PROGRESS) {
            return;
        }
        for (int i = 0; i < mProgressBarValues.length; i++) {
            mProgressBarValues[i] = 0;
        }
    }

    @Override
    public void addAll(Collection<? extends IOSContentInformation> list) {
        super.addAll(list);

        if (mMode != Mode.TRANSFER_IN_PROGRESS) {
            return;
        }

        // Reallocates only when the item count changed, so adding items in progress mode discards
        // earlier progress; for example, 3 rows plus 2 added gives a new zeroed array of 5. A
        // same-size array keeps its values.
        if (mProgressBarValues == null || mProgressBarValues.length != getCount()) {
            mProgressBarValues = new double[getCount()];
            // A new double array already holds zeros, so this only restates the reset.
            forceResetProgress();
        }
    }

    @Override
    public void onContentProgress(Content content, long currentAmount) {
        // Bounding by both lengths keeps the index valid if the list grew after the array was
        // sized outside progress mode.
        for (int i = 0; i < Math.min(mProgressBarValues.length, getCount()); i++) {
            IOSContentInformation contentInformation = getItem(i);
            if (contentInformation.getContentType().equals(content)) {
                // Converts restored bytes to a percentage of the item's total; 250 of 1000 bytes
                // stores 25.0, which getView truncates to 25 on a bar whose max is 100.
                mProgressBarValues[i] = (currentAmount / (double) contentInformation.getBytesToRestore()) * 100;
                notifyDataSetChanged();
                TransferLog.d("Update progress, content: " + content.getID() + " amount: " + mProgressBarValues[i]);
                // Only the first row matching the content type is updated.
                return;
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View retVal = convertView;
        ContentHolder holder;

        // A null convertView means a fresh inflate plus a holder bound once; recycled rows carry
        // their holder in the tag.
        if (convertView == null) {
            retVal = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.list_item, parent, false);
            UIUtil.setCheckboxColor(getContext(), (CheckBox)retVal.findViewById(R.id.content_checkbox), false);
            holder = new ContentHolder();

            bindViews(retVal, holder);

            retVal.setTag(holder);
        } else {
            holder = (ContentHolder) convertView.getTag();
        }

        final IOSContentInformation information = getItem(position);
        // Rows become clickable outside the selection phase, which lets the skipped-items toggle
        // below receive taps.
        retVal.setClickable(mMode != Mode.TRANSFER);

        if (mMode == Mode.TRANSFER_IN_PROGRESS) {
            holder.contentProgressBar.setMax(100);
            // Relies on addAll having sized mProgressBarValues in this mode.
            holder.contentProgressBar.setProgress((int) mProgressBarValues[position]);
        }

        setContent(information, holder);

        // Any result other than success or not-started counts as skipped, which includes every
        // error result.
        boolean isSkipped = information.getRestoreResult() != BackupResult.SUCCESS
                && information.getRestoreResult() != BackupResult.NOT_STARTED;

        // The expandable skipped-items panel is only offered for music, photos, video and
        // documents.
        if (isSkipped && (information.getContentType() == Content.MUSIC
                || information.getContentType() == Content.PHOTOS
                || information.getContentType() == Content.VIDEO
                || information.getContentType() == Content.DOCUMENTS)) {
            setupSkippedTransferContent(position, retVal, information, holder);
        }

        return retVal;
    }

    /**
     * May be left null; the info icon's click handler checks for null when it is tapped, so it can
     * be set after rows are built.
     */
    ContentInfoClickListener mUnavailableContentInfoClickListener;

    public void setUnavailableContentInfoClickListener(ContentInfoClickListener listener) {
        mUnavailableContentInfoClickListener = listener;
    }

    /**
     * Must run before setContent on a new row, since setContent writes to every holder field
     * without null checks.
     */
    protected void bindViews(View v, ContentHolder holder) {
        holder.layout = (RelativeLayout) v.findViewById(R.id.list_item_layout);
        holder.title = (TextView) v.findViewById(R.id.content_name);
        holder.smsMmsContainer = v.findViewById(R.id.sms_mms_container);
        holder.smsCount = (TextView) v.findViewById(R.id.sms_count);
        holder.mmsCount = (TextView) v.findViewById(R.id.mms_count);
        holder.contentItemCount = (TextView) v.findViewById(R.id.item_count);
        // Captured from the freshly inflated layout, before any code path recolours the text.
        holder.contentItemCountColors = holder.contentItemCount.getTextColors();
        holder.contentSize = (TextView) v.findViewById(R.id.content_size);
        holder.countSizeDivider = v.findViewById(R.id.count_size_divider);
        holder.image = (ImageView) v.findViewById(R.id.content_image);
        holder.checkBox = ((CheckBox) v.findViewById(R.id.content_checkbox));
        holder.checkmark = (ImageView) v.findViewById(R.id.content_status_image);
        holder.contentInfoIcon = (ImageView) v.findViewById(R.id.content_info_icon);

        holder.newItems = (TextView) v.findViewById(R.id.content_new);
        holder.merged = (TextView) v.findViewById(R.id.content_merged);
        holder.duplicates = (TextView) v.findViewById(R.id.content_duplicates);
        holder.extraInformation = (RelativeLayout) v.findViewById(R.id.extra_information);
        holder.skippedItems = (TextView) v.findViewById(R.id.content_skipped);
        holder.skippedReason = (TextView) v.findViewById(R.id.content_skipped_reason);
        holder.contentProgressBar = (ProgressBar) v.findViewById(R.id.content_progressbar);
        holder.contentTypeInfo = (TextView) v.findViewById(R.id.content_type_text_info);
    }

    /**
     * Resets visibility and colours first, because a recycled row may still show another item's
     * state. Then it picks one status branch in priority order: permission denied, restore too
     * big, disabled, or normal counts.
     */
    protected void setContent(final IOSContentInformation information, ContentHolder holder) {
        if (information.getContentType() == Content.MUSIC) {
            // Skipped music items are counted everywhere except in the completed view.
            information.includeSkippedItems(mMode != Mode.TRANSFER_COMPLETED);
        }

        Resources resources = getContext().getResources();

        holder.layout.setVisibility(View.VISIBLE);
        holder.title.setText(information.getContentType().getString(false));
        holder.image.setImageResource(information.getContentType().getDrawable());
        holder.checkBox.setEnabled(information.isEnabled());
        holder.checkBox.setChecked(information.isSelectedForTransfer());
        holder.smsMmsContainer.setVisibility(View.GONE);
        holder.contentInfoIcon.setVisibility(View.GONE);
        holder.contentTypeInfo.setVisibility(View.GONE);
        setCountSizeVisibility(View.VISIBLE, holder);
        holder.contentItemCount.setTextColor(holder.contentItemCountColors);

        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.LOLLIPOP)) {
            holder.contentProgressBar.setProgressTintList(
                    ColorStateList.valueOf(resources.getColor(R.color.receiver_main_color)));
        }

        // Dims the icon of disabled content to alpha 77 and shows enabled content at full 255.
        holder.image.getDrawable().setAlpha(information.isEnabled() ? IMAGE_ALPHA_ENABLED : IMAGE_ALPHA_DISABLED);
        holder.checkBox.setEnabled(information.isEnabled());
        holder.title.setEnabled(information.isEnabled());

        boolean showUnavailableInfoIcon = false;

        long count = information.getCount();
        String readableSize = information.getReadableFileSize(getContext());

        if (information.isPermissionDenied()) {
            holder.contentItemCount.setText(R.string.permission_denied_by_user);
            holder.contentSize.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
        } else if (information.isRestoreTooBig()) {
            holder.contentItemCount.setText(resources.getText(R.string.xt_extract_alert_memory_error_title));
            holder.contentItemCount.setTextColor(Color.RED);
            holder.contentSize.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
            // An oversized restore stays visible but cannot be selected.
            holder.checkBox.setEnabled(false);
        } else if (!information.isEnabled()) {
            setCountSizeVisibility(View.GONE, holder);
            showUnavailableInfoIcon = information.getContentType().isUnavailableInfoStringEnabled();
            checkIfCableOnlyTransfer(information, holder);
            // Extra note only for iOS transfers whose document count is exactly zero.
            if (mTransferType == XTConstants.TRANSFER_TYPE_IOS
                    && information.getContentType() == Content.DOCUMENTS
                    && count == 0) {
                holder.contentTypeInfo.setVisibility(View.VISIBLE);
                holder.contentTypeInfo.setText(R.string.documents_unavailable_ios_info);
            }
        } else {
            // count
            if (information.getContentType() == Content.CONVERSATIONS) {
                setSmsMmsCount(
                        information.getSmsCount(),
                        information.getMmsCount(),
                        readableSize,
                        holder);
            } else {
                setCountAndSize(count, readableSize, holder);
            }

            // An enabled item with zero items is turned off in the model itself, so later reads of
            // isEnabled see it as unavailable.
            if (count == 0) {
                information.setEnabled(false);
                holder.checkBox.setEnabled(false);
                showUnavailableInfoIcon = information.getContentType().isUnavailableInfoStringEnabled();
                checkIfCableOnlyTransfer(information, holder);
            }
        }

        if (mMode == Mode.TRANSFER_IN_PROGRESS) {
            // Counts give way to the progress bar for as long as the restore runs.
            hideCountSizeVisibility(holder);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkmark.setVisibility(View.GONE);
            holder.contentProgressBar.setVisibility(View.VISIBLE);
            holder.contentProgressBar.setVisibility(View.VISIBLE);
            // A row whose restore has finished swaps its bar for a result icon and status text.
            if (information.isRestoreCompleted()) {
                setContentImportedVisibility(holder, information);
            }
        } else {
            // In TRANSFER_COMPLETED the checkbox is handled by the next block instead.
            if (mMode == Mode.TRANSFER) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkmark.setVisibility(View.GONE);
            }
            holder.contentProgressBar.setVisibility(View.GONE);
            holder.contentProgressBar.setVisibility(View.GONE);
        }

        if (mMode == Mode.TRANSFER_COMPLETED) {
            holder.checkBox.setVisibility(View.GONE);
            holder.extraInformation.setVisibility(View.GONE);

            // The cross is the fallback for every result not matched below.
            int checkMarkDrawable = R.drawable.ic_cross;

            switch (information.getRestoreResult()) {
                case SUCCESS:
                    checkMarkDrawable = R.drawable.ic_tick;
                    break;
                // Partial success sets the warning icon and then falls into default, so it also
                // shows how many items were restored.
                case ERROR_NOT_ALL_FILES_TRANSFERRED:
                    checkMarkDrawable = R.drawable.ic_warning;
                    // No break used because this case should be handled as default too
                default:
                    // A zero restore count keeps whatever count text the earlier branch already
                    // set.
                    if (information.getRestoreCount() != 0) {
                        // Show total number of items restored
                        setCountAndSize(information.getRestoreCount(), information.getReadableFileSize(getContext()), holder);
                    }
                    break;
            }
            holder.checkmark.setImageResource(checkMarkDrawable);
            holder.checkmark.setVisibility(View.VISIBLE);
        }

        // Runs last so the info icon replaces the checkbox even after the mode blocks made it
        // visible.
        if (showUnavailableInfoIcon) {
            showUnavailableInfoIcon(information, holder);
        }
    }

    /**
     * Replaces the count line with a single status message and hides size and SMS/MMS parts.
     */
    protected void setContentString(int stringId, ContentHolder holder) {
        holder.contentItemCount.setText(stringId);
        holder.contentItemCount.setVisibility(View.VISIBLE);
        holder.contentSize.setVisibility(View.GONE);
        holder.countSizeDivider.setVisibility(View.GONE);
        holder.smsMmsContainer.setVisibility(View.GONE);
    }

    protected void setItemCountVisibility(ContentHolder holder) {
        // 'SMS and MMS' is a special case that needs to be checked
        if (holder.title.getText().equals(getContext().getString(Content.CONVERSATIONS.getString(true)))) {
            holder.contentItemCount.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
            holder.smsMmsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.contentItemCount.setVisibility(View.VISIBLE);
            holder.countSizeDivider.setVisibility(View.VISIBLE);
            holder.smsMmsContainer.setVisibility(View.GONE);
        }
        holder.contentSize.setVisibility(View.VISIBLE);
    }

    private void checkIfCableOnlyTransfer(IOSContentInformation information, ContentHolder holder) {
        // When isAfcAllowed is false, documents and music show a cable-only note in
        // place of the size.
        if (!IosSyncManager.getInstance().isAfcAllowed()
                && (information.getContentType() == Content.DOCUMENTS
                || information.getContentType() == Content.MUSIC)) {
            holder.contentSize.setVisibility(View.VISIBLE);
            holder.contentSize.setText(R.string.list_sub_text_only_cable_transfer);
            int colorId;

            // Context.getColor exists from API 23; older releases use the Resources overload
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                colorId = getContext().getColor(R.color.small_information_text_color_disabled);
            } else {
                colorId = getContext().getResources().getColor(R.color.small_information_text_color_disabled);
            }

            // colorId holds a resolved colour value, not a resource id.
            holder.contentSize.setTextColor(colorId);
        }
    }

    /**
     * The listener captures this row's information, so a tap reports the content type of the item
     * bound when the row was last drawn.
     */
    private void showUnavailableInfoIcon(final IOSContentInformation information, ContentHolder holder) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnavailableContentInfoClickListener != null) {
                    mUnavailableContentInfoClickListener.onContentInfoClicked(information.getContentType());
                }
            }
        };
        showContentInfoIcon(holder, listener);
    }

    /**
     * The info icon takes the checkbox's place, since both are never meant to show on one row.
     */
    private void showContentInfoIcon(ContentHolder holder, View.OnClickListener listener) {
        holder.checkBox.setVisibility(View.GONE);
        holder.contentInfoIcon.setVisibility(View.VISIBLE);
        holder.contentInfoIcon.setOnClickListener(listener);
    }

    /**
     * In the completed mode only the count layout is restored. Otherwise a result icon and message
     * are chosen, with cross and failure text used for any result other than success or partial.
     */
    private void setContentImportedVisibility(ContentHolder holder, IOSContentInformation information) {
        holder.contentProgressBar.setVisibility(View.GONE);
        if (mMode == Mode.TRANSFER_COMPLETED) {
            // Show 'items' and 'size'
            setItemCountVisibility(holder);
        } else {
            // Show string
            int drawableId = R.drawable.ic_cross;
            int stringId = R.string.receiver_transfer_failed;

            // Partial gets a warning icon and text, and success gets a tick; every other result
            // keeps the failure defaults set above.
            switch (information.getRestoreResult()) {
                case ERROR_NOT_ALL_FILES_TRANSFERRED:
                    drawableId = R.drawable.ic_warning;
                    stringId = R.string.receiver_transfer_partially_successful;
                    break;
                case SUCCESS:
                    drawableId = R.drawable.ic_tick;
                    stringId = R.string.receiver_transfer_transferred_successfully;
                    break;
                default:
                    break;
            }

            holder.checkmark.setImageResource(drawableId);
            setContentString(stringId, holder);
        }
        holder.checkmark.setVisibility(View.VISIBLE);

        // Redraw the list to update
        notifyDataSetChanged();
    }

    private void hideCountSizeVisibility(ContentHolder holder) {
        holder.contentItemCount.setVisibility(View.GONE);
        holder.contentSize.setVisibility(View.GONE);
        holder.countSizeDivider.setVisibility(View.GONE);
        holder.smsMmsContainer.setVisibility(View.GONE);
    }

    /**
     * The click listener is set on every bind, so a recycled row always toggles the position it
     * currently shows.
     */
    private void setupSkippedTransferContent(final int position, View retVal,
                                             IOSContentInformation information, ContentHolder holder) {
        // Toggles the extra information of the pressed item
        retVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the open row closes it; tapping another row moves the single expanded
                // slot there.
                mPressedItem = (mPressedItem == position ? - 1 : position);
                notifyDataSetChanged();
            }
        });

        StringBuilder skippedChosenTransfer = getSkippedTransferString(information);

        holder.skippedItems.setText(skippedChosenTransfer.toString());

        holder.newItems.setVisibility(View.GONE);
        holder.duplicates.setVisibility(View.GONE);
        holder.merged.setVisibility(View.GONE);

        BackupResult restoreResult = information.getRestoreResult();

        // Only a lack of disk space has its own reason text; every other skipped result uses the
        // generic message.
        switch(restoreResult) {
            case ERROR_NOT_ENOUGH_DISK_SPACE:
                holder.skippedReason.setText(R.string.error_not_enough_space_left);
                break;
            default:
                holder.skippedReason.setText(R.string.error_not_all_transferred);
                break;
        }

        // The panel visibility is set on each bind, so recycled rows never keep another position's
        // open state.
        boolean isCollapsed = position != mPressedItem;

        retVal.findViewById(R.id.extra_information).setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
    }

    /**
     * Joins skipped item names with newlines and no trailing newline; for example, "a" and "b"
     * give "a\nb". An empty list gives an empty string.
     */
    private StringBuilder getSkippedTransferString(IOSContentInformation information) {
        StringBuilder skippedChosenTransfer = new StringBuilder();
        List<String> skippedItems = information.getSkippedItems();

        for (int index = 0; index < skippedItems.size(); ++index) {
            skippedChosenTransfer.append(skippedItems.get(index));

            if (index != skippedItems.size() - 1) {
                skippedChosenTransfer.append("\n");
            }
        }
        return skippedChosenTransfer;
    }

    /**
     * Applies one visibility to count, size and divider together so they stay consistent.
     */
    private void setCountSizeVisibility(int visibility, ContentHolder holder) {
        holder.contentItemCount.setVisibility(visibility);
        holder.contentSize.setVisibility(visibility);
        holder.countSizeDivider.setVisibility(visibility);
    }

    /**
     * A zero count shows the no-items text and hides size and divider. An empty size string also
     * hides size and divider, so a row with a count of 5 and an empty size shows only the count.
     */
    private void setCountAndSize(long count, String readableSize, ContentHolder holder) {
        if (count == 0) {
            holder.contentItemCount.setText(R.string.receiver_transfer_no_items);
            holder.contentSize.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
        } else {
            holder.contentItemCount.setText(
                    getContext().getString(R.string.receiver_transfer_nbr_of_items, count));
        }
        if (!TextUtils.isEmpty(readableSize)) {
            holder.contentSize.setText(
                    getContext().getString(R.string.receiver_transfer_size, readableSize));
        } else {
            holder.contentSize.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike setCountAndSize, the size text is set even when readableSize is empty, and the
     * divider stays hidden because the SMS/MMS container takes the count's place.
     */
    private void setSmsMmsCount(long smsCount, long mmsCount, String readableSize, ContentHolder holder) {
        holder.smsCount.setText(getContext().getString(
                R.string.receiver_transfer_nbr_of_sms,
                smsCount));

        holder.mmsCount.setText(getContext().getString(
                R.string.receiver_transfer_nbr_of_mms,
                mmsCount));

        holder.contentSize.setText(
                getContext().getString(R.string.receiver_transfer_size, readableSize));

        holder.contentItemCount.setVisibility(View.GONE);
        holder.countSizeDivider.setVisibility(View.GONE);
        holder.smsMmsContainer.setVisibility(View.VISIBLE);
    }
}
