/*
 * Shows the result of the sender-side extraction and offers to email a link. The result comes from
 * a boolean intent extra; a false result swaps in error title and body texts and keeps them. A
 * completed screen listens for power changes between onStart and onStop, and each change switches
 * the image and text between a plugged-in and an unplugged variant. The same listener object is
 * registered and unregistered, so power callbacks arrive only while the activity is started.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.receivers.PowerConnectionReceiver;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.XTConstants;

/**
 * The activity displayed when the extraction on the Sender side has completed
 */
public class ExtractionCompletedActivity extends TransitionActivity implements
        PowerConnectionReceiver.PowerStateListener {

    private ImageView imageView;

    private TextView textView;

    /**
     * False when the extraction failed; the screen then says so and power changes leave it.
     */
    private boolean isCompleted;

    /**
     * Registered with the application context in onStart and removed in onStop, so callbacks never
     * reach a stopped screen.
     */
    private PowerConnectionReceiver powerReceiver = new PowerConnectionReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extraction_completed);
        imageView = (ImageView) findViewById(R.id.extraction_completed_image);
        textView = (TextView) findViewById(R.id.extraction_completed_text);
        // A missing extra counts as success, so the screen then shows the completed variant.
        isCompleted = getIntent().getBooleanExtra(XTConstants.INTENT_EXTRA_IS_EXTRACTION_COMPLETED, true);
        if (!isCompleted) {
            ((TextView) findViewById(R.id.transition_title)).setText(R.string.backup_error_alert_title);
            textView.setText(R.string.backup_error_alert_body);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        powerReceiver.startListening(getApplicationContext(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        powerReceiver.stopListening(this);
    }

    @Override
    public void onPowerStateChanged(boolean isPluggedIn, boolean batteryIsOk) {
        if (isCompleted) {
            updateStatus(isPluggedIn);
        }
    }

    private void updateStatus(boolean isPluggedIn) {
        // Plugged in shows the connect-device image with the second body text; unplugged shows the
        // completed image with the first body text.
        if (isPluggedIn) {
            imageView.setImageResource(R.drawable.connect_device);
            textView.setText(R.string.xt_extract_completed_body_2);

        } else {
            imageView.setImageResource(R.drawable.extraction_completed);
            textView.setText(R.string.xt_extract_completed_body_1);
        }
    }

    public void onSendLink(View view) {
        // An empty mailto address leaves the recipient to the user, and the chooser lets them pick
        // the mail app. The body string is formatted with the URL string resource and converted
        // from HTML before it is attached.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.refer_to_pcc_support_web_email_subject));
        mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.refer_to_pcc_support_web_email_body,
                getString(R.string.sony_pc_applications_url))));

        Intent chooser = Intent.createChooser(mailIntent, getString(R.string.send_button));
        startActivity(chooser);
    }

    @Override
    public void onFinish(View view) {
        super.onFinish(view);
    }

    @Override
    protected int getStepNumber() {
        return 2;
    }
}
