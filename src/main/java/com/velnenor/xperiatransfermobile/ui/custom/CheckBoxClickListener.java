package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.SelectableItem;

/**
 * CheckBox click listener.
 */
class CheckBoxClickListener implements View.OnClickListener {
    private final ContentListFragment.ContentItemAdapter adapter;
    private final int position;

    /**
     * @param adapter The enclosing adapter whose fragment is updated on a click.
     * @param position The position of the item in the list.
     */
    CheckBoxClickListener(ContentListFragment.ContentItemAdapter adapter, int position) {
        this.adapter = adapter;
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
        SelectableItem selectedItem = adapter.fragment.adapter.getItem(position);
        selectedItem.setSelected(box.isChecked());
        // The model is updated first, so the free space text and the listener both see the new
        // selection.
        adapter.fragment.updateFreeSpaceText();
        adapter.fragment.listener.onFragmentInteraction();
    }

}
