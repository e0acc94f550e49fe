package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;

import com.velnenor.xperiatransfermobile.util.ConnectionUtils;

/**
 * Different behavior of the buttons and handling when transferring from iCloud.
 */
public class ICloudAppMatchingActivity extends AppMatchingActivity {

    @Override
    public void onNextButton(View view) {
        int step = 4;
        ConnectionUtils.setStep(this, step);
        importInstalledApps();
        launchReminder(true);
    }
}
