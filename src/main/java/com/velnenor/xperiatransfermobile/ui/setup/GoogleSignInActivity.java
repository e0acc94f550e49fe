/*
 * Signs the user into a Google account for cloud transfer and routes to the next screen. The
 * sign-in button resets the cloud account settings, checks Google Play services and starts the
 * Google sign-in intent under request 666. Its result goes to startSignIn, which shows a progress
 * dialog and asks TokenManager for a token. A valid stored token at creation goes straight to
 * navigateAfterSignIn, and updateContentState chooses the following screen from the cloud content
 * state. When opened from the privacy policy, the screen shows only the policy title and an OK
 * button.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.communication.cloud.FlagCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.GoogleSignInHelper;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.cloud.CloudSettingsReset;
import com.velnenor.xperiatransfermobile.ui.dialog.GooglePlayErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.UnsupportedClientVersionDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.WrongDateDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TimedAsyncTask;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class GoogleSignInActivity extends CloudConnectionActivity {

    AuthResult signInState;

    /**
     * These static forwarders take the activity as an argument and call its instance method of the
     * same name.
     */
    static void startSignIn(GoogleSignInActivity activity, Intent intent) {
        activity.startSignIn(intent);
    }

    static void openUrl(GoogleSignInActivity activity, String url) {
        activity.openUrl(url);
    }

    static void handleSignInState(GoogleSignInActivity activity, AuthResult result) {
        activity.handleSignInState(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_sign_in);

        // If the activity is opened from Privacy policy
        if (getIntent().getBooleanExtra("startedFromPrivacy", false)) {
            findViewById(R.id.title_login).setVisibility(View.GONE);
            findViewById(R.id.title_privacy_policy).setVisibility(View.VISIBLE);
            findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.privacy_policy_ok_btn).setVisibility(View.VISIBLE);
            return;
        }

        // A still-valid token skips the sign-in UI entirely.
        if (AppPreferences.loadAccessToken(this).isValid()) {
            navigateAfterSignIn();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupLegalText();
    }

    public void onOkBtnPressed(View view) {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                // Any other result code for 1001 does nothing. OK starts the date check, and its
                // listener receives both the outcome and the original data.
                if (resultCode == Activity.RESULT_OK) {
                    // Compare the date on the server with the date on the device
                    new ServerDateCheckTask(this, new SignInStatusListener(this, data))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                break;

            // Request 666 is the Google sign-in intent from requestGoogleSignIn. Its data goes to
            // startSignIn whatever the result code.
            case 666:
                startSignIn(data);
                break;

            default:
                TransferLogger.error("Not handled request code");
                break;
        }
    }

    /**
     * Fetches the server's date off the main thread and reports whether it agrees with the device
     * clock. It keeps only the application context, not the activity. It is built with 1000, and
     * onTimeout reports a match, so a slow check never blocks sign-in.
     */
    private static class ServerDateCheckTask extends TimedAsyncTask<Void, Void, Boolean> {
        private Context context;
        private FlagCallback resultCallback;

        public ServerDateCheckTask(Context ctx, FlagCallback callback) {
            super(1000);
            context = ctx.getApplicationContext();
            resultCallback = callback;
        }

        @Override
        protected Boolean processInBackground(Void... params) {
            // Starts as matching, so a failed fetch or an unparsable date also counts as a match.
            boolean matching = true;
            try {
                String expirationDate = CloudTransfer.getServerDate(context);
                if (expirationDate != null) {
                    // The pattern is the HTTP date header format. Locale.US makes English day and
                    // month names parse whatever the device language is.
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                    long serverDate = format.parse(expirationDate).getTime();
                    long deviceDate = System.currentTimeMillis();
                    // DAY_IN_MILLIS is 24 h. The clocks mismatch once they differ by 24 h or more,
                    // while a 23 h 59 m difference still matches.
                    if (serverDate + DateUtils.DAY_IN_MILLIS <= deviceDate
                            || serverDate - DateUtils.DAY_IN_MILLIS >= deviceDate) {
                        matching = false;
                    }
                } else {
                    // A missing header is turned into an IOException so the same catch logs it.
                    throw new IOException("Unable to get date on server, date in header is null");
                }
            } catch (ParseException | IOException e) {
                TransferLogger.error("Unable to get date on server", e);
            }

            return matching;
        }

        @Override
        protected void onResult(Boolean matching) {
            resultCallback.onResult(matching);
        }

        @Override
        protected void onTimeout() {
            resultCallback.onResult(true);
        }
    }

    void startSignIn(Intent loginIntent) {
        // The progress dialog is shown before the token request is sent.
        handleSignInState(AuthResult.SIGNING_IN);
        TokenManager.getInstance(this).requestToken(loginIntent, new AccessTokenListener(this));
    }

    public void onSignInClicked(View view) {
        // Clears the earlier account and content state so a new sign-in starts fresh.
        CloudSettingsReset.resetAccount(getApplicationContext());
        contentState = ContentCheckState.NOT_CHECKED;
        requestGoogleSignIn();
    }

    final void navigateAfterSignIn() {
        // Skips navigation when the activity is already closing.
        if (!isFinishing()) {
            boolean fromXperia = AppPreferences.isTransferTypeWindowsPhone(getApplicationContext());
            if (fromXperia) {
                // On this path the activity stays open and checkCloudContent continues the flow.
                checkCloudContent();
            } else {
                startActivity(new Intent(this, CloudDeviceModeActivity.class));
                finish();
            }
        }
    }

    final void signOut() {
        TokenManager.getInstance(this).cancelRequest();
    }

    private void setupLegalText() {
        String personalData = getString(R.string.google_sign_in_personal_data);
        String privacyPolicy = getString(R.string.google_sign_in_privacy_policy);
        String caPrivacyNotice = getString(R.string.ca_privacy_notice);
        // The US variant uses a three-argument template that adds the CA privacy notice. The other
        // template takes only two terms.
        String legalTextFormat = DeviceManager.isUsVariant() ? getString(R.string.google_sign_in_legal_ca, personalData,
            privacyPolicy, caPrivacyNotice) : getString(R.string.google_sign_in_legal, personalData, privacyPolicy);

        SpannableString legalText = new SpannableString(legalTextFormat);

        // Each term inside the built text becomes a LinkSpan that calls the given listener.
        setClickableSpan(legalText, personalData, new SignInButtonListener(this));
        setClickableSpan(legalText, privacyPolicy, new PrivacyPolicyClickListener(this));

        if (DeviceManager.isUsVariant()) {
            setClickableSpan(legalText, caPrivacyNotice, new CaPrivacyNoticeClickListener(this));
        }

        TextView textView = (TextView) findViewById(R.id.google_sign_in_legal);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(legalText);

        updateLegalNote();
    }

    private void updateLegalNote() {
        TextView textView = (TextView) findViewById(R.id.google_sign_in_legal_note);
        String text = textView.getText().toString();
        // The layout text serves as a format pattern, and its placeholder is filled with 30.
        textView.setText(String.format(text, 30));

        new LegalNoteTask(this, textView).execute();
    }

    private void setClickableSpan(SpannableString text, String spanText, View.OnClickListener clickListener) {
        // The term must appear in the text; otherwise indexOf returns -1 and setSpan rejects the
        // range. Only the first occurrence is linked.
        int legalSpanStart = text.toString().indexOf(spanText);
        int legalSpanEnd = legalSpanStart + spanText.length();
        text.setSpan(new LinkSpan(this, clickListener),
            legalSpanStart, legalSpanEnd,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    void openUrl(String url) {
        Intent openLink = new Intent(Intent.ACTION_VIEW);
        openLink.setData(Uri.parse(url));
        // When no app can open the URL, nothing happens.
        if (openLink.resolveActivity(getPackageManager()) != null) {
            startActivity(openLink);
        }
    }

    private void requestGoogleSignIn() {
        // First check if Google Play services are available
        com.google.android.gms.common.GoogleApiAvailability api = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        // 0 is ConnectionResult.SUCCESS. Any other code shows Google's own resolution dialog under
        // request 2001, and sign-in stops.
        if (result != 0) {
            // Otherwise let the user resolve the problem
            api.showErrorDialogFragment(this, result, 2001);
            return;
        }

        // Open Google dialog to ask the user for credentials
        startActivityForResult(GoogleSignInHelper.getSignInClient(this).getSignInIntent(), 666);
    }

    void handleSignInState(AuthResult signInState) {
        // SIGNING_IN shows a progress dialog and each error state shows its own dialog. Any other
        // state leaves the screen unchanged.
        switch (signInState) {
            case SIGNING_IN:
                showSigningInDialog();
                break;
            case CLIENT_VERSION_NOT_SUPPORTED:
                showClientVersionDialog();
                break;
            case ACCOUNT_ERROR:
                showAccountErrorDialog();
                break;
            case NETWORK_ERROR:
                showNetworkErrorDialog();
                break;
            case GENERIC_ERROR:
                showGenericErrorDialog();
                break;
            default:
                break;
        }
    }

    private void showSigningInDialog() {
        showDialogFragment(new ProgressDialog()
                .configureWithMessage(this, new SignInCancelListener(this),
                        R.string.progress_signing_in));
    }

    private void showClientVersionDialog() {
        UnsupportedClientVersionDialog versionDialog = new UnsupportedClientVersionDialog();

        // The version conflict dialog is built without any listeners.
        showDialogFragment(versionDialog.buildVersionConflictDialog(this, null, null));
    }

    private void showAccountErrorDialog() {
        showDialogFragment(new GooglePlayErrorDialog()
                .configureWithMessage(this, R.string.dialog_google_account_error_title,
                        R.string.dialog_google_account_error_body));
    }

    private void showNetworkErrorDialog() {
        showDialogFragment(new GooglePlayErrorDialog()
                .configureWithMessage(this, R.string.dialog_network_error_title,
                        R.string.dialog_network_error_body));
    }

    private void showGenericErrorDialog() {
        showDialogFragment(new GooglePlayErrorDialog()
                .configureWithMessage(this, R.string.dialog_generic_error_title,
                        R.string.dialog_generic_error_body));
    }

    final void showSuccessDialog() {
        showDialogFragment(new WrongDateDialog().configure(this));
    }

    @Override
    protected void checkCloudContent() {
        // After the base check starts, a token is requested again for the saved account, with
        // CloudExpirationListener handling the reply.
        super.checkCloudContent();
        TokenManager.getInstance(this)
                .requestToken(AppPreferences.getAccountName(this), new CloudExpirationListener(this));
    }

    @Override
    protected void updateContentState(String serializedContent) {
        super.updateContentState(serializedContent);

        // For an upload, existing cloud content with no upload in progress makes the screen ask
        // whether to delete it. Otherwise the select screen opens in upload mode.
        if (AppPreferences.getTransferType(getApplicationContext())
                == XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD) {
            if (contentState == ContentCheckState.CONTENT_EXISTS &&
                    !AppPreferences.isXtcloudUploadInProgress(getApplicationContext())) {
                showDeleteUploadedDialog(true);
            } else {
                openSelectActivity(true);
            }
        } else {
            boolean fromXperia = AppPreferences.isTransferTypeWindowsPhone(getApplicationContext());
            // For a download with content, the select screen opens. The Windows Phone type also
            // closes this activity, which navigateAfterSignIn had left open.
            if (hasContent) {
                openSelectActivity(false);
                if (fromXperia) {
                    finish();
                }
            } else {
                // With no content, the Windows Phone type hides the layout and shows a dialog.
                // Other types fall back to openPrepareDevicesScreen.
                if (fromXperia) {
                    findViewById(R.id.rootlayout).setVisibility(View.GONE);
                    showDialogFragment(new GooglePlayErrorDialog().configureWithListener(this,
                            R.string.xt_cloud_no_content_found_title,
                            R.string.xt_cloud_no_content_found_text,
                            new SignInBackListener(this)));
                } else {
                    openPrepareDevicesScreen();
                }
            }
        }
    }
}
