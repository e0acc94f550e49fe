/*
 * Builds one expandable row of the content list for a content category, with one sub-row per
 * content type beneath it. Items arrive through bindContent, which adds each item to the category,
 * finds or creates the matching SubItemView and recounts. Checkbox taps on either level write back
 * into the category or the item, then trigger recounts and the change listener. The TransferState
 * given at construction picks the mode: COMPLETE shows tick, warning or cross status images, while
 * other states show checkboxes, counts and the reason an item can't be sent. When some app
 * restores fail, the failed apps are parsed on a background task and listed under their row.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.content.ContentGroup;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers.ContentEvent;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.JsonPayload;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ManifestJsonWriter;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.TransferState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category item for the content list.
 * Creates sub items views and handles animations for showing and hiding
 */

public class CategoryItemView extends LinearLayout implements
        View.OnClickListener {

    /**
     * Told about the item each time a sub-row's checkbox changes; it may be left null.
     */
    private ContentItemListener changeListener;

    ContentTypeListener selectListener;

    ContentTypeListener contentListener;

    ContentTypeListener detailListener;

    ContentTypeListener infoListener;

    /**
     * Current expand state of the content list, replaced by the value animateExpand returns;
     * starts collapsed (false).
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean expanded;

    private ContentCategory category;

    /**
     * Sets the display mode: COMPLETE switches the count and sub-rows to status images, and
     * TRANSFER also wires and shows the category checkbox at setup.
     */
    private TransferState transferState;

    /**
     * Picks sender or receiver colours; for senders it also changes sub-row availability, checkbox
     * state and summaries.
     */
    private boolean isSender;

    /**
     * Cleared once a sub-row shows an app-restore warning; updateStatusImage then returns early,
     * so that warning is not replaced.
     */
    private boolean statusVisible = true;

    /**
     * transferState is assigned before setupCategory because setup switches on it, and a switch on
     * a null enum throws NullPointerException.
     */
    public CategoryItemView(Context context, ContentCategory category,
                            TransferState transferState) {

        super(context);
        // Inflating with attachToRoot true makes the layout's views children of this view, so
        // findViewById works straight away.
        LayoutInflater.from(context).inflate(R.layout.view_content_category_item, this, true);
        this.transferState = transferState;
        setupCategory(category);
    }

    public void setChangeListener(ContentItemListener listener) {
        this.changeListener = listener;
    }

    public void setSelectListener(ContentTypeListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setContentListener(ContentTypeListener contentListener) {
        this.contentListener = contentListener;
    }

    public void setInfoListener(ContentTypeListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setDetailListener(ContentTypeListener detailListener) {
        this.detailListener = detailListener;
    }

    public ContentCategory getCategory() {
        return category;
    }

    public void setTitle(int title) {
        ((TextView) findViewById(R.id.item_category_title)).setText(title);
    }

    /**
     * Order matters: the item must be in the category before updateCountText, which counts from
     * the category's lists. The first call also makes the view visible, unless the COMPLETE state
     * hides it.
     */
    public void bindContent(ContentItem item) {

        category.addItem(item);
        bindSubItem(item);
        updateCountText();
    }

    @Override
    public void onClick(View v) {

        // Container and arrow taps expand or collapse the list. HOME_LAYOUT has no arrow, so a tap
        // on it toggles the checkbox instead.
        final int viewId = v.getId();
        switch (viewId) {

            case R.id.item_category_category_container:
            case R.id.item_category_expand_contract_arrow:
                if (category != ContentCategory.HOME_LAYOUT) {
                    expanded = animateExpand(expanded,
                            findViewById(R.id.item_category_expand_contract_arrow),
                            findViewById(R.id.item_category_content_list));
                } else {
                    // The checkbox is looked up under the tapped view v, not under this view, and
                    // a disabled checkbox ignores the tap.
                    CheckBox cb = (CheckBox) v.findViewById(R.id.item_category_checkbox);
                    if (cb.isEnabled()) {
                        cb.toggle();
                        category.setAllSelected(cb.isChecked());
                        // After the category-wide change, every sub-row's checkbox is re-synced
                        // through updateChecked.
                        updateSubItems();
                    }
                }

                break;

            case R.id.item_category_checkbox:
                // The checkbox has already toggled itself when the click arrives, so isChecked is
                // the new state, and it is applied to all items.
                category.setAllSelected(((CheckBox) findViewById(R.id.item_category_checkbox))
                        .isChecked());
                updateSubItems();
                break;

            default:
                break;
        }
    }

    public void setSender(boolean isSender) {
        this.isSender = isSender;
    }

    /**
     * The view starts GONE and only updateCountText makes it visible, so a category with nothing
     * bound stays hidden.
     */
    private void setupCategory(ContentCategory category) {

        this.category = category;
        ImageButton button = (ImageButton) findViewById(R.id.item_category_expand_contract_arrow);

        setTitle(category.getTitleRes());

        button.setOnClickListener(this);
        findViewById(R.id.item_category_category_container).setOnClickListener(this);

        setVisibility(GONE);

        switch (transferState) {

            // Only TRANSFER registers this view for checkbox clicks, but updateCheckbox can also
            // show the checkbox in other non-COMPLETE states.
            case TRANSFER:
                findViewById(R.id.item_category_checkbox).setOnClickListener(this);
                findViewById(R.id.item_category_checkbox).setVisibility(View.VISIBLE);
                break;

            case COMPLETE:
                findViewById(R.id.item_status_image).setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        // HOME_LAYOUT acts as a single toggle: its count and arrow are hidden. It starts
        // all-selected only when the state is COMPLETE and isNoneSelected returns true; otherwise
        // it calls setAllSelected(false).
        if (category == ContentCategory.HOME_LAYOUT) {
            boolean allSelected = transferState == TransferState.COMPLETE
                    && category.isNoneSelected();
            category.setAllSelected(allSelected);
            findViewById(R.id.item_category_title_content_count).setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Runs both 300 ms animations from the current state and returns the new state. For example,
     * expanded false rotates the arrow to 180 degrees, fades the list to alpha 1 and returns true;
     * expanded true goes back to 0 degrees and alpha 0, and the listener hides the list at the
     * end.
     */
    boolean animateExpand(boolean expanded, View arrow, View container) {

        float toDegrees = expanded ? 0 : 180;
        float toAlpha = expanded ? 0 : 1;
        // translationY is in pixels, so the list only moves between 0 and 1 pixel.
        float toY = expanded ? 0 : 1;

        ObjectAnimator.ofFloat(arrow, View.ROTATION, toDegrees)
                .setDuration(300)
                .start();

        // The listener gets the state before the toggle, which tells it whether to show the list
        // at the start or hide it at the end.
        container.animate()
                .setDuration(300)
                .translationY(toY)
                .alpha(toAlpha)
                .setListener(new ExpandAnimatorListener(this, expanded, container))
                .start();

        return !expanded;
    }

    /**
     * Pushes the category's current selection into each row without rebinding its text or icons.
     */
    private void updateSubItems() {

        for (ContentItem item : category.getItems()) {
            refreshSubItem(item);
        }
    }

    private void refreshSubItem(ContentItem item) {
        findOrCreateSubItem(item).updateChecked(item);
    }

    protected void bindSubItem(ContentItem item) {
        findOrCreateSubItem(item).bindContent(item);
    }

    /**
     * Rows are keyed by content type. The scan checks every child and does not stop, so if several
     * rows match, the last one wins. Existing rows must already hold content, because the scan
     * calls getContent() on them, and both callers bind or update a new row right after it is
     * created. The selection icon is set up only once, at creation.
     */
    private SubItemView findOrCreateSubItem(ContentItem item) {
        ViewGroup contentList = (ViewGroup) findViewById(R.id.item_category_content_list);
        SubItemView subItem = null;

        for (int i = 0; i < contentList.getChildCount(); i++) {
            if (contentList.getChildAt(i) instanceof SubItemView) {

                SubItemView child = (SubItemView) contentList.getChildAt(i);
                if (child.getContent().getContentType() == item.getContentType()) {
                    subItem = child;
                }
            }
        }

        if (subItem == null) {
            subItem = new SubItemView(getContext());
            contentList.addView(subItem);
            subItem.bindSelectionIcon(item);
        }
        return subItem;
    }

    /**
     * In COMPLETE state the pair shown is active of transferable, and the whole category goes GONE
     * when nothing is transferable. Otherwise the pair is transferable of countAvailable, and the
     * category is always made visible. For example, 3 transferable of 5 available passes 3 and 5
     * to the count string.
     */
    private void updateCountText() {

        TextView countText = (TextView) findViewById(R.id.item_category_title_content_count);

        int viewVisibility = VISIBLE;
        List<ContentItem> selected;
        List<ContentItem> available;
        int availableCount;

        switch (transferState) {
            case COMPLETE:
                available = category.getTransferable();
                selected = category.getActive();

                // Passes the transferable list and the active count; updateStatusImage compares
                // the list's size with that count.
                updateStatusImage(countText, available, selected.size());

                availableCount = available.size();
                if (availableCount == 0) {
                    viewVisibility = GONE;
                }
                break;

            default:
                selected = category.getTransferable();
                availableCount = category.countAvailable();

                updateCheckbox(countText, selected, availableCount);
                break;
        }

        // The format string takes the selected count first and the available count second.
        String countString = getContext().getString(
                R.string.cloud_content_list_content_title_count,
                selected.size(), availableCount);

        countText.setText(countString);
        setVisibility(viewVisibility);
    }

    /**
     * The checkbox and title are enabled only when at least one item is available. The count text
     * turns the sender or receiver main colour once every available item is selected (4 of 4);
     * otherwise it copies the title's colours (3 of 4, or 0 of 0).
     */
    private void updateCheckbox(TextView countText, List<ContentItem> selected, int availableCount) {

        TextView title = (TextView) findViewById(R.id.item_category_title);

        CheckBox cb = (CheckBox) findViewById(R.id.item_category_checkbox);
        CheckBoxColors.tintCheckBox(getContext(), cb, isSender);

        boolean enabled = availableCount > 0;

        cb.setEnabled(enabled);

        boolean allSelected = enabled && category.isNoneSelected();
        cb.setChecked(allSelected);

        title.setEnabled(enabled);
        countText.setEnabled(enabled);

        if (enabled && selected.size() == availableCount) {
            int colorRes = isSender ? R.color.sender_main_color : R.color.receiver_main_color;
            countText.setTextColor(getResources().getColor(colorRes));
        } else {
            countText.setTextColor(title.getTextColors());
        }
        cb.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a tick when the list size equals the count. Otherwise it shows a warning if the count
     * is non-zero and a cross if it is zero: with 5 transferable, 2 active gives a warning and 0
     * active gives a cross. The numeric count text is hidden in favour of the image.
     */
    private void updateStatusImage(TextView countText, List<ContentItem> activeItems,
            int availableCount) {

        if (!statusVisible) {
            return;
        }
        ImageView statusImage = (ImageView) findViewById(R.id.item_status_image);
        TextView categoryTitle = (TextView) findViewById(R.id.item_category_title);
        boolean enabled = true;
        categoryTitle.setEnabled(enabled);
        boolean allActive = activeItems.size() == availableCount;
        int resId;
        if (allActive) {
            resId = R.drawable.ic_tick;
        } else {
            resId = availableCount != 0 ? R.drawable.ic_warning : R.drawable.ic_cross;
        }
        countText.setVisibility(View.GONE);
        statusImage.setImageResource(resId);
        statusImage.setVisibility(View.VISIBLE);
    }

    /**
     * Row for a single content item of the category.
     */

    class SubItemView
            extends
            RelativeLayout
            implements
            View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {

        final CategoryItemView outer = CategoryItemView.this;

        private ContentItem content;

        /**
         * Shadows the outer category field: inside this row, category is the item's content type,
         * set from the content in bindContent and updateChecked.
         */
        ContentType2 category;

        boolean selected;

        /**
         * A new row holds no content until bindContent or updateChecked runs, and getContent()
         * returns null before that.
         */
        public SubItemView(Context context) {

            super(context);
            LayoutInflater.from(context).inflate(R.layout.view_category_sub_item, this, true);
        }

        public ContentItem getContent() {
            return content;
        }

        /**
         * Full rebind: stores the item, then redraws text, icon, checkbox and status through
         * refreshView.
         */
        public void bindContent(ContentItem content) {

            this.content = content;
            this.category = this.content.getContentType();
            refreshView();
        }

        /**
         * Lighter than bindContent: it only re-syncs the checkbox, and only when the item passes
         * the same availability test refreshView uses. An unavailable row keeps its current
         * checkbox state.
         */
        public void updateChecked(ContentItem content) {
            this.content = content;
            category = this.content.getContentType();
            boolean enabled = content.getProgressCount() > 0 &&
                    !(content.isCancelled() && isSender) &&
                    content.isFitsSpace() &&
                    content.isNotesFlag() &&
                    content.isMatching() &&
                    content.isAvailable() &&
                    content.isEnabled();

            if (enabled) {
                CheckBox cb = (CheckBox) findViewById(R.id.item_category_checkbox);
                cb.setChecked(content.isSelectedForTransfer());
            }
        }

        /**
         * Skippable types get a tappable picker icon. For all other types the icon view is removed
         * from the layout, so later lookups of item_selection_list return null, which is why
         * updateDetails checks it for null.
         */
        private void bindSelectionIcon(ContentItem content) {
            ImageView imageView = (ImageView) findViewById(R.id.item_selection_list);

            boolean skippable = content.getContentType().isSkippable();
            if (skippable) {
                imageView.setVisibility(View.VISIBLE);

                View.OnClickListener listener = new AppPickerClickListener(this, content);
                imageView.setOnClickListener(listener);
            } else {
                ViewGroup layout = (ViewGroup) imageView.getParent();
                layout.removeView(imageView);
            }
        }

        @Override
        public void onClick(View v) {

            // Row taps, wired only when the row is available, set the checkbox against the item's
            // selection state. This fires onCheckedChanged if the state actually changes.
            CheckBox cb = (CheckBox) findViewById(R.id.item_category_checkbox);
            cb.setChecked(!content.isSelectedForTransfer());

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checked state is written to the item's enabled flag. Then the parent's count is
            // redone and the change listener, if set, is told.
            content.setEnabled(isChecked);
            updateCountText();
            if (changeListener != null) {
                changeListener.onItemSelected(content);
            }

        }

        /**
         * In COMPLETE state only the per-item status is shown. Otherwise the row is available only
         * if it has items, isn't cancelled on the sender, fits, passes the notes flag, matches, is
         * available and is enabled; the icon is then tinted black if available and grey if not.
         */
        protected void refreshView() {

            TextView subTitle = (TextView) findViewById(R.id.item_category_sub_title);
            ImageView icon = (ImageView) findViewById(R.id.item_category_sub_icon);

            subTitle.setText(category.getTitleRes(true));
            icon.setImageResource(category.getIconRes());

            // True only when the item has a positive progress count.
            boolean hasItems = content.getProgressCount() > 0;
            switch (transferState) {
                case COMPLETE:
                    updateCompleteStatus();
                    break;
                default:
                    boolean available = hasItems &&
                            !(content.isCancelled() && isSender) &&
                            content.isFitsSpace() &&
                            content.isNotesFlag() &&
                            content.isMatching() &&
                            content.isAvailable() &&
                            content.isEnabled();

                    subTitle.setEnabled(available);

                    if (!available) {
                        icon.setColorFilter(
                                ContextCompat.getColor(getContext(),
                                        R.color.disable_grey), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        icon.setColorFilter(
                                ContextCompat.getColor(getContext(), android.R.color.black),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                    updateDetails(available);
                    break;
            }
        }

        /**
         * Sets up the checkbox, the row click and the two text lines. Available rows show a
         * handler-based summary for skippable types, or count and size for others, plus an SMS/MMS
         * line for conversations. Unavailable rows show one message, picked by the first failing
         * check in the else-if chain, so an item that is both unsupported and not enabled shows
         * only the unsupported message.
         */
        private void updateDetails(boolean available) {

            TextView smsMms = (TextView) findViewById(R.id.item_category_sub_sms_mms);
            TextView countSize = (TextView) findViewById(R.id.item_category_sub_count_size);
            CheckBox cb = (CheckBox) findViewById(R.id.item_category_checkbox);
            ImageView imageView = (ImageView) findViewById(R.id.item_selection_list);

            setOnClickListener(available ? this : null);

            CheckBoxColors.tintCheckBox(getContext(), cb, isSender);

            // The change listener is attached before setChecked, so if setChecked changes the
            // state it also runs onCheckedChanged. That updates the item's enabled flag and the
            // parent count.
            cb.setOnCheckedChangeListener(this);
            cb.setEnabled(available);
            cb.setChecked(content.isSelectedForTransfer());
            cb.setVisibility(View.VISIBLE);
            int messageResource = R.string.content_subtitle_no_data_found;
            if (available) {
                boolean isConversations = category == ContentType2.CONVERSATIONS;

                if (category.isSkippable()) {

                    ContentGroup contentHandler = ContentHandlerFactory.createContentHandler(
                            getContext(), category);
                    String summary = formatTransferSummary(contentHandler);
                    countSize.setText(summary);
                    if (contentHandler != null && isSender) {
                        // For senders the checkbox stays checked only if the handler has at least
                        // one selected entry and the item is selected for transfer.
                        cb.setChecked(contentHandler.getSelectedCount() != 0 && content.isSelectedForTransfer());
                    }
                    showCheckbox();
                } else {
                    countSize.setText(formatSummary(isConversations));
                }

                countSize.setEnabled(true);
                countSize.setVisibility(View.VISIBLE);

                if (isConversations) {
                    smsMms.setText(smsMmsSummary());
                    smsMms.setVisibility(View.VISIBLE);
                } else {
                    smsMms.setVisibility(View.GONE);
                }

                // correct permission errors reporting
                if (content.isCancelled()) {
                    // Available and cancelled can only both hold for a receiver, because cancelled
                    // makes a sender's row unavailable. Here the permission text replaces the
                    // summary.
                    smsMms.setVisibility(View.GONE);
                    countSize.setText(R.string.permission_denied_by_user);
                }

            } else {
                countSize.setEnabled(false);
                countSize.setVisibility(View.VISIBLE);
                smsMms.setVisibility(View.GONE);
                // Null when bindSelectionIcon removed the icon for a non-skippable type.
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }

                if (!content.isAvailable()) {
                    messageResource = R.string.content_subtitle_not_supported_by_device;
                    showUnsupportedIcon();
                } else if (content.isCancelled() && isSender) {
                    messageResource = R.string.permission_denied_by_user;
                } else if (!content.isNotesFlag()) {
                    messageResource = R.string.content_subtitle_backup_manager_not_compatible;
                } else if (!content.isEnabled()) {
                    messageResource = R.string.content_subtitle_file_integrity_failed;
                } else if (!content.isMatching()) {
                    showVersionMismatchIcon();
                    messageResource = R.string.content_subtitle_app_version_not_match;
                } else {
                    // At this point every check has passed except the item count and the free
                    // space.
                    if (category == ContentType2.APPLICATION_DATA) {

                        if (imageView != null) {
                            imageView.setVisibility(View.VISIBLE);
                        }

                        if (!content.isFitsSpace()) {
                            boolean isSdCardTransfer = AppPreferences.isTransferTypeSdCard(getContext());
                            if (isSdCardTransfer) {
                                ContentType2 applicationData = content.getContentType();
                                applicationData.
                                        setInfoRes(R.string.sd_card_unavailable_content_info_dialog_text_applications_app_list);
                            }
                            messageResource = isSdCardTransfer
                                    ? R.string.sd_card_content_subtitle_not_enough_space_on_the_sending_device
                                    : R.string.content_subtitle_not_enough_space_on_the_sending_device;
                            showContentInfoIcon();
                        } else {
                            // Space is fine here, so the only failing check is an empty progress
                            // count. The checkbox still shows, and if the handler lists any items,
                            // its summary replaces the message and the method returns before the
                            // no-data text is set.
                            showCheckbox();
                            ContentGroup contentHandler = ContentHandlerFactory
                                    .createContentHandler(getContext(), category);
                            if (contentHandler != null && contentHandler.getItems().size() > 0) {
                                String summary = formatTransferSummary(contentHandler);
                                countSize.setText(summary);
                                return;
                            }
                        }

                    } else if (category.hasInfo()) {
                        showContentInfoIcon();
                    }
                }
                // Falls back to the no-data message when no branch above picked another one.
                countSize.setText(messageResource);
            }
        }

        /**
         * The three show*Icon methods each swap the checkbox for the info icon, each with a
         * different click listener.
         */
        private void showContentInfoIcon() {
            View.OnClickListener listener = new ExpandClickListener(this);
            setInfoClickListener(listener);
        }

        private void showVersionMismatchIcon() {
            View.OnClickListener listener = new SecondaryClickListener(this);
            setInfoClickListener(listener);
        }

        private void showUnsupportedIcon() {
            View.OnClickListener listener = new TertiaryClickListener(this);
            setInfoClickListener(listener);
        }

        /**
         * The checkbox and the info icon are never visible together from these helpers: this one
         * hides the checkbox and shows the icon, and showCheckbox does the reverse.
         */
        private void setInfoClickListener(View.OnClickListener listener) {
            findViewById(R.id.item_category_checkbox).setVisibility(View.GONE);
            ImageView imageView = (ImageView) findViewById(R.id.content_info_icon);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(listener);
        }

        private void showCheckbox() {
            findViewById(R.id.item_category_checkbox).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.content_info_icon)).setVisibility(View.GONE);
        }

        /**
         * Returns "count / size", or only the size when sizeOnly is true, as for conversations,
         * whose counts go in the SMS/MMS line.
         */
        private String formatSummary(boolean sizeOnly) {
            String size = getContext().getString(R.string.receiver_transfer_size,
                    Formatter.formatFileSize(getContext(), content.getSizeTotal()));

            if (sizeOnly) {
                return size;
            }

            String contentCount = getContext().getString(R.string.receiver_transfer_nbr_of_items,
                    content.getProgressCount());

            return contentCount + " / " + size;
        }

        /**
         * Expects the item's extra to be ConversationStats. For any other content type it logs an
         * error and returns an empty string.
         */
        private String smsMmsSummary() {

            if (content.getContentType() == ContentType2.CONVERSATIONS) {

                String smsCount = getContext().getString(R.string.receiver_transfer_nbr_of_sms,
                        ((ConversationStats) content.getExtra()).getSmsCount());

                String mmsCount = getContext().getString(R.string.receiver_transfer_nbr_of_mms,
                        ((ConversationStats) content.getExtra()).getMmsCount());

                return smsCount + " / " + mmsCount;
            } else {
                TransferLogger.error("NOT conversations info!");
            }

            return "";
        }

        /**
         * The receiver uses the item's own count and size. The sender uses the handler's selected
         * count and size.
         */
        private String formatTransferSummary(ContentGroup contentHandler) {
            if (!isSender) {
                return formatSummary(false);
            }

            String sizeString = getContext().getString(R.string.receiver_transfer_size,
                    Formatter.formatFileSize(getContext(), contentHandler.getSelectedSize()));
            String apps = getContext()
                    .getString(R.string.receiver_transfer_nbr_of_items, contentHandler.getSelectedCount());
            return apps + " / " + sizeString;
        }

        /**
         * Shows a tick only when the item is both transfer-done and finished, otherwise a cross.
         * For a receiver's app data it counts apps that were not processed or failed. If some but
         * not all did, for example 3 of 10, it builds a subtitle from 3 and 10, shows a warning on
         * both the row and the category, and loads the failed-app list. If all 10 failed, the
         * earlier tick or cross stays.
         */
        private void updateCompleteStatus() {
            ImageView statusImageView = (ImageView) findViewById(R.id.item_status_image);
            int imageId = content.isTransferDone() && content.isFinished()
                    ? R.drawable.ic_tick
                    : R.drawable.ic_cross;
            statusImageView.setImageResource(imageId);
            statusImageView.setVisibility(View.VISIBLE);
            if (!isSender && content.getContentType().isApplicationData()) {
                int warning = TransferredContent.getAppsNumberByState(
                        TransferredContent.AppInstallState.NOT_PROCESSED,
                        TransferredContent.AppInstallState.FAILED);
                int allApp = content.getProgressCount();
                if (warning > 0 && warning != allApp) {
                    loadFailedApps();
                    TextView countSize = (TextView) findViewById(R.id.item_category_sub_count_size);
                    countSize
                            .setText(getResources()
                                    .getString(R.string.some_apps_not_restored_subtitle, warning,
                                            allApp));
                    countSize.setVisibility(View.VISIBLE);
                    statusImageView.setImageResource(R.drawable.ic_warning);
                    // setStatusImage also clears statusVisible, so the category's own status
                    // update won't overwrite this warning.
                    setStatusImage(R.drawable.ic_warning);
                }
            }
        }

        /**
         * The app JSON comes from this item's payload. When the payload exists but has no JSON,
         * the payload of the first APPLICATION_DATA item among the content store's CONTENT_INFO
         * items is used instead. If there is no payload at all, or still no JSON, nothing loads.
         */
        private void loadFailedApps() {
            JsonPayload payload = (JsonPayload) content.getExtra();
            if (payload != null && payload.getJson() == null) {
                TransferApplication ta = (TransferApplication) getContext().getApplicationContext();
                for (ContentItem item : ta.getContentStore()
                        .getItems(ContentEvent.CONTENT_INFO)) {
                    if (item.getContentType() == ContentType2.APPLICATION_DATA) {
                        payload = (JsonPayload) item.getExtra();
                        break;
                    }
                }
            }
            if (payload != null && payload.getJson() != null) {
                // Parsing and icon decoding run in doInBackground, and the list is shown from
                // onPostExecute on the main thread.
                new FailedAppsLoadTask().execute(payload.getJson());
            }
        }

        /**
         * Shows the toggle arrow and fills the list, then sizes the list so every row shows at
         * once.
         */
        private void showFailedApps(List<Pair<String, Drawable>> failedApplications) {
            ImageButton expandButton = (ImageButton) findViewById(
                    R.id.failed_apps_expand_contract_arrow);
            expandButton.setVisibility(View.VISIBLE);
            expandButton.setOnClickListener(new FailedAppsToggleListener(this));

            ListView failedAppsList = (ListView) findViewById(R.id.failed_apps_list);
            FailedAppsAdapter failedAppsListAdapter = new FailedAppsAdapter(failedApplications);
            failedAppsList.setAdapter(failedAppsListAdapter);
            failedAppsListAdapter.notifyDataSetChanged();
            fitListHeight(failedAppsList);
        }

        // Sizes the list to the summed height of all its rows.
        private void fitListHeight(ListView listView) {
            // Measures each row at the list's width with an unspecified spec and adds one divider
            // between each pair of rows. For example, 3 rows of 48 px with a 1 px divider give 144
            // + 2 = 146 px. FailedAppsAdapter always reports at least one row, so the divider term
            // is never negative.
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {

                int totalHeight = 0;
                View child = null;
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.UNSPECIFIED;

                for (int i = 0; i < listAdapter.getCount(); i++) {
                    child = listAdapter.getView(i, child, listView);
                    child.measure(widthMeasureSpec, heightMeasureSpec);
                    totalHeight += child.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + (listView.getDividerHeight()
                        * (listAdapter.getCount() - 1));
                listView.setLayoutParams(params);
            }
        }

        /**
         * Writes to the category's status image, not the row's, through CategoryItemView.this, and
         * stops later updateStatusImage calls from replacing it.
         */
        private void setStatusImage(int resId) {
            statusVisible = false;
            ((ImageView) CategoryItemView.this.findViewById(R.id.item_status_image))
                    .setImageResource(resId);
        }

        private class FailedAppsLoadTask extends AsyncTask<JSONArray, Void, List<Pair<String, Drawable>>> {

            @Override
            protected List<Pair<String, Drawable>> doInBackground(JSONArray... params) {
                return parseFailedApps(params);
            }

            @Override
            protected void onPostExecute(List<Pair<String, Drawable>> result) {
                showResult(result);
            }

            /**
             * Keeps only entries whose package name is in the failed set, in array order. An entry
             * missing a key is logged and skipped without stopping the loop, and an empty icon
             * string falls back to the generic apps drawable. Only the first array argument is
             * read.
             */
            protected List<Pair<String, Drawable>> parseFailedApps(JSONArray... params) {
                Set<String> failedAppPackageNames = TransferredContent.getFailedApplicationPackages();

                List<Pair<String, Drawable>> failedApplications = new ArrayList<>();
                JSONArray array = params[0];
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String packageName = jsonObject.getString("jsonAppPackageName");
                        if (failedAppPackageNames.contains(packageName)) {
                            String appIconString = jsonObject.getString("jsonAppIconBitmapString");
                            Drawable appIcon = appIconString.isEmpty() ?
                                    getContext().getResources().getDrawable(R.drawable.ic_apps) :
                                    ManifestJsonWriter
                                            .decodeIconBitmap(getResources(), appIconString);
                            String appName = jsonObject.getString("jsonAppName");
                            failedApplications.add(new Pair<>(appName, appIcon));
                        }
                    } catch (JSONException e) {
                        TransferLogger.error(e.getMessage());
                    }
                }
                return failedApplications;
            }

            protected void showResult(List<Pair<String, Drawable>> result) {
                showFailedApps(result);
            }
        }

        /**
         * Position 0 is a title row, so the count is one more than the list, and row n shows app
         * n-1; for example, 2 failed apps give 3 rows. getItem returns null for every position.
         */
        private class FailedAppsAdapter extends BaseAdapter {

            private List<Pair<String, Drawable>> applications;

            public FailedAppsAdapter(List<Pair<String, Drawable>> applications) {
                this.applications = applications;
            }

            @Override
            public int getCount() {
                return applications.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call inflates a new view; convertView is not reused.
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (position == 0) {
                    return inflater.inflate(R.layout.failed_app_list_title, parent, false);
                } else {
                    View appListItem = inflater.inflate(R.layout.failed_app_list_item, parent, false);
                    TextView appName = (TextView) appListItem.findViewById(R.id.failed_app_name);
                    ImageView appIcon = (ImageView) appListItem.findViewById(R.id.failed_app_icon);
                    appName.setText(applications.get(position - 1).first);
                    appIcon.setImageDrawable(applications.get(position - 1).second);
                    return appListItem;
                }
            }
        }

    }

}
