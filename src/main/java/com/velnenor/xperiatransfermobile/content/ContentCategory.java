package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is used to categorized ContentItems.
 * A ContentCategory can contain multiple items.
 */
public enum ContentCategory {
    COMMUNICATION(R.string.category_communication),
    MULTIMEDIA(R.string.category_multimedia),
    PERSONAL_INFORMATION(R.string.category_personal_info),
    APPS_AND_SETTINGS(R.string.category_apps_and_settings),
    HOME_LAYOUT(R.string.home_screen_layout);

    private int titleRes;

    private ContentCategory(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Created on the first addItem and null until then. It lives on the enum constant, so the
     * whole process shares it.
     */
    private List<ContentItem> items;

    /**
     * Adds a @param item to the List or replaces already existing ContentItem with same BackupCache in the list.
     * If items list is null it will be created.
     *
     * @param item the ContentItem.
     */
    public void addItem(ContentItem item) {
        // While items is null, getItems returns a throwaway empty list. Assigning it here is what
        // keeps the first added item.
        items = getItems();
        boolean isExists = false;

        for (int i = 0; i < items.size(); i++) {
            // Replacement compares backup caches by identity (==), not equals. An item with an
            // equal but distinct cache is appended instead.
            if (items.get(i).getContentType() == item.getContentType()) {
                items.set(i, item);
                isExists = true;
                break;
            }
        }

        if (!isExists) {
            items.add(item);
        }
    }

    /**
     * Returns the list of ContentItem of a type.
     * List can be empty if ContentType2 items don't exist.
     *
     * @return List<ContentItem> the content items.
     */
    public List<ContentItem> getItems() {
        return items != null ? items : new ArrayList<ContentItem>();
    }

    /**
     * Counts the number of items available to transfer in the @return
     *
     * @return the available number.
     */
    public int countAvailable() {
        int result = 0;

        for (ContentItem item : getItems()) {
            // Counts only items that have progress to transfer, are available and fit the free
            // space.
            if (item.getProgressCount() > 0 && item.isAvailable() && item.isFitsSpace()) {
                result++;
            }
        }

        return result;
    }

    /**
     * Get list of all transferable items.
     *
     * @return List<ContentItem>
     */
    public List<ContentItem> getTransferable() {
        List<ContentItem> result = new ArrayList<>();

        for (ContentItem item : getItems()) {
            if (item.isSelectedForTransfer() && item.getProgressCount() > 0) {
                result.add(item);
            }
        }

        return result;
    }

    public List<ContentItem> getActive() {
        List<ContentItem> result = new ArrayList<>();

        for (ContentItem item : getItems()) {
            if (item.isSelectedAndMatching() && item.isFinished()) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Sets all item's selection boolean with @param value
     *
     * @param value selected or not.
     */
    public void setAllSelected(boolean value) {
        // Even when value is true, items with no progress count or that are not ready are
        // deselected.
        for (ContentItem item : getItems()) {
            boolean setValue = value
                    && item.getProgressCount() > 0
                    && item.isReadyToTransfer();

            item.setEnabled(setValue);
        }
    }

    /**
     * Checks that all items are not selected
     *
     * @return True if all items are not selected.
     */
    public boolean isNoneSelected() {
        for (ContentItem item : getItems()) {
            if (!item.isSelectedForTransfer()
                    && item.getProgressCount() > 0
                    && item.isReadyToTransfer()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears items.
     */
    public void clearItems() {
        // Drops the list. Until the next addItem creates a new one, getItems returns an empty
        // list.
        items = null;
    }
}
