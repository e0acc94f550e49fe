/*
 * Base screen for a finished transfer: it sets the title, lists the transferred content and, on
 * the receiver, reports the result and resets the IDD session. The isSender extra and the stored
 * transfer method choose the title, the content source and whether the delete button shows.
 * Subclasses get titleView and may override setResultTitle or filterVisibleContent. Temporary
 * files are cleaned at the end of onCreate.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.ui.custom.ContentCategoryItemList;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.util.ArrayList;
import java.util.List;

public abstract class TransferResultActivity extends TransitionActivity {
    private boolean isSender = false;
    protected TitleAndHelpIcon titleView;
    private int transferMethod;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_completed);
        titleView = (TitleAndHelpIcon)findViewById(R.id.title_and_icon);
        // The cloud transfer method changes the title and shows the delete button on the receiver.
        transferMethod = AppPreferences.getTransferMethod(this);
        isSender = getIntent().getBooleanExtra("isSender", false);
        // Needs titleView, transferMethod and isSender assigned above, so it must stay after them.
        setResultTitle();

        // The sender lists EXTRACTION items and the receiver lists TRANSFER items from the app's
        // content store.
        List<ContentItem> contentList = ((TransferApplication)getApplication()).getContentStore().
                getItems(isSender ?
                        ContentObservers.ContentEvent.EXTRACTION : ContentObservers.ContentEvent.TRANSFER);
        ContentCategoryItemList contentListView = (ContentCategoryItemList)findViewById(R.id.content_list);
        contentListView.setSelectionMode(isSender);
        // Only selected, matching items are listed, and application data rows get no selection
        // icon.
        contentListView.populate(filterVisibleContent(contentList));
        contentListView.hideSelectionIcons(ContentType2.APPLICATION_DATA);
        // The delete button and its note appear only for a cloud download on the receiver.
        if (!isSender && transferMethod == XTConstants.TRANSFER_METHOD_XTCLOUD) {
            findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_button_note).setVisibility(View.VISIBLE);
        }

        // The result uses the unfiltered list, and resetSession runs after the event is prepared.
        if (!isSender) {
            IddReporter.setContentTypesResult(contentList);
            IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_TRANSFER_RESULT);
            IddReporter.resetSession(false);
        }

        hideHomeAsUp();
        // Cleanup runs last, after the content list has been read.
        TempDirCleaner.getInstance().cleanup(getApplicationContext());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Example: a non-cloud transfer always gets the done title, while a cloud transfer gets the
     * upload title on the sender and the download title on the receiver.
     */
    protected void setResultTitle()
    {
        titleView.setTitle(transferMethod != XTConstants.TRANSFER_METHOD_XTCLOUD ?
                R.string.sender_receiver_transfer_done_title :
                isSender ? R.string.xt_cloud_upload_result_title : R.string.xt_cloud_download_result_title);
    }

    @Override
    protected int getTitleTextColor()
    {
        return getResources().getColor(isSender ? R.color.sender_main_color : R.color.receiver_main_color);
    }

    /**
     * Builds a new list and leaves the input unchanged; an empty input, or one with no selected
     * matching item, gives an empty list.
     */
    protected List<ContentItem> filterVisibleContent(List<ContentItem> content)
    {
        List<ContentItem> items = new ArrayList<>();
        for (ContentItem contentItem : content) {
            if (contentItem.isSelectedAndMatching()) {
                items.add(contentItem);
            }
        }
        return items;
    }

}
