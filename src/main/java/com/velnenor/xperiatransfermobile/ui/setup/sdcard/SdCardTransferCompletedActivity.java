/*
 * Final screen of the SD card transfer. onCreate starts the temp directory cleanup and shapes the
 * title and buttons from the isSender and hasSomethingWentWrong extras. It lists the completed
 * items for a receiver or after a failure. CompletedNextClickListener makes a sender finish via
 * onFinish. A receiver goes to openRestoreComplete, either directly or after the default SMS app
 * request, whose result comes back in onActivityResult.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.ui.custom.ContentCategoryItemList;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.sdcard.SdCardRestoreCompleteActivity;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Handling the logic of the <b>SD Card Transfer Completed</b> activity.
 */
public class SdCardTransferCompletedActivity extends TransitionActivity {

    /**
     * Set from the "isSender" extra, false when the extra is missing, and read by
     * CompletedNextClickListener.
     */
    boolean isSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IddReporter.setCriticalTime(IddEventKeys.InterruptType.SWIPE_FROM_RECENT, false);
        TempDirCleaner.getInstance().cleanup(getApplicationContext());
        setContentView(R.layout.activity_sd_card_transfer_completed);

        hideHomeAsUp();
        final Intent intent = getIntent();
        isSender = intent.getBooleanExtra("isSender", false);
        boolean hasSomethingWentWrong = intent.getBooleanExtra("hasSomethingWentWrong", false);

        TitleAndHelpIcon titleHelp = (TitleAndHelpIcon) findViewById(R.id.title_and_subtitle);
        FooterButton ejectSdCardButton = (FooterButton)findViewById(R.id.eject_sd_card_button);
        FooterButton nextButton = (FooterButton)findViewById(R.id.next_button);
        // A receiver gets the restore title, no subtitle, no eject button and a non-accent Next
        // button.
        if (!isSender) {
            titleHelp.setTitle(R.string.restore_complete_title);
            titleHelp.setSubtitleVisibility(View.GONE);
            ejectSdCardButton.setVisibility(View.GONE);
            nextButton.setUseAccent(false);
            nextButton.setText(R.string.next_button);
        }

        // Runs after the receiver branch, so the cancelled title wins for both roles.
        if (hasSomethingWentWrong) {
            titleHelp.setTitle(R.string.transfer_cancelled)
                    .setSubtitleVisibility(View.GONE);
        }

        // A successful sender sees no list; receivers and failed transfers see the completed
        // items.
        if (!isSender || hasSomethingWentWrong) {
            populateContentList();
        }

        ejectSdCardButton.setOnClickListener(new MemoryCardSettingsClickListener(this));
        nextButton.setOnClickListener(new CompletedNextClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public int getStepNumber() {
        return 5;
    }

    final void openRestoreComplete() {
        startActivity(new Intent(this, SdCardRestoreCompleteActivity.class));
        // finish keeps this screen from being reached again with back.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP:
                // resultCode is ignored. If the request is no longer needed, the SMS receivers are
                // disabled, and the restore complete screen opens in either case.
                if (!ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplicationContext())) {
                    TransferApplication app = (TransferApplication) getApplicationContext();
                    app.disableSmsReceivers();
                }
                openRestoreComplete();
                break;
            default:
                break;
        }
    }

    private void populateContentList() {
        ContentCategoryItemList contentList = (ContentCategoryItemList) findViewById(R.id.content_list);
        TransferApplication application = (TransferApplication) getApplication();

        ContentObservers.ContentEvent mode =
                isSender ? ContentObservers.ContentEvent.EXTRACTION : ContentObservers.ContentEvent.TRANSFER;
        List<ContentItem> items = application.getContentStore().getItems(mode);

        // Selection mode follows isSender, and APPLICATION_DATA items never show selection icons.
        contentList.setSelectionMode(isSender);
        contentList.populate(filterCompletedItems(items));
        contentList.hideSelectionIcons(ContentType2.APPLICATION_DATA);
        if (!isSender) {
            // Reporting receives the unfiltered items, not just the completed ones. The session is
            // reset after the result event is prepared.
            IddReporter.setContentTypesResult(items);
            IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_TRANSFER_RESULT);
            IddReporter.resetSession(false);
        }
    }

    /**
     * Copies only items that are selected and matching into a new list and leaves the input
     * untouched. Of three items with two selected and matching, two are returned, and an empty
     * input gives an empty list.
     */
    protected List<ContentItem> filterCompletedItems(List<ContentItem> allItems) {
        List<ContentItem> initialItems = new ArrayList<>();
        for (ContentItem item : allItems) {
            if (item.isSelectedAndMatching()) {
                initialItems.add(item);
            }
        }
        return initialItems;
    }
}
