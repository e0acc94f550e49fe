/*
 * Content selection screen for SD card backup and restore, where isSender decides the texts,
 * colours and direction. Between onStart and onStop it listens to MediaMountedReceiver. Both
 * onResume and each mount event recheck the card and back out when none is present. The footer
 * button calls applySettings through NextButtonClickListener. onContinueTransfer starts
 * SdCardTransferInProgressActivity, first routing a receiver through RequestDefaultSmsAppActivity
 * when the default SMS app still has to be requested.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.util.sdcard.SdCardStateCheck;
import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.receivers.MediaMountedReceiver;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.ui.receiver.RequestDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.SdCardTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ContentListActivity;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

/**
 * Handling the logic of the <b>SD Card Select Content</b> activity.
 */
public class SdCardSelectContentActivity extends ContentListActivity implements MediaMountedReceiver.MountListener {

    /**
     * One receiver per activity. The listener is added in onStart and removed in onStop.
     */
    private MediaMountedReceiver mediaMountedReceiver = new MediaMountedReceiver();
    /**
     * Set in onCreate and used by subclasses to show and cancel SD card notifications.
     */
    protected NotificationHandler mNotificationHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        // setStep needs the transition_title view, which is looked up only after super.onCreate
        // has run.
        setStep(R.string.transfer_title_preparing);
    }

    @Override
    public void onResume() {
        super.onResume();
        // footerButton, set in initFooter, is dereferenced here when targeting O or higher, so
        // initFooter must have run before this point.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            footerButton.setFilterTouchesWhenObscured(true);
            AppHelper.hideNonSystemOverlays(getWindow());
        }

        // Checked on every resume because the card can be removed while the screen is in the
        // background.
        checkSdCardPresent();
    }

    @Override
    public void onStart() {
        super.onStart();
        mediaMountedReceiver.addListener(getApplicationContext(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mediaMountedReceiver.removeListener(this);
    }

    @Override
    protected void onContinueTransfer() {
        Intent intent = createTransferIntent();
        // The transfer intent travels as the "transferActivityIntent" extra. This screen stays
        // open in that branch, while the direct branch finishes it.
        if (!isSender && ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplication())) {
            Intent requestDefaultSmsIntent = new Intent(this, RequestDefaultSmsAppActivity.class);
            requestDefaultSmsIntent.putExtra("transferActivityIntent", intent);
            startActivity(requestDefaultSmsIntent);
        } else {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onItemSelected(ContentItem item) {
        // super is not called, so selection changes only refresh the transfer state and the
        // buttons.
        notifyTransferUpdate();
        updateButtons();
    }

    private Intent createTransferIntent() {
        Intent intent = new Intent(this, SdCardTransferInProgressActivity.class);
        // isSender travels with the intent so the transfer screen runs in the same direction.
        intent.putExtra("isSender", isSender);
        return intent;
    }

    /**
     * step is a string resource id that is shown as the title.
     */
    @Override
    protected void setStep(int step) {
        ((TextView) findViewById(R.id.transition_title)).setText(step);
    }

    @Override
    protected int getTitleTextColor() {
        if (this.isSender) {
            return ContextCompat.getColor(this, R.color.sender_main_color);
        }
        return ContextCompat.getColor(this, R.color.receiver_main_color);
    }

    @Override
    protected void releaseResources() {
        // No resources to release for the SD card transfer flow
    }

    @Override
    protected void setTransferEnabled(boolean checked) {
        // Does nothing for the SD card transfer flow
    }

    @Override
    protected void initSpaceAndSize() {
        super.initSpaceAndSize();
        // Remaining time comes from TransferProgressTracker for the stored transfer type and
        // direction. Available space and selected size are hidden.
        spaceAndSize.setRemaining(TransferProgressTracker.getInstance()
                .getTimeForType(AppPreferences.getTransferType(this), isSender));
        spaceAndSize.setAvailableSpaceVisible(false);
        spaceAndSize.findViewById(R.id.selected_size).setVisibility(View.GONE);
    }

    @Override
    protected int getStepNumber() {
        return 3;
    }

    @Override
    protected void initFooter() {
        View footer = findViewById(R.id.content_list_footer);
        footer.setVisibility(View.VISIBLE);
        notEnoughSpaceView = (TextView) findViewById(R.id.notEnoughSpace);
        // Sender and receiver get different not-enough-space labels and different button texts.
        int spaceLabelResource = isSender
                ? R.string.sd_card_content_subtitle_not_enough_space_on_the_sending_device
                : R.string.not_enough_storage_free_space;
        notEnoughSpaceView.setText(spaceLabelResource);
        footerButton = (FooterButton) footer.findViewById(R.id.content_list_footer_button);
        CharSequence buttonText = getText(isSender ? R.string.sd_card_backup_button_text
                : R.string.sd_card_restore_button_text);
        footerButton.setText(buttonText);
        footerButton.setSender(isSender);
        footerButton.setOnClickListener(new NextButtonClickListener(this));
    }

    @Override
    public void onMediaMounted() {
        checkSdCardPresent();
    }

    private void checkSdCardPresent() {
        // Only NO_SD_CARD leads back, and every other state leaves the screen alone. Any dialog is
        // dismissed first. In SdCardRestoreListActivity the overridden onBackPressed also cancels
        // the notification and stops the list service.
        if (SdCardStateCheck.checkSdCardState(getApplicationContext()) == SdCardStateCheck.SdCardState.NO_SD_CARD) {
            dismissCurrentDialog();
            onBackPressed();
        }
    }

}
