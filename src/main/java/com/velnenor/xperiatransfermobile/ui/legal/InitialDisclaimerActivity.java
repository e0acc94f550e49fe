/*
 * Shows the legal disclaimer until it has been accepted once. If AppPreferences already records
 * acceptance, the activity finishes at once with RESULT_OK and shows nothing. Otherwise it shows a
 * dialog that cannot be cancelled, whose accept button starts disabled and whose legal text has
 * three clickable link spans. Acceptance is saved through storeAcceptance before the result is
 * returned.
 */
package com.velnenor.xperiatransfermobile.ui.legal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.setup.LinkSpan;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

public class InitialDisclaimerActivity extends TransitionActivity {

    /**
     * Read once after the dialog is shown to set the accept button's starting state. Its default
     * of false means the button starts disabled.
     */
    boolean accepted;

    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDisclaimerAccepted()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            View content = getLayoutInflater().inflate(R.layout.activity_initial_disclaimer, null);
            setupLegalText(content);
            ((CheckBox) content.findViewById(R.id.accept_checkbox))
                    .setOnCheckedChangeListener(new AcceptCheckListener(this));
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.legal_disclaimer_title)
                    .setView(content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.legal_disclaimer_accept, new AcceptClickListener(this))
                    .setNegativeButton(R.string.legal_disclaimer_decline, new CancelClickListener(this))
                    .show();
            // getButton only returns the button after show() has built the dialog, so this line
            // must follow show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(accepted);
        }
    }

    private boolean isDisclaimerAccepted() {
        return AppPreferences.isDisclaimerVerified(getApplicationContext());
    }

    final void storeAcceptance() {
        AppPreferences.markDisclaimerVerified(getApplicationContext());
    }

    private void setupLegalText(View content) {
        String personalInfo = getString(R.string.google_sign_in_personal_data);
        String privacyPolicy = getString(R.string.google_sign_in_privacy_policy);
        String termsOfUse = getString(R.string.terms_of_use);

        // The three link labels are formatted into the legal text so that addLinkSpan can find
        // each one by its exact text.
        String legalText = getString(
                R.string.initial_disclaimer_legal_text, personalInfo, privacyPolicy, termsOfUse);
        SpannableString ss = new SpannableString(legalText);

        addLinkSpan(ss, personalInfo, new PersonalDataLinkListener(this));
        addLinkSpan(ss, privacyPolicy, new PrivacyPolicyLinkListener(this));
        addLinkSpan(ss, termsOfUse, new TermsLinkListener(this));

        TextView initialDisclaimerScreenLegalInfo =
                (TextView) content.findViewById(R.id.initial_disclaimer_screen_legal_info);
        // Without LinkMovementMethod, the clickable spans would not receive taps.
        initialDisclaimerScreenLegalInfo.setMovementMethod(LinkMovementMethod.getInstance());
        initialDisclaimerScreenLegalInfo.setText(ss);
    }

    final void openUrl(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void addLinkSpan(SpannableString ss, String linkName, View.OnClickListener listener) {
        // Only the first occurrence of linkName is linked, and linkName must appear in the text
        // because indexOf gives -1 otherwise. Example: in "Read Privacy policy" with linkName
        // "Privacy policy", start is 5 and end is 19.
        int linkStart = ss.toString().indexOf(linkName);
        int linkEnd = linkStart + linkName.length();
        LinkSpan linkClickableSpan = new LinkSpan(this, listener);
        ss.setSpan(linkClickableSpan, linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Click listener for the accept and decline buttons.
     * @param v Button which was clicked
     */
    public void onAcceptDecline(View v) {
        // This local variable hides the field of the same name. Only the accept_button id stores
        // acceptance and returns RESULT_OK; every other id returns RESULT_CANCELED.
        boolean accepted = false;
        switch (v.getId()) {
            case R.id.accept_button:
                storeAcceptance();
                accepted = true;
                break;
            default:
                break;
        }

        setResult(accepted ? RESULT_OK : RESULT_CANCELED, null);
        finish();
    }
}
