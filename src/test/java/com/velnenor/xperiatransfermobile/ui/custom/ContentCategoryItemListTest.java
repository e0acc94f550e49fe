/*
 * Checks ContentCategoryItemList in selection mode. Ticking a category's checkbox marks only that
 * category's items for transfer and updates both the selected list and the row's count text. The
 * conversations row also shows its sms and mms counts, each under its own label. The rowOf helper
 * finds a row by its category rather than by position, so the order of the child rows is never
 * assumed.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContentCategoryItemListTest {

    /**
     * Walks the child rows and returns the one whose category is the same object as the one asked
     * for, comparing by reference. If no row matches it throws AssertionError naming the category,
     * so a missing row fails the test at once instead of yielding null.
     */
    private CategoryItemView rowOf(ContentCategoryItemList list, ContentCategory category) {
        for (int i = 0; i < list.getChildCount(); i++) {
            CategoryItemView row = (CategoryItemView) list.getChildAt(i);
            if (row.getCategory() == category) {
                return row;
            }
        }
        throw new AssertionError(category);
    }

    @Test
    public void categoryCheckBoxSelectsItsItemsAndCountsThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentCategoryItemList list = new ContentCategoryItemList(activity,
                Robolectric.buildAttributeSet().build());
        activity.setContentView(list);
        // The checkbox assertions below, an enabled box that can be ticked, depend on selection
        // mode being on.
        list.setSelectionMode(true);

        ContentItem contacts = new ContentItem(ContentType2.CONTACTS);
        contacts.setProgressTotal(3);
        contacts.setSizeTotal(2048);
        ContentItem calendar = new ContentItem(ContentType2.CALENDAR);
        // Calendar gets a progress total of 0 and is expected to stay unselected after the
        // contacts box is clicked, showing that the click reaches only its own category.
        calendar.setProgressTotal(0);
        ContentItem messages = new ContentItem(ContentType2.CONVERSATIONS);
        messages.setProgressTotal(4);
        ((ConversationStats) messages.getExtra()).setSmsCount(3);
        ((ConversationStats) messages.getExtra()).setMmsCount(1);
        list.populate(Arrays.asList(contacts, calendar, messages));

        CategoryItemView row = rowOf(list, ContentType2.CONTACTS.getCategory());
        assertEquals(View.VISIBLE, row.getVisibility());
        TextView count = (TextView) row.findViewById(R.id.item_category_title_content_count);
        CheckBox box = (CheckBox) row.findViewById(R.id.item_category_checkbox);
        assertTrue(box.isEnabled());
        assertFalse(box.isChecked());
        assertTrue(list.getSelectedItems().isEmpty());

        // The click goes through the checkbox itself, so its listener, not a direct call on the
        // list, must update the items.
        box.performClick();

        assertTrue(contacts.isSelectedForTransfer());
        assertFalse(calendar.isSelectedForTransfer());
        assertEquals(Arrays.asList(contacts), list.getSelectedItems());
        // With only the contacts item selected, the expected count text is the format string
        // filled with 1 and 1.
        assertEquals(activity.getString(R.string.cloud_content_list_content_title_count, 1, 1),
                count.getText().toString());
        // Each message count stands under its own label.
        TextView smsMms = (TextView) rowOf(list, ContentType2.CONVERSATIONS.getCategory())
                .findViewById(R.id.item_category_sub_sms_mms);
        // The two labelled counts are joined with " / ", giving the sms text for 3, a slash, then
        // the mms text for 1.
        assertEquals(activity.getString(R.string.receiver_transfer_nbr_of_sms, 3) + " / "
                + activity.getString(R.string.receiver_transfer_nbr_of_mms, 1), smsMms.getText().toString());
    }
}
