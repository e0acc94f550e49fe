package com.velnenor.xperiatransfermobile.ui.xc;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.util.ContentTypeMapper;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An activity that will initiate the transfer permissions. When transfer permissions are set, this
 * activity will broadcast that it now has finished it's task and is done. This activity is
 * the one that will popup the transfer permissions dialogs and make sure any prompted dialogs
 * will get theirs onActivityResults.
 *
 * The Intent to initiate this Activity may contain an extra "retDefaultSmsApplication"
 * containing a boolean 'true', if XTM should be set as default SMS application, or an extra
 * "resetDefaultSmsApplication" containing a boolean 'true', if the default SMS application
 * should be reset.
 * The Intent may also contain an extra "contentTypesStr", with comma separated content types,
 * from which specific permissions shall be requested.
 */
public class PermissionsActivity extends Activity {

    /**
     * Always requested, whatever the extras say.
     */
    private static final List<String> BASE_PERMISSIONS = Arrays.asList(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A copy is needed because Arrays.asList is fixed-size, and addAll on it would throw
        // UnsupportedOperationException.
        List<String> permissions = new ArrayList<>(BASE_PERMISSIONS);
        List<ContentType2> contentTypes = new ArrayList<>();
        boolean setDefaultSms = false;
        boolean resetDefaultSms = false;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Missing keys read as false.
                setDefaultSms = extras.getBoolean("retDefaultSmsApplication");
                resetDefaultSms = extras.getBoolean("resetDefaultSmsApplication");

                String contentTypesStr = extras.getString("contentTypesStr");
                if (contentTypesStr != null && !contentTypesStr.isEmpty()) {
                    // Names are split on commas and trimmed. Blank entries, such as in "a,,b", are
                    // skipped, and names fromName maps to null are dropped. Duplicates are kept.
                    StringTokenizer strTokens = new StringTokenizer(contentTypesStr, ",");
                    while (strTokens.hasMoreTokens()) {
                        String contentTypeName = strTokens.nextToken().trim();
                        if (!contentTypeName.isEmpty()) {
                            ContentType2 contentType = ContentTypeMapper.fromName(contentTypeName);
                            if (contentType != null) {
                                contentTypes.add(contentType);
                            }
                        }
                    }
                }
            }
        }

        // Both SMS paths return before any permission request, and their result comes to
        // onActivityResult with code 1478. If both extras are true, only the set request is made.
        if (setDefaultSms) {
            ConversationUtil.setAsDefaultSmsApp(this,
                    ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
            return;
        }

        if (resetDefaultSms) {
            ConversationUtil.requestResetDefaultSmsApp(this,
                    ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
            return;
        }

        // Add permissions for the specified content types to list of permissions to request.
        for (ContentType2 contentType : contentTypes) {
            // The same permission can be added more than once when content types share it.
            permissions.addAll(Arrays.asList(PermissionUtil.getPermissionForContent(contentType)));
        }
        // Extract from list of permissions those permissions that are yet to be granted.
        String[] nonGrantedPermissions = PermissionUtil.getNotGrantedPermissions(
                this.getApplicationContext(), permissions.toArray(new String[0]));

        // With nothing missing, no dialog is shown and the broadcast is sent at once.
        if (nonGrantedPermissions.length == 0) {
            TransferLogger.debug("All permissions already granted");
            finishWithBroadcast();
        } else {
            TransferLogger.debug("Will request " + nonGrantedPermissions.length + " permissions");
            // The result callback does not check the code 123.
            ActivityCompat.requestPermissions(
                    this,
                    nonGrantedPermissions,
                    123);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancel, disables the SMS receivers. Either way the activity
        // finishes with the broadcast.
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP
                && ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
            TransferLogger.debug("User approved XTM as default sms application.");
        } else {
            ((TransferApplication) getApplicationContext()).disableSmsReceivers();
            TransferLogger.debug("User denied XTM to be default SMS app. Disabling SMS receiver.");
        }
        finishWithBroadcast();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TransferLogger.debug("onRequestPermissionsResult");
        finishWithBroadcast();
    }

    /**
     * Broadcast a message saying that permissions-activity has completed the task
     * and close current activity.
     */
    private void finishWithBroadcast() {
        TransferLogger.debug("permissionsFinished");
        Intent permissionsIntent = new Intent();
        // Receivers must register for this exact action string; finish() follows the send.
        permissionsIntent.setAction("permissionsActivityCompleted");
        sendBroadcast(permissionsIntent);
        finish();
    }
}
