/*
 * Shows the result of an iOS transfer and then leads on to the message reminder. onCreate may move
 * the task to the back when the transfer finished in the background, and for a cancelled transfer
 * it shows an aborted title with either a battery reason or a general one. It then lists every
 * restorable item from the shared TransferItemRegistry and records which types succeeded. onNext
 * runs from the footer button, or at once when the registry is empty, and first asks to become the
 * default SMS app when needed; the OK result of that request calls onNext again. Subclasses choose
 * the transfer counter through countTransfer.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IMessageReminderActivity;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;

public class TransferCompletedActivity extends TransitionActivity {

    /**
     * Shared registry whose items hold each type's outcome; showResultList reads it.
     */
    private TransferItemRegistry transferItems;

    /**
     * Makes the list scroll to the bottom only on its first load.
     */
    private boolean listLoaded = false;

    public TransferCompletedActivity() {
        transferItems = TransferItemRegistry.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // Moved to the back before super.onCreate, so a transfer that finished in the background
        // does not bring this screen to the front.
        if (intent.getBooleanExtra("IS_IN_BACKGROUND", false)) {
            moveTaskToBack(true);
        }

        super.onCreate(savedInstanceState);

        TransferLogger.info();

        setContentView(R.layout.activity_transfer_completed_ios);

        boolean isTransferCancelled = intent.getBooleanExtra("TRANSFER_WAS_CANCELLED", false);
        boolean isBatteryLow = intent.getBooleanExtra("EXTRA_IS_BATTERY_LOW", false);

        if (isTransferCancelled) {
            TextView title = (TextView) findViewById(R.id.transition_title);
            title.setText(getString(R.string.sender_receiver_transfer_aborted_title));
            findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
            // A cancelled transfer with low battery shows the battery message; otherwise the
            // general iCloud aborted text is shown.
            int messageString = isBatteryLow
                    ? R.string.battery_not_enough
                    : R.string.sender_receiver_transfer_aborted_text_icloud;
            TextView subtitle = (TextView) findViewById(R.id.subtitle);
            subtitle.setText(getString(messageString));
        }
        // showResultList runs before countTransfer and may call onNext right away when there are
        // no items.
        showResultList();
        countTransfer();

        setHelpAnchor(this, 10);
        hideHomeAsUp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK
                && requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP) {
            onNext();
        }
    }

    /**
     * Subclasses override this to count into their own counter.
     */
    protected void countTransfer() {
        AppPreferences.incrementTransferCounter(this, "nbr_of_transfers_ios");
    }

    protected void onNext() {
        AppPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_IOS);
        NotificationHandler notificationHandler = NotificationHandler.getInstance(this);

        // When this app must become the default SMS app, that request is made first, and its OK
        // result re-enters onNext through onActivityResult. The reminder opens only when no
        // request is needed.
        if (ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplicationContext())) {
            ConversationUtil.setAsDefaultSmsApp(this,
                    ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
        } else {
            // isICloud is true exactly when this object is the iCloud subclass.
            openMessageReminder(this instanceof ICloudTransferCompletedActivity);
        }

        // Both notifications are cancelled whichever branch runs.
        notificationHandler
                .cancelNotification(NotificationHandler.NotificationType.TYPE_IOS);
        notificationHandler
                .cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
    }

    protected void openMessageReminder(boolean isICloud) {
        Intent intent = new Intent(this, IMessageReminderActivity.class);
        intent.putExtra("isICloud", isICloud);
        startActivity(intent);
    }

    private void showResultList() {
        // With nothing in the registry there is no list to show, so the flow moves on at once.
        if (transferItems.getItems().size() == 0) {
            onNext();
        } else {
            TransferListAdapter listAdapter = new TransferListAdapter(this);
            listAdapter
                    .setTransferState(TransferListAdapter.TransferState.TRANSFER_COMPLETED);
            // Bit set of the types that succeeded; for example, successful contacts and photos
            // give TRANSFERRED_FLAG_CONTACTS | TRANSFERRED_FLAG_PHOTOS. It is stored even when it
            // is zero.
            int transferredContent = 0;
            for (TransferItem item : transferItems.getItems()) {
                // Every restorable item is listed whatever its result, but only successful ones
                // add a flag.
                if (item.isRestorable()) {
                    if (item.getTransferState() == TransferResult.SUCCESS) {
                        switch (item.getContentType().getTypeId()) {
                            case XTConstants.CONTENT_ID_CONTACTS:
                                transferredContent |= XTConstants.TRANSFERRED_FLAG_CONTACTS;
                                break;
                            case XTConstants.CONTENT_ID_CONVERSATIONS:
                                // A successful conversations restore also force-stops the
                                // conversations app through AppHelper.
                                AppHelper.forceStopConversations(this);
                                transferredContent |= XTConstants.TRANSFERRED_FLAG_MESSAGES;
                                break;
                            case XTConstants.CONTENT_ID_PHOTOS:
                                transferredContent |= XTConstants.TRANSFERRED_FLAG_PHOTOS;
                                break;
                            case XTConstants.CONTENT_ID_MUSIC:
                                transferredContent |= XTConstants.TRANSFERRED_FLAG_MUSIC;
                                break;
                            default:
                                // Ignore
                        }
                    }
                    listAdapter.add(item);
                }
            }
            AppPreferences.setSelectedForTransferState(this, transferredContent);

            ContentList list = (ContentList) findViewById(R.id.transfer_list);
            list.getListView().setAdapter(listAdapter);
            list.setFooterButtonEnabled(true);
            list.addFooterButton(R.string.next_button, new NextClickListener(this));
            // The list scrolls to the bottom only once, guarded by listLoaded.
            if (!listLoaded) {
                list.scrollToBottom();
                listLoaded = true;
            }

        }
    }

    @Override
    protected int getStepNumber() {
        // Always step 5, one past the restoring step of the iCloud screen.
        return 5;
    }

    @Override
    public void onBackPressed() {
        // Intentionally left blank
    }
}
