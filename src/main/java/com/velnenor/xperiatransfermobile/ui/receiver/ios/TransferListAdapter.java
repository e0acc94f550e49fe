/*
 * Binds transfer items to list rows for the iOS receiver screens and redraws them as the transfer
 * moves through three states. Callers fill the adapter with addAll, switch phase with
 * setTransferState, and feed byte counts through onBytesTransferred, which stores a per-row
 * percentage and redraws. getView recycles rows through a ViewHolder kept in the view tag, and
 * bindItem resets and fills every field from the item and the current state. Failed media rows get
 * an expandable path list. The helper listeners ContentInfoClickListener and
 * ExtraInfoToggleListener read this adapter's package-visible fields.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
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
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ui.custom.CheckBoxColors;
import com.velnenor.xperiatransfermobile.ui.custom.ContentTypeListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransferListAdapter extends ArrayAdapter<TransferItem> implements TransferProgressCallback {

    /**
     * TRANSFER shows checkboxes, TRANSFER_IN_PROGRESS shows progress bars and per-item status, and
     * TRANSFER_COMPLETED shows tick, warning or cross icons.
     */
    public enum TransferState {
        TRANSFER, TRANSFER_IN_PROGRESS, TRANSFER_COMPLETED
    }

    private TransferState mTransferState = TransferState.TRANSFER;
    /**
     * Percent done per list position, parallel to the items. It exists only once addAll has run
     * while the state was TRANSFER_IN_PROGRESS, and getView and onBytesTransferred read it in that
     * state.
     */
    private double[] mTransferProgress;

    /**
     * Position of the row whose extra information is shown, or -1 for none;
     * ExtraInfoToggleListener writes it and bindExtraInformation reads it.
     */
    int expandedPosition = -1;
    /**
     * Package-visible so ContentInfoClickListener can reach it; it may stay null, and that
     * listener then ignores the tap.
     */
    ContentTypeListener mContentInfoListener;
    /**
     * Transfer type read from preferences once at construction, so later preference changes are
     * not seen here.
     */
    private int mSourceType;

    /**
     * Starts with an empty backing list; rows appear only after addAll.
     */
    public TransferListAdapter(Context context) {
        super(context, R.layout.list_item, new ArrayList<TransferItem>());

        mSourceType = AppPreferences.getTransferType(context);
    }

    /**
     * Only stores the state: it neither redraws nor allocates the progress array. Switch to
     * TRANSFER_IN_PROGRESS before addAll, and call notifyDataSetChanged to see the change.
     */
    public void setTransferState(TransferState newTransferState) {
        mTransferState = newTransferState;
    }

    /**
     * Zeroes all stored percentages, but only while the array exists and the state is
     * TRANSFER_IN_PROGRESS; otherwise it returns at once.
     */
    public void resetProgress() {
        if (mTransferProgress == null || mTransferState != TransferState.TRANSFER_IN_PROGRESS) {
            return;
        }
        for (int i = 0; i < mTransferProgress.length; i++) {
            mTransferProgress[i] = 0;
        }
    }

    @Override
    public void addAll(Collection<? extends TransferItem> collection) {
        super.addAll(collection);

        // Outside TRANSFER_IN_PROGRESS, items are added without touching the progress array.
        if (mTransferState != TransferState.TRANSFER_IN_PROGRESS) {
            return;
        }

        // The array is rebuilt only when its length differs from the item count, so a call that
        // leaves the count unchanged keeps the current percentages; a rebuilt array starts at
        // zero.
        if (mTransferProgress == null || mTransferProgress.length != getCount()) {
            mTransferProgress = new double[getCount()];
            resetProgress();
        }
    }

    /**
     * Matches by content type, updates only the first row with that type, then redraws. The
     * percentage is bytes over the item's update interval times 100, so 50 bytes with an interval
     * of 200 gives 25.0. The loop stops at the smaller of array length and item count, so rows
     * beyond the array are skipped.
     */
    @Override
    public void onBytesTransferred(ContentType2 contentType, long bytesTransferred) {
        for (int i = 0; i < Math.min(mTransferProgress.length, getCount()); ++i) {
            TransferItem transferItem = getItem(i);
            if (transferItem.getContentType().equals(contentType)) {
                mTransferProgress[i] = ((double)bytesTransferred /
                        transferItem.getUpdateInterval()) * 100.0;
                notifyDataSetChanged();
                TransferLogger.debug("Update progress, content: " + contentType.getTypeId() + " amount: " + mTransferProgress[i]);
                return;
            }
        }
    }

    /**
     * Reuses a recycled row when given one, otherwise inflates it and caches its views, then
     * rebinds all content for the current state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Holder pattern
        ViewHolder holder;
        // New rows get their checkbox tinted and their views looked up once; the holder goes into
        // the tag so recycled rows skip both steps.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.content_checkbox);
            CheckBoxColors.tintCheckBox(getContext(), checkBox, false);
            holder = new ViewHolder();
            bindViews(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        TransferItem item = getItem(position);
        // In TRANSFER the row is left unclickable so taps reach the list's item-click handler; in
        // the other states the row itself takes taps, which the extra-information toggle relies
        // on.
        convertView.setClickable(mTransferState != TransferState.TRANSFER);

        // The stored double is truncated to an int out of 100, so 99.9 shows as 99.
        if (mTransferState == TransferState.TRANSFER_IN_PROGRESS) {
            holder.contentProgressBar.setMax(100);
            holder.contentProgressBar.setProgress((int)mTransferProgress[position]);
        }

        bindItem(item, holder);

        // Any result other than SUCCESS and NOT_STARTED counts here, including partial transfers
        // and errors.
        boolean transferFailedOrPartiallyCompleted = item.getTransferState() != TransferResult.SUCCESS &&
                item.getTransferState() != TransferResult.NOT_STARTED;

        ContentType2 backupCache = item.getContentType();
        // Only music, photos, video and documents get the expandable path list; other failed types
        // show no details.
        boolean shouldBindExtraInfo = transferFailedOrPartiallyCompleted && (backupCache == ContentType2.MUSIC ||
                                                                             backupCache == ContentType2.PHOTOS ||
                                                                             backupCache == ContentType2.VIDEO ||
                                                                             backupCache == ContentType2.DOCUMENTS);

        if (shouldBindExtraInfo) {
            bindExtraInformation(position, convertView, item, holder);
        }
        return convertView;
    }

    public void setContentInfoListener(ContentTypeListener contentInfoListener) {
        mContentInfoListener = contentInfoListener;
    }

    /**
     * Looks up each child view once per inflated row. The original item-count colors are saved so
     * bindItem can undo the red error color on a recycled row.
     */
    protected void bindViews(View convertView, ViewHolder holder) {
        holder.listItemLayout = (RelativeLayout)convertView.findViewById(R.id.list_item_layout);
        holder.contentName = (TextView)convertView.findViewById(R.id.content_name);
        holder.smsMmsContainer = convertView.findViewById(R.id.sms_mms_container);
        holder.smsCount = (TextView)convertView.findViewById(R.id.sms_count);
        holder.mmsCount = (TextView)convertView.findViewById(R.id.mms_count);
        holder.itemCount = (TextView)convertView.findViewById(R.id.item_count);
        holder.itemCountColors = holder.itemCount.getTextColors();
        holder.contentSize = (TextView)convertView.findViewById(R.id.content_size);
        holder.countSizeDivider = convertView.findViewById(R.id.count_size_divider);
        holder.contentImage = (ImageView)convertView.findViewById(R.id.content_image);
        holder.contentCheckbox = (CheckBox)convertView.findViewById(R.id.content_checkbox);
        holder.contentStatusImage = (ImageView)convertView.findViewById(R.id.content_status_image);
        holder.contentInfoIcon = (ImageView)convertView.findViewById(R.id.content_info_icon);
        holder.contentNew = (TextView)convertView.findViewById(R.id.content_new);
        holder.contentMerged = (TextView)convertView.findViewById(R.id.content_merged);
        holder.contentDuplicates = (TextView)convertView.findViewById(R.id.content_duplicates);
        holder.extraInformation = (RelativeLayout)convertView.findViewById(R.id.extra_information);
        holder.contentSkipped = (TextView)convertView.findViewById(R.id.content_skipped);
        holder.contentSkippedReason = (TextView)convertView.findViewById(R.id.content_skipped_reason);
        holder.contentProgressBar = (ProgressBar)convertView.findViewById(R.id.content_progressbar);
        holder.contentTypeTextInfo = (TextView)convertView.findViewById(R.id.content_type_text_info);
    }

    /**
     * Sets every row field from scratch because the row may be recycled. It also writes to the
     * item: music's iCloud flag is set true except in TRANSFER_COMPLETED, where it is set false,
     * and a supported item with a count of zero is marked unsupported.
     */
    protected void bindItem(final TransferItem item, ViewHolder holder) {
        if (item.getContentType() == ContentType2.MUSIC) {
            item.setIncludesICloud(
                    mTransferState != TransferListAdapter.TransferState.TRANSFER_COMPLETED);
        }
        Resources res = getContext().getResources();
        holder.listItemLayout.setVisibility(View.VISIBLE);
        holder.contentName.setText(item.getContentType().getTitleRes(false));
        holder.contentImage.setImageResource(item.getContentType().getIconRes());
        holder.contentCheckbox.setEnabled(item.isSupported());
        holder.contentCheckbox.setChecked(item.isRestorable());
        // Resets parts that an earlier bind may have shown, hidden or recolored, before the
        // branches below decide what this item needs.
        holder.smsMmsContainer.setVisibility(View.GONE);
        holder.contentInfoIcon.setVisibility(View.GONE);
        holder.contentTypeTextInfo.setVisibility(View.GONE);
        setCountsVisibility(View.VISIBLE, holder);
        holder.itemCount.setTextColor(holder.itemCountColors);

        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.LOLLIPOP)) {
            holder.contentProgressBar.setProgressTintList(ColorStateList.valueOf(
                    res.getColor(R.color.receiver_main_color)));
        }

        int alpha = item.isSupported() ? 255 : 77; // 30%
        holder.contentImage.getDrawable().setAlpha(alpha);

        holder.contentCheckbox.setEnabled(item.isSupported());
        holder.contentName.setEnabled(item.isSupported());

        boolean showInfo = false;
        // getTransferSize supplies the number shown in the count line and drives the zero checks
        // below.
        long itemCount = item.getTransferSize();

        String sizeText = item.formatSize(getContext());

        // The first matching case wins: skipped, then finished, then unsupported, then the normal
        // count display.
        if (item.isSkipped()) {
            holder.itemCount.setText(R.string.permission_denied_by_user);
            holder.contentSize.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
        } else if (item.isFinished()) {
            holder.itemCount.setText(res.getText(R.string.xt_extract_alert_memory_error_title));
            holder.itemCount.setTextColor(Color.RED);
            holder.contentSize.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
            holder.contentCheckbox.setEnabled(false);
        } else if (!item.isSupported()) {
            setCountsVisibility(View.GONE, holder);

            showInfo = item.getContentType().hasInfo();
            showCableOnlyNotice(item, holder);
            // Only for iOS transfers: documents with no items get an extra explanatory line.
            if (mSourceType == XTConstants.TRANSFER_TYPE_IOS &&
                    item.getContentType() == ContentType2.DOCUMENTS && itemCount == 0) {
                holder.contentTypeTextInfo.setVisibility(View.VISIBLE);
                holder.contentTypeTextInfo.setText(R.string.documents_unavailable_ios_info);
            }

        } else {
            // Conversations show separate SMS and MMS counts; every other type shows one item
            // count.
            if (item.getContentType() == ContentType2.CONVERSATIONS) {
                showConversationCounts(item.getSmsCount(), item.getMmsCount(), sizeText,
                        holder);
            } else {
                showItemCount(itemCount, sizeText, holder);
            }

                // A supported item with nothing to transfer is marked unsupported on the item
                // itself, so later binds take the unsupported branch and keep its checkbox
                // disabled.
                if (itemCount == 0) {
                    item.setSupported(false);
                    holder.contentCheckbox.setEnabled(false);
                    showInfo = item.getContentType().hasInfo();
                    showCableOnlyNotice(item, holder);
                }
                
        }


        // During the transfer, counts and checkbox give way to the progress bar; once an item has
        // started, showStatus replaces the bar with its result.
        if(mTransferState == TransferState.TRANSFER_IN_PROGRESS) {
            hideCounts(holder);
            holder.contentCheckbox.setVisibility(View.GONE);
            holder.contentStatusImage.setVisibility(View.GONE);
            holder.contentProgressBar.setVisibility(View.VISIBLE);
            holder.contentProgressBar.setVisibility(View.VISIBLE);

            if (item.isStarted()) {
                showStatus(holder, item);
            }
        } else {
            // In TRANSFER_COMPLETED the checkbox is left as is here, because the block below hides
            // it.
            if (mTransferState == TransferState.TRANSFER) {
                holder.contentCheckbox.setVisibility(View.VISIBLE);
                holder.contentStatusImage.setVisibility(View.GONE);
            }
            holder.contentProgressBar.setVisibility(View.GONE);
            holder.contentProgressBar.setVisibility(View.GONE);
        }


        // The icon defaults to a cross. ERROR_NOT_ALL_FILES_TRANSFERRED sets a warning and then
        // falls into default, so partial and failed items with nonzero transferred bytes show that
        // value through showItemCount; 1200 bytes becomes the count text.
        if (mTransferState == TransferState.TRANSFER_COMPLETED) {
            holder.contentCheckbox.setVisibility(View.GONE);
            holder.extraInformation.setVisibility(View.GONE);
            int imageId = R.drawable.ic_cross;
            switch (item.getTransferState()) {
                case SUCCESS:
                    imageId = R.drawable.ic_tick;
                    break;
                case ERROR_NOT_ALL_FILES_TRANSFERRED:
                    imageId = R.drawable.ic_warning;
                default:
                    if (item.getBytesTransferred() != 0) {
                        showItemCount(item.getBytesTransferred(),
                                item.formatSize(getContext()), holder);
                    }
                    break;
            }
            holder.contentStatusImage.setImageResource(imageId);
            holder.contentStatusImage.setVisibility(View.VISIBLE);
        }

        // Runs last so the info icon replaces the checkbox, whichever branch above made it
        // visible.
        if (showInfo) {
            showInfoButton(item, holder);
        }
    }

    /**
     * Reuses the count line for a status message and hides the size, divider and SMS/MMS block.
     */
    protected void showMessage(int id, ViewHolder holder) {
        holder.itemCount.setText(id);
        holder.itemCount.setVisibility(View.VISIBLE);
        holder.contentSize.setVisibility(View.GONE);
        holder.countSizeDivider.setVisibility(View.GONE);
        holder.smsMmsContainer.setVisibility(View.GONE);
    }

    /**
     * Chooses between the single count and the SMS/MMS block by comparing the row's displayed
     * title with the conversations title text; the size line is shown in both cases.
     */
    protected void updateConversationsVisibility(ViewHolder holder) {
        String conversationText = getContext().getString(
                    ContentType2.CONVERSATIONS.getTitleRes(true));
        if (holder.contentName.getText().equals(conversationText)) {
            holder.itemCount.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
            holder.smsMmsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.itemCount.setVisibility(View.VISIBLE);
            holder.countSizeDivider.setVisibility(View.VISIBLE);
            holder.smsMmsContainer.setVisibility(View.GONE);
        }
        holder.contentSize.setVisibility(View.VISIBLE);
    }

    /**
     * For documents and music, when the sync manager does not allow AFC, shows a cable-only note
     * in the size line in the disabled text color; in all other cases the row is left unchanged.
     */
    private void showCableOnlyNotice(final TransferItem item, final ViewHolder holder) {
        if (!IosSyncManager.getInstance().isAfcAllowed() &&
            (item.getContentType() == ContentType2.DOCUMENTS ||
            item.getContentType() == ContentType2.MUSIC)) {
            holder.contentSize.setVisibility(View.VISIBLE);
            holder.contentSize.setText(R.string.list_sub_text_only_cable_transfer);

            int color;
            // Context.getColor exists only from API 23, so older devices use the Resources call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = getContext().getColor(R.color.small_information_text_color_disabled);
            } else {
                color = getContext().getResources()
                        .getColor(R.color.small_information_text_color_disabled);
            }
            holder.contentSize.setTextColor(color);
        }
    }

    /**
     * Binds the info icon to a listener that reports this item's content type.
     */
    private void showInfoButton(final TransferItem item, final ViewHolder holder) {
        showInfoIcon(holder, new ContentInfoClickListener(this, item));
    }
    
    /**
     * The icon takes the checkbox's place, so the checkbox is hidden.
     */
    private void showInfoIcon(ViewHolder holder, View.OnClickListener listener) {
        holder.contentCheckbox.setVisibility(View.GONE);
        holder.contentInfoIcon.setVisibility(View.VISIBLE);
        holder.contentInfoIcon.setOnClickListener(listener);
    }

    /**
     * Hides the progress bar and shows the result icon. In TRANSFER_COMPLETED it only adjusts
     * count visibility. Otherwise it sets a tick for SUCCESS, a warning for
     * ERROR_NOT_ALL_FILES_TRANSFERRED and a cross for every other result, with a matching message
     * in the count line.
     */
    private void showStatus(final ViewHolder holder, final TransferItem item) {
        holder.contentProgressBar.setVisibility(View.GONE);
        if (mTransferState == TransferState.TRANSFER_COMPLETED) {
            updateConversationsVisibility(holder);
        } else {
            int imageId = R.drawable.ic_cross;
            int messageId = R.string.receiver_transfer_failed;
            switch (item.getTransferState()) {
                case SUCCESS:
                    imageId = R.drawable.ic_tick;
                    messageId = R.string.receiver_transfer_transferred_successfully;
                    break;
                case ERROR_NOT_ALL_FILES_TRANSFERRED:
                    messageId = R.string.receiver_transfer_partially_successful;
                    imageId = R.drawable.ic_warning;
                default: break;
            }
            holder.contentStatusImage.setImageResource(imageId);
            showMessage(messageId, holder);
        }

        holder.contentStatusImage.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
    }

    private void hideCounts(final ViewHolder holder) {
        holder.itemCount.setVisibility(View.GONE);
        holder.contentSize.setVisibility(View.GONE);
        holder.countSizeDivider.setVisibility(View.GONE);
        holder.smsMmsContainer.setVisibility(View.GONE);
    }

    /**
     * Makes the whole row toggle its extra area and fills that area with the item's paths and a
     * reason. The area is shown only when this position is the expanded one.
     */
    private void bindExtraInformation(final int position, View convertView, TransferItem item, ViewHolder holder) {
        convertView.setOnClickListener(new ExtraInfoToggleListener(this, position));

        StringBuilder detailText = buildDetailText(item);
        holder.contentSkipped.setText(detailText.toString());
        holder.contentNew.setVisibility(View.GONE);
        holder.contentDuplicates.setVisibility(View.GONE);
        holder.contentMerged.setVisibility(View.GONE);

        TransferResult result = item.getTransferState();
        // Only lack of disk space has its own reason text; every other result shows the generic
        // not-all-transferred text.
        switch (result) {
            case ERROR_NOT_ENOUGH_DISK_SPACE:
                holder.contentSkippedReason.setText(R.string.error_not_enough_space_left);
                break;
            default:
                holder.contentSkippedReason.setText(R.string.error_not_all_transferred);
        }

        int visibility = position == expandedPosition ? View.VISIBLE : View.GONE;
        convertView.findViewById(R.id.extra_information).setVisibility(visibility);
    }

    /**
     * Joins the item's paths with newlines and no trailing one, so paths a and b give a, newline,
     * b; an empty list gives an empty builder.
     */
    private StringBuilder buildDetailText(TransferItem item) {
        StringBuilder detailText = new StringBuilder();
        List<String> paths = item.getPaths();
        for (int i = 0; i < paths.size(); ++i) {
            detailText.append(paths.get(i));
            if (i != paths.size() -1) {
                detailText.append('\n');
            }
        }
        return detailText;
    }

    /**
     * Shows or hides the count, size and divider together.
     */
    private void setCountsVisibility(int visibility, ViewHolder holder) {
        holder.itemCount.setVisibility(visibility);
        holder.contentSize.setVisibility(visibility);
        holder.countSizeDivider.setVisibility(visibility);
    }

    /**
     * A count of zero shows the no-items text and hides size and divider; a nonempty sizeText is
     * then still written, but the view stays hidden. An empty sizeText hides size and divider in
     * any case.
     */
    private void showItemCount(long itemCount, String sizeText, ViewHolder holder) {
        if (itemCount == 0) {
            holder.itemCount.setText(R.string.receiver_transfer_no_items);
            holder.contentSize.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
        } else {
            holder.itemCount.setText(getContext().getString(
                    R.string.receiver_transfer_nbr_of_items, itemCount));
        }

        if (!TextUtils.isEmpty(sizeText)) {
            holder.contentSize.setText(getContext().getString(R.string.receiver_transfer_size, sizeText));
        } else {
            holder.contentSize.setVisibility(View.GONE);
            holder.countSizeDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike showItemCount, the size text is set even when it is empty. The single count line
     * gives way to the SMS/MMS block.
     */
    private void showConversationCounts(long smsItemCount,
                                        long mmsItemCount,
                                        String sizeText,
                                        ViewHolder holder) {
        holder.smsCount.setText(
                getContext().getString(R.string.receiver_transfer_nbr_of_sms, smsItemCount));
        holder.mmsCount.setText(
                getContext().getString(R.string.receiver_transfer_nbr_of_mms, mmsItemCount));

        holder.contentSize.setText(getContext().getString(R.string.receiver_transfer_size, sizeText));

        holder.itemCount.setVisibility(View.GONE);
        holder.countSizeDivider.setVisibility(View.GONE);
        holder.smsMmsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Child views of one row, found once in bindViews and kept in the row's tag.
     */
    public static class ViewHolder {
        public RelativeLayout listItemLayout;
        public TextView contentName;
        public View smsMmsContainer;
        public TextView smsCount;
        public TextView mmsCount;
        public TextView itemCount;
        /**
         * Original item-count colors, restored on each bind after error rows turn the text red.
         */
        public ColorStateList itemCountColors;
        public TextView contentSize;
        public View countSizeDivider;
        public ImageView contentImage;
        public CheckBox contentCheckbox;
        public ImageView contentStatusImage;
        public ImageView contentInfoIcon;
        public TextView contentNew;
        public TextView contentMerged;
        public TextView contentDuplicates;
        public TextView contentSkippedReason;
        public TextView contentSkipped;
        public RelativeLayout extraInformation;
        public ProgressBar contentProgressBar;
        public TextView contentTypeTextInfo;
    }
}
