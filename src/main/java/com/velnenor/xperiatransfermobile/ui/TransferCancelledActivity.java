/*
 * Shows the transfer-cancelled screen with the sender colour for its title, no home-as-up and a
 * back button that has no effect.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Screen which shows that the transfer was cancelled
 */
public class TransferCancelledActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_cancelled);

        hideHomeAsUp();
    }

    @Override
    protected int getStepNumber() {
        // Reports the stored total step count, placing this screen at the last step.
        return AppPreferences.getTotalStepsCount(this);
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.sender_main_color);
    }

    /**
     * Empty override, so pressing back has no effect.
     */
    @Override
    public void onBackPressed() {
        // Back is not allowed
    }
}
