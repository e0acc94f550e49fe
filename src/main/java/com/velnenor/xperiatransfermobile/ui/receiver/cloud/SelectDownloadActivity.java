/*
 * Content-list screen that prepares a cloud download on the receiver. onCreate sets IDD reporting,
 * and onResume registers connectionListener once with ConnectionMonitor. initContentList requests
 * a token, which SelectDownloadResponseListener receives. fetchCloudHome and fetchCloudContent
 * pass cloud data to their own callbacks, and matchContentItems, prepareHomeTransfer and
 * buildContentList are helpers those steps can use. launchTransfer opens
 * CloudTransferInProgressActivity, first going through RequestDefaultSmsAppActivity when needed,
 * and setTransferEnabled opens it as a resumed transfer. releaseResources removes every listener
 * this screen registers.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velnenor.libxtadditionals.LibPreparationListener;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.cloud.CloudFetcher;
import com.velnenor.xperiatransfermobile.content.cloud.CloudSettingsReset;
import com.velnenor.xperiatransfermobile.content.cloud.ContentListLoader;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.RequestDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ContentListActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.util.ArrayList;
import java.util.List;

public class SelectDownloadActivity extends ContentListActivity {

    /**
     * Registered at most once, from onResume, and removed in releaseResources.
     */
    ConnectivityListener connectionListener = new SelectDownloadConnectionListener(this);
    /**
     * Forwarded as the daysLeft extra by both setTransferEnabled and createTransferIntent.
     */
    int daysLeft;
    /**
     * Stays true once set, so repeated onResume calls never add connectionListener twice.
     */
    private boolean connectionRequested;
    /**
     * Added in onContinueTransfer and removed in releaseResources.
     */
    ConnectivityListener disconnectListener = new SelectDownloadNetworkListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWifiSwitch();
        setStep(R.string.cloud_preparing_for_download);
        // A Windows transfer type is reported as WINDOWS_CLOUD_DOWNLOAD, and any other as
        // CLOUD_DOWNLOAD.
        IddEventKeys.TransferMethod transferMethod =
                AppPreferences.getTransferType(getApplicationContext())
                        == XTConstants.TRANSFER_TYPE_WINDOWS ?
                        IddEventKeys.TransferMethod.WINDOWS_CLOUD_DOWNLOAD : IddEventKeys.TransferMethod.CLOUD_DOWNLOAD;
        IddReporter.setTransferMethod(transferMethod);
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_INIT_ON_RECEIVER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a permission request is pending nothing is registered; a later onResume tries
        // again.
        if (!connectionRequested && !isPermissionRequestPending()) {
            connectionRequested = true;
            ConnectionMonitor.getInstance(getApplicationContext()).addListener(connectionListener);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cloud state is cleared after the superclass has handled back.
        CloudSettingsReset.clearCloudState(this);
    }

    @Override
    protected void setStep(int transitionText) {
        TextView transitionTitle = (TextView) findViewById(R.id.transition_title);
        transitionTitle.setText(transitionText);
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.receiver_main_color);
    }

    @Override
    protected void initSpaceAndSize() {
        super.initSpaceAndSize();
        spaceAndSize.setRemaining(2560000L);
        spaceAndSize.setAvailableSpaceVisible(true);
        spaceAndSize.setActive(true);
    }

    @Override
    protected void showWifiSwitch() {
        super.showWifiSwitch();
        TextView checklistLabel = (TextView) findViewById(R.id.wifi_setting_title);
        checklistLabel.setText(R.string.xt_cloud_download_screen_conditions);
    }

    @Override
    protected void onContinueTransfer() {
        ConnectionMonitor.getInstance(getApplicationContext()).addListener(disconnectListener);
    }

    @Override
    protected void setTransferEnabled(boolean isSender) {
        // Listeners are removed even when finishing, so none outlive this screen.
        releaseResources();
        if(!isFinishing()) {
            Intent transferIntent = new Intent(this, CloudTransferInProgressActivity.class);
            transferIntent.putExtra("isSender", isSender);
            transferIntent.putExtra("daysLeft", daysLeft);
            // RESUME_TRANSFER marks this launch as a resume, unlike the intent from
            // createTransferIntent.
            transferIntent.putExtra("RESUME_TRANSFER", true);
            startActivity(transferIntent);
        }
    }

    @Override
    protected void releaseResources() {
        // transferCallback is removed here too, along with this screen's own two listeners.
        ConnectionMonitor.getInstance(getApplicationContext()).
                removeListeners(transferCallback, disconnectListener, connectionListener);
    }

    @Override
    public void onItemSelected(ContentItem item) {
        super.onItemSelected(item);
        // Only the receiver asks; selecting a matching home screen layout item prompts an
        // OK/cancel dialog.
        if (!isSender) {
            ContentType2 contentType = item.getContentType();
            if (contentType == ContentType2.HOME_SCREEN_LAYOUT && item.isSelectedAndMatching()) {
                showDialogFragmentOkCancel(item);
            }
        }
    }

    final void initContentList() {
        // The token is requested for the stored account name, and the result goes to
        // SelectDownloadResponseListener.
        TokenManager.getInstance(this).requestToken(
                AppPreferences.getAccountName(this), new SelectDownloadResponseListener(this));
    }

    void fetchCloudHome(String response) {
        // The same response is given both to the loader and to the callback.
        ContentListLoader.getInstance().fetchContentList(
                response, this, new SelectDownloadListCallback(this, response));
    }

    void fetchCloudContent(String response, List<FileContentItem> foundItems) {
        CloudFetcher.fetchFile(
                response, this, new SelectDownloadParseCallback(this, foundItems));
    }

    /**
     * Returns, in the order of {@code cloudItems}, the first item of {@code localItems} that has
     * the same content type as each cloud item. Cloud items without a match are left out.
     * @param cloudItems list of items found in cloud
     * @param localItems list of items to match against
     * @return list of {@link FileContentItem} from {@code localItems} that match the cloud items
     */
    List<FileContentItem> matchContentItems(List<FileContentItem> cloudItems,
            List<FileContentItem> localItems) {
        List<FileContentItem> result = new ArrayList<FileContentItem>();
        // Example: cloud types [CONTACTS, CALENDAR, CONTACTS] against local [CALENDAR, CONTACTS]
        // gives [local CONTACTS, local CALENDAR, local CONTACTS], with the same local instance
        // twice, so duplicate cloud types repeat local items.
        for (FileContentItem cloudItem : cloudItems) {
            ContentType2 cloudContentType = cloudItem.getContentType();
            for (FileContentItem localItem : localItems) {
                if (localItem.getContentType() == cloudContentType) {
                    result.add(localItem);
                    break;
                }
            }
        }
        return result;
    }

    void prepareHomeTransfer(List<FileContentItem> items, LibPreparationListener listener) {
        FileContentItem homeItem = findHomeScreenItem(items);
        // Without a home screen item the listener is told at once that preparation finished, and
        // HomeTransferManager is not called.
        if (homeItem == null) {
            listener.onPreparationFinished();
            return;
        }
        HomeTransferManager.doPrepareHomeTransfer(this, homeItem.getTitle(), listener, false,
                "com.velnenor.xperiatransfermobile.ShortcutIconProvider", true);
    }

    /**
     * Holds one new item per content type the device supports, in the order given by DeviceManager.
     */
    final List<FileContentItem> buildContentList() {
        List<FileContentItem> result = new ArrayList<FileContentItem>();
        List<ContentType2> supportedTypes = DeviceManager.getSupportedContentTypes(this, false);
        for (ContentType2 type : supportedTypes) {
            result.add(new FileContentItem(type));
        }
        return result;
    }

    private FileContentItem findHomeScreenItem(List<FileContentItem> items) {
        // Returns the first home screen layout item, or null when there is none, including for an
        // empty list.
        for (FileContentItem item : items) {
            if (item.getContentType() == ContentType2.HOME_SCREEN_LAYOUT) {
                return item;
            }
        }
        return null;
    }

    final void launchTransfer() {
        Intent intent = createTransferIntent();
        // When the SMS role is needed, the transfer intent travels as an extra and this screen
        // stays open; otherwise the transfer starts and this screen finishes.
        if (ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplication())) {
            Intent smsIntent = new Intent(this, RequestDefaultSmsAppActivity.class);
            smsIntent.putExtra("transferActivityIntent", intent);
            startActivity(smsIntent);
        } else {
            startActivity(intent);
            finish();
        }
    }

    private Intent createTransferIntent() {
        // Carries no RESUME_TRANSFER extra, so this is a fresh start rather than a resume.
        Intent intent = new Intent(this, CloudTransferInProgressActivity.class);
        intent.putExtra("isSender", isSender);
        intent.putExtra("daysLeft", daysLeft);
        return intent;
    }
}
