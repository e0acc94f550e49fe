/*
 * Shows the sender's final screen after a cloud upload. onCreate inflates the layout, saves a
 * sender transfer status value in preferences, fills in the install instructions for the other
 * device and hides the home-as-up control. The app-store text and icon depend on a customization
 * check. Back presses are swallowed, so the user stays on this screen.
 */
package com.velnenor.xperiatransfermobile.ui.sender.cloud;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Activity that finalizes instructions for Sender.
 */
public class CloudUploadCompleteActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_upload_complete);
        // The status is written before any view is set up, so it is stored even if view setup
        // fails; the value 33 is passed through unchanged.
        AppPreferences.setLatestSenderTransferStatus(this, 33);
        setupViews();
        hideHomeAsUp();
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.sender_main_color);
    }

    private void setupViews() {
        findViewById(R.id.cloud_upload_complete_layout).setVisibility(View.VISIBLE);

        // If the customization check holds, the text points to the alternative store and the icon
        // comes from the search box package. Otherwise the Google Play text and the market
        // package's icon are used. Both branches reuse the same ImageView id.
        if (CustomizationManager.shouldUseBaiduStore(this)) {
            ((TextView) findViewById(R.id.install_app_text))
                    .setText(R.string.prepare_other_device_download_from_baidu);
            ((ImageView) findViewById(R.id.google_play_icon))
                    .setImageDrawable(AppHelper.getAppIcon(this, AppConfig.searchBoxPackage));
        } else {
            ((TextView) findViewById(R.id.install_app_text))
                    .setText(R.string.prepare_other_device_download_from_google_play);
            ((ImageView) findViewById(R.id.google_play_icon))
                    .setImageDrawable(AppHelper.getAppIcon(this, AppConfig.marketPackage));
        }
        ((ImageView) findViewById(R.id.settings_icon))
                .setImageDrawable(AppHelper.getAppIcon(this, AppConfig.settingsPackage));
    }

    @Override
    protected int getStepNumber() {
        return 5;
    }

    /**
     * super.onBackPressed is never called, so pressing back leaves the activity open and does
     * nothing else.
     */
    @Override
    public void onBackPressed() {
        //not allowed to go back
    }

}
