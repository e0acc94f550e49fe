package com.velnenor.xperiatransfermobile.ui.sender;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.sender.extraction.xtd.ExtractionCallback;
import com.velnenor.xperiatransfermobile.content.sender.extraction.xtd.ExtractionServiceConnection;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.CancelWarningDialog;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

/**
 * The {@link ExtractionProgressActivity} shows the progress of the extraction and provides
 * the user a way to cancel it.
 */
public class ExtractionProgressActivity extends TransitionActivity implements CloudStatusListener, ExtractionCallback {

    /**
     * Set once extraction has started, so onResume never starts a second one after returning from
     * a dialog or another screen.
     */
    private boolean started;

    private TextView infoText;

    private Button cancelButton;

    private ProgressBar progressBar;

    private ExtractionServiceConnection extractor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before the layout is set; onResume then holds off extraction while the request
        // is pending.
        requestContactsPermissions();

        setContentView(R.layout.activity_extraction_progress);
        cancelButton = (Button) findViewById(R.id.cancelExtraction);
        infoText = (TextView) findViewById(R.id.extract_data_progress_information_text);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The callback receives progress, success and failure, and is cleared again in onDestroy.
        extractor = new ExtractionServiceConnection(this);
        extractor.setCallback(this);
        extractor.setCloudSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Don't start a new extraction while a permission request is pending
        if (!started && !isPermissionRequestPending()) {
            startExtraction();
        }
    }

    @Override
    public void onBackPressed() {
        // Show the cancel dialog instead of the default back behaviour.
        showCancelExtractionDialog(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach first so the cancel below cannot call back into a destroyed activity.
        extractor.setCallback(null);
        extractor.cancelExtraction();
    }

    @Override
    public void onFinished() {
        // Request to stop the service
        extractor.stopExtraction();
    }

    /**
     * The category is appended to the localized prefix with one space between them.
     */
    @Override
    public void onProgressUpdate(String category, int percentage) {
        updateProgress(percentage);
        infoText.setText(getString(R.string.xt_extract_extracting) + " " + category);
    }

    @Override
    public void onExtractionSuccess() {
        // Forces the bar to full before leaving, even when the last progress update was below 100.
        updateProgress(100);
        finishWithResult(true);
    }

    @Override
    public void onExtractionFailure() {
        finishWithResult(false);
    }

    /**
     * started is set before the extraction starts, so later resumes never start it again.
     */
    private void startExtraction() {
        started = true;
        extractor.startExtraction();
        updateProgress(0);
        TransferAnalytics.getInstance().trackEvent("Computer: extraction",
                "status",
                "started");
    }

    /**
     * Driven by the cancel dialog: disabled on cancel, enabled again on resume.
     */
    void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    /**
     * Shows a dialog asking the user if she wants to cancel or resume the extraction
     * (for cancel button and Back).
     *
     * @param activityView The activity view element which was clicked.
     */
    public void showCancelExtractionDialog(View activityView) {
        DialogFragment confirm = new CancelWarningDialog().buildCancelWarningDialog(
                this,
                new CancelExtractionListener(this),
                new ResumeExtractionListener(this));
        showDialogFragment(confirm);
    }

    /**
     * Closes without opening the completed screen. extractor.cancelExtraction must tolerate a
     * second call, since onDestroy calls it too.
     */
    final void cancelExtraction() {
        extractor.cancelExtraction();
        TransferAnalytics.getInstance().trackEvent("Computer: extraction",
                "status",
                "cancelled");

        finish();
    }

    /**
     * Does nothing when the bar is absent; negative values become 0.
     */
    private void updateProgress(int percentage) {
        if (null != progressBar) {
            if (percentage < 0) {
                percentage = 0;
            }

            progressBar.setProgress(percentage);
        }
    }

    /**
     * The result travels as EXTRA_IS_EXTRACTION_COMPLETED. This activity finishes so Back does not
     * return to it.
     */
    private void finishWithResult(boolean isOk) {
        TransferAnalytics.getInstance().trackEvent("Computer: extraction",
                "status",
                isOk ? "ok" : "failed");

        startActivity(new Intent(this, ExtractionCompletedActivity.class).putExtra(
                "EXTRA_IS_EXTRACTION_COMPLETED", isOk));
        finish();
    }

    @Override
    protected int getStepNumber() {
        return 1;
    }
}
