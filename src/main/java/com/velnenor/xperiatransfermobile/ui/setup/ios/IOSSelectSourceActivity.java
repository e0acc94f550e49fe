/*
 * Shows the iOS source chooser, cable or iCloud, behind a loading screen. onResume shows a
 * progress layout, starts a three-second timer and runs PreloadTask unless one is already running.
 * The task's onPostExecute calls showMethodSelection, which cancels the timer, swaps in the method
 * layout and enables each option. The overridden setContentView registers a global layout listener
 * on the cable option only while the method layout is shown and removes it for any other layout,
 * with layoutAttached preventing double registration. Clicks on either option are dispatched by
 * the parent layout's id.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.OptionView;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.NoWifiDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Display method selection screen for iOS transfer. Can show either a cable or an iCloud option.
 * A pre loader task is executed while displaying a progress bar.
 */
public class IOSSelectSourceActivity extends TransitionActivity implements View.OnClickListener {

    /**
     * Pre loader task, determining whether iCloud is available.
     */
    private AsyncTask loadTask;

    /**
     * True while layoutListener is registered; set in addLayoutListener and cleared in
     * removeLayoutListener.
     */
    private boolean layoutAttached = false;

    /**
     * Built with 3000 ms for both the total time and the interval, so it runs for three seconds;
     * started in onResume and cancelled in onPause or once the options appear.
     */
    private CountDownTimer timer = new CodeCountdownTimer(this, 3000L, 3000L);

    private OnGlobalLayoutListener layoutListener = new IosDeviceLayoutListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().reportDefaultSdcardStatus();
        }
    }

    @Override
    protected void onDestroy() {
        loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume shows the progress layout first; the method layout comes back only when a
        // new or still-running PreloadTask finishes.
        setContentView(R.layout.ios_progress_bar);
        timer.start();

        // Prevents a second preload while one from an earlier resume is still running; a finished
        // or cancelled task is replaced.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask = new PreloadTask(getApplicationContext()).execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.cancel();
    }

    @SuppressWarnings("deprecation")
    void removeLayoutListener(ViewTreeObserver viewTreeObserver,
            OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases only offer
        // the deprecated spelling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewTreeObserver.removeOnGlobalLayoutListener(listener);
        } else {
            viewTreeObserver.removeGlobalOnLayoutListener(listener);
        }
        layoutAttached = false;
    }

    private void addLayoutListener(ViewTreeObserver observer,
            OnGlobalLayoutListener listener) {
        observer.addOnGlobalLayoutListener(listener);
        layoutAttached = true;
    }

    @Override
    public void setContentView(int layoutResId) {
        if (layoutResId == R.layout.activity_select_ios_method) {
            super.setContentView(layoutResId);
            // Guards against adding the same listener twice when the method layout is set again.
            if (!layoutAttached) {
                View v = findViewById(R.id.device_mode_ios);
                ViewTreeObserver observer = v.getViewTreeObserver();
                addLayoutListener(observer, layoutListener);
            }
        } else {
            // The lookup runs before super.setContentView replaces the tree, so it still reaches
            // the old view's observer; v is null when the method layout was never shown.
            View v = findViewById(R.id.device_mode_ios);
            if (v != null) {
                ViewTreeObserver observer = v.getViewTreeObserver();
                removeLayoutListener(observer, layoutListener);
            }
            super.setContentView(layoutResId);
        }
    }

    /**
     * Raises the shorter option button's minimum height to the taller one's: heights 120 and 96
     * set option2's minimum to 120, and equal heights change nothing.
     */
    void syncOptionHeights(int resId1, int resId2) {
        OptionView option1 = (OptionView) findViewById(resId1);
        OptionView option2 = (OptionView) findViewById(resId2);
        int height1 = option1.getButtonHeight();
        int height2 = option2.getButtonHeight();

        if (height2 > height1) {
            option1.setButtonMinHeight(height2);
        } else if (height2 < height1) {
            option2.setButtonMinHeight(height1);
        }
    }

    void showMethodSelection(boolean isIcloudEnabled) {
        timer.cancel();
        setContentView(R.layout.activity_select_ios_method);
        setOptionListeners(isIcloudEnabled);
        refreshActionBar();
        ((OptionView) findViewById(R.id.device_mode_ios))
                .setEnabled(DeviceManager.isUSBHostSupported(getApplicationContext()));
        OptionView cloud = (OptionView) findViewById(R.id.device_mode_cloud);
        cloud.setEnabled(isIcloudEnabled);
        // A disabled iCloud option also gets no click listener from setOptionListeners, and it
        // shows an explanatory summary instead.
        if (!isIcloudEnabled) {
            cloud.setSummaryText(getString(R.string.select_icloud_method_body_disabled));
        }
    }

    @Override
    public void onClick(View view) {
        // The switch keys on the clicked view's parent id, so it expects the click to come from a
        // child whose parent is one of the two option layouts.
        switch (((LinearLayout) view.getParent()).getId()) {
            case R.id.device_mode_ios:
                AppPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_IOS);
                startActivity(new Intent(this, PairingActivity.class));
                break;
            case R.id.device_mode_cloud:
                // iCloud requires internet over Wi-Fi; otherwise the no-Wi-Fi dialog is shown and
                // the transfer type is left unchanged.
                if (DeviceManager.isInternetAvailableThroughWifi(this)) {
                    AppPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_ICLOUD);
                    startActivity(new Intent(this, ICloudSignInActivity.class));
                } else {
                    showNoWifiDialog();
                }
                break;
            default:
                break;
        }
    }

    private void setOptionListeners(boolean isIcloudEnabled) {
        findViewById(R.id.device_mode_ios).setOnClickListener(this);
        if (isIcloudEnabled) {
            findViewById(R.id.device_mode_cloud).setOnClickListener(this);
        }

        setHelpAnchor(this, 7);
    }

    /**
     * Dismisses the current dialog and then repeats the same Wi-Fi check as the iCloud click, so a
     * still-missing connection shows the dialog again.
     */
    void retry() {
        dismissCurrentDialog();
        if (DeviceManager.isInternetAvailableThroughWifi(this)) {
            AppPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_ICLOUD);
            startActivity(new Intent(this, ICloudSignInActivity.class));
        } else {
            showNoWifiDialog();
        }
    }

    private void showNoWifiDialog() {
        NoWifiDialog noWifiDialog = new NoWifiDialog();
        noWifiDialog.configure(this, new ICloudSignInClickListener(this),
                new SourceRetryClickListener(this));
        showDialogFragment(noWifiDialog);
        // The dialog stays cancellable, so the user can close it without choosing either button.
        noWifiDialog.setCancelable(true);
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackEvent(
                    "iCloud: sign in",
                    "warning",
                    "no wifi");
        }
    }

    @Override
    public int getStepNumber() {
        return 1;
    }

    /**
     * Preloader task that should be run asynchronously while displaying a loading animation.
     * Its result either enables or disables the iCloud option.
     */
    private final class PreloadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly so that the task does not keep the context alive.
         */
        private WeakReference<Context> contextRef;

        PreloadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Context context = contextRef.get();
            HashSet<String> iCloudVersions = new HashSet<>();
            HashSet<String> cableVersions = new HashSet<>();

            // Both unsupported-version sets are stored empty, and the task returns true, so
            // showMethodSelection enables the iCloud option.
            AppPreferences.setIosUnsupportedIcloudVersions(getApplicationContext(), iCloudVersions);
            AppPreferences.setIosUnsupportedCableVersions(getApplicationContext(), cableVersions);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread and switches the outer activity from the progress layout to
            // the method choice.
            showMethodSelection(result);
        }
    }
}
