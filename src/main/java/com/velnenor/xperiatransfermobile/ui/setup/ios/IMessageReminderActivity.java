/*
 * Shows an iMessage reminder before the finish screen. Next opens ICloudFinishActivity when the
 * launching intent carried isICloud as true, otherwise FinishActivity, and asks either one to
 * display the rate dialog. The second button opens a web view on the deregistration URL taken from
 * resources.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.ICloudFinishActivity;
import com.velnenor.xperiatransfermobile.ui.about.WebViewActivity;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;

public class IMessageReminderActivity extends TransitionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_imessage);
    }

    public void onNextClicked(View view) {
        // A missing extra defaults to false, so the cable finish screen is used.
        boolean isICloud = getIntent().getBooleanExtra("isICloud", false);
        Class<?> nextClass = isICloud ? ICloudFinishActivity.class : FinishActivity.class;
        Intent i = new Intent(IMessageReminderActivity.this, nextClass);
        i.putExtra("EXTRA_DISPLAY_RATE_DIALOG", true);
        startActivity(i);
    }

    public void onTurnOffiMessageClick(View view) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("INTENT_EXTRA_WEBVIEW_URL", getString(R.string.imessage_deregister_url));
        startActivity(i);
    }

    @Override
    protected int getStepNumber() {
        return 5;
    }

}
