package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ResourceIds;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.util.TransferState;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that contains category items that are either senders or receivers.
 */
public class ContentCategoryItemList extends LinearLayout {

    /**
     * Read only by setListeners and populate. A change takes effect on the next call to either of
     * them.
     */
    private boolean selectionMode = false;

    /**
     * Constructor
     *
     * @param context the context for the layout
     * @param attrs the attributes set for the layout
     */
    public ContentCategoryItemList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical, with one child per ContentCategory in enum order.
        setOrientation(LinearLayout.VERTICAL);
        TransferState state = readStyle(context, attrs);
        // The state read from XML is given to every category view at creation.
        addCategoryItems(state);
    }

    /**
     * Set the specified listeners that will be notified on events for the list.
     *
     * @param updateListener notified on items changes
     * @param selector notified on item selection
     * @param sender notified on 'select' button clicks when in sender state
     * @param receiver notified on 'select' button clicks when in receiver state
     * @param details notified on info clicks
     */
    public void setListeners(ContentItemListener updateListener,
            ContentTypeListener selector,
            ContentTypeListener sender,
            ContentTypeListener receiver, ContentTypeListener details) {
        // Only CategoryItemView children are touched; any other child is skipped.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CategoryItemView) {
                CategoryItemView categoryItem = (CategoryItemView) getChildAt(i);
                categoryItem.setSender(selectionMode);
                categoryItem.setChangeListener(updateListener);
                categoryItem.setSelectListener(selector);
                categoryItem.setContentListener(sender);
                categoryItem.setDetailListener(receiver);
                categoryItem.setInfoListener(details);
            }
        }
    }

    /**
     * Populates the list with the specified items synchronously.
     *
     * @param items the content items to add into the list (one per category)
     */
    public void populate(List<ContentItem> items) {
        CategoryItemView appsAndSettingsCategoryItem = null;

        // Each item is bound to the view of its category, and the inner loop stops at that view.
        // Items sharing a category are all bound to the same view. Items with no matching view are
        // ignored.
        for (ContentItem item : items) {
            ContentCategory category = item.getContentType().getCategory();

            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof CategoryItemView) {
                    CategoryItemView categoryItem = (CategoryItemView) getChildAt(i);
                    // setSender is applied to every view scanned before the match, not only to the
                    // matching one.
                    categoryItem.setSender(selectionMode);

                    // Bind data to the view with the right category
                    if (category == categoryItem.getCategory()) {
                        categoryItem.bindContent(item);
                        // Only the first apps-and-settings view is remembered. Its title is set
                        // after all items are bound, because the title depends on the whole list.
                        if (appsAndSettingsCategoryItem == null &&
                                category == ContentCategory.APPS_AND_SETTINGS) {
                            appsAndSettingsCategoryItem = categoryItem;
                        }
                        break;
                    }
                }
            }
        }

        if (appsAndSettingsCategoryItem != null) {
            appsAndSettingsCategoryItem.setTitle(getTitleResource(items));
        }
    }

    /**
     * The title depends on which of three types are present. Application data alone gives
     * application_data. Settings or Wi-Fi networks without application data gives settings. Any
     * other mix, including none of them, keeps the category's own title. contains relies on
     * ContentItem equality for items built from a type alone.
     */
    private int getTitleResource(List<ContentItem> appsBackups) {
        if ( appsBackups.contains(new ContentItem(ContentType2.APPLICATION_DATA))
                && !appsBackups.contains(new ContentItem(ContentType2.SETTINGS))
                && !appsBackups.contains(new ContentItem(ContentType2.WIFI_NETWORKS))) {
            return R.string.application_data;

        } else if (!appsBackups.contains(new ContentItem(ContentType2.APPLICATION_DATA))
                && (appsBackups.contains(new ContentItem(ContentType2.SETTINGS))
                || appsBackups.contains(new ContentItem(ContentType2.WIFI_NETWORKS)))) {
            return R.string.settings;
        } else {
            return ContentCategory.APPS_AND_SETTINGS.getTitleRes();
        }
    }

    /**
     * Gets all chosen content items (one per category).
     * @return list of category items that are set to be transferred.
     */
    public List<ContentItem> getSelectedItems() {
        // Gathers getTransferable from every category view in child order. The list is empty when
        // there are no category children.
        List<ContentItem> items = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CategoryItemView) {
                CategoryItemView item = (CategoryItemView) getChildAt(i);
                items.addAll(item.getCategory().getTransferable());
            }
        }

        return items;
    }

    /**
     * Updates the category item that matches the category of the specified item.
     *
     * @param item the item to bind to its category item
     */
    public void updateItem(ContentItem item) {
        // Unlike populate, every child of the matching category gets the sub item, not just the
        // first.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CategoryItemView) {
                CategoryItemView categoryItem = (CategoryItemView) getChildAt(i);
                if (item.getContentType().getCategory() == categoryItem.getCategory()) {
                    categoryItem.bindSubItem(item);
                }
            }
        }
    }

    /**
     * Set the selection mode passed on to the category items, false by default.
     *
     */
    public void setSelectionMode(boolean selectionMode){
        this.selectionMode = selectionMode;
    }

    /**
     * Add all categories as views to this layout.
     *
     * @param state the state to add the view in
     */
    private void addCategoryItems(TransferState state) {
        // ContentCategory constants are shared static state. Clearing each one as its view is
        // added means a new list starts from empty categories, also for other users of the enum.
        for (ContentCategory category : ContentCategory.values()) {
            addView(new CategoryItemView(getContext(), category, state));
            category.clearItems();
        }
    }

    /**
     * Reads the XML style for the state to use in each view.
     *
     * @param context for getting style definitions
     * @param attrs the attributes from the XML layout file.
     * @return the transfer state for the list.
     */
    private TransferState readStyle(Context context, AttributeSet attrs) {
        // Index 0 of badgeAttrs holds the state code. A missing attribute reads as 0, which is
        // then mapped by TransferState.fromCode.
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs,
                ResourceIds.Styleable.badgeAttrs, 0, 0);

        int stateInt = styledAttrs.getInt(0, 0);
        TransferState state = TransferState.fromCode(stateInt);

        // Recycled once the value is read, as TypedArray requires.
        styledAttrs.recycle();
        return state;
    }

    /**
     * Hide the selection icons and also disable them.
     * @param contentType - ContentType which needs to be hide.
     */
    public void hideSelectionIcons(ContentType2 contentType) {
        // Every category holding an item of the given type loses its selection icon. findViewById
        // returns only the first such icon inside that view.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CategoryItemView) {
                CategoryItemView categoryItem = (CategoryItemView) getChildAt(i);
                for (ContentItem item : categoryItem.getCategory().getItems()) {
                    if (item.getContentType() == contentType) {
                        ImageView imageView = (ImageView) categoryItem.findViewById(R.id.item_selection_list);
                        if (imageView != null) {
                            imageView.setEnabled(false);
                            imageView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
