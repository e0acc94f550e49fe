/*
 * Hides the up button and creates a UsbHostDetector with request code 3, then closes itself once
 * that request returns with OK or cancelled.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.communication.connection.UsbHostDetector;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;

public class UsbHostDetectionActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshActionBar();
        getActionBar().setDisplayHomeAsUpEnabled(false);
        new UsbHostDetector(this, 3, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The 3 matches the request code given to the detector; other result codes leave the
        // activity open, and the super call runs for every result.
        if (requestCode == 3) {
            switch (resultCode) {
            case Activity.RESULT_CANCELED:
            case Activity.RESULT_OK:
                finish();
                break;
            default:
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
