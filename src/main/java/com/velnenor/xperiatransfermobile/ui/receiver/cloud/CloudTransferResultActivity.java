/*
 * Shows the result of a cloud upload or download, chosen by the isSender extra, with a cancelled
 * variant of the title. On the receiver side a delete button registers connectionEvent with
 * ConnectionMonitor. handleConnectionDialog offers retry or exit when the network state is -1 or
 * -2. The delete dialog leads through ConfirmDeleteListener to deleteContent, whose result
 * DeleteResultCallback handles. Next first requests the default SMS app role when needed, then
 * opens the matching completion screen.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.cloud.deletion.CloudContentDeleter;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.dialog.NoInternetDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoWifiDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferResultActivity;
import com.velnenor.xperiatransfermobile.ui.sender.cloud.CloudUploadCompleteActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

/**
 * Shows the result of a cloud upload or download. On the receiver side the user can also
 * delete the uploaded content from the cloud.
 */
public class CloudTransferResultActivity extends TransferResultActivity {
    /**
     * Package-visible because ViewStopListener adds it to ConnectionMonitor, and
     * DialogStopListener and DeleteResultCallback remove it.
     */
    ConnectivityListener connectionEvent = new CloudResultNetworkListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isSender = getIntent().getBooleanExtra("isSender", false);
        boolean cancel = getIntent().getBooleanExtra("TRANSFER_WAS_CANCELLED", false);
        TitleAndHelpIcon title = (TitleAndHelpIcon) findViewById(R.id.title_and_icon);
        // A cancel wins over the role for the title and hides the subtitle; for example a sender
        // that did not cancel gets the upload title and a subtitle with the stored expiration
        // date.
        title.setTitle(cancel ?
                R.string.transfer_cancelled :
                isSender ? R.string.xt_cloud_upload_result_title : R.string.xt_cloud_download_result_title)
             .setSubtitle(isSender ? getString(R.string.xt_cloud_upload_complete_subtitle,
                             AppPreferences.getXtcloudExpirationDate(this)) :
                     getString(R.string.xt_cloud_download_result_subtitle))
             .setSubtitleVisibility(cancel ? View.GONE : View.VISIBLE);
        TransferApplication application = (TransferApplication) getApplication();
        application.getContentStore().getItems(isSender ? ContentObservers.ContentEvent.EXTRACTION :
                ContentObservers.ContentEvent.TRANSFER);
        ((FooterButton) findViewById(R.id.footer_button)).setSender(isSender);

        // Only the receiver gets the delete button and its note; both start hidden unless made
        // visible here.
        if (!isSender) {
            Button deleteButton = (Button) findViewById(R.id.delete_button);
            deleteButton.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new ViewStopListener(this));
            findViewById(R.id.delete_button_note).setVisibility(View.VISIBLE);
            IddReporter.setCriticalTime(IddEventKeys.InterruptType.SWIPE_FROM_RECENT, false);
        }
    }


    public void onNext(View v) {
        // When the SMS request is started, the next screen opens from onActivityResult instead of
        // here.
        if (ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplicationContext())) {
            ConversationUtil.setAsDefaultSmsApp(this,
                    ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
        } else {
            openNextScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP:
                // The SMS receivers are disabled only when the request is no longer needed after
                // returning, but the next screen opens either way.
                if (!ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplicationContext())) {
                    ((TransferApplication) getApplicationContext()).disableSmsReceivers();
                }
                openNextScreen();
                break;
            default:
                break;
        }
    }

    private void openNextScreen() {
        // Re-reads isSender from the launching intent; finish removes this result screen from the
        // back stack.
        Class nextStep = getIntent().getBooleanExtra("isSender", false) ?
                CloudUploadCompleteActivity.class :
                CloudDownloadCompleteActivity.class;
        Intent intent = new Intent(this, nextStep);
        startActivity(intent);
        finish();
    }

    public void showDeleteDialog() {
        // The positive button starts deletion through ConfirmDeleteListener; the negative button
        // only removes connectionEvent through DialogStopListener.
        ProgressDialog2 dialog = new ProgressDialog2()
                .buildProgressDialog(this,
                        R.string.cloud_delete_uploaded_content_dialog_title, R.string.cloud_delete_uploaded_content_dialog_text,
                        new ConfirmDeleteListener(this),
                        new DialogStopListener(this));
        showDialogFragment(dialog);
    }

    @Override
    protected int getStepNumber() {
        return 4;
    }

    /**
     * Must only run while the dialog from showDeleteDialog is current, because the cast to
     * ProgressDialog2 fails otherwise.
     */
    final void deleteContent() {
        ProgressDialog2 dialog = (ProgressDialog2) getCurrentDialog();
        dialog.showProgressState();
        // The dialog goes to DeleteResultCallback so that it can be dismissed when the result
        // arrives.
        CloudContentDeleter.getInstance().deleteFromCloud(
                this, new DeleteResultCallback(this, dialog), null);
    }

    void handleConnectionDialog(ConnectivityListener connectionEvent, int state) {
        RetryClickListener retry = new RetryClickListener(this, connectionEvent);
        ExitClickListener exit = new ExitClickListener(this);
        // -1 shows the no-internet dialog and -2 the no-wifi dialog; any other state shows
        // nothing.
        if (state == -1) {
            showDialogFragment(new NoInternetDialog().configure(this, exit, retry));
        } else if (state == -2) {
            showDialogFragment(new NoWifiDialog().configure(this, exit, retry));
        }
    }
}
