/*
 * Base activity for the app's screens. It gives them shared forward and back animations, an action
 * bar with an optional step counter and help item, and dialogs keyed by tag. Dialog hides and
 * shows can be queued and are replayed in onResume. Runtime permission requests end in overridable
 * grant hooks. onStart registers a receiver for the "finish_action" broadcast, which onFinish
 * sends. On completion screens onFinish then closes the app. onResume also drains the
 * pending-permission flags one kind at a time through requestPendingPermissions.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.ui.CompatibilityCheckerActivity;
import com.velnenor.xperiatransfermobile.ui.ExitActivity;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.ICloudFinishActivity;
import com.velnenor.xperiatransfermobile.ui.about.AboutActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.NoInternetDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoWifiDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.PermissionNeededDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.SigningMismatchDialog;
import com.velnenor.xperiatransfermobile.ui.help.HelpListActivity;
import com.velnenor.xperiatransfermobile.ui.help.HelpSubjectActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.CloudDownloadCompleteActivity;
import com.velnenor.xperiatransfermobile.ui.sender.ExtractionCompletedActivity;
import com.velnenor.xperiatransfermobile.ui.sender.cloud.CloudUploadCompleteActivity;
import com.velnenor.xperiatransfermobile.ui.setup.WelcomeActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardTransferCompletedActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class holding some common settings for the activities in Xperia Transfer Mobile application.
 */
public abstract class TransitionActivity extends Activity {

    /**
     * Source context for the help screen intent; onCreate sets it to this activity and
     * setHelpAnchor may replace it.
     */
    private Context helpContext;

    /**
     * Help topic sent to HelpSubjectActivity as HELP_ANCHOR; only values above zero are sent, so
     * the default 0 opens help with no anchor.
     */
    private int helpAnchor;

    /**
     * Makes onPrepareOptionsMenu show the info item and makes refreshActionBar install the custom
     * view; only setHelpAnchor turns it on.
     */
    private boolean helpEnabled = false;

    /**
     * Compared in showDialog so that a visible dialog with the same tag is not shown a second
     * time.
     */
    String currentDialogTag;

    /**
     * While this or any other pending flag is set, onResume calls requestPendingPermissions.
     */
    protected boolean pendingPhoneAccess;

    protected boolean pendingOtherAccess;

    protected PendingIntent restartIntent;

    /**
     * Package-visible flags for camera, location and storage; requestPendingPermissions clears
     * each one when it handles it.
     */
    boolean pendingCameraAccess;

    boolean pendingLocationAccess;

    boolean pendingStorageAccess;

    /**
     * Dialogs to show on the next onResume, keyed by tag; the LinkedHashMap keeps queue order, and
     * a repeated tag keeps a single entry.
     */
    LinkedHashMap<String, DialogFragment> pendingShowDialogs = new LinkedHashMap<String, DialogFragment>();

    /**
     * Dialogs to dismiss on the next onResume; a HashMap, so the order of dismissal is
     * unspecified.
     */
    Map<String, DialogFragment> pendingHideDialogs = new HashMap<String, DialogFragment>();

    /**
     * Lets onDestroy unregister only after onStart registered; unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    /**
     * Registered in onStart for the "finish_action" broadcast that onFinish sends.
     */
    private BroadcastReceiver finishReceiver = new TransitionFinishReceiver(this);

    /**
     * Applied by setDisplayHomeAsUpEnabled on each refreshActionBar; hideHomeAsUp and showHomeAsUp
     * change it.
     */
    private boolean homeAsUpEnabled = true;

    /**
     * True from a system permission request until onRequestPermissionsResult or
     * showPermissionRationale. The request helpers other than requestMissingPermissions do nothing
     * while it is set.
     */
    private boolean permissionRequestPending;

    /**
     * Dialog last shown through showDialogFragment or showWaitDialog; isDialogShowing,
     * dismissCurrentDialog and onConnectionResult all act on it.
     */
    public DialogFragment currentDialog;

    /**
     * For an unknown tag the lookup gives null and dismissDialog does nothing; the entry is not
     * removed from pendingShowDialogs.
     */
    public void dismissPendingDialog(final String tag) {
        dismissDialog(pendingShowDialogs.get(tag), tag);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On tablets, rotation follows the sensor; other devices keep whatever orientation is
        // already requested.
        if (DeviceManager.getIsTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // With getStepNumber at 0 and help off, no custom step view is installed.
        refreshActionBar();

        // The light navigation bar flag exists from API 26; it is ORed in so flags already on the
        // decor view stay set.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(uiOptions);
        }

        helpContext = this;
        // Relaunches the concrete subclass. With SINGLE_TOP, an instance already on top receives
        // the intent instead of a new one being created. Immutable, as target SDK 31 and later
        // require a mutability flag.
        restartIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        // Rebuilds the options menu so onPrepareOptionsMenu applies the current helpEnabled.
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Layouts without this id skip recoloring; subclasses change the color by overriding
        // getTitleTextColor.
        final TextView titleView = (TextView) findViewById(R.id.transition_title);
        if (titleView != null) {
            titleView.setTextColor(getTitleTextColor());
        }

        // Queued hides are replayed before queued shows.
        for (String tag : pendingHideDialogs.keySet()) {
            dismissDialog(pendingHideDialogs.get(tag), tag);
        }

        // Cleared after the loop, since removing entries inside a keySet for-each would throw
        // ConcurrentModificationException.
        pendingHideDialogs.clear();

        for (String tag : pendingShowDialogs.keySet()) {
            // Passes add as false, unlike showDialogFragment and showWaitDialog, which pass true.
            showDialog(pendingShowDialogs.get(tag), tag, false);
        }

        pendingShowDialogs.clear();

        // Example: with storage and camera both pending, this resume handles only storage; camera
        // waits for the next resume.
        if (pendingStorageAccess ||
                pendingLocationAccess ||
                pendingCameraAccess ||
                pendingPhoneAccess ||
                pendingOtherAccess) {
            requestPendingPermissions();
        }
    }

    @Override
    public void startActivity(final Intent intent) {
        // Callers set the boolean extra "extra_skip_animation" to true to use the default system
        // transition.
        final boolean skipAnimation = intent.getBooleanExtra("extra_skip_animation",
                false);

        final int sdkInt = Build.VERSION.SDK_INT;
        // makeCustomAnimation exists from API 16; older releases apply the same animation with
        // overridePendingTransition after the start call.
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            // CompatibilityCheckerActivity never applies the forward animation.
            if (skipAnimation || this instanceof CompatibilityCheckerActivity) {
                super.startActivity(intent);
            } else {
                final ActivityOptions options = ActivityOptions
                        .makeCustomAnimation(getApplicationContext(),
                                R.anim.forward_in, R.anim.forward_out);
                super.startActivity(intent, options.toBundle());
            }
        } else {
            super.startActivity(intent);
            if (!skipAnimation && !(this instanceof CompatibilityCheckerActivity)) {
                overridePendingTransition(R.anim.forward_in, R.anim.forward_out);
            }
        }
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // Uses the same animation rules as startActivity, so both ways of starting a screen look
        // alike.
        final boolean skipAnimation = intent.getBooleanExtra("extra_skip_animation",
                false);

        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            if (skipAnimation || this instanceof CompatibilityCheckerActivity) {
                super.startActivityForResult(intent, requestCode);
            } else {
                final ActivityOptions options = ActivityOptions
                        .makeCustomAnimation(getApplicationContext(),
                                R.anim.forward_in, R.anim.forward_out);
                super.startActivityForResult(intent, requestCode, options.toBundle());
            }
        } else {
            super.startActivityForResult(intent, requestCode);
            if (!skipAnimation && !(this instanceof CompatibilityCheckerActivity)) {
                overridePendingTransition(R.anim.forward_in, R.anim.forward_out);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back animation is skipped only on WelcomeActivity when isStartedFromAltSource is
        // false; every other screen gets back_in and back_out.
        if (!(this instanceof WelcomeActivity) || AppPreferences.isStartedFromAltSource(this)) {
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
    }

    /**
     * Broadcasts the finish action and, on a finish screen, exits the application.
     *
     * @param view view
     */
    public void onFinish(final View view) {
        final TransferAnalytics analytics;
        analytics = TransferAnalytics.getInstance();
        // Records this screen's stop in analytics before the broadcast.
        analytics.onActivityStop(this);

        final Intent intent = new Intent();
        intent.setAction("finish_action");
        // Reaches every TransitionActivity that has run onStart and is not yet destroyed, this one
        // included.
        sendBroadcast(intent);

        // Only the six screens listed in isFinishScreen go on to close the app; other screens just
        // send the broadcast.
        if (isFinishScreen()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // finishAllTasks needs API 21; older releases exit through ExitActivity.
                finishAllTasks();
            } else {
                ExitActivity.exitApplication(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered again on each start; onDestroy unregisters it.
        registerReceiver(finishReceiver, new IntentFilter("finish_action"));
        receiverRegistered = true;
        final TransferAnalytics analytics;
        analytics = TransferAnalytics.getInstance();
        // The screen name reported is the simple class name of the concrete subclass.
        analytics.trackScreen(this.getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // findItem returns null when the menu has no such item.
        final MenuItem infoMenu = menu.findItem(R.id.action_info);

        if (infoMenu != null) {
            infoMenu.setVisible(helpEnabled);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        // Every item, unknown ids included, returns true, so the event counts as handled here. The
        // home item goes through onBackPressed and so gets the same back animation.
        switch (item.getItemId()) {
            case R.id.action_info:
                // Uses helpContext, which may be a context passed to setHelpAnchor rather than
                // this activity.
                intent = new Intent(helpContext, HelpSubjectActivity.class);
                if (helpAnchor > 0) {
                    intent.putExtra("HELP_ANCHOR", helpAnchor);
                }
                startActivity(intent);
                break;
            case R.id.action_about:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.action_help:
                intent = new Intent(this, HelpListActivity.class);
                startActivity(intent);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    public void showWaitDialog(final boolean isReset) {
        // Replaces currentDialog without dismissing the previous one, unlike showDialogFragment;
        // the listener carries isReset.
        currentDialog = new SigningMismatchDialog().configure(this,
                new CancelAndFinishListener(this, isReset));

        showDialog(currentDialog, currentDialog.getClass().getName(), true);
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(finishReceiver);
        }
        TransferApplication.trackContext(this);
        super.onDestroy();
    }

    /**
     * Enables the info item and stores the context and anchor for onOptionsItemSelected. Because
     * helpEnabled is now true, refreshActionBar installs the step view, which invalidates the menu
     * so action_info appears.
     */
    public void setHelpAnchor(final Context context, final int helpAnchor) {
        helpEnabled = true;
        this.helpContext = context;
        this.helpAnchor = helpAnchor;
        refreshActionBar();
    }

    public void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    protected void showDialog(final DialogFragment dialog, final String tag, final boolean add) {
        // TextUtils.isEmpty is true for null or a zero-length tag, so a null dialog or a missing
        // tag shows nothing.
        if ((dialog != null) && !TextUtils.isEmpty(tag)) {
            if (!TextUtils.isEmpty(currentDialogTag)
                    && currentDialogTag.equals(tag)) {
                // If the tag matches but the dialog is not visible, it is shown again.
                if (dialog.isVisible()) {
                    // The same dialog is already visible.
                    return;
                }
            }

            // runOnUiThread runs the task at once on the UI thread and otherwise posts it, so this
            // can be called from worker threads.
            runOnUiThread(new ShowFragmentTask(this,
                    tag,
                    dialog,
                    add));
        }
    }

    protected void dismissDialog(final DialogFragment dialog, final String tag) {
        if ((dialog != null) && !TextUtils.isEmpty(tag)) {
            runOnUiThread(new DismissFragmentTask(this,
                    tag,
                    dialog));
        }
    }

    public void showDialogFragment(final DialogFragment dialog) {
        // Dismisses any tracked dialog first, so currentDialog holds one dialog. The tag is the
        // class name, so two dialogs of the same class share a tag.
        dismissCurrentDialog();

        currentDialog = dialog;

        showDialog(dialog, dialog.getClass().getName(), true);
    }

    public DialogFragment getCurrentDialog() {
        return currentDialog;
    }

    public boolean isDialogShowing() {
        // getDialog is null until the fragment builds its dialog, so a dialog that is still queued
        // counts as not showing.
        return currentDialog != null
                && currentDialog.getDialog() != null
                && currentDialog.getDialog().isShowing();
    }
    public void dismissCurrentDialog() {
        if (currentDialog != null) {
            dismissDialog(currentDialog, currentDialog.getClass().getName());
            // The reference is cleared at once, while the dismissal itself may run later through
            // runOnUiThread.
            currentDialog = null;
        }
    }

    /**
     * Dismiss connectivity dialogs that no longer apply to the connectivity state of device.
     *
     * @param result of connectivity check
     */
    public void onConnectionResult(final ConnectionResult result) {
        // Example: mobile internet dismisses a NoInternetDialog but keeps a NoWifiDialog; Wi-Fi
        // internet dismisses either. After the first dismissal, currentDialog is null, so the
        // second check finds nothing.
        if (ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE == result || ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI == result) {
            if (isDialogShowing() && currentDialog instanceof NoInternetDialog) {
                dismissCurrentDialog();
            }
        }

        if (ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI == result) {
            if (isDialogShowing() && currentDialog instanceof NoWifiDialog) {
                dismissCurrentDialog();
            }
        }
    }

    /**
     * Set up the action bar and show the current step when there is one.
     */
    protected void refreshActionBar() {
        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(homeAsUpEnabled);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayUseLogoEnabled(true);
            // A transparent drawable as the icon keeps the home area with no visible icon.
            ColorDrawable icon = new ColorDrawable(getResources().getColor(android.R.color.transparent));
            bar.setIcon(icon);
            // Each call inflates a fresh custom view that replaces the previous one. Negative step
            // numbers pass this test, but installStepView writes step text only for positive ones.
            if (getStepNumber() != 0 || helpEnabled) {
                installStepView();
            }
        }
    }

    private void installStepView() {
        ActionBar bar = getActionBar();

        if (bar != null) {
            bar.setDisplayShowCustomEnabled(true);
            View customView = getLayoutInflater().inflate(R.layout.actionbar_step, null);
            if (getStepNumber() > 0) {
                // The string is formatted with the step and the total step count. replaceFirst
                // then removes the first whitespace that directly follows a '/', so "2/ 5" becomes
                // "2/5".
                String title = String.format(
                        getString(R.string.xt_current_step_text), getStepNumber(),
                        AppPreferences.getTotalStepsCount(this))
                        .replaceFirst("(?<=/)\\s", "");
                ((TextView) customView.findViewById(R.id.actionbar_step_text)).setVisibility(View.VISIBLE);
                ((TextView) customView.findViewById(R.id.actionbar_step_text)).setText(title);
            }
            if (helpEnabled) {
                invalidateOptionsMenu();
            }
            bar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    /**
     * Subclasses return their step; 0 means no step view unless help is enabled.
     */
    protected int getStepNumber() {
        return 0;
    }

    protected int getTitleTextColor() {

        return getResources().getColor(R.color.title_text_color);
    }

    protected void hideHomeAsUp() {
        // With no action bar the flag is left unchanged, while showHomeAsUp sets it regardless.
        if (getActionBar() != null) {
            homeAsUpEnabled = false;
            refreshActionBar();
        }
    }

    protected void showHomeAsUp() {
        homeAsUpEnabled = true;
        refreshActionBar();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishAllTasks() {
        // Clears the items of every ContentCategory before removing the task.
        for (ContentCategory category : ContentCategory.values()) {
            category.clearItems();
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            if (appTasks != null && appTasks.size() > 0) {
                // Only the first task returned by getAppTasks is finished and removed; an empty or
                // null list removes nothing.
                appTasks.get(0).finishAndRemoveTask();
            }
        }
    }

    private boolean isFinishScreen() {
        return this instanceof CloudDownloadCompleteActivity ||
                this instanceof CloudUploadCompleteActivity ||
                this instanceof FinishActivity ||
                this instanceof ICloudFinishActivity ||
                this instanceof SdCardTransferCompletedActivity ||
                this instanceof ExtractionCompletedActivity;
    }

    public void requestMissingPermissions(String[] permissions, int requestCode) {
        // Does nothing when all permissions are already granted, and the pending flag stays unset.
        // Otherwise only the ungranted ones are recorded for analytics and requested.
        if (!PermissionUtil.verifyPermissions(this, permissions)) {
            permissionRequestPending = true;
            String[] permissionsToRequest = PermissionUtil.getNotGrantedPermissions(this, permissions);
            PermissionUtil.createPermissionsForAnalytics(this, permissionsToRequest);
            ActivityCompat.requestPermissions(this, permissionsToRequest, requestCode);
        }
    }

    public void requestContactsPermissions() {
        // Contacts and phone requests wait only on a pending permission request; storage, camera
        // and location also wait while currentDialog is showing.
        if (!isPermissionRequestPending()) {
            requestMissingPermissions(PermissionUtil.getContactsPermissions(), PermissionUtil.getContentPermissionRequestCode());
        }
    }

    public void requestStoragePermissions() {
        if (!isPermissionRequestPending() && !isDialogShowing()) {
            // The codes 1001 storage, 1002 location, 1003 camera and 1004 phone are matched in
            // onRequestPermissionsResult.
            requestMissingPermissions(PermissionUtil.getExternalStoragePermissions(), 1001);
        }
    }

    public void requestCameraPermissions() {
        if (!isPermissionRequestPending() && !isDialogShowing()) {
            requestMissingPermissions(PermissionUtil.getCameraPermissions(), 1003);
        }
    }

    public void requestPhonePermissions() {
        if (!isPermissionRequestPending()) {
            requestMissingPermissions(PermissionUtil.getPhonePermission(), 1004);
        }
    }

    public void requestLocationPermissions() {
        if (!isPermissionRequestPending() && !isDialogShowing()) {
            requestMissingPermissions(PermissionUtil.getAccessLocationPermission(), 1002);
        }
    }

    protected void requestPendingPermissions() {
        // Handles one kind per call. An already granted kind sends analytics and runs its hook at
        // once; otherwise its request helper runs. The flag is cleared either way, even when the
        // helper skipped because a request or dialog was pending.
        if (pendingStorageAccess) {
            if (PermissionUtil.isExternalStoragePermissionGranted(this)) {
                PermissionUtil.createPermissionsForAnalytics(this, PermissionUtil.EXTERNAL_STORAGE_PERMISSIONS);
                PermissionUtil.sendPermissionAnalytics();
                onStorageGranted();
            } else {
                requestStoragePermissions();
            }

            pendingStorageAccess = false;
        } else if (pendingLocationAccess) {
            if (PermissionUtil.isLocationPermissionGranted(this)) {
                PermissionUtil.createPermissionsForAnalytics(this, PermissionUtil.ACCESS_LOCATION_PERMISSION);
                PermissionUtil.sendPermissionAnalytics();
                onLocationGranted();
            } else {
                requestLocationPermissions();
            }

            pendingLocationAccess = false;
        } else if (pendingCameraAccess) {
            if (PermissionUtil.isCameraPermissionGranted(this)) {
                PermissionUtil.createPermissionsForAnalytics(this, PermissionUtil.CAMERA_PERMISSIONS);
                PermissionUtil.sendPermissionAnalytics();
                onCameraGranted();
            } else {
                requestCameraPermissions();
            }

            pendingCameraAccess = false;
        } else if (pendingPhoneAccess) {
            if (PermissionUtil.isPhonePermissionGranted(this)) {
                PermissionUtil.createPermissionsForAnalytics(this, PermissionUtil.READ_PHONE_PERMISSION);
                PermissionUtil.sendPermissionAnalytics();
                onPhoneGranted();
            } else {
                requestPhonePermissions();
            }

            pendingPhoneAccess = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first so a hook or the rationale dialog can start a new request.
        permissionRequestPending = false;

        // These literals are the codes the request* helpers above pass. Other codes fall to
        // default and no grant hook runs. 1006 is a second camera code that also leads to
        // onCameraGranted.
        switch (requestCode) {
            case 1001:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    onStorageGranted();
                } else {
                    showPermissionRationale(1001, PermissionUtil.EXTERNAL_STORAGE_PERMISSIONS);
                }
                break;
            case 1002:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    onLocationGranted();
                } else {
                    showPermissionRationale(1002, PermissionUtil.ACCESS_LOCATION_PERMISSION);
                }
                break;
            case 1003:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    onCameraGranted();
                } else {
                    showPermissionRationale(1003, PermissionUtil.CAMERA_PERMISSIONS);
                }
                break;
            case 1004:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    onPhoneGranted();
                } else {
                    // For phone, only the denied permissions go to the rationale; the other codes
                    // pass their full permission arrays.
                    showPermissionRationale(1004, PermissionUtil.getNotGrantedPermissionsFromResult(permissions, grantResults));
                }
                break;
            case 1006:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    onCameraGranted();
                } else {
                    showPermissionRationale(1006, PermissionUtil.CAMERA_PERMISSIONS);
                }
                break;
            default:
                break;
        }

        // Runs for every code, including codes the switch ignores.
        PermissionUtil.updatePermissionsAnalyticsEventLabel(this);
        PermissionUtil.sendPermissionAnalytics();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The grant hooks are empty here. They are called after a grant in onRequestPermissionsResult,
     * and from requestPendingPermissions when access is already granted.
     */
    protected void onStorageGranted() {

    }

    protected void onLocationGranted() {

    }

    protected void onCameraGranted() {

    }

    protected void onPhoneGranted() {

    }

    public boolean isPermissionRequestPending() {
        return permissionRequestPending;
    }

    public void openAppSettings() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details screen expects a "package:" URI naming this app.
        final Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        // new Handler() binds to the calling thread's looper; ShowPermissionToast runs 500 ms
        // later, after the settings intent has been started.
        new Handler().postDelayed(new ShowPermissionToast(this), 500L);
        // Goes through the overridden startActivity, so the forward animation applies.
        startActivity(intent);
    }

    public void showPermissionRationale(final int requestCode,
                                        final String[] permissionsToRequest) {
        // Clears the flag so the request helpers can run again after this dialog.
        permissionRequestPending = false;

        PermissionNeededDialog dialog = new PermissionNeededDialog().configure(this,
                permissionsToRequest,
                new TransitionOptionClickListener(this, requestCode),
                new FinishOnClickListener(this));
        // Back presses and outside touches do not dismiss the dialog; the request code goes to
        // TransitionOptionClickListener.
        dialog.setCancelable(false);
        showDialogFragment(dialog);
    }
}
