/*
 * Routes app start either to the legal disclaimer or straight to CompatibilityCheckerActivity,
 * depending on AppHelper.shouldShowOnboarding, and finishes itself either way once the route is
 * taken.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.ui.legal.InitialDisclaimerActivity;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * The LaunchActivity is starting point for every transfer
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When shouldShowOnboarding returns false the disclaimer comes first; otherwise the
        // checker opens at once.
        if (!AppHelper.shouldShowOnboarding(this)) {
            openLegalDisclaimer();
        } else {
            Intent intent = new Intent(this, CompatibilityCheckerActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void openLegalDisclaimer() {
        Intent intent = new Intent(LaunchActivity.this, InitialDisclaimerActivity.class);
        intent.putExtra("discselect", 1);

        // The request code must match the case in onActivityResult.
        startActivityForResult(intent, 9202);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 9202 : {
                // The disclaimer is marked verified and the checker opened only on RESULT_OK; any
                // other result just finishes this screen.
                if (resultCode == RESULT_OK) {
                    AppPreferences.markDisclaimerVerified(getApplicationContext());

                    Intent intent = new Intent(this, CompatibilityCheckerActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            } default: {
                break;
            }
        }
    }
}
