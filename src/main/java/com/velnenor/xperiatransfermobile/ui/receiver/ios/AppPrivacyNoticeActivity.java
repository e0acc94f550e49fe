package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.util.TransferLogger;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;

/**
 * Privacy notice screen. Callers read the "accepted" extra to tell accept from decline, because
 * both buttons return RESULT_OK.
 */
public class AppPrivacyNoticeActivity extends TransitionActivity {

    private Intent acceptIntent;
    private Button acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferLogger.debug();
        setContentView(R.layout.view_privacy_notice);

        acceptButton = (Button) findViewById(R.id.button_accept);

        acceptIntent = new Intent();
        // This default result applies if the screen is left without pressing a button, for example
        // with back. In that case the intent has no "accepted" extra.
        setResult(Activity.RESULT_CANCELED, acceptIntent);
    }

    /**
     * Called when the accept checkbox is clicked.
     *
     * @param v Checkbox button which was clicked
     */
    public void onAcceptCheckboxClicked(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        // The accept button follows the checkbox state. Unchecking it disables the button again.
        acceptButton.setEnabled(checked);
    }

    /**
     * Called when the accept button is clicked.
     *
     * @param v Button which was clicked
     */
    public void onAcceptClicked(View v) {
        acceptIntent.putExtra("accepted", true);
        setResult(Activity.RESULT_OK, acceptIntent);
        finish();
    }

    /**
     * Called when the decline button is clicked.
     *
     * @param v Button which was clicked
     */
    public void onDeclineClicked(View v) {
        acceptIntent.putExtra("accepted", false);
        // A decline is still RESULT_OK, so only the "accepted" extra set to false marks it as a
        // refusal.
        setResult(Activity.RESULT_OK, acceptIntent);
        finish();
    }

}
