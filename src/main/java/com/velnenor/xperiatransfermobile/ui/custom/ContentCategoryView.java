/*
 * Builds one expandable row of the content list: a category header with a title, a count, and
 * either a checkbox or a status icon, above a nested list of sub item views, one per content type.
 * A caller creates the view with a category and a list state, then passes each ContentInformation
 * to addContentInformation. That method stores it in the category, finds or creates the matching
 * ContentItemView, and refreshes the header count and visibility. The header and the sub items
 * share mCategory, mState, mIsSender and the listener fields, and a sub item checkbox change
 * writes the selection back and recomputes the header. setIsSender should be called before content
 * is added, because both the header and the sub items read it while rendering.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.animation.Animator;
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
import com.velnenor.xperiatransfermobile.content.AppsMetaData;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.ContentListState;
import com.velnenor.xperiatransfermobile.util.JSONUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom view that has category for sub content groups.
 */
public class ContentCategoryView extends LinearLayout implements View.OnClickListener {

    /**
     * The alpha and translation constants are the end values that toggleExpand animates the sub
     * list to. The NOT_CONTRACTED pair is used when the list is currently expanded and is closing,
     * and the CONTRACTED pair when it is closed and is opening.
     */
    private static final int ALPHA_NOT_CONTRACTED = 0;

    private static final int TRANSLATION_NOT_CONTRACTED = 0;

    private static final int ALPHA_CONTRACTED = 1;

    private static final int TRANSLATION_CONTRACTED = 1;

    /**
     * Rotation targets for the arrow. It turns to 180 degrees when a list opens and back to 0 when
     * it closes, so the arrow flips on each toggle.
     */
    private static final int START_ROTATION_DEGREES = 0;

    private static final int END_ROTATION_DEGREES = 180;

    /**
     * Duration in milliseconds shared by the arrow rotation and the list animation, so both finish
     * together.
     */
    private static final long ANIMATION_DURATION = 300L;

    /**
     * Set once in initView. Its ContentInformation list feeds both the header counts and the sub
     * item views.
     */
    private ContentCategory mCategory;

    /**
     * Fixed at construction. It decides which header controls are shown and which update path
     * runs: the COMPLETE branch or the default transfer branch.
     */
    private ContentListState mState;

    /**
     * Read while rendering. It picks the checkbox colour, whether a permission denial disables an
     * item, each item's checked state, and whether the list of apps that were not restored is
     * built (only when this device is not the sender).
     */
    private boolean mIsSender;

    /**
     * Expanded state of the sub item list. It starts false and is replaced by the return value of
     * toggleExpand on each header or arrow click.
     */
    private boolean mIsExpanded;

    /**
     * Cleared when a sub item puts a warning icon on the header directly, so later calls to
     * updateCategoryForComplete leave that icon in place.
     */
    private boolean mShouldUpdateCategoryStatusImage = true;

    /**
     * These listeners stay null until their setter is called, and each click handler checks for
     * null before notifying.
     */
    ContentInfoClickListener mUnavailableContentInfoClickListener;

    ContentInfoClickListener mNotMatchVersionContentInfoClickListener;

    ContentInfoClickListener mAppsNotSupportedClickListener;

    ContentInfoClickListener mContentItemListListClickListener;

    /**
     * Notified after a sub item checkbox change, once the header has already been recomputed.
     */
    private ContentSelectionListener mSelectionListener;

    /**
     * The layout is inflated into this view first, so initView can find its children. mState is
     * assigned before initView because initView switches on it.
     */
    public ContentCategoryView(Context context, ContentCategory category, ContentListState state) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_content_category_item, this, true);
        mState = state;
        initView(category);
    }

    public void setContentSelectionListener(ContentSelectionListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Used to notify that an {@link ContentInformation} has been clicked.
     */
    public void setUnavailableContentInfoClickListener(
            ContentInfoClickListener unavailableContentInfoClickListener) {
        mUnavailableContentInfoClickListener = unavailableContentInfoClickListener;
    }

    /**
     * Used to notify that an {@link ContentInformation} has been clicked.
     */
    public void setNotMatchVersionContentInfoClickListener(
            ContentInfoClickListener notMatchVersionContentInfoClickListener) {
        mNotMatchVersionContentInfoClickListener = notMatchVersionContentInfoClickListener;
    }

    /**
     * Used to notify that an {@link ContentInformation} has been clicked.
     */
    public void setAppsNotSupportedClickListener(
            ContentInfoClickListener appsNotSupportedClickListener) {
        mAppsNotSupportedClickListener = appsNotSupportedClickListener;
    }

    /**
     * Used to notify that content item list has been clicked.
     */
    public void setContentItemListClickListener(
            ContentInfoClickListener contentItemListListClickListener) {
        mContentItemListListClickListener = contentItemListListClickListener;
    }

    public ContentCategory getContentCategory() {
        return mCategory;
    }

    public void setCategoryTitle(int resourceId) {
        ((TextView) findViewById(R.id.item_category_title)).setText(resourceId);
    }

    /**
     * Adds information to the category and sub item view.
     */
    public void addContentInformation(ContentInformation info) {
        // The order matters. The category must hold the info before updateCategoryView counts it,
        // and updateContentItem creates the sub item view the first time a content type appears.
        mCategory.addContentInformation(info);
        updateContentItem(info);
        updateCategoryView();
    }

    @Override
    public void onClick(View view) {
        // Handles header clicks. On a checkbox click the widget has already toggled itself, so its
        // new state is copied into the category and then pushed to every sub item checkbox.
        switch (view.getId()) {
            case R.id.item_category_checkbox:
                CheckBox categoryCheckbox = (CheckBox) findViewById(R.id.item_category_checkbox);
                mCategory.setCategorySelected(categoryCheckbox.isChecked());
                updateAllContentItemsCheckboxes();
                break;
            case R.id.item_category_category_container:
            case R.id.item_category_expand_contract_arrow:
                // HOME_LAYOUT has no arrow, because initView hides it. A click on its header
                // toggles the checkbox instead of expanding, but only while the checkbox is
                // enabled, which updateCategoryForTransfer allows only when some content has data.
                if (mCategory != ContentCategory.HOME_LAYOUT) {
                    View expandContract = findViewById(R.id.item_category_expand_contract_arrow);
                    View subItemList = findViewById(R.id.item_category_content_list);
                    mIsExpanded = toggleExpand(mIsExpanded, expandContract, subItemList);
                } else {
                    // The checkbox is looked up inside the clicked view, so this branch relies on
                    // the checkbox being a descendant of the category container.
                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.item_category_checkbox);
                    if (checkbox.isEnabled()) {
                        checkbox.toggle();
                        mCategory.setCategorySelected(checkbox.isChecked());
                        updateAllContentItemsCheckboxes();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * For settings whether correct direction should be used for icons and text.
     * @param isSender True if the device is the sender part in the transfer, false otherwise.
     */
    public void setIsSender(boolean isSender) {
        mIsSender = isSender;
    }

    /**
     * The whole view starts GONE, and only updateCategoryView makes it visible. In the TRANSFER
     * state the checkbox is shown and wired to onClick; in the COMPLETE state the status image is
     * shown instead.
     */
    private void initView(ContentCategory contentCategory) {
        mCategory = contentCategory;
        ImageButton contractButton = (ImageButton) findViewById(
                R.id.item_category_expand_contract_arrow);
        setCategoryTitle(mCategory.getNameResId());
        contractButton.setOnClickListener(this);
        findViewById(R.id.item_category_category_container).setOnClickListener(
                this);
        setVisibility(View.GONE);
        switch (mState) {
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
        // For HOME_LAYOUT the selection is cleared unless the list is COMPLETE and the category
        // was already selected, and the count and arrow are hidden.
        if (mCategory ==
                ContentCategory.HOME_LAYOUT) {
            mCategory.setCategorySelected(
                    mState == ContentListState.COMPLETE && mCategory.isCategorySelected());
            findViewById(R.id.item_category_title_content_count).setVisibility(View.GONE);
            contractButton.setVisibility(View.GONE);
        }
    }

    /**
     * returns new expand contract state.
     *
     * @param isExpanded
     *            current state true == expanded.
     * @return the new state, true == expanded.
     */
    final boolean toggleExpand(boolean isExpanded, final View expandContractView,
                               final View subItemListView) {
        // Used both for the category list and for the list of apps that were not restored. The
        // list is made VISIBLE at the start of an opening animation and set GONE only at the end
        // of a closing one, so it stays on screen while it animates. Example: with isExpanded
        // false, the arrow turns to 180, the list animates to translation 1 and alpha 1 and
        // becomes visible, and true is returned.
        float rotationDegrees = isExpanded ? START_ROTATION_DEGREES : END_ROTATION_DEGREES;
        ObjectAnimator.ofFloat(expandContractView, View.ROTATION, rotationDegrees)
                .setDuration(ANIMATION_DURATION).start();
        // setListener replaces any listener from an earlier toggle, so only the latest call's
        // visibility rules apply to this view's animator.
        subItemListView.animate().setDuration(ANIMATION_DURATION)
                .translationY(isExpanded ? TRANSLATION_NOT_CONTRACTED : TRANSLATION_CONTRACTED)
                .alpha(isExpanded ? ALPHA_NOT_CONTRACTED : ALPHA_CONTRACTED)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (!isExpanded) {
                            subItemListView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (isExpanded) {
                            subItemListView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) { }
                }).start();
        // The caller must store this value. Nothing here records the new state.
        return !isExpanded;
    }

    /**
     * Reapplies the category selection to every sub item. Any item view that is missing gets
     * created on the way.
     */
    private void updateAllContentItemsCheckboxes() {
        for (ContentInformation contentInformation : mCategory.getContentInformations()) {
            updateCheckboxesForContent(contentInformation);
        }
    }

    /**
     * Updates the check boxes in the corresponding {@link ContentItemView}
     * @param contentInformation is used to determine which checkboxes that should be update
     */
    private void updateCheckboxesForContent(ContentInformation contentInformation) {
        // Changes only the checkbox. Because the OnCheckedChangeListener is attached in
        // updateViewForTransfer, a state change here runs onCheckedChanged, which updates the
        // info's selection and the header.
        ContentItemView contentItemView = getItemViewForContent(contentInformation);
        contentItemView.setContentInformationAndCheckbox(contentInformation);
    }

    /**
     * Updates the corresponding {@link ContentItemView} with the information saved in
     * {@link ContentInformation}
     * @param contentInformation is used to get the correct {@link ContentItemView} and set
     * {@link ContentInformation}
     */
    protected void updateContentItem(ContentInformation contentInformation) {
        // Makes sure the view exists, then runs the full refresh of its title, icon, status and
        // text.
        ContentItemView contentItemView = getItemViewForContent(contentInformation);
        contentItemView.setContentInformationAndUpdateView(contentInformation);
    }

    /**
     * Scans the sub list for a child whose info has the same content type, skipping children that
     * are not item views. If more than one matches, the last one is used. A new view is appended
     * only when none matches, and its list icon is configured only at creation, because
     * setContentItemListIcon may remove that icon for good.
     */
    private ContentItemView getItemViewForContent(ContentInformation contentInformation) {
        ViewGroup subItemList = (ViewGroup) findViewById(R.id.item_category_content_list);
        ContentItemView contentItemView = null;
        for (int i = 0; i < subItemList.getChildCount(); i++) {
            if (subItemList.getChildAt(i) instanceof ContentItemView) {
                ContentItemView contentItemViewAtPosition =
                        (ContentItemView) subItemList.getChildAt(i);
                if (contentItemViewAtPosition.getContentInformation().getContentType() ==
                        contentInformation.getContentType()) {
                    contentItemView = contentItemViewAtPosition;
                }
            }
        }

        if (contentItemView == null) {
            contentItemView = new ContentItemView(getContext());
            subItemList.addView(contentItemView);
            contentItemView.setContentItemListIcon(contentInformation);
        }
        return contentItemView;
    }

    /**
     * In COMPLETE, the counter shows successful items out of selected ones, and the whole category
     * is hidden when nothing was selected. In every other state, it shows selected items out of
     * items with data, and the category stays visible. Example: with 3 items with data and 2
     * selected, the string is formatted with 2 and 3.
     */
    private void updateCategoryView() {
        TextView counterView = (TextView) findViewById(R.id.item_category_title_content_count);
        List<ContentInformation> selectedList;
        List<ContentInformation> successfulList;
        int contentSize;
        int viewVisibility = VISIBLE;
        switch (mState) {
            case COMPLETE:
                selectedList = mCategory.getSelectedContent();
                successfulList = mCategory.getSuccessfulContent();
                updateCategoryForComplete(counterView,
                        selectedList,
                        successfulList.size());
                contentSize = selectedList.size();
                viewVisibility = (contentSize == 0) ? GONE : VISIBLE;
                break;
            default:
                selectedList = mCategory.getSelectedContent();
                contentSize = mCategory.getContentWithDataCount();
                updateCategoryForTransfer(counterView,
                        selectedList,
                        contentSize);
                // In the transfer states the first number in the counter is the selected count, so
                // the selected list is reused in place of a success list.
                successfulList = selectedList;
                break;
        }
        counterView.setText(getContext().getString(R.string.cloud_content_list_content_title_count,
                successfulList.size(),
                contentSize));
        setVisibility(viewVisibility);
    }

    /**
     * Updates category to show how many content items that are selected
     * and how many could be selected.
     *
     * @param counterView The view to update.
     * @param contentSize The content size.
     * @param selectedList List containing all selected {@link ContentInformation}
     */
    private void updateCategoryForTransfer(TextView counterView,
                                           List<ContentInformation> selectedList,
                                           int contentSize) {
        // The checkbox, title and counter are enabled only when at least one item has data, and
        // the checkbox is checked only if the category is also selected. The counter takes the
        // sender or receiver colour when every item with data is selected. Example: contentSize 4
        // with 4 selected is coloured, while 3 of 4 uses the title's colours.
        TextView title = (TextView) findViewById(R.id.item_category_title);
        CheckBox categoryCheckBox = (CheckBox) findViewById(R.id.item_category_checkbox);
        UIUtil.setCheckboxColor(getContext(), categoryCheckBox, mIsSender);
        boolean selected = contentSize > 0;
        categoryCheckBox.setEnabled(selected);
        categoryCheckBox.setChecked(selected && mCategory.isCategorySelected());
        title.setEnabled(selected);
        counterView.setEnabled(selected);

        if (selected && selectedList.size() == contentSize) {
            int colorResId = mIsSender ? R.color.sender_main_color : R.color.receiver_main_color;
            counterView.setTextColor(getResources().getColor(colorResId));
        } else {
            counterView.setTextColor(title.getTextColors());
        }
        categoryCheckBox.setVisibility(VISIBLE);
    }

    private void updateCategoryForComplete(TextView counterView,
                                           List<ContentInformation> selectedList,
                                           int successfulSize) {
        // Returns early once a sub item has set its own warning icon on the header, so that icon
        // is not replaced.
        if (!mShouldUpdateCategoryStatusImage) {
            return;
        }
        ImageView statusImageView = (ImageView) findViewById(R.id.item_status_image);
        View title = findViewById(R.id.item_category_title);
        title.setEnabled(true);
        // Shows a tick when every selected item succeeded, a cross when none did, and a warning
        // for a partial result. Example: with 5 selected, 5 successful gives a tick, 0 gives a
        // cross, and 2 gives a warning.
        int resourceId =
                (selectedList.size() == successfulSize)
                        ? R.drawable.ic_tick
                        : successfulSize == 0
                        ? R.drawable.ic_cross
                        : R.drawable.ic_warning;
        counterView.setVisibility(GONE);
        statusImageView.setImageResource(resourceId);
        statusImageView.setVisibility(VISIBLE);
    }

    /**
     * The sub item view on the content list.
     */
    class ContentItemView extends RelativeLayout implements OnClickListener,
            CompoundButton.OnCheckedChangeListener {

        /**
         * The info this row renders. Both setters replace it, and mContentType is cached from it
         * at the same time.
         */
        private ContentInformation mContentInfo;

        Content mContentType;

        /**
         * Expanded state of this row's list of apps that were not restored, updated through
         * toggleExpand.
         */
        boolean mFailedAppListExpanded;

        /**
         * Only inflates the sub item layout. The content is supplied later through one of the two
         * setters.
         */
        public ContentItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.view_category_sub_item, this, true);
        }

        public ContentInformation getContentInformation() {
            return mContentInfo;
        }

        public void setContentInformationAndUpdateView(
                ContentInformation contentInformation) {
            mContentInfo = contentInformation;
            mContentType = mContentInfo.getContentType();
            updateView();
        }

        public void setContentInformationAndCheckbox(
                ContentInformation contentInformation) {
            mContentInfo = contentInformation;
            mContentType = mContentInfo.getContentType();
            // Uses the same conditions as the enabled test in updateView. For an item that cannot
            // be selected, the checkbox is left as it is.
            boolean itemShouldBeVisible = (mContentInfo.getFileCount() > 0)
                    && !(mContentInfo.isPermissionDenied() && mIsSender)
                    && mContentInfo.isExtractionPossible()
                    && mContentInfo.isBackupManagerVersionCompatible()
                    && mContentInfo.isVersionMatch()
                    && mContentInfo.isSupported()
                    && mContentInfo.isFileIntegrityOk();
            if (itemShouldBeVisible) {
                CheckBox checkbox = ((CheckBox) findViewById(R.id.item_category_checkbox));
                checkbox.setChecked(mContentInfo.shouldItemBeVisible(mIsSender));
            }
        }

        /**
         * If the type has a selection list, the icon is shown, and a tap sends an analytics event
         * (when analytics is enabled) and passes the type to the list listener. Otherwise the icon
         * is removed from its parent, so later lookups of item_selection_list return null, which
         * is why updateViewForTransfer checks that reference for null.
         */
        private void setContentItemListIcon(final ContentInformation contentInformation) {
            ImageView contentItemListIcon = (ImageView) findViewById(R.id.item_selection_list);
            if (contentInformation.getContentType().hasSelectionList()) {
                contentItemListIcon.setVisibility(View.VISIBLE);
                contentItemListIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Analytics.isEnabled()) {
                            Analytics.getInstance().sendEvent(
                                    Analytics.getInstance().getTransferCategory(),
                                    "application picker",
                                    "started");
                        }
                        if (mContentItemListListClickListener != null) {
                            mContentItemListListClickListener.onContentInfoClicked(
                                    contentInformation.getContentType());
                        }
                    }
                });
            } else {
                ((ViewGroup) contentItemListIcon.getParent()).removeView(contentItemListIcon);
            }
        }

        /**
         * Registered only while the row is enabled. Setting the checkbox to the opposite of
         * shouldItemBeVisible runs onCheckedChanged, which stores the new selection.
         */
        @Override
        public void onClick(final View v) {
            ((CheckBox) findViewById(R.id.item_category_checkbox))
                    .setChecked(!mContentInfo.shouldItemBeVisible(mIsSender));
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The selection is stored first so that updateCategoryView in the outer view counts
            // it. The listener then sees the updated info.
            mContentInfo.setSelectedForTransfer(isChecked);
            updateCategoryView();
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionChanged(mContentInfo);
            }
        }

        /**
         * Update the icon and text in the labels. also updates the count of sms, mms. also
         * determines if user can select it or not.
         */
        protected void updateView() {
            // Sets the title and icon from the content type. COMPLETE shows the transfer result.
            // Every other state works out whether the item can be selected, tints the icon grey or
            // black to match, and builds the transfer controls.
            TextView title = (TextView) findViewById(R.id.item_category_sub_title);
            ImageView icon = ((ImageView) findViewById(R.id.item_category_sub_icon));
            title.setText(mContentType.getString(true));
            icon.setImageResource(mContentType.getDrawable());
            boolean hasData = mContentInfo.getFileCount() > 0;

            switch (mState) {
                case COMPLETE:
                    updateViewForComplete();
                    break;
                default:
                    // Every check must pass. A permission denial disables the item only on the
                    // sender, so on the receiver a denied item can still be enabled.
                    boolean enabled = (hasData)
                            && !(mContentInfo.isPermissionDenied() && mIsSender)
                            && mContentInfo.isExtractionPossible()
                            && mContentInfo.isBackupManagerVersionCompatible()
                            && mContentInfo.isVersionMatch()
                            && mContentInfo.isSupported()
                            && mContentInfo.isFileIntegrityOk();

                    title.setEnabled(enabled);

                    if (!enabled) {
                        icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.disable_grey),
                                PorterDuff.Mode.SRC_ATOP);
                    } else {
                        icon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                    updateViewForTransfer(enabled);
                    break;
            }
        }

        /**
         * The row itself is clickable only when enabled. The checked-change listener is attached
         * before setChecked, so the initial setChecked may already fire onCheckedChanged and write
         * the selection back.
         */
        private void updateViewForTransfer(boolean enabled) {
            TextView subTitle = (TextView) findViewById(R.id.item_category_sub_sms_mms);
            TextView subContentCountDetail = (TextView) findViewById(
                    R.id.item_category_sub_count_size);
            CheckBox checkBox = (CheckBox) findViewById(R.id.item_category_checkbox);
            ImageView contentItemList = (ImageView) findViewById(R.id.item_selection_list);
            setOnClickListener(enabled ? this : null);
            UIUtil.setCheckboxColor(getContext(), checkBox, mIsSender);
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setEnabled(enabled);
            checkBox.setChecked(mContentInfo.shouldItemBeVisible(mIsSender));
            checkBox.setVisibility(VISIBLE);

            int itemUnavailableTextResId = R.string.content_subtitle_no_data_found;
            if (enabled) {
                // For conversations the count line shows only the size, and the SMS and MMS counts
                // go into the subtitle instead.
                boolean containsSmsAndMms = (mContentType == Content.CONVERSATIONS);
                // For types with a selection list, the count and size come from the item handler.
                // On the sender, the box stays checked only when at least one item is selected and
                // the info would otherwise be checked. hideContentInfoIcon makes sure the checkbox
                // is visible.
                if (mContentType.hasSelectionList()) {
                    ContentItemHandler handler = ContentItemFactory.getContentHandler(getContext(),
                            mContentType);
                    subContentCountDetail.setText(getContentItemCountSizeString(handler));
                    if (handler != null && handler.getIsSenderDevice()) {
                        boolean isChecked = handler.getNumberOfSelectedItems() != 0
                                && mContentInfo.shouldItemBeVisible(mIsSender);
                        checkBox.setChecked(isChecked);
                    }
                    hideContentInfoIcon();
                } else {
                    subContentCountDetail.setText(getCountSizeString(containsSmsAndMms));
                }
                subContentCountDetail.setEnabled(true);
                subContentCountDetail.setVisibility(VISIBLE);
                if (containsSmsAndMms) {
                    subTitle.setText(getSmsMmsString());
                    subTitle.setVisibility(VISIBLE);
                } else {
                    subTitle.setVisibility(View.GONE);
                }
                // Reached only on the receiver, because a denial on the sender disables the item.
                // The subtitle is hidden and the count text is replaced with the denial message.
                if (mContentInfo.isPermissionDenied()) {
                    subTitle.setVisibility(View.GONE);
                    subContentCountDetail.setText(R.string.permission_denied_by_user);
                }
            } else {
                // Some error occurred. Use default text or set unavailable icon.
                subContentCountDetail.setEnabled(false);
                subContentCountDetail.setVisibility(VISIBLE);
                subTitle.setVisibility(View.GONE);
                if (contentItemList != null) {
                    contentItemList.setVisibility(GONE);
                }

                // The first failing check chooses the message, in this order: not supported,
                // permission denied on the sender, backup manager not compatible, file integrity
                // failed, version mismatch, then application data. Example: an item that is both
                // unsupported and mismatched shows the not-supported text and icon.
                if (!mContentInfo.isSupported()) {
                    itemUnavailableTextResId = R.string.content_subtitle_not_supported_by_device;
                    showAppsNotSupportedInfoIcon();
                } else if (mContentInfo.isPermissionDenied() && mIsSender) {
                    itemUnavailableTextResId = R.string.permission_denied_by_user;
                } else if(!mContentInfo.isBackupManagerVersionCompatible()) {
                    itemUnavailableTextResId = R.string.content_subtitle_backup_manager_not_compatible;
                } else if (!mContentInfo.isFileIntegrityOk()) {
                    itemUnavailableTextResId = R.string.content_subtitle_file_integrity_failed;
                } else if(!mContentInfo.isVersionMatch()) {
                    showVersionNotMatchInfoIcon();
                    itemUnavailableTextResId = R.string.content_subtitle_app_version_not_match;
                } else if (mContentType == Content.APPLICATION_DATA) {
                    if (contentItemList != null) {
                        contentItemList.setVisibility(VISIBLE);
                    }
                    if (!mContentInfo.isExtractionPossible()) {
                        boolean isSDCardTransfer = XTPreferences.isSdCardTransfer(getContext());
                        if (isSDCardTransfer) {
                            // This changes the unavailable info string on the content type object
                            // itself, not on this view, so the info dialog for this type then
                            // shows the SD card text.
                            mContentInfo.getContentType().setUnavailableInfoString(R.string
                              .sd_card_unavailable_content_info_dialog_text_applications_app_list);
                        }
                        itemUnavailableTextResId = isSDCardTransfer
                            ? R.string.sd_card_content_subtitle_not_enough_space_on_the_sending_device
                            : R.string.content_subtitle_not_enough_space_on_the_sending_device;
                        showUnavailableInfoIcon();
                    } else {
                        hideContentInfoIcon();
                        ContentItemHandler handler = ContentItemFactory.getContentHandler(getContext(),
                                mContentType);
                        // When the handler has items, their count and size replace the message,
                        // and the early return stops the default no-data text from overwriting
                        // them.
                        if (handler != null && handler.getContentItemList().size() > 0) {
                            subContentCountDetail.setText(getContentItemCountSizeString(handler));
                            return;
                        }
                    }
                } else if (mContentType.isUnavailableInfoStringEnabled()) {
                    // An item that failed none of the named checks, usually for lack of data,
                    // keeps the default no-data text and gets the info icon only if its type
                    // allows it.
                    showUnavailableInfoIcon();
                }
                subContentCountDetail.setText(itemUnavailableTextResId);
            }
        }

        /**
         * The three show helpers differ only in which listener they notify, and each reads
         * mContentType when the icon is tapped.
         */
        private void showUnavailableInfoIcon() {
            showContentInfoIcon(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mUnavailableContentInfoClickListener != null) {
                        mUnavailableContentInfoClickListener.onContentInfoClicked(mContentType);
                    }
                }
            });
        }

        private void showVersionNotMatchInfoIcon() {
            showContentInfoIcon(new OnClickListener() {
                @Override public void onClick(View view) {
                    if (mNotMatchVersionContentInfoClickListener != null) {
                        mNotMatchVersionContentInfoClickListener.onContentInfoClicked(mContentType);
                    }
                }
            });
        }

        private void showAppsNotSupportedInfoIcon() {
            showContentInfoIcon(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAppsNotSupportedClickListener != null) {
                        mAppsNotSupportedClickListener.onContentInfoClicked(mContentType);
                    }
                }
            });
        }

        /**
         * The click listener from the previous call is replaced.
         */
        private void showContentInfoIcon(OnClickListener listener) {
            // Make sure that we don't show the checkbox in combination with the info icon.
            findViewById(R.id.item_category_checkbox).setVisibility(View.GONE);
            ImageView contentInfoIcon = (ImageView) findViewById(R.id.content_info_icon);
            contentInfoIcon.setVisibility(View.VISIBLE);
            contentInfoIcon.setOnClickListener(listener);
        }

        /**
         * The reverse of showContentInfoIcon: the checkbox comes back and the info icon is hidden.
         */
        private void hideContentInfoIcon() {
            findViewById(R.id.item_category_checkbox).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.content_info_icon)).setVisibility(View.GONE);
        }

        /**
         * Returns a string with the format "number of items / size"
         */
        private String getCountSizeString(boolean isConversations) {
            // Example: for conversations only the size string is returned. Any other type gets the
            // item count string, then " / ", then the size.
            String sizeString = getContext().getString(R.string.receiver_transfer_size,
                    Formatter.formatFileSize(getContext(), mContentInfo.getTotalFileSize()));
            if (isConversations) {
                return sizeString;
            }
            return getContext().getString(R.string.receiver_transfer_nbr_of_items,
                    mContentInfo.getFileCount()) + " / " + sizeString;
        }

        /**
         * Returns a string with the format "number of sms / number of mms"
         */
        private String getSmsMmsString() {
            // Casts the metadata to ConversationsMetaData for the counts. For any other type it
            // logs an error and returns an empty string.
            if (mContentInfo.getContentType() == Content.CONVERSATIONS) {
                return getContext().getString(
                        R.string.receiver_transfer_nbr_of_sms,
                        ((ConversationsMetaData) mContentInfo
                                .getMetaData()).getSmsCount())
                        + " / "
                        + getContext().getString(R.string.receiver_transfer_nbr_of_mms,
                        ((ConversationsMetaData) mContentInfo.getMetaData()).getMmsCount());
            }
            TransferLog.e("NOT conversations info!");
            return "";
        }

        /**
         * On the receiver it falls back to the info's full count and size. On the sender it
         * reports only the items selected in the handler.
         */
        private String getContentItemCountSizeString(ContentItemHandler itemHandler) {
            if (!itemHandler.getIsSenderDevice()) {
                return getCountSizeString(false);
            }
            String sizeString = getContext().getString(R.string.receiver_transfer_size,
                    Formatter.formatFileSize(getContext(), itemHandler.getSelectedContentItemsSize()));
            return getContext().getString(R.string.receiver_transfer_nbr_of_items,
                    itemHandler.getNumberOfSelectedItems()) + " / " + sizeString;
        }

        private void updateViewForComplete() {
            ImageView iconView = (ImageView) findViewById(R.id.item_status_image);
            // A tick needs both a finished transfer and finished content; otherwise a cross is
            // shown.
            int resourceId = (mContentInfo.isTransferDone() && mContentInfo.isContentFinished())
                        ? R.drawable.ic_tick : R.drawable.ic_cross;
            iconView.setImageResource(resourceId);
            iconView.setVisibility(View.VISIBLE);
            // Only on the receiver, for application content: the count covers apps in the
            // NOT_PROCESSED or FAILED state. Example: 3 such apps out of 10 shows the partial
            // subtitle, a warning icon and the list, while 0 or all 10 keep the tick or cross.
            if (!mIsSender && mContentInfo.getContentType().isApplicationContent()) {
                int installedAppsCount = TransferredContent.getAppsNumberByState(
                        TransferredContent.AppInstallState.NOT_PROCESSED,
                        TransferredContent.AppInstallState.FAILED);
                int installedAppsTotal = mContentInfo.getFileCount();
                if (installedAppsCount > 0 && installedAppsCount != installedAppsTotal) {
                    initFailedApplicationList();
                    TextView subContentCountDetail = (TextView)findViewById(
                            R.id.item_category_sub_count_size);
                    subContentCountDetail.setText(
                            getResources().getString(R.string.some_apps_not_restored_subtitle,
                                    installedAppsCount, installedAppsTotal));
                    subContentCountDetail.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.ic_warning);
                    // This also marks the header so later category refreshes keep this warning.
                    updateCategoryStatusIcon(R.drawable.ic_warning);
                }
            }
        }

        private void initFailedApplicationList() {
            // Uses the details from this info's metadata. If the metadata exists but lacks the
            // details array, the first APPLICATION_DATA entry in the content database is used
            // instead; if the metadata is null, no lookup happens and nothing is shown.
            AppsMetaData appsMetaData = (AppsMetaData) mContentInfo.getMetaData();

            if (appsMetaData != null && appsMetaData.getAppDetailsJsonArray() == null) {
                // The app details are missing, look for them in the local content list.
                for (ContentInformation contentInfo : ((TransferApplication) getContext().
                        getApplicationContext()).getContentDatabase().
                        getContent(ContentDatabase.ObserverType.CONTENT_INFO)) {
                    if (contentInfo.getContentType() == Content.APPLICATION_DATA) {
                        appsMetaData = (AppsMetaData) contentInfo.getMetaData();
                        break;
                    }
                }
            }
            if (appsMetaData != null && appsMetaData.getAppDetailsJsonArray() != null) {
                // The JSON is parsed on a background thread, and the list is built when the task
                // posts its result.
                new ExtractAppInfoFromJsonTask().execute(appsMetaData.getAppDetailsJsonArray());
            }
        }

        /**
         * Shows the arrow, wires it to toggleExpand with this row's own state, fills the list and
         * sizes it to its full content height.
         */
        private void showFailedAppsList(List<Pair<String, Drawable>> failedAppInfo) {
            ImageButton arrowButton = (ImageButton) findViewById(
                    R.id.failed_apps_expand_contract_arrow);
            arrowButton.setVisibility(View.VISIBLE);
            arrowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFailedAppListExpanded = toggleExpand(mFailedAppListExpanded,
                                findViewById(R.id.failed_apps_expand_contract_arrow),
                                findViewById(R.id.failed_apps_list));
                }
            });

            ListView failedAppsList =
                    (ListView) findViewById(R.id.failed_apps_list);
            FailedAppsAdapter appsAdapter = new FailedAppsAdapter(failedAppInfo);
            failedAppsList.setAdapter(appsAdapter);
            appsAdapter.notifyDataSetChanged();
            setListViewHeight(failedAppsList);
        }

        /**
         * Measures every row with an unspecified height and adds the divider heights between rows,
         * so the nested list takes its full height inside the outer layout. Example: 3 rows of 40
         * pixels with 1-pixel dividers gives 40 * 3 + 1 * 2 = 122.
         */
        private void setListViewHeight(ListView listView) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {
                int itemHeight = 0;
                View item = null;
                int measureWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                        View.MeasureSpec.UNSPECIFIED);
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    // The previous row is passed as the convert view, but FailedAppsAdapter
                    // inflates a new view each time anyway.
                    item = listAdapter.getView(i, item, listView);
                    item.measure(measureWidth, View.MeasureSpec.UNSPECIFIED);
                    itemHeight += item.getMeasuredHeight();
                }
                ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                layoutParams.height = itemHeight + (listView.getDividerHeight()
                        * (listAdapter.getCount() - 1));
                listView.setLayoutParams(layoutParams);
            }
        }

        private void updateCategoryStatusIcon(final int resourceId) {
            // Clearing the flag makes updateCategoryForComplete return early from then on. The
            // status image is looked up on the outer view because the sub item layout has its own
            // view with that id.
            mShouldUpdateCategoryStatusImage = false;
            ImageView statusIcon =
                    (ImageView) ContentCategoryView.this.findViewById(R.id.item_status_image);
            statusIcon.setImageResource(resourceId);
        }

        private class ExtractAppInfoFromJsonTask extends
                        AsyncTask<JSONArray, Void, List<Pair<String, Drawable>>>{

            /**
             * Keeps only the entries whose package name is in the failed set. An empty icon string
             * gets the default apps drawable; anything else is decoded into a bitmap drawable. A
             * JSON error on one entry is logged and only that entry is skipped.
             */
            @Override
            protected List<Pair<String, Drawable>>
            doInBackground(JSONArray... params) {
                Set<String> failedApps = TransferredContent.getFailedApplicationPackages();
                List<Pair<String, Drawable>> failedAppOutput = new ArrayList<>();
                for (int i = 0; i < params[0].length(); i++) {
                    try {
                        JSONObject jsonObject = params[0].getJSONObject(i);
                        if (failedApps.contains(jsonObject.getString("jsonAppPackageName"))) {
                            String iconString =
                                    jsonObject.getString("jsonAppIconBitmapString");
                            Drawable appIcon = iconString.isEmpty()
                                    ? getContext().getResources().getDrawable(R.drawable.ic_apps)
                                    : JSONUtil.stringToBitMapDrawable(getResources(), iconString);
                            String appName = jsonObject.getString("jsonAppName");
                            failedAppOutput.add(new Pair<>(appName, appIcon));
                        }
                    } catch (JSONException e) {
                        TransferLog.e(e.getMessage());
                    }
                }

                return failedAppOutput;
            }

            @Override
            protected void onPostExecute(List<Pair<String, Drawable>> failedAppsInfo) {
                showFailedAppsList(failedAppsInfo);
            }
        }

        /**
         * Row 0 is a title, and rows 1 to n map to failed apps shifted down by one. Example: 2
         * apps gives a count of 3, and position 2 shows the app at index 1. Because of the title
         * row the count is never zero, which keeps the divider arithmetic in setListViewHeight
         * from going negative.
         */
        private class FailedAppsAdapter extends BaseAdapter {

            private List<Pair<String, Drawable>> mFailedAppsInfo;

            public FailedAppsAdapter(List<Pair<String, Drawable>> failedAppsInfo) {
                mFailedAppsInfo = failedAppsInfo;
            }
            @Override
            public int getCount() {
                return mFailedAppsInfo.size() + 1;
            }

            @Override
            public Object getItem(int i) {
                // Always null. Rows are built straight from the list in getView.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                LayoutInflater inflater =
                        (LayoutInflater)getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                View layoutView;
                if (position == 0) {
                    layoutView =
                            inflater.inflate(R.layout.failed_app_list_title, viewGroup, false);
                } else {
                    layoutView = inflater.inflate(R.layout.failed_app_list_item, viewGroup, false);
                    TextView appName = (TextView) layoutView.findViewById(R.id.failed_app_name);
                    ImageView appIcon = (ImageView) layoutView.findViewById(R.id.failed_app_icon);
                    appName.setText(mFailedAppsInfo.get(position - 1).first);
                    appIcon.setImageDrawable(mFailedAppsInfo.get(position - 1).second);
                }

                return layoutView;
            }
        }
    }
}
