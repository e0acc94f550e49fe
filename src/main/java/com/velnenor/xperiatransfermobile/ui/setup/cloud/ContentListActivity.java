/*
 * Base screen where the user picks content to send or receive, shared by both roles. onCreate
 * reads the sender flag from the intent and stores it in SettingsHelper. It then tints the loading
 * spinner, wires the space view, content list, learn-more link and footer, and posts a runnable to
 * run five seconds later. Whether the footer button is enabled comes from the space view's checks,
 * chosen by transfer mode and role, and is recomputed on resume and after every item update.
 * Selections from the list and from sub-list results are pushed into the application's
 * TransferManager and TransferNotifier. A transfer starts only once ContentPermissionHelper
 * reports the needed permissions; subclasses supply the progress, selection, ready and cleanup
 * hooks.
 */
package com.velnenor.xperiatransfermobile.ui.setup.cloud;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.TransferResultListener;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferEventListener;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile.content.ContentType;
import com.velnenor.xperiatransfermobile.content.TransferManager;
import com.velnenor.xperiatransfermobile.ui.b.OkCancelDialog;
import com.velnenor.xperiatransfermobile.ui.b.UnavailableContentDialog;
import com.velnenor.xperiatransfermobile.ui.b.StorageWarningDialog;
import com.velnenor.xperiatransfermobile.ui.b.TransferConfirmDialog;
import com.velnenor.xperiatransfermobile.ui.b.YesNoDialog;
import com.velnenor.xperiatransfermobile.ui.custom.ContentBaseActivity;
import com.velnenor.xperiatransfermobile.ui.custom.ContentCategoryItemList;
import com.velnenor.xperiatransfermobile.ui.custom.ContentHandlerFactory;
import com.velnenor.xperiatransfermobile.ui.custom.ContentItemListActivity;
import com.velnenor.xperiatransfermobile.ui.custom.ContentListCallback;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.ItemListener;
import com.velnenor.xperiatransfermobile.ui.custom.SpaceSizeAndTime;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.custom.TransferNotifier;
import com.velnenor.xperiatransfermobile.util.AnalyticsTracker;
import com.velnenor.xperiatransfermobile.util.ContentPermissionHelper;
import com.velnenor.xperiatransfermobile.util.DeviceUtil;
import com.velnenor.xperiatransfermobile.util.SettingsHelper;

import java.util.List;

public abstract class ContentListActivity extends ContentBaseActivity
        implements TransferEventListener, ContentListCallback {

    protected FooterButton footerButton;
    public TextView notEnoughSpaceText;
    public boolean isTransferring = false;
    public boolean isSender;
    /**
     * Assigned in onCreate only when transfer mode is 2 and read only by the sender branch for
     * that mode in updateFooterForState; in other modes it keeps its default of 0.
     */
    private long userId;
    public ContentCategoryItemList contentListView;
    public SpaceSizeAndTime spaceSizeView;
    /**
     * List last passed to showContentList; onActivityResult walks it, so it must have been set
     * before a sub-list result arrives.
     */
    private List<ContentItem> contentItems;
    public DialogInterface.OnClickListener dismissListener = new DismissClickListener(this);
    public TransferResultListener transferListener = new TransferProgressListener(this);
    private final ItemListener itemSelectionListener = new ItemSelectionListener(this);
    private final ItemListener selectionChangeListener = new SelectionChangeListener(this);
    private final ItemListener itemActionListener = new ItemActionListener(this);
    /**
     * Runs the delayed runnable posted by scheduleDelayedUpdate; onDestroy clears its queue so
     * that runnable cannot fire after the activity is gone.
     */
    private final Handler delayedUpdateHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to false, so the screen then behaves as the receiver.
        isSender = getIntent().getBooleanExtra("isSender", false);
        SettingsHelper.setIsSender(getApplicationContext(), isSender);

        // Sender space checks in mode 2 are made per account, so the user id is read once here.
        if (SettingsHelper.getTransferMode(this) == 2)
            userId = SettingsHelper.getAccount(this).getUserId();

        setContentView(R.layout.activity_content_list);

        // The spinner takes the role's main colour; SRC_IN keeps the drawable's shape and replaces
        // its colour.
        int color = (isSender) ? R.color.sender_main_color : R.color.receiver_main_color;
        ((ProgressBar) findViewById(R.id.loading_progressbar)).getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_IN);

        scheduleDelayedUpdate();
        initSpaceView();
        initContentList();
        initLearnMoreText();
        initFooter();

        setTitleStep(4);
        setSpaceVisibility(View.GONE);
        setHelpAnchor(this, SettingsHelper.isExtendedMode(getApplicationContext()) ? 13 : 5);

        if (AnalyticsTracker.isEnabled()) {
            AnalyticsTracker.getInstance().startSession();
            reportTransferMethod();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreate already built the footer; rebuilding it on each start re-reads the transfer
        // mode, so the button label and click listener match the current setting after returning
        // to this screen.
        initFooter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Space figures are refreshed before the footer state is computed, because every branch of
        // updateFooterForState reads them.
        spaceSizeView.refresh();
        updateFooterForState();
    }

    @Override
    protected void onDestroy() {
        // The space view is released and pending delayed work dropped before the subclass cleanup
        // hook and the framework teardown run.
        spaceSizeView.release();
        delayedUpdateHandler.removeCallbacksAndMessages(null);
        onCleanup();

        super.onDestroy();
    }

    @Override
    public void onItemUpdated(ContentItem item) {
        // An item change is first published to the notifier and the transfer manager, then the
        // button and the space warning are re-evaluated.
        refreshTransferState();
        updateFooterForState();
    }

    @Override
    public void updateFooterState() {
        // Only receivers are handled here; sender state is set by updateFooterForState.
        if (!isSender) {
            footerButton.setEnabled(spaceSizeView.canTransfer());

            setHasEnoughSpace(spaceSizeView.hasEnoughSpace());
        }
    }

    /**
     * Picks the space check by mode and role. A sender in mode 2 uses the per-account checks with
     * userId; a receiver in mode 2, or any role in mode 1, uses the plain checks. In mode 4 a
     * sender asks whether the content fits on this device and a receiver whether there is enough
     * space, and the button also needs isReady. For example, a mode 4 sender whose content fits
     * but whose space view is not ready sees the warning hidden and the button disabled. Any other
     * mode leaves both unchanged.
     */
    protected void updateFooterForState() {
        int transferMode = SettingsHelper.getTransferMode(this);

        if (isSender && transferMode == 2) {
            footerButton.setEnabled(spaceSizeView.canTransfer(userId));

            setHasEnoughSpace(spaceSizeView.hasEnoughSpace(userId));
        } else if (transferMode == 1 || transferMode == 2) {
            footerButton.setEnabled(spaceSizeView.canTransfer());

            setHasEnoughSpace(spaceSizeView.hasEnoughSpace());
        } else if (transferMode == 4) {
            boolean canFitOnHostDevice;

            if (isSender) {
                canFitOnHostDevice = spaceSizeView.canFitOnDevice(this);
            } else {
                canFitOnHostDevice = spaceSizeView.hasEnoughSpace();
            }

            footerButton.setEnabled(canFitOnHostDevice && spaceSizeView.isReady());
            setHasEnoughSpace(canFitOnHostDevice);
        }
    }

    // The "not enough space" text is only shown while space is lacking
    private void setHasEnoughSpace(boolean hasEnoughSpace) {
        int visibility = View.VISIBLE;

        if (hasEnoughSpace) {
            visibility = View.GONE;
        }

        notEnoughSpaceText.setVisibility(visibility);
    }

    /**
     * The confirm listener carries the item, so the confirmed choice is tied to that item; cancel
     * only closes the dialog.
     */
    protected void showTransferDialog(final ContentItem item) {
        TransferConfirmDialog transferConfirmDialog = new TransferConfirmDialog();
        displayDialog(transferConfirmDialog.create(this,
                R.string.home_layout_transfer_dialog_title, R.string.home_layout_transfer_dialog_text,
                new CancelClickListener(this),
                new TransferConfirmListener(this, item)));
    }

    @Override
    protected int getContentMode() {
        return 2;
    }

    public void setTitleStep(int step) {
        TitleAndHelpIcon conn_title = (TitleAndHelpIcon) findViewById(R.id.title);
        conn_title.setStep(step);
    }

    public void setSpaceVisibility(int visibility) {
        SpaceSizeAndTime spaceView = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        View divider = findViewById(R.id.divider);

        spaceView.setVisibility(visibility);
        divider.setVisibility(visibility);
    }

    public void setRootVisibility(int visibility) {
        View rootView = findViewById(R.id.content_list_root);

        // The root view may be missing from the layout, so a null lookup is skipped rather than
        // dereferenced.
        if (rootView != null)
            rootView.setVisibility(visibility);
    }

    protected void scheduleDelayedUpdate() {
        // The runnable runs once, 5000 ms after this call, on the handler's thread.
        delayedUpdateHandler.postDelayed(new DelayedLoadRunnable(this), 5000L);
    }

    protected void initSpaceView() {
        spaceSizeView = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        // The activity registers itself as the space view's event listener, through the
        // TransferEventListener interface.
        spaceSizeView.setListener((TransferEventListener) this);
        spaceSizeView.setSender(isSender);
    }

    public void showContentList(List<ContentItem> availableItems) {
        contentItems = availableItems;
        ContentCategoryItemList list = (ContentCategoryItemList) findViewById(R.id.content_list);

        if (isSender) {
            // For senders, the permission state is written into the items before the list shows
            // them.
            ContentPermissionHelper.updatePermissionState(this, availableItems);
        }

        list.setItems(availableItems);

        // Only the first item whose type requires a notice is handled
        for (ContentItem item : availableItems) {
            if (item.getType().requiresNotice()) {
                // That category is opened when the item is unsupported, or when this is a receiver
                // and either mode 2 or an SD card transfer is active. For example, a supported
                // item on a sender is left unselected.
                if ((!item.isSupported()) || (!isSender && (SettingsHelper.getTransferMode(this) == 2
                        || SettingsHelper.isSdCardTransfer(this)))) {
                    list.selectCategory(item.getType());
                }
                break;
            }
        }
    }

    public void showSettingsContainer() {
        findViewById(R.id.loading_animation).setVisibility(View.GONE);
        findViewById(R.id.content_list_settings_container).setVisibility(View.VISIBLE);
    }

    protected void openContentItemList(ContentType type) {
        ContentItemHandler handler = ContentHandlerFactory.getHandler(this, type);
        // The handler learns the role before the sub-list opens; the sub-list receives the type
        // and role through the intent extras.
        handler.setSender(isSender);

        Intent contentItemListIntent = new Intent(this, ContentItemListActivity.class);
        contentItemListIntent.putExtra("ContentItemListActivity.EXTRA_CONTENT_TYPE", type);
        contentItemListIntent.putExtra("ContentItemListActivity.EXTRA_IS_SENDER", isSender);
        // Request code 1; onActivityResult does not check it, so any result from this activity is
        // handled the same way.
        startActivityForResult(contentItemListIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result that carries data is used. Every item whose type matches the returned
        // type is reloaded by its handler and redrawn, and types without a handler are skipped.
        // The transfer state is then published once, after the loop.
        if (resultCode == RESULT_OK && data != null) {
            ContentType contentType = (ContentType) data.getSerializableExtra("ContentItemListActivity.EXTRA_CONTENT_TYPE");
            for (ContentItem item : contentItems) {
                if (item.getType() == contentType) {
                    ContentItemHandler handler = ContentHandlerFactory.getHandler(this, contentType);
                    if (handler != null) {
                        handler.updateItem(item, isSender);
                        contentListView.updateItem(item);
                    }
                }
            }
            refreshTransferState();
        }
    }

    protected void setupWifiSwitch() {
        // The stored setting is forced to Wi-Fi only to match the switch. setChecked runs before
        // the listener is attached, so the initial state does not trigger it.
        SettingsHelper.setWifiOnly(this, true);

        Switch wifiOnly = (Switch) findViewById(R.id.content_list_wifi_switch);
        tintSwitch(wifiOnly);
        wifiOnly.setChecked(true);
        wifiOnly.setOnCheckedChangeListener(new WifiSwitchListener(this));

        findViewById(R.id.content_list_wifi_container).setVisibility(View.VISIBLE);
    }

    private void tintSwitch(Switch switchView) {
        int main_color = (isSender) ? R.color.sender_main_color : R.color.receiver_main_color;
        // A ColorStateList uses the first state set that matches; the empty set matches anything,
        // so a checked switch gets the role colour and every other state gets grey.
        ColorStateList checkedStateColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[] {
                        getResources().getColor(main_color),
                        Color.GRAY
                }
        );

        // The thumb and track are tinted only when DeviceManager reports at least Jelly Bean;
        // below that, the switch keeps its default look.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN)) {
            DrawableCompat.setTintList(switchView.getThumbDrawable(), checkedStateColor);
            DrawableCompat.setTintList(switchView.getTrackDrawable(), checkedStateColor);
        }
    }

    public DialogInterface.OnClickListener createDismissListener() {
        return new NegativeClickListener(this);
    }

    public DialogInterface.OnClickListener createRetryListener(TransferResultListener listener) {
        return new RetryClickListener(this, listener);
    }

    public void showOkCancelDialog(final DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        OkCancelDialog dialog = new OkCancelDialog();
        displayDialog(dialog.create(this, okListener, cancelListener));
    }

    public void showYesNoDialog(final DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        YesNoDialog dialog = new YesNoDialog();
        displayDialog(dialog.create(this, yesListener, noListener));
    }

    protected void reportTransferMethod() {
        // Defaults to mobile data. An SD card transfer takes priority over Wi-Fi, so an SD card
        // transfer is reported as "sdcard" even when Wi-Fi is available.
        String method = "mobile data";

        if (SettingsHelper.isSdCardTransfer(getApplicationContext()))
            method = "sdcard";
        else if (DeviceManager.isInternetAvailableThroughWifi(this))
            method = "wifi";

        AnalyticsTracker.getInstance().sendEvent(AnalyticsTracker.getInstance().getCategory(),
                "method used", method);
    }

    protected void refreshTransferState() {
        // The notifier and the manager's TRANSFER set both receive the full item list from the
        // view, including unselected items.
        TransferNotifier.getInstance().update(getApplicationContext(),
                SettingsHelper.getTransferSession(this), contentListView.getItems(), isSender);

        ((TransferApplication) getApplicationContext()).getTransferManager()
                .setItems(TransferManager.TransferCategory.TRANSFER, contentListView.getItems());
    }

    protected ContentCategoryItemList getContentList() {
        return contentListView;
    }

    private void initContentList() {
        contentListView = (ContentCategoryItemList) findViewById(R.id.content_list);
        contentListView.setSender(isSender);
        contentListView.setListeners(this, itemSelectionListener, selectionChangeListener, itemActionListener);
    }

    protected void initFooter() {
        View footer = findViewById(R.id.content_list_footer);
        footer.setVisibility(View.VISIBLE);

        notEnoughSpaceText = (TextView) findViewById(R.id.notEnoughSpace);
        notEnoughSpaceText.setText(R.string.xt_extract_alert_not_enough_space_title);

        footerButton = (FooterButton) footer.findViewById(R.id.content_list_footer_button);
        // Only mode 2 has role-specific labels, upload for senders and download for receivers;
        // every other mode uses the generic transfer label.
        switch (SettingsHelper.getTransferMode(this)) {
            case 2:
                CharSequence text = isSender ? getText(R.string.upload_button) : getText(R.string.xt_cloud_download_button);
                footerButton.setText(text);
                break;
            default:
                footerButton.setText(getText(R.string.transfer_button));
                break;
        }

        footerButton.setSender(isSender);
        footerButton.setOnClickListener(new FooterClickListener(this));
    }

    protected void initLearnMoreText() {
        final String fullText = getString(R.string.certain_content_will_not_be_transferred_text);
        final String linkPart = getString(R.string.learn_more_text_link);
        // The link text is appended after a single space. The span runs from the first occurrence
        // of the link text to the end, so if the main text already contains those words, the span
        // starts there.
        final String full = fullText + " " + linkPart;

        SpannableString spannableText = new SpannableString(full);

        spannableText.setSpan(new LearnMoreClickSpan(this), full.indexOf(linkPart), full.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView learnMoreView = (TextView) findViewById(R.id.learnMore);
        learnMoreView.setText(spannableText);
        // LinkMovementMethod lets the clickable span receive taps; the transparent highlight hides
        // the tap highlight on the text.
        learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());
        learnMoreView.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    protected void onPermissionsResult(String[] permissions, int[] results) {
        List<ContentItem> items = contentListView.getItems();

        if (ContentPermissionHelper.hasPermissions(items, getApplicationContext())) {
            startTransfer(items);
            continueToTransfer();
        } else {
            for (ContentItem item : items) {
                item.setPermissionDenied(true);
            }
            onPermissionsDenied();
        }
    }

    @Override
    protected void selectAllItems() {
        // Each item is redrawn with its current state; no selection is changed here.
        List<ContentItem> items = contentListView.getItems();

        for (ContentItem item : items) {
            contentListView.updateItem(item);
        }
    }

    /**
     * The manager first receives the whole list, then unselected items are removed. For example,
     * three items with one unselected leave two in the TRANSFER set.
     */
    private void startTransfer(List<ContentItem> items) {
        TransferApplication app = (TransferApplication) getApplicationContext();
        app.getTransferManager().setItems(TransferManager.TransferCategory.TRANSFER, items);

        for (ContentItem item : items) {
            if (!item.isSelected())
                app.getTransferManager().removeItem(TransferManager.TransferCategory.TRANSFER, item);
        }
    }

    @Override
    protected void selectItemsForTransfer() {
        List<ContentItem> items = contentListView.getItems();
        if (ContentPermissionHelper.hasPermissions(items, getApplicationContext())) {
            startTransfer(items);
            continueToTransfer();
        } else {
            for (ContentItem item : items) {
                item.setPermissionDenied(true);
                contentListView.updateItem(item);
            }
        }
    }

    @Override
    protected void onFilterChanged(boolean... isUser) {
        Switch wifiOnly = (Switch) findViewById(R.id.content_list_wifi_switch);
        SettingsHelper.setWifiOnly(this, wifiOnly.isChecked());

        refreshSettings();

        onTransferReady();
    }

    protected void showUnavailableDialog(ContentType type) {
        displayDialog(new UnavailableContentDialog().create(this, R.string.unavailable_content_info_dialog_title, type.getTitleRes()));
    }

    protected void showStorageWarning() {
        int mode = SettingsHelper.getTransferMode(this);

        // The last argument is true only for transfer modes 1 and 4.
        displayDialog(new StorageWarningDialog().create(this, DeviceUtil.getStorageLocation(this),
                mode == 1 || mode == 4));
    }

    /**
     * Receives transfer progress values from the subclass's transfer flow.
     */
    protected abstract void onProgressUpdated(int progress);

    protected abstract void onSelectionAllowed(boolean userAction);

    protected abstract void onTransferReady();

    /**
     * Called from onDestroy after the space view is released and delayed work is cancelled, and
     * before the framework teardown.
     */
    protected abstract void onCleanup();
}
