package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.TransferCancelledActivity;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Result of a Wi-Fi transfer on the receiver: lists the received content.
 */
public class ReceiverResultActivity extends TransferResultActivity {

    private boolean cancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cancelled = getIntent().getBooleanExtra("TRANSFER_WAS_CANCELLED", false);
        if (cancelled) {
            titleView.setTitle(R.string.transfer_cancelled);
        }
        // 33 marks a finished and 34 a stopped transfer, as the sender stores it.
        AppPreferences.setLatestReceiverTransferStatus(this, cancelled ? 34 : 33);
        ((FooterButton) findViewById(R.id.footer_button)).setSender(false);
    }

    /**
     * Footer button: the finish screen, or the cancelled screen after a stopped transfer.
     */
    public void onNext(View view) {
        Intent intent = new Intent(this, cancelled ? TransferCancelledActivity.class
                : FinishActivity.class);
        intent.putExtra("EXTRA_DISPLAY_RATE_DIALOG", !cancelled);
        startActivity(intent);
        finish();
    }

    @Override
    protected int getStepNumber() {
        return 5;
    }
}
