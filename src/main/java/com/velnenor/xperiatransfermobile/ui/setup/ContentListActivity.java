/*
 * Runs the screen where the user picks which content categories to send or receive. onCreate reads
 * the sender or receiver role from the intent and sets up the space and size view, the category
 * list, the learn-more link and the footer. updateButtons then enables the footer button and shows
 * the not-enough-space warning, based on the transfer method and on the space checks. Each
 * selection change goes through notifyTransferUpdate, which re-estimates transfer times and adds
 * the selected items to the application's content store. Once permissions are allowed,
 * checkSelectedItems saves the selection, and applySettings stores the Wi-Fi choice and hands
 * control to the subclass's onContinueTransfer.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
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
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferCallback;
import com.velnenor.xperiatransfermobile.content.ContentGroup;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers.ContentEvent;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.custom.ContentBaseActivity;
import com.velnenor.xperiatransfermobile.ui.custom.ContentCategoryItemList;
import com.velnenor.xperiatransfermobile.ui.custom.ContentHandlerFactory;
import com.velnenor.xperiatransfermobile.ui.custom.ContentItemListActivity;
import com.velnenor.xperiatransfermobile.ui.custom.ContentItemListener;
import com.velnenor.xperiatransfermobile.ui.custom.ContentTypeListener;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.SpaceSizeAndTime;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.ui.dialog.AppsNotSupportedDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ContentTypeMismatchDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.GooglePlayErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoInternetDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoWifiDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.OkCancelDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.util.List;

/**
 * Subclasses supply the step, enabling and continuation hooks. They also supply releaseResources,
 * which onDestroy calls after it has cleared the space listener and any pending refresh.
 */
public abstract class ContentListActivity extends ContentBaseActivity implements
        TransferCallback, ContentItemListener {

    protected FooterButton footerButton;
    public TextView notEnoughSpaceView;
    public boolean isSender;
    public SpaceSizeAndTime spaceAndSize;
    public boolean contentShown = false;
    public DialogInterface.OnClickListener clickListener = new ConnectionMonitorStopListener(this);
    public ConnectivityListener transferCallback = new ConnectionResultListener(this);

    private final ContentTypeListener itemSelectListener = new ContentDeselectedListener(this);
    private final ContentTypeListener itemDeselectListener = new ContentListRefreshListener(this);
    private final ContentTypeListener selectAllListener = new ContentListUpdateListener(this);
    private final ContentTypeListener deselectAllListener = new ContentSelectedListener(this);

    /**
     * Holds the last list passed to showContentItems. onActivityResult searches it for the items
     * whose type came back from the item list screen.
     */
    private List<ContentItem> contentItems;

    /**
     * The handler is bound to the thread that builds the activity. onDestroy removes all its
     * callbacks, so the delayed runnable cannot fire after the activity is gone.
     */
    private final Handler refreshHandler = new Handler();

    /**
     * Loaded in onCreate only for the cloud method and otherwise left at 0. updateButtons reads it
     * only for a sender on the cloud method.
     */
    private long maxTransferSize;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra makes the activity a receiver.
        isSender = getIntent().getBooleanExtra("isSender", false);
        AppPreferences.setUserSelectedSender(getApplicationContext(), isSender);

        if (AppPreferences.getTransferMethod(this) == XTConstants.TRANSFER_METHOD_XTCLOUD) {
            maxTransferSize = AppPreferences.loadAccessToken(this).getMaxSize();
        }

        setContentView(R.layout.activity_content_list);

        // SRC_IN keeps the spinner's shape and replaces its color with the role's main color.
        int colorRes = isSender ? R.color.sender_main_color : R.color.receiver_main_color;
        ((ProgressBar) findViewById(R.id.loading_progressbar)).getIndeterminateDrawable()
            .setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.SRC_IN);

        postDelayedRefresh();

        // These init calls set spaceAndSize, footerButton and notEnoughSpaceView. updateButtons
        // and onComplete both depend on those fields, and onResume calls updateButtons right after
        // creation.
        initSpaceAndSize();
        initContentList();
        initLearnMore();
        initFooter();

        // setTitleProgress passes its argument straight to setVisibility, so 4 here is
        // View.INVISIBLE and hides the loading bar.
        setTitleProgress(4);
        setSpaceVisibility(View.GONE);
        boolean fromXperia = AppPreferences.isTransferTypeWindowsPhone(getApplicationContext());
        setHelpAnchor(this , fromXperia ? 13 : 5);

        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().startPendingReporting();
            trackTransferMethod();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs again on every start, so the footer's label, warning text and click listener match
        // the transfer method stored at that moment.
        initFooter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputes the size text and button state when the user comes back, for example from the
        // item list screen or a permission screen.
        spaceAndSize.updateSizeText();
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        // The space view is detached from this activity and pending runnables are dropped before
        // the subclass releases its resources.
        spaceAndSize.clearTransferListener();
        refreshHandler.removeCallbacksAndMessages(null);

        releaseResources();

        super.onDestroy();
    }

    @Override
    public void onItemSelected(ContentItem item) {
        notifyTransferUpdate();
        updateButtons();
    }

    /**
     * Called by the space view when its computation is done. Only a receiver reacts here; a
     * sender's button state comes from updateButtons.
     */
    @Override
    public void onComplete() {
        if (!isSender) {
            footerButton.setEnabled(spaceAndSize.isReady());
            setNotEnoughSpaceHidden(spaceAndSize.fitsAvailable());
        }
    }

    /**
     * Sets the footer button and the warning from the transfer method. A sender on the cloud
     * method is checked against maxTransferSize; direct and receiver cloud transfers use isReady
     * and fitsAvailable; SD card uses its own branch. Any other method leaves the button and the
     * warning unchanged.
     */
    protected void updateButtons() {
        int transferMethod = AppPreferences.getTransferMethod(this);

        // A sender on method 2 is limited by maxTransferSize. Every other case uses the general
        // space checks below.
        if (isSender && transferMethod == XTConstants.TRANSFER_METHOD_XTCLOUD) {
            footerButton.setEnabled(spaceAndSize.hasItemsAtMost(maxTransferSize));
            setNotEnoughSpaceHidden(spaceAndSize.sizeAtMost(maxTransferSize));
        } else {
            if (transferMethod == XTConstants.TRANSFER_METHOD_DIRECT
                    || transferMethod == XTConstants.TRANSFER_METHOD_XTCLOUD) {
                footerButton.setEnabled(spaceAndSize.isReady());
                setNotEnoughSpaceHidden(spaceAndSize.fitsAvailable());
            } else if (transferMethod == XTConstants.TRANSFER_METHOD_SD_CARD) {
                // On SD card, a sender checks with hasEnoughSpace and a receiver with
                // fitsAvailable.
                boolean fits = isSender ?
                        spaceAndSize.hasEnoughSpace(this) : spaceAndSize.fitsAvailable();

                // The button needs both room and at least one selected item, while the warning
                // depends on room alone. With nothing selected but enough space, the button is
                // disabled and the warning stays hidden.
                footerButton.setEnabled(fits && spaceAndSize.hasItemsSelected());
                setNotEnoughSpaceHidden(fits);
            }
        }
    }

    /**
     * true hides the warning and false shows it.
     */
    private void setNotEnoughSpaceHidden(boolean fits) {
        notEnoughSpaceView.setVisibility(fits ? View.GONE : View.VISIBLE);
    }

    protected void showDialogFragmentOkCancel(ContentItem item) {
        OkCancelDialog fragment = new OkCancelDialog();

        // The cancel listener gets only the activity, while the transfer listener also carries the
        // item the dialog was opened for.
        showDialogFragment(fragment.configure(this, R.string.home_layout_transfer_dialog_title,
                R.string.home_layout_transfer_dialog_text,
                new ContentListCancelListener(this),
                new ContentTransferDialogListener(this, item)));
    }

    /**
     * The argument is a View visibility constant, not a progress amount.
     */
    public void setTitleProgress(int progress) {
        findViewById(R.id.loading_progressbar).setVisibility(progress);
    }

    public void setSpaceVisibility(int visibility) {
        SpaceSizeAndTime space = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        View divider = findViewById(R.id.divider);

        // The space view and its divider are always shown or hidden together.
        space.setVisibility(visibility);
        divider.setVisibility(visibility);
    }

    public void setRootVisibility(int visibility) {
        View view = findViewById(R.id.content_list_root);
        // The null check lets layouts without this root view call the method without failing.
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    protected void postDelayedRefresh() {
        // Runs TitleHelpIconRunnable once, 5000 ms after onCreate.
        refreshHandler.postDelayed(new TitleHelpIconRunnable(this), 5000L);
    }

    protected void initSpaceAndSize() {
        spaceAndSize = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        // Registers this activity for onComplete callbacks; onDestroy clears the registration.
        spaceAndSize.setTransferListener(this);
        spaceAndSize.setBackup(isSender);
    }

    /**
     * Shows the items in the content list for selection
     *
     * @param items list of items to be shown
     */
    public void showContentItems(List<ContentItem> items) {
        contentItems = items;

        ContentCategoryItemList list = (ContentCategoryItemList) findViewById(R.id.content_list);

        // Only a sender asks for the permissions the listed items need, and it does so before the
        // list is filled.
        if (isSender) {
            requestPermissionsFor(items);
        }

        list.populate(items);

        // Only the first skippable category is checked, because of the break. Since && binds
        // tighter than ||, icons are hidden when the item is not preselected, or when a receiver
        // uses cloud or SD card. For example, a preselected item keeps its icons for a sender, but
        // a receiver on the cloud method loses them.
        for (ContentItem item : items) {
            if (item.getContentType().isSkippable()) {
                boolean preselected = item.isSelectedForTransfer();
                int transferMethod = AppPreferences.getTransferMethod(this);
                boolean hideView = transferMethod == XTConstants.TRANSFER_METHOD_XTCLOUD
                        || AppPreferences.isTransferTypeSdCard(this);

                if (!preselected || !isSender && hideView) {
                    list.hideSelectionIcons(item.getContentType());
                }
                break;
            }
        }
    }

    public void showLoading() {
        // Swaps the loading animation for the settings container.
        findViewById(R.id.loading_animation).setVisibility(View.GONE);
        findViewById(R.id.content_list_settings_container).setVisibility(View.VISIBLE);
    }

    protected void openContentItemList(ContentType2 type) {
        // The list screen takes the current role from the EXTRA_IS_SENDER extra.
        Intent intent = new Intent(this, ContentItemListActivity.class);
        intent.putExtra("ContentItemListActivity.EXTRA_CONTENT_TYPE", type);
        intent.putExtra("ContentItemListActivity.EXTRA_IS_SENDER", isSender);
        // The role is passed along so the list screen selects with the same rules. The result
        // arrives in onActivityResult under request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; any OK result with data is handled as an item list result.
        if (resultCode == RESULT_OK && data != null) {
            ContentType2 type = (ContentType2) data.getSerializableExtra("ContentItemListActivity.EXTRA_CONTENT_TYPE");
            // Each item of the returned type gets a new handler from the factory, and an item
            // whose handler is null is left as it was. notifyTransferUpdate runs even when no item
            // matched.
            for (ContentItem item : contentItems) {
                if (item.getContentType() == type) {
                    ContentGroup handler = ContentHandlerFactory.createContentHandler(this,
                            type);
                    if (handler != null) {
                        handler.applyTo(item, isSender);
                        categoryList.updateItem(item);
                    }
                }
            }
            notifyTransferUpdate();
        }
    }

    protected void showWifiSwitch() {
        // The preference and the switch both start as true so they agree. applySettings later
        // copies the switch state back into the preference.
        AppPreferences.setWifiRequired(this, true);
        Switch wifiSwitch = (Switch) findViewById(R.id.content_list_wifi_switch);
        tintSwitch(wifiSwitch);
        wifiSwitch.setChecked(true);
        wifiSwitch.setOnCheckedChangeListener(new AutoSyncToggleListener(this));
        findViewById(R.id.content_list_wifi_container).setVisibility(View.VISIBLE);
    }

    private void tintSwitch(Switch wifiSwitch) {
        int color = isSender ? R.color.sender_main_color : R.color.receiver_main_color;
        // Checked state uses the main color, any other state is gray
        ColorStateList colors = new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]},
                new int[]{getResources().getColor(color), Color.GRAY});
        // Below the JELLY_BEAN target the switch keeps its default colors.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN)) {
            DrawableCompat.setTintList(wifiSwitch.getThumbDrawable(), colors);
            DrawableCompat.setTintList(wifiSwitch.getTrackDrawable(), colors);
        }
    }

    protected ContentCategoryItemList getContentList() { return categoryList; }

    private void initContentList() {
        categoryList = (ContentCategoryItemList) findViewById(R.id.content_list);
        // The role decides how the list lets items be selected.
        categoryList.setSelectionMode(isSender);
        categoryList.setListeners(this, itemSelectListener,
                itemDeselectListener, deselectAllListener, selectAllListener);
    }

    protected void initFooter() {
        View footer = findViewById(R.id.content_list_footer);

        footer.setVisibility(View.VISIBLE);

        notEnoughSpaceView = (TextView) findViewById(R.id.notEnoughSpace);
        notEnoughSpaceView.setText(isSender
                ? R.string.xt_extract_alert_not_enough_space_title
                : R.string.not_enough_storage_free_space);

        footerButton = (FooterButton) footer.findViewById(R.id.content_list_footer_button);
        // The label is "transfer" for non-cloud methods. On the cloud method it is upload for a
        // sender and download for a receiver.
        if (AppPreferences.getTransferMethod(this) != XTConstants.TRANSFER_METHOD_XTCLOUD) {
            footerButton.setText(getText(R.string.transfer_button));
        } else {
            footerButton.setText(isSender ? getText(R.string.upload_button)
                    : getText(R.string.xt_cloud_download_button));
        }
        footerButton.setSender(isSender);
        footerButton.setOnClickListener(new ContentListClickListener(this));
    }

    protected void initLearnMore() {
        String textWithoutAppended = getString(R.string.certain_content_will_not_be_transferred_text);
        String contentTerm = getString(R.string.learn_more_text_link);
        // The link term follows a single space. indexOf finds its first occurrence, so if the body
        // text already contains the term, the clickable span starts there and runs to the end.
        String text = textWithoutAppended + " " + contentTerm;
        SpannableString ss = new SpannableString(text);

        LearnMoreSpan clickableSpan = new LearnMoreSpan(this);

        int spanIndex = text.indexOf(contentTerm);
        ss.setSpan(clickableSpan, spanIndex, text.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = (TextView) findViewById(R.id.learnMore);
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a colored box from flashing behind the link when it is
        // tapped.
        tv.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    protected void onPermissionsResult(String[] permissions, int[] grantResults) {
        List<ContentItem> selectedItems = categoryList.getSelectedItems();

        // Same flow as checkSelectedItems, except that on denial this calls showPermissionNeededDialog instead of
        // redrawing the items.
        if (PermissionUtil.arePermissionsAllowedAndUpdateContent(selectedItems, getApplicationContext())) {
            saveSelectedContent(selectedItems);
            startTransfer();
        } else {
            for (ContentItem item : selectedItems) {
                // Items are re-enabled after a denial so the user can change the selection before
                // the permission dialog appears.
                item.setEnabled(true);
            }
            showPermissionNeededDialog();
        }
    }

    @Override
    protected void onContinue() {
        // Redraws every selected item, for example after a dialog returns to this screen.
        for (ContentItem item : categoryList.getSelectedItems()) {
            categoryList.updateItem(item);
        }
    }

    private void saveSelectedContent(List<ContentItem> selectedItems) {
        TransferApplication app = (TransferApplication) getApplicationContext();
        // All selected items are added first; then each one not flagged for transfer is removed
        // from the same TRANSFER event.
        app.getContentStore().addItems(ContentEvent.TRANSFER, selectedItems);

        for (ContentItem item : selectedItems) {
            if (!item.isSelectedForTransfer()) {
                app.getContentStore().removeItem(ContentEvent.TRANSFER, item);
            }
        }
    }

    @Override
    protected void checkSelectedItems() {
        List<ContentItem> selectedItems = categoryList.getSelectedItems();

        if (PermissionUtil.arePermissionsAllowedAndUpdateContent(selectedItems, getApplicationContext())) {
            saveSelectedContent(selectedItems);
            startTransfer();
        } else {
            for (ContentItem item : selectedItems) {
                item.setEnabled(true);
                categoryList.updateItem(item);
            }
        }
    }

    @Override
    public void applySettings(boolean... settings) {
        // The varargs settings are ignored; only the Wi-Fi switch on screen is read.
        AppPreferences.setWifiRequired(this,
                ((Switch) findViewById(R.id.content_list_wifi_switch)).isChecked());
        // The transfer estimate and store are refreshed before the subclass continues, so it sees
        // the final selection.
        refreshState();
        onContinueTransfer();
    }

    protected void showUnavailableDialog(ContentType2 type) {
        showDialogFragment(new GooglePlayErrorDialog().configureWithMessage(this,
                R.string.unavailable_content_info_dialog_title, type.getInfoRes()));
    }

    protected void showStorageDialog() {
        int method = AppPreferences.getTransferMethod(this);
        // true for direct and SD card transfers, false for cloud and any other method.
        boolean savedOnExternalCard = method == XTConstants.TRANSFER_METHOD_DIRECT
                || method == XTConstants.TRANSFER_METHOD_SD_CARD;
        showDialogFragment(new ContentTypeMismatchDialog()
                .buildContentTypeMismatchDialog(this, DeviceManager.updateOnThisDevice(this),
                        savedOnExternalCard));
    }

    protected void showHelpDialog() {
        showDialogFragment(new AppsNotSupportedDialog().configure(this));
    }

    final void onSenderClick() {
        checkSelectedItems();
    }

    /**
     * Passes no settings, which applySettings does not use anyway.
     */
    final void startTransfer() {
        applySettings();
    }

    final void refreshState() {
        notifyTransferUpdate();
    }

    @Override
    protected void onAllPermissionsGranted() {
        updateButtons();
    }

    protected abstract void setStep(int step);

    protected abstract void setTransferEnabled(boolean enabled);

    protected abstract void onContinueTransfer();

    protected abstract void releaseResources();

    @Override
    protected int getStepNumber() {
        return 2;
    }

    /**
     * Each call returns a new listener bound to this activity.
     */
    public DialogInterface.OnClickListener getDismissListener() {
        return new DisableAutoConnectListener(this);
    }

    public DialogInterface.OnClickListener getTransferErrorListener(ConnectivityListener listener) {
        return new ConnectionStopClickListener(this, listener);
    }

    public void showConfirmDialog(DialogInterface.OnClickListener onPositiveClickListener,
            DialogInterface.OnClickListener onNegativeClickListener) {
        NoWifiDialog noWifiDialog = new NoWifiDialog();
        showDialogFragment(noWifiDialog.configure(this,
                onPositiveClickListener, onNegativeClickListener));
    }

    public void showWarningDialog(DialogInterface.OnClickListener onPositiveClickListener,
            DialogInterface.OnClickListener onNegativeClickListener) {
        NoInternetDialog noInternetDialog = new NoInternetDialog();
        showDialogFragment(noInternetDialog.configure(this, onPositiveClickListener,
                onNegativeClickListener));
    }

    protected void trackTransferMethod() {
        // SD card takes priority, then Wi-Fi. Mobile data is reported whenever neither applies,
        // including when there is no connection at all.
        String method;
        if (AppPreferences.isTransferTypeSdCard(getApplicationContext())) {
            method = "sdcard";
        } else if (DeviceManager.isInternetAvailableThroughWifi(this)) {
            method = "wifi";
        } else {
            method = "mobile data";
        }
        TransferAnalytics.getInstance().trackEvent(
                TransferAnalytics.getInstance().getTransferTypeName(), "method used", method);
    }

    protected void notifyTransferUpdate() {
        // The estimate uses the stored transfer type and the current selection. The store then
        // gets the same selection, but items deselected since the last call are not removed here.
        TransferProgressTracker.getInstance().estimateTransferTimes(getApplicationContext(),
                AppPreferences.getTransferType(this), categoryList.getSelectedItems(), isSender);
        TransferApplication app = (TransferApplication) getApplicationContext();
        app.getContentStore().addItems(ContentEvent.TRANSFER, categoryList
                .getSelectedItems());
    }

}
