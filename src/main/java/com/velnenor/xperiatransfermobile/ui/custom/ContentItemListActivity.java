/*
 * Shows the items of one content type in a list fragment, lets a sender mark and sort them, and
 * returns the type to the caller when done. onCreate reads the type and the sender flag from the
 * launching intent, builds a content handler for that type, and closes at once if none exists. The
 * handler's item list is shared by the fragment, the sort step and the mark steps. The toolbar's
 * selection count is reread from the handler whenever the fragment reports an interaction, and any
 * network state change from the communication manager cancels the screen.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.content.ContentGroup;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.SelectableItem;
import com.velnenor.xperiatransfermobile.ui.dialog.SortAppsDialog;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.Collections;
import java.util.List;

/**
 * The activity where information about a selected content type is shown.
 */
public class ContentItemListActivity extends AppCompatActivity implements WifiDirectManager.StateListener,
        SortAppsDialog.SortAppsDialogListener, ContentListFragment.OnFragmentInteractionListener {

    /**
     * Key for the content type in both the launching intent and the result intent, so the caller
     * can tell which type a returned result belongs to.
     */
    public static final String EXTRA_CONTENT_TYPE =
            "ContentItemListActivity.EXTRA_CONTENT_TYPE";
    /**
     * A missing extra reads as false, which leaves the list checkboxes disabled.
     */
    private static final String EXTRA_IS_SENDER =
            "ContentItemListActivity.EXTRA_IS_SENDER";

    /**
     * Title for the select-all popup entry; updateSelectionText sets it to mark_all unless the
     * handler reports every item selected.
     */
    int menuSelectAllTitle = R.string.unmark_all;

    ContentListCallbacks listFragment;

    private ContentGroup contentItemHandler;
    private ContentType2 contentType;

    private List<SelectableItem> items;
    private TextView selectedItemsText;
    private boolean isSender;
    private WifiCommunicator communicationHandler;

    /**
     * Last option picked in the sort dialog, 0 until one is chosen; it is handed to the dialog as
     * the current choice and compared in onSortOptionSelected.
     */
    int sortOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_item_list);

        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            // ORing in the light navigation bar flag keeps the other system UI flags already set
            // on the decor view.
            int uiVisibility = getWindow().getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        }

        Intent intent = getIntent();
        contentType = (ContentType2) intent.getSerializableExtra(EXTRA_CONTENT_TYPE);
        isSender = intent.getBooleanExtra(EXTRA_IS_SENDER, false);

        contentItemHandler = ContentHandlerFactory.createContentHandler(this, contentType);
        if(NotificationHandler.getInstance(getApplicationContext()).getType() != null) {
            NotificationHandler.getInstance(getApplicationContext()).showNotification(NotificationHandler.NotificationType.TYPE_APPLICATION_LIST, isSender);
        }

        // Without a handler there are no items, so the toolbar and list setup are skipped and the
        // activity finishes.
        if (contentItemHandler != null) {
            items = contentItemHandler.getItems();

            setupListFragment();

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((ImageView) findViewById(R.id.cancel_selection_arrow))
                    .setOnClickListener(new BackClickListener(this));
            findViewById(R.id.dropdown_selection).setOnClickListener(new PopupMenuClickListener(this));
            selectedItemsText = (TextView) findViewById(R.id.selected_items);
            updateSelectionText();
        } else {
            TransferLogger.debug("No contentItemHandler implemented for content " + contentType);
            finish();
        }

        // Registration runs on both paths above and is undone in onStop.
        communicationHandler = ((TransferApplication) getApplication()).getCommunicationManager();
        communicationHandler.addStateCallback(this);
    }

    /**
     * Each call replaces the fragment with a new instance, so a re-sort rebuilds the list from the
     * current items. Every item gets stop() before loading, so items are in that state each time
     * the list is built.
     */
    protected void setupListFragment() {
        FragmentManager fm = getFragmentManager();
        listFragment = ContentHandlerFactory.getContentAdapter(contentType);
        fm.beginTransaction().replace(R.id.content_item_list_container,
                (ListFragment) listFragment).commit();

        // Only a sender gets checkboxes.
        listFragment.setCheckboxesEnabled(isSender);
        unmarkAllItems();
        listFragment.loadItems(getResources(), items, new ContainerVisibilityListener(this));
    }

    private void sortItems() {
        // Sorts the shared list in place, so the fragment built afterwards shows the new order.
        Collections.sort(items, new ContentItemComparator(this));
    }

    private void markAllItems() {
        for (SelectableItem item : items) {
            item.start();
        }
    }

    private void unmarkAllItems() {
        for (SelectableItem item : items) {
            item.stop();
        }
    }

    /**
     * Callback method to be invoked when select menu is clicked.
     * @param v - view which is clicked.
     */
    public void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new MarkAllMenuListener(this));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.content_items_select_menu, popup.getMenu());
        popup.getMenu().findItem(R.id.menu_select_all).setTitle(menuSelectAllTitle);
        popup.show();
    }

    /**
     * Runs after each fragment interaction; both the count and the popup title come from the
     * handler, not from the local list.
     */
    final void updateSelectionText() {
        int selectedItems = contentItemHandler.getSelectedCount();
        selectedItemsText.setText(getString(R.string.selected_list_items, selectedItems));
        menuSelectAllTitle = contentItemHandler.allSelected() ? R.string.unmark_all : R.string.mark_all;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_items_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                finishWithResult();
                break;
            case R.id.menu_sort:
                // Every item gets start() before the sort dialog opens.
                markAllItems();
                showSortDialog();
                break;
            default:
                break;
        }
        // true is returned for any item, so no selection is passed on to the framework.
        return true;
    }

    @Override
    public void onFragmentInteraction() {
        updateSelectionText();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The field is only set near the end of onCreate.
        if (communicationHandler != null) {
            communicationHandler.removeStateCallback(this);
        }
    }

    private void finishWithResult() {
        // start() is called on every item before the result is sent.
        markAllItems();
        Intent data = new Intent();
        data.putExtra(EXTRA_CONTENT_TYPE, contentType);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    private void showSortDialog() {
        SortAppsDialog frag = new SortAppsDialog();
        Bundle args = new Bundle();
        // The dialog reads its current choice under this key.
        args.putInt("SelectedSortingOption", sortOption);
        frag.setArguments(args);
        frag.show(getFragmentManager(), frag.getClass().getName());
    }

    @Override
    public void onStateChanged(NetworkInfo.State state) {
        // Any reported state, not only a disconnect, cancels and closes the screen.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSortOptionSelected(DialogFragment dialog, int sortOption) {
        // Picking the option already in use does nothing. Otherwise the items are fetched again
        // from the handler, sorted, and a new fragment is built, which also calls stop() on each
        // item.
        if (this.sortOption != sortOption) {
            this.sortOption = sortOption;
            items = contentItemHandler.getItems();

            sortItems();
            setupListFragment();
        }
    }
}
