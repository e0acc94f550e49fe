/*
 * Decides at start-up whether the app may run on this device and which setup screen comes next.
 * onCreate may stop at an incompatible-version dialog. Otherwise it disables every component
 * except this one and sets updateNeeded from that call's result. On each resume with updateNeeded
 * set, refreshState checks the SIM and the phone permission, then onPeersChanged shows the traffic
 * cost dialog or calls finishAllTasks. Outside restricted regions finishAllTasks runs
 * CompatibilityCheckTask; otherwise isFinishScreen turns the launch intent's extras into the next
 * activity, stores the transfer settings and reports the app-start event.
 */
package com.velnenor.xperiatransfermobile.ui;

import com.velnenor.xperiatransfermobile.util.sdcard.SdCardStateCheck;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.TrafficCostDialog;
import com.velnenor.xperiatransfermobile.ui.setup.CloudInstructionActivity;
import com.velnenor.xperiatransfermobile.ui.setup.IntentLandingScreenActivity;
import com.velnenor.xperiatransfermobile.ui.setup.TransferMethodActivity;
import com.velnenor.xperiatransfermobile.ui.setup.UnsupportedDevicesActivity;
import com.velnenor.xperiatransfermobile.ui.setup.WelcomeActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IOSSelectSourceActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SDCardDeviceModeActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardPasswordActivity;
import com.velnenor.xperiatransfermobile.util.AppComponentUtils;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.SignatureVerifier;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.util.Locale;

/**
 * In this Activity we check the compatibility of the device and if necessary
 * update XPTM application.
 */
public class CompatibilityCheckerActivity extends TransitionActivity {

    /**
     * True when disableAllExcept returned false; it stays false if onCreate returned early, and
     * onResume then does nothing.
     */
    private boolean updateNeeded;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SignatureVerifier.isLiveBuild(this) && DeviceManager.shouldDisableXTM()) {
            AppComponentUtils.showVersionIncompatibleDialog(this);
            // The rest of onCreate, including the action bar setup and the analytics event, is
            // skipped in this case.
            return;
        }
        updateNeeded = !AppComponentUtils.disableAllExcept(this,
                CompatibilityCheckerActivity.class);

        // When disableAllExcept returns true, only the owner-only dialog is shown and no check
        // runs on resume.
        if (!updateNeeded) {
            AppComponentUtils.showOwnerOnlyDialog(this);
        }

        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);


        // App start analytics event
        if (TransferAnalytics.isAvailable()) {
            // The same label pair is sent again from showProgress, with the action "update needed"
            // instead of "counter".
            String getToKnow = AppHelper.isGetToKnowItAvailable(this) ?
                    "pre-loaded" : "not pre-loaded";
            TransferAnalytics.getInstance().trackEvent("App start",
                    "counter", getToKnow);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the whole check repeats whenever this activity comes back to
        // the foreground, for example after a permission prompt.
        if (updateNeeded) {
            refreshState();
        }
    }

    public void onUpdateClicked(final View view) {
        if (SignatureVerifier.isTestBuild(this)) {
            Intent intentToIMA = getPackageManager()
                    .getLaunchIntentForPackage("com.velnenor.internalmarket");
            // A null launch intent means no launchable package with that name is installed; the
            // user then sees an alert whose OK button uses CloseAppClickListener.
            if (intentToIMA == null) {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_internal_market_not_installed_title)
                    .setMessage(R.string.alert_internal_market_not_installed_description)
                    .setPositiveButton(android.R.string.ok, new CloseAppClickListener(this))
                    .show();
            } else {
                startActivity(intentToIMA);
            }
        } else {
            try {
                String packageName = getPackageName();
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                TransferLogger.error(
                        "Google Play is not installed or enabled when user clicked update button");
                Toast.makeText(this,
                        getResources().getString(R.string.google_play_is_not_installed_and_enabled),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void refreshState() {
        // Check if the SIM card is ready
        TelephonyManager simManager = (TelephonyManager)getBaseContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        // Only a ready SIM triggers the region check; otherwise it goes straight to the model
        // check below.
        if (simManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Checking Region/Country when the SIM card is ready
            if (PermissionUtil.isPhonePermissionGranted(this)) {
                // With the phone permission granted, the China SIM flag is set from the inserted
                // card.
                CustomizationManager.setIsChinaSimCardInserted(this);
            } else {
                // Without the permission, the request is made only when targeting M or higher and
                // a rationale should be shown; in every other case the region check is skipped and
                // start-up continues.
                if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.M)
                        && shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    requestPhonePermissions();
                    // Start-up stops here; onPeersChanged is not reached from this call.
                    return;
                }
            }
        }

        // For models whose name starts with "G11" the flag is overwritten from the locale: a
        // default locale of zh_CN gives true, en_US gives false.
        if (Build.MODEL.startsWith("G11")) {
            // new Locale("zh", "CN").getCountry() is "CN", so only the country of the default
            // locale is compared, not its language.
            boolean chinese = Locale.getDefault().getCountry()
                    .equals(new Locale("zh", "CN").getCountry());
            AppPreferences.setChinaSimCardInserted(this.getBaseContext(), chinese);
        }

        onPeersChanged();
    }

    /**
     * Shows the traffic cost dialog when needed, otherwise continues the
     * start-up.
     */
    private void onPeersChanged() {
        boolean needToShowUpdateDialog = CustomizationManager.shouldShowCTADataDisclaimer(this);
        if (needToShowUpdateDialog) {
            showUpdateDialog();
        } else {
            finishAllTasks();
        }
    }

    public void showUpdateDialog() {
        DialogFragment dialog = new TrafficCostDialog().buildTrafficCostDialog(this,
                new RetryClickListener(this));
        showDialogFragment(dialog);
    }

    /**
     * Runs the compatibility check, or goes on to the next screen when the
     * check is not needed.
     */
    final void finishAllTasks() {
        // gen1 is true for a restricted region; there the compatibility layout and task are
        // skipped entirely.
        boolean gen1 = CustomizationManager.isRestrictedRegion(this);

        if (!gen1) {
            setContentView(R.layout.activity_compatibility_view);
            showProgress(true);
            // The progress view is shown before the task starts, so the update button is hidden
            // while the task runs.
            new CompatibilityCheckTask(this).execute();
        } else {
            isFinishScreen();
        }
    }

    void showProgress(final boolean visible) {
        // The title, subtitle and update button are the inverse of the progress bar:
        // showProgress(true) hides all three and shows the bar.
        findViewById(R.id.title).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.subtitle).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_update).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);

        // App start analytics event
        if (!visible && TransferAnalytics.isAvailable()) {
            String getToKnow = AppHelper.isGetToKnowItAvailable(this) ?
                    "pre-loaded" : "not pre-loaded";
            TransferAnalytics.getInstance().trackEvent("App start",
                    "update needed", getToKnow);
        }
    }

    final void isFinishScreen() {

        // Tablets always go to WelcomeActivity and skip intent routing, the preference reset and
        // the app-start event.
        if (DeviceManager.getIsTablet()) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // clear supported ContentTypes
        AppPreferences.setSupportedContents(this, null);

        Intent receivedIntent = getIntent();

        // Each extra falls back to -2 when there is no intent, and to -1 (or -3 for TRANSFER_TYPE)
        // when the extra is missing; a plain launcher intent gives -1, -1 and -3.
        int oldDevice = receivedIntent != null ? receivedIntent.getIntExtra(
                "com.velnenor.xperiatransfermobile.intent.extra.OLD_DEVICE", -1) : -2;
        int preferredTransfer = receivedIntent != null ? receivedIntent.getIntExtra(
                "com.velnenor.xperiatransfermobile.intent.extra.PREFER_CLOUD", -1) : -2;
        int transferTypeIntent = receivedIntent != null ? receivedIntent.getIntExtra(
                "com.velnenor.xperiatransfermobile.intent.extra.TRANSFER_TYPE", -3) : -2;

        Intent intent = null;
        int appStartedFrom = 2;
        // Only an explicit TRANSFER_TYPE other than -2 or -3 takes this branch, and it then wins
        // over both other extras.
        if (transferTypeIntent != -2
                && transferTypeIntent != -3) {
            intent = resolveTransferIntent(transferTypeIntent);
        } else if (preferredTransfer == 5 && !CustomizationManager.isRestrictedRegion(this)) {
            // receivedIntent is non-null here because a null intent sets preferredTransfer to -2;
            // the supported contents are null when the extra is absent.
            int[] supportedContents = receivedIntent
                    .getIntArrayExtra("com.velnenor.xperiatransfermobile.intent.extra.EXTRA_SUPPORTED_CONTENTS");

            AppPreferences.setTransferType(this, 2);
            AppPreferences.setTransferMethod(this, 2);
            AppPreferences.setTotalStepsCount(this, 5);
            AppPreferences.setSupportedContents(this, supportedContents);

            intent = new Intent(this, CloudInstructionActivity.class);
        } else {
            switch (oldDevice) {
                // No intent, or no OLD_DEVICE extra, counts as a normal launch: entry point 0 and
                // appStartedFrom 1.
                case -2:
                case -1:
                    intent = new Intent(this, WelcomeActivity.class);
                    IddReporter.setEntryPoint(0);
                    appStartedFrom = 1;
                    break;
                // Old device values 1 and 2 open the landing screen with transfer type 2; value 3
                // uses transfer type 1 and five steps.
                case 1:
                case 2:
                    intent = new Intent(this, IntentLandingScreenActivity.class);
                    intent.putExtra("com.velnenor.xperiatransfermobile.intent.extra.OLD_DEVICE",
                            oldDevice);
                    AppPreferences.setTransferType(this, 2);
                    break;
                case 3:
                    intent = new Intent(this, IntentLandingScreenActivity.class);
                    intent.putExtra("com.velnenor.xperiatransfermobile.intent.extra.OLD_DEVICE",
                            oldDevice);
                    AppPreferences.setTransferType(this, 1);
                    AppPreferences.setTotalStepsCount(this, 5);
                    break;
                default:
                    intent = new Intent(this, WelcomeActivity.class);
                    break;
            }
        }
        AppPreferences.setAppStartedFrom(this, appStartedFrom);
        // When the app may not run yet, the wait dialog replaces any current dialog, and no
        // activity is started or finished.
        if (!DeviceManager.isAllowedToExecute(getApplicationContext())) {
            dismissCurrentDialog();
            showWaitDialog(true);
        } else {
            // Sending App Start Analytic
            {
                boolean launchedFromSettings = receivedIntent != null
                        && receivedIntent.getAction() != null
                        && receivedIntent.getAction().equals(
                                "com.velnenor.xperiatransfermobile.intent.action.LAUNCH");

                // FROM_INTENT applies to every path except the normal launch, which splits into
                // settings (LAUNCH action) or home icon.
                IddEventKeys.AppStartSource src = IddEventKeys.AppStartSource.FROM_INTENT;
                if (appStartedFrom == 1) {
                    src = launchedFromSettings
                            ? IddEventKeys.AppStartSource.FROM_SETTINGS
                            : IddEventKeys.AppStartSource.FROM_HOME_ICON;
                }

                if (!AppPreferences.isAppWasUsed(this)) {
                    AppPreferences.markAppWasUsed(this);
                }

                // App start analytics event
                IddReporter.setAppStartEvent(src);
                IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_APP_STARTED);
            }

            startActivity(intent);
            finish();
        }
    }

    private Intent resolveTransferIntent(final int transferTypeIntent) {
        Intent intent;
        IddReporter.setEntryPoint(transferTypeIntent);
        // WelcomeActivity is the fallback for unknown types and for any case whose feature flag or
        // region check fails.
        intent = new Intent(this, WelcomeActivity.class);
        switch (transferTypeIntent) {
            case -1:
                intent = new Intent(this, UnsupportedDevicesActivity.class);
                break;
            case 1:
            // Types 1 and 4 both store transfer type 1, not the incoming value.
            case 4:
                if (AppConfig.iosTransferEnabled) {
                    intent = new Intent(this, IOSSelectSourceActivity.class);
                    AppPreferences.setTransferType(this, 1);
                    AppPreferences.setTotalStepsCount(this, 5);
                }
                break;
            case 2:
            case 7:
                if (AppConfig.androidTransferEnabled) {
                    intent = new Intent(this, TransferMethodActivity.class);
                    // Unlike the iOS case, the incoming value 2 or 7 is stored as the transfer
                    // type.
                    AppPreferences.setTransferType(this, transferTypeIntent);
                }
                break;
            case 3:
                // Type 3 falls into the cloud cases only when the cloud entry point is enabled;
                // otherwise it ends at WelcomeActivity.
                if (!AppConfig.cloudEntryPointEnabled) {
                    break;
                }
                // fall through
            case 5:
            case 6:
                // Cloud entry also needs a non-restricted region, the same condition
                // isFinishScreen applies to PREFER_CLOUD.
                if (AppConfig.androidTransferEnabled && !CustomizationManager.isRestrictedRegion(this)) {
                    AppPreferences.setTransferType(this, transferTypeIntent);
                    AppPreferences.setTransferMethod(this, 2);
                    AppPreferences.setTotalStepsCount(this, 5);
                    intent = new Intent(this, CloudInstructionActivity.class);
                }
                break;
            case 8:
            case 9:
            case 10:
                if (AppConfig.androidTransferEnabled) {
                    AppPreferences.setTransferType(this, transferTypeIntent);
                    AppPreferences.setTransferMethod(this, 4);
                    AppPreferences.setTotalStepsCount(this, 5);
                    SdCardStateCheck.SdCardState backupState =
                            SdCardStateCheck.checkSdCardState(getApplicationContext());
                    // Type 10 with a backup on the card opens the password screen as receiver, and
                    // type 9 with STATUS_OK opens it as sender; every other combination, including
                    // type 8, goes to device mode selection.
                    if (transferTypeIntent == 10
                            && backupState == SdCardStateCheck.SdCardState.BACKUP_PRESENT_ON_SD_CARD) {
                        intent = new Intent(this, SdCardPasswordActivity.class);
                        intent.putExtra("isSender", false);
                    } else if (transferTypeIntent == 9
                            && backupState == SdCardStateCheck.SdCardState.STATUS_OK) {
                        intent = new Intent(this, SdCardPasswordActivity.class);
                        intent.putExtra("isSender", true);
                    } else {
                        intent = new Intent(this, SDCardDeviceModeActivity.class);
                    }
                }
                break;
            default:
                break;
        }
        return intent;
    }
}
