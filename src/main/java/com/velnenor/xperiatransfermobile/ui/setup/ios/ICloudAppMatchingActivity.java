package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;

import com.velnenor.xperiatransfermobile.util.ConnectionUtils;

/**
 * Different behavior of the buttons and handling when transferring from iCloud.
 */
public class ICloudAppMatchingActivity extends AppMatchingActivity {

    @Override
    public void onNextButton(View view) {
        ConnectionUtils.setStep(this, 4);
        importInstalledApps();
        launchReminder(true);
    }
}
