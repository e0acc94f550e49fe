/*
 * Collects the Apple ID and password, validates them and drives the iCloud login through the
 * connection service, routing each outcome to the next screen. Binding waits for the first Next:
 * onServiceConnected starts the restore, the service answers LOGIN_REQUIRED, and only then is
 * login called with the stored credentials. Later presses with a live binding log in directly. A
 * NotAuthorized error shows an inline message and drops the binding, so the next press binds
 * again.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIteration;
import com.velnenor.xperiatransfermobile.communication.transfer.service.TransferStep;
import com.velnenor.xperiatransfermobile.ui.dialog.IcloudConnectionErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.IcloudNoContentDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.IddEvent;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.Manufacturer;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.TransferMethod;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

/**
 * Main sign in activity for receiving iOS content from iCloud backup.
 * Performs input validation, initiate signing in using the ICloudConnectionService
 * and handle the success and failure iterations.
 */
public class ICloudSignInActivity extends ICloudBaseActivity {
    /**
     * Kept in fields so the LOGIN_REQUIRED callback, which arrives after binding, can still reach
     * them.
     */
    private String appleId;
    private String password;
    /**
     * Reset on each Next so the prepare-started event fires once per attempt, on the first
     * progress value above zero.
     */
    private boolean progressStarted;
    private DialogInterface.OnCancelListener cancelListener = new SignInCancelListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icloud_sign_in);
        refreshActionBar();
        setHelpAnchor(this, 10);

        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().startPendingReporting();
        }
        findViewById(R.id.username).setOnLongClickListener(new EmptyFieldLongClickListener(this));
        findViewById(R.id.password).setOnLongClickListener(new EmptyInputLongClickListener(this));
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.receiver_main_color);
    }

    @Override
    public void onProgress(double progress, TransferStep step) {
        // For example, progress 0.0 does nothing, the first value above zero prepares the event,
        // and later values skip it.
        if (!progressStarted && progress > 0) {
            IddReporter.prepareEvent(IddEvent.XTM_PREPARE_STARTED_ON_RECEIVER);
            progressStarted = true;
        }
        DialogFragment dialogFragment = getCurrentDialog();
        if (dialogFragment != null && dialogFragment instanceof ProgressDialog) {
            ((ProgressDialog) dialogFragment).setProgress(progress);
        }
    }

    public void onNext(View view) {
        TransferLogger.debug();
        // Only the username is trimmed; the password is used exactly as typed.
        appleId = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        password = ((EditText) findViewById(R.id.password)).getText().toString();
        boolean hasConnection = DeviceManager.isInternetAvailable(this);
        // Without a connection, the connection dialog shows whether or not the inputs pass. With a
        // connection but invalid inputs, only the inline errors set by validateInputs appear.
        if (validateInputs() && hasConnection) {
            /* Inputs are valid and there is a Internet connection,
               attempt to log in with provided credentials */
            IddReporter.resetSession(true);
            IddReporter.setPreviousManufacturer(Manufacturer.APPLE);
            IddReporter.setTransferMethod(TransferMethod.ICLOUD_DOWNLOAD);
            IddReporter.prepareEvent(IddEvent.XTM_INIT_ON_RECEIVER);
            progressStarted = false;
            showProgressDialog(cancelListener);
            if (connectionService != null && connectionBound) {
                connectionService.login(appleId, password);
            } else {
                // Binding leads to onServiceConnected, which starts the restore; the login
                // call follows on LOGIN_REQUIRED.
                bindConnectionService(this);
            }
        } else if (!hasConnection) {
            showDialogFragment(new IcloudConnectionErrorDialog()
                    .configure(this, new NoOpClickListener2(this)));
            if (TransferAnalytics.isAvailable()) {
                TransferAnalytics.getInstance().trackEvent("iCloud: sign in", "warning", "no internet");
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        TransferLogger.debug();
        super.onServiceConnected(componentName, iBinder);
        // Every new binding starts the restore, so each bind, whether on the first press or after
        // NotAuthorized, passes through LOGIN_REQUIRED again.
        connectionService.startRestore();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        TransferLogger.debug();
        // Clears only the local fields; the base class version also removes the listener from the
        // service.
        connectionBound = false;
        connectionService = null;
    }

    @Override
    public void onIteration(CloudIteration iteration) {
        TransferLogger.debug("iteration = [" + iteration + "]");
        switch (iteration.getResult()) {
            case LOGIN_REQUIRED:
                connectionService.login(appleId, password);
                break;
            case LOGIN_SUCCESS:
                // Hidden before the branch, so either outcome starts with no progress dialog.
                hideProgressDialog();
                if (connectionService.getCloudBackups().size() == 0) {
                    if (TransferAnalytics.isAvailable()) {
                        logNoDevices();
                    }
                    showDialogFragment(new IcloudNoContentDialog()
                            .configure(this, new ConfirmClickListener(this)));
                } else {
                    if (TransferAnalytics.isAvailable()) {
                        logSignInAnalytics(iteration.getResult());
                    }
                    // Plain startActivity keeps this screen beneath the device list.
                    startActivity(new Intent(this, ICloudDeviceListActivity.class));
                }
                break;
            case SELECT_TRUSTED_DEVICE:
                hideProgressDialog();
                if (TransferAnalytics.isAvailable()) {
                    logSignInAnalytics(iteration.getResult());
                }
                startActivity(new Intent(this, ICloudTrustedDeviceListActivity.class));
                break;
            case TWO_FACTOR_AUTH_REQUIRED:
                hideProgressDialog();
                Intent intent = new Intent(this, ICloudEnterVerificationCodeActivity.class);
                intent.putExtra("two_factor_auth", true);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onError(SiCSErrorState errorCode) {
        TransferLogger.debug("errorCode = [" + errorCode + "]");
        switch (errorCode) {
            case NotAuthorized:
                hideProgressDialog();
                TextView credentialsIncorrect = (TextView) findViewById(R.id.credentials_incorrect);
                credentialsIncorrect.setText(R.string.error_incorrect_icloud_credentials);
                credentialsIncorrect.setVisibility(View.VISIBLE);
                // Unbinds after rejected credentials, so the next press goes through a fresh bind,
                // startRestore and LOGIN_REQUIRED.
                cancelAndDisconnect();
                break;
            default:
                // Every other error is recorded as a failed sign in before the base class picks
                // the dialog.
                if (TransferAnalytics.isAvailable()) {
                    logSignInFailure();
                }
                super.onError(errorCode);
                break;
        }
    }

    private boolean validateInputs() {
        boolean isUsernameCorrect = !appleId.isEmpty() && appleId.contains("@")
                && validUsernamePattern();
        if (!isUsernameCorrect) {
            findViewById(R.id.username_incorrect).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.username_incorrect).setVisibility(View.GONE);
        }
        boolean isPasswordCorrect;
        if (password.isEmpty()) {
            isPasswordCorrect = false;
            TextView credentialsIncorrect = (TextView) findViewById(R.id.credentials_incorrect);
            credentialsIncorrect.setText(R.string.icloud_sign_in_password_error);
            credentialsIncorrect.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.credentials_incorrect).setVisibility(View.GONE);
            isPasswordCorrect = true;
        }
        return isUsernameCorrect && isPasswordCorrect;
    }

    private boolean validUsernamePattern() {
        String[] usernameParts = appleId.split("@");
        // "user@mail." fails even though it contains a dot, because split drops the trailing empty
        // part and leaves one piece.
        return usernameParts.length == 2 && usernameParts[1].contains(".")
                && usernameParts[1].split("\\.").length >= 2;
    }

    @Override
    protected int getStepNumber() {
        return 2;
    }
}
