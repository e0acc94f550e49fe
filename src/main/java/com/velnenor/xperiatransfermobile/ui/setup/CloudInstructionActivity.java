/*
 * Shows the cloud transfer instructions with an animation and a next button. The button resets the
 * IddReporter session and opens GoogleSignInActivity. Between onStart and onStop the screen
 * listens for power state. When neither the battery-OK flag nor isPakWorking is set, it shows a
 * BatteryLowDialog and disables the button; otherwise it dismisses the current dialog and enables
 * the button.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.receivers.PowerConnectionReceiver;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.custom.gifview.GifView;
import com.velnenor.xperiatransfermobile.ui.dialog.BatteryLowDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

public class CloudInstructionActivity extends TransitionActivity implements View.OnClickListener,
        PowerConnectionReceiver.PowerStateListener {
    private PowerConnectionReceiver powerReceiver = new PowerConnectionReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_instruction);
        findViewById(R.id.button_next).setOnClickListener(this);
        int anchorId = (AppPreferences.isTransferTypeWindowsPhone(getApplicationContext()))
                ? 11
                : 2;
        setHelpAnchor(this, anchorId);
        GifView animation = (GifView) findViewById(R.id.cloud_instruction_animation);
        animation.stop();
        animation.showInstructionAnimation();
    }

    @Override
    protected void onStart() {
        // Listening starts before super.onStart and stops before super.onStop, so callbacks are
        // limited to the visible period.
        this.powerReceiver.startListening(getApplicationContext(), this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        this.powerReceiver.stopListening(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        openSignIn();
    }

    @Override
    public void onPowerStateChanged(boolean isPakWorking, boolean isBatteryOk) {
        if (isBatteryOk || isPakWorking) {
            // Dismisses whatever dialog is current on any good power state, not only the battery
            // dialog.
            dismissCurrentDialog();
        } else {
            // The isDialogShowing check keeps repeated low-battery reports from stacking dialogs.
            if (!isDialogShowing()) {
                showDialogFragment(new BatteryLowDialog().configure(this));
            }
        }
        findViewById(R.id.button_next).setEnabled(isBatteryOk || isPakWorking);
    }

    private void openSignIn() {
        IddReporter.resetSession(true);
        Intent screenIntent = new Intent(this, GoogleSignInActivity.class);
        startActivity(screenIntent);
    }
}
