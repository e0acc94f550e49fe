/*
 * Asks the user to make this app the default SMS app, then either starts the next transfer screen
 * or returns a result to its caller. onCreate saves the current notification and reads the intent
 * to start later, onEnableMessagingApp opens the system request, and onActivityResult picks the
 * path. For the iPhone transfer type the caller gets RESULT_OK or RESULT_CANCELED. For other
 * types, success starts the stored intent and refusal acts like the back key.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

public class RequestDefaultSmsAppActivity extends TransitionActivity {

    /**
     * Screen to start once the app has become the default; only the iPhone transfer type may leave
     * it null.
     */
    private Intent transferIntent;

    private NotificationHandler notificationHelper;

    /**
     * Stays null for the cloud method, so restoring then has nothing to show.
     */
    private NotificationHandler.NotificationType previousNotificationType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_request_default_messaging_app);
        notificationHelper = NotificationHandler.getInstance(getApplicationContext());
        if (!isXtCloudTransfer()) {
            // The current notification is saved before it is replaced, so
            // restorePreviousNotification can put it back. Nothing is saved or shown for the cloud
            // transfer method.
            previousNotificationType = notificationHelper.getType();
            notificationHelper.showNotification(NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_REQUEST,
                    false);
        }
        // A missing extras bundle leaves transferIntent null, and the check below treats that like
        // a missing extra.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            transferIntent = extras.getParcelable("transferActivityIntent");
        }
        // Example: an iPhone transfer without the extra goes on and later returns a result, while
        // any other type without the intent fails here at creation.
        if (transferIntent == null && !AppPreferences.isTransferTypeIphone(getApplicationContext())) {
            throw new IllegalArgumentException("Intent is null! You must send transfer activity that will be started "
                    + "after this activity!");
        }
    }

    @Override
    public void onBackPressed() {
        restorePreviousNotification();
        super.onBackPressed();
    }

    public void onEnableMessagingApp(View view) {
        // The request code is checked in onActivityResult
        ConversationUtil.setAsDefaultSmsApp(this, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
        if (!isXtCloudTransfer()) {
            notificationHelper.showNotification(
                    NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success needs both the matching request code and the app actually being the default. A
        // user who declines, or any other request code, reaches the else branch, which disables
        // the SMS receivers.
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP
                && ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
            IddReporter.setCriticalTime(IddEventKeys.InterruptType.DEFAULT_SMS_APP, true);
            // For the iPhone type the caller receives RESULT_OK, and the request notification is
            // cancelled instead of restored.
            if (AppPreferences.isTransferTypeIphone(getApplicationContext())) {
                setResult(Activity.RESULT_OK);
                if (!isXtCloudTransfer()) {
                    notificationHelper.cancelNotification(
                            NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_REQUEST);
                }
            } else {
                // The saved notification is put back before the next transfer screen starts.
                restorePreviousNotification();
                startActivity(transferIntent);
            }
            // Runs on both success paths, so this screen leaves the back stack once the app is the
            // default.
            finish();
        } else {
            ((TransferApplication) getApplicationContext()).disableSmsReceivers();

            // On refusal the iPhone caller gets RESULT_CANCELED after the notification is
            // restored; other types leave as if back was pressed.
            if (AppPreferences.isTransferTypeIphone(getApplicationContext())) {
                restorePreviousNotification();
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                // onBackPressed also restores the saved notification through
                // restorePreviousNotification.
                onBackPressed();
            }
        }
    }

    /**
     * Restores the notification captured in onCreate, unless the transfer method is the cloud one
     * or there was none.
     */
    private void restorePreviousNotification() {
        if (!isXtCloudTransfer() && previousNotificationType != null) {
            notificationHelper.showNotification(previousNotificationType, false);
        }
    }

    private boolean isXtCloudTransfer() {
        // True only when the stored transfer method is the cloud one; callers then leave
        // notifications untouched.
        return AppPreferences.getTransferMethod(this) == XTConstants.TRANSFER_METHOD_XTCLOUD;
    }

}
