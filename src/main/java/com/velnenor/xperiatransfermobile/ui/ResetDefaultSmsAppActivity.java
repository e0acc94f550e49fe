/*
 * Dismisses the reset notification and asks the user to restore the previous default SMS app. When
 * the answer returns, a reminder is rescheduled if this app is still the default; otherwise the
 * application's SMS receivers are turned off. The activity then finishes.
 */
package com.velnenor.xperiatransfermobile.ui;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

/**
 * Activity that will ask user to reset application to previous default SMS application
 */
public class ResetDefaultSmsAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reset notification is cancelled as soon as the screen opens.
        NotificationHandler.getInstance(getApplicationContext())
                .cancelNotification(NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_RESET);
        requestDefaultSmsApp();
    }

    private void requestDefaultSmsApp() {
        // The request code must match the check in onActivityResult.
        ConversationUtil.requestResetDefaultSmsApp(this,
                ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP) {
            if(ConversationUtil.isDefaultSmsApp(this)) {
                ConversationUtil.scheduleDefaultSmsAppReminder(getApplicationContext());
            } else {
                // The application context is cast to TransferApplication, so the application class
                // must be that type.
                TransferApplication application = (TransferApplication) getApplicationContext();
                application.disableSmsReceivers();
            }
            // Results with any other request code leave the activity open.
            finish();
        }
    }
}
