/*
 * Shows the result screen at the end of a cloud upload or download, choosing the variant from the
 * "isSender" intent extra. onCreate picks the title, the subtitle and the content category:
 * EXTRACTION for the sender, TRANSFER for the receiver. It lists only transferable items and shows
 * the delete controls to the receiver only. onNext opens the matching completion activity and
 * finishes this one, and onDelete asks for confirmation in a dialog. connectCloud and
 * showConnectionError are package-private: the first shows progress and connects to the cloud, the
 * second shows an error toast.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.TransferCategory;
import com.velnenor.xperiatransfermobile.content.TransferContent;
import com.velnenor.xperiatransfermobile.content.cloud.api.CloudManager;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialogBuilder;
import com.velnenor.xperiatransfermobile.ui.custom.ContentCategoryItemList;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.CloudDownloadCompleteActivity;
import com.velnenor.xperiatransfermobile.ui.sender.cloud.CloudUploadCompleteActivity;

import java.util.ArrayList;
import java.util.List;

public class CloudTransferResultActivity extends TransitionActivity {

    private boolean isSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_transfer_complete);
        // A missing extra defaults to false, so the activity then behaves as the receiver
        // (download) variant in every branch.
        isSender = getIntent().getBooleanExtra("isSender", false);
        TitleAndHelpIcon titleAndHelpIcon = (TitleAndHelpIcon) findViewById(R.id.title_and_icon);
        titleAndHelpIcon
                .setTitle(isSender ? R.string.xt_cloud_upload_result_title
                        : R.string.xt_cloud_download_result_title)
                .setSubtitle(isSender ? R.string.xt_cloud_upload_result_subtitle
                        : R.string.xt_cloud_download_result_subtitle);
        List<TransferContent> items =
                ((TransferApplication) getApplication()).getContentManager().getContents(
                        isSender ? TransferCategory.EXTRACTION : TransferCategory.TRANSFER);
        ContentCategoryItemList itemList = (ContentCategoryItemList) findViewById(R.id.content_list);
        // The sender flag is passed to the list as well, so it can show the items in the sender or
        // the receiver style.
        itemList.setItems(filterTransferable(items), isSender);

        if (!isSender) {
            // The delete button and its note are made visible only for the receiver; for the
            // sender they keep the visibility the layout gives them.
            findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_button_note).setVisibility(View.VISIBLE);
        }

        initTransition();
    }

    public void onNext(View view) {
        // Reads the extra again instead of using isSender; the result is the same, since both
        // default to false.
        Class<?> cls =
                getIntent().getBooleanExtra("isSender", false) //
        ? CloudUploadCompleteActivity.class //
                : CloudDownloadCompleteActivity.class;
        startActivity(new Intent(this, cls));
        finish();
    }

    public void onDelete(View view) {
        // Both listeners get this activity, and the dialog is shown through showDialog rather than
        // being built and shown directly.
        showDialog(new ConfirmDialogBuilder().create(this,
                R.string.cloud_delete_uploaded_content_dialog_title,
                R.string.cloud_delete_uploaded_content_dialog_text,
                new DeleteConfirmListener(this), new CancelListener(this)));
    }

    /*
     * Override to disable the back button
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected int getMainColor() {
        Resources res = getResources();
        // Matches the colour to the transfer direction: the sender colour for uploads, the
        // receiver colour for downloads.
        return isSender ? res.getColor(R.color.sender_main_color)
                : res.getColor(R.color.receiver_main_color);
    }

    @Override
    protected int getStepCount() {
        return 4;
    }

    /**
     * Filter to only contain transferable content
     */
    private List<TransferContent> filterTransferable(List<TransferContent> contents) {
        // Keeps the input order; an empty input gives an empty list.
        List<TransferContent> filtered = new ArrayList<TransferContent>();
        for (TransferContent item : contents) {
            if (item.isTransferable()) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    final void connectCloud() {
        // The cast assumes the dialog returned by getConfirmDialog is a ConfirmDialogBuilder. That
        // same dialog shows progress and is handed to the connect callback, and null is passed as
        // the last argument to connect.
        ConfirmDialogBuilder dialog = (ConfirmDialogBuilder) getConfirmDialog();
        dialog.showProgress();
        CloudManager api = CloudManager.getInstance();
        api.connect(this, new ConnectCallback(this, dialog), null);
    }

    final void showConnectionError() {
        Toast.makeText(this, R.string.xt_connection_error_alert_title, Toast.LENGTH_SHORT).show();
    }
}
