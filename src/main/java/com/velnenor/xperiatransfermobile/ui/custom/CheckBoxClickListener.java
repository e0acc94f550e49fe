package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.SelectableItem;

/**
 * CheckBox click listener.
 */
class CheckBoxClickListener implements View.OnClickListener {
    private final ContentListFragment.ContentItemAdapter item;
    private final int position;

    /**
     * @param holder The enclosing item whose fragment is updated on a click.
     * @param position The position of the item in the list.
     */
    CheckBoxClickListener(ContentListFragment.ContentItemAdapter holder, int position) {
        this.item = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The CheckBox must be set as the clicked view's tag under R.id.checkbox, or this cast
        // fails.
        CheckBox box = (CheckBox) view.getTag(R.id.checkbox);
        box.toggle();

        // position is fixed when the listener is built, so it must be rebuilt whenever the row
        // shows another item.
        SelectableItem selectedItem = item.fragment.adapter.getItem(position);
        selectedItem.setSelected(box.isChecked());
        // The model is updated first, so the free space text and the listener both see the new
        // selection.
        item.fragment.updateFreeSpaceText();
        item.fragment.listener.onFragmentInteraction();
    }

}
