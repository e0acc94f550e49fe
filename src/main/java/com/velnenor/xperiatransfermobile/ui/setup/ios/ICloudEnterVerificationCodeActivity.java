/*
 * Takes a verification code and submits it to the connection service. Two factor auth uses six
 * digits and has no resend. Two step verification through a trusted device uses four digits and
 * allows one resend after a 60 second countdown. A state field drives the title text and colour.
 * Submits are capped at three and resends at one, and past either cap a too-many-requests dialog
 * appears. On login success the stack is rebuilt up to the device list, or a no-content dialog
 * shows when no backups exist.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfer.libsics.SiCSTrustedDevice;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIteration;
import com.velnenor.xperiatransfermobile.communication.transfer.service.TransferStep;
import com.velnenor.xperiatransfermobile.ui.custom.PinEditText;
import com.velnenor.xperiatransfermobile.ui.dialog.IcloudNoContentDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.TooManyRequestsDialog;
import com.velnenor.xperiatransfermobile.ui.setup.WelcomeActivity;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Main activity to enter a verification code used for two-step verification.
 */
public class ICloudEnterVerificationCodeActivity extends ICloudBaseActivity {

    PinEditText codeInput;
    Button resendButton;
    boolean twoFactorAuth;
    /**
     * Only WRONG_CODE makes updateTitle show the error title; every other state shows the normal
     * one.
     */
    VerificationState state = VerificationState.INITIAL;
    private int resendCount = 0;
    private int submitCount = 0;
    private String deviceName;
    /**
     * Given to each progress dialog this screen shows.
     */
    private DialogInterface.OnCancelListener cancelListener =
            new CodeCancelListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icloud_enter_verification_code);
        bindConnectionService(this);
        refreshActionBar();
        setHelpAnchor(this, 10);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras. Without the key, getBoolean returns false and
        // the trusted device path is taken.
        twoFactorAuth = bundle.getBoolean("two_factor_auth");

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        codeInput = (PinEditText) findViewById(R.id.authentication_code);
        resendButton = (Button) findViewById(R.id.resend_button);

        InputFilter[] inputFilters = null;

        if (twoFactorAuth) {
            subtitle.setText(getString(R.string.icloud_enter_two_step_auth_code_info_text));
            resendButton.setVisibility(View.GONE);
            inputFilters = new InputFilter[]{new InputFilter.LengthFilter(6)};
            codeInput.setHint("- - - - - -");
        } else {
            // deviceName is only set on this path; resend and trusted device matching both depend
            // on it.
            deviceName = bundle.getString("device_name");
            subtitle.setText(
                    getString(R.string.icloud_enter_verification_code_info_text, deviceName));
            startResendCountdown();
            inputFilters = new InputFilter[]{ new InputFilter.LengthFilter(4) };
            codeInput.setHint("- - - -");
        }
        codeInput.setFilters(inputFilters);
        setupCodeInput();
        submitCount = 0;
        updateTitle();
    }

    @Override
    public void onBackPressed() {
        // Two factor undoes the last service step and the trusted device path steps back. Either
        // way connectionService must already be bound.
        if (twoFactorAuth) connectionService.reverseLastStep();
        else connectionService.stepBack();
        super.onBackPressed();
    }

    public void onNext(View view) {
        // Three submits are allowed: counts 0, 1 and 2 pass and become 1, 2 and 3. The fourth
        // press shows the too-many-requests dialog without calling the service.
        if (submitCount < 3) {
            submitCount++;
            state = VerificationState.TRYING_NEW_CODE;
            updateTitle();
            showProgressDialog(cancelListener);
            connectionService.submitAuthCode(codeInput.getText().toString(), twoFactorAuth);
        } else {
            showTooManyRequests();
        }
    }

    public void onResend(View view) {
        // One resend is allowed: the first press sets resendCount to 1 and selects the device
        // again by name, and the second press shows the too-many-requests dialog.
        if (resendCount < 1) {
            resendCount++;
            connectionService.selectTrustedDeviceByName(deviceName);
            startResendCountdown();
            state = VerificationState.TRYING_NEW_CODE;
            updateTitle();
            codeInput.setText("");
        } else {
            showTooManyRequests();
        }
    }

    @Override
    public void onIteration(CloudIteration iteration) {
        TransferLogger.debug(
                "iteration = [" + iteration + "]");
        switch (iteration.getResult()) {
            case LOGIN_SUCCESS:
                state = VerificationState.SUCCESS;
                // Zero backups means nothing to restore, so the no-content dialog replaces moving
                // on to the device list.
                if (connectionService.getCloudBackups().size() == 0) {
                    if (TransferAnalytics.isAvailable()) {
                        logNoDevices();
                    }
                    showDialogFragment(new IcloudNoContentDialog()
                           .configure(this, new DismissClickListener2(this)));
                } else {
                    if (TransferAnalytics.isAvailable()) {
                        logSignInAnalytics(iteration.getResult());
                    }
                    hideProgressDialog();
                    // The rebuilt stack puts the device list on top with sign in beneath it, so
                    // back from the device list reaches sign in rather than this screen.
                    startActivities(createSuccessIntents());
                }
                break;
            case SELECT_TRUSTED_DEVICE:
                /* Select the trusted device with the name this code was requested for */
                for (SiCSTrustedDevice device : connectionService.getTrustedDevices()) {
                    if (device.name.equals(deviceName)) {
                        connectionService.selectTrustedDevice(device);
                    }
                }
                break;
        }
    }

    @Override
    public void onError(SiCSErrorState errorCode) {
        TransferLogger.debug(
                "Error while logging in with 2 step verification," +
                " errorCode = [" + errorCode + "]");
        switch (errorCode) {
            case TwoFactorAuthorizationError:
            case VerificationCodeError:
                // A wrong code can be retried: the error is cleared on the service, the user stays
                // on the screen and the title turns red.
                connectionService.clearError();
                hideProgressDialog();
                state = VerificationState.WRONG_CODE;
                updateTitle();
                break;
            default:
                super.onError(errorCode);
        }
    }

    final void onDialogConfirmed() {
        // After the dialog is dismissed, returnToSignIn restarts the transfer, unbinds and
        // restacks the screens up to sign in.
        dismissCurrentDialog();
        returnToSignIn();
    }

    private void showTooManyRequests() {
        showDialogFragment(
                new TooManyRequestsDialog().configure(this, new VerificationDialogClickListener(this)));
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance()
                    .trackEvent("iCloud: sign in", "warning", "too many requests");
        }
    }

    private Intent[] createSuccessIntents() {
        return new Intent[]{
                new Intent(this, WelcomeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                new Intent(this, IMessageReminderActivity.class),
                new Intent(this, IOSSelectSourceActivity.class),
                new Intent(this, ICloudSignInActivity.class),
                new Intent(this, ICloudDeviceListActivity.class)
        };
    }

    private void startResendCountdown() {
        resendButton.setEnabled(false);
        // Runs for 60000 ms with 1000 ms ticks. The button is disabled here, and nothing else in
        // this class enables it again.
        new ResendCountdownTimer(this, 60000, 1000).start();
    }

    private void setupCodeInput() {
        // Looks up the same view that onCreate already found.
        codeInput = (PinEditText) findViewById(R.id.authentication_code);
        // The phone input class brings up a numeric-style keypad, while the filters set in
        // onCreate cap the length.
        codeInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
        codeInput.setOnFocusChangeListener(new CodeFocusChangeListener(this));
        codeInput.setOnEditorActionListener(new CodeEditorActionListener(this));
        codeInput.addTextChangedListener(new CodeTextWatcher(this));
    }

    private void updateTitle() {
        TextView title = (TextView) findViewById(R.id.verification_code_title);
        switch (state) {
            case WRONG_CODE:
                title.setText(R.string.icloud_wrong_verification_code_text);
                title.setTextColor(getResources().getColor(R.color.red));
                break;
            case SUCCESS:
            case INITIAL:
            case TRYING_NEW_CODE:
                title.setText(R.string.icloud_enter_verification_code_title);
                title.setTextColor(getResources().getColor(R.color.small_information_text_selector));
                break;
        }
    }

    void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onProgress(double progress, TransferStep step) {
        // Only a ProgressDialog in front receives the value; with any other dialog, or none, the
        // progress is dropped.
        DialogFragment dialogFragment = getCurrentDialog();
        if (dialogFragment != null && dialogFragment instanceof ProgressDialog) {
            ((ProgressDialog)dialogFragment).setProgress(progress);
        }
    }

    @Override
    protected int getStepNumber() {
        return 2;
    }
}
